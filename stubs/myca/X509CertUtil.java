// Stand-in for the maker's myca library: PEM text of a certificate.
package myca;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class X509CertUtil
{

	/**
	 * 证书的PEM编码(Base64每行64字符)
	 */
	public static String getCertEncodedPem(X509Certificate cert) throws CertificateEncodingException
	{
		Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] { '\n' });
		return "-----BEGIN CERTIFICATE-----\n"
				+ encoder.encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}
}
