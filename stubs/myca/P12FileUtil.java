// Stand-in for the maker's myca library: the system key's self-signed certificate and its PKCS#12 file.
package myca;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class P12FileUtil
{

	/**
	 * PKCS#12文件中密钥和证书的别名
	 */
	public static final String ALIAS = "stonewall";

	private static final String P12_FILE = "config/stonewall.p12";

	private static final String OWNER = "C=CN, O=StoneWall, OU=StoneWall-2000, CN=StoneWall-2000 FAN_SEND";

	/**
	 * 发送端自身的名称(证书的颁发者和所有者)
	 */
	public static X509Principal getX509Principal()
	{
		return new X509Principal(OWNER);
	}

	/**
	 * 产生X.509 v3证书,出错时返回null
	 */
	public static X509Certificate generateV3Cert(X509Principal issuer, X509Principal subject,
			Date notBefore, Date notAfter, String sigAlg, PublicKey puk, PrivateKey prk)
	{
		try
		{
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
					X500Name.getInstance(issuer.getEncoded()),
					BigInteger.valueOf(System.currentTimeMillis()),
					notBefore, notAfter,
					X500Name.getInstance(subject.getEncoded()), puk);
			ContentSigner signer = new JcaContentSignerBuilder(sigAlg).build(prk);
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
		}
		catch (OperatorCreationException | CertificateException e)
		{
			System.out.println("P12FileUtil: " + e.getMessage());
			return null;
		}
	}

	/**
	 * 将私钥及其证书以ALIAS为别名写入PKCS#12文件,成功返回true
	 */
	public static boolean generateP12(X509Certificate cert, PrivateKey prk, char[] password, String fileName)
	{
		if (cert == null || prk == null)
			return false;
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry(ALIAS, prk, password, new Certificate[] { cert });
			try (OutputStream out = new FileOutputStream(fileName))
			{
				ks.store(out, password);
			}
			return true;
		}
		catch (GeneralSecurityException | IOException e)
		{
			System.out.println("P12FileUtil: " + e.getMessage());
			return false;
		}
	}

	/**
	 * 读出config/stonewall.p12中的证书,口令错误时抛出异常
	 */
	public static X509Certificate p12ToX509(char[] password) throws GeneralSecurityException, IOException
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(P12_FILE))
		{
			ks.load(in, password);
		}
		Certificate cert = ks.getCertificate(ALIAS);
		if (!(cert instanceof X509Certificate))
			throw new KeyStoreException(P12_FILE + "中没有别名为" + ALIAS + "的证书");
		return (X509Certificate) cert;
	}

	/**
	 * 读取PEM或DER格式的X.509证书文件
	 */
	public static X509Certificate loadCertificate(File file) throws CertificateException, IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(in);
		}
	}
}
