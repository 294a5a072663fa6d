/*
 * Supplies an RSA public key built from a fixed decimal modulus and exponent, and has a standalone
 * entry point that prints a freshly generated RSA key pair. getDePB wraps the two BigInteger
 * fields in an RSAPublicKeySpec and asks the RSA KeyFactory for the key. LoadCipherPVKey uses that
 * key to decrypt its key file.
 */
package stonewall.sender;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class GetPublicKey 
{
	private static final String modulus = "121137718217281552083071179177252416514174559879822786445490082385192164030503924519773661524712330347448236214939954550423238975207477770178181958844209875928879456438790567817695559994290098468334143652493656077408372985093729204672285373927642219805155922213024344815539023568654514340056080885839041742807";
	private static final String exponent = "65537";
	/**
	 * Parsed once per instance, when the object is created, so a malformed constant fails at
	 * construction rather than in getDePB.
	 */
	private BigInteger publicKeyModulus = new BigInteger(modulus);
	private BigInteger publicKeyExponent = new BigInteger(exponent);
	public PublicKey getDePB()throws Exception  
	{
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
				publicKeyModulus,publicKeyExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			return publicKey;
	}
	public static void main(String[] arg)
	{
		KeyPair keyPair =null;   
        try {   
        // Asks for the provider registered as BC. If it is not installed, the exception message is
        // printed and main returns before keyPair is used.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");   
        keyPair = kpg.generateKeyPair();   
        } catch (NoSuchProviderException e) {
        	System.out.println("NoSuchProviderException:" + e.getMessage());
        	return;
        } catch (NoSuchAlgorithmException e) {
        	System.out.println("NoSuchAlgorithmException:" + e.getMessage());
        	return;
        }   
		PublicKey puk = keyPair.getPublic();
		PrivateKey prk = keyPair.getPrivate();
		System.out.println("PublicKey=="+puk);
		System.out.println("PrivateKey=="+prk);
	}
}
