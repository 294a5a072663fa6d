/*
 * Builds an RSA private key from decimal string constants held in the class. getKeyEN parses the
 * modulus, both exponents, the two primes, their CRT exponents and the CRT coefficient into
 * BigIntegers, then lets the platform RSA KeyFactory assemble a CRT private key from them. Nothing
 * is cached, so each call parses the strings again and returns a new key object.
 */
package stonewall.sender;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

public class GetPrivateKey
{
	private static final String publicModulus = "121137718217281552083071179177252416514174559879822786445490082385192164030503924519773661524712330347448236214939954550423238975207477770178181958844209875928879456438790567817695559994290098468334143652493656077408372985093729204672285373927642219805155922213024344815539023568654514340056080885839041742807";
	private static final String publicExponent = "65537";
	private static final String privateExponent = "RSA_PRIVATE_EXPONENT_PLACEHOLDER";
	private static final String primeP = "RSA_PRIME_P_PLACEHOLDER";
	private static final String primeQ = "RSA_PRIME_Q_PLACEHOLDER";
	private static final String primeExponentP = "RSA_PRIME_EXPONENT_P_PLACEHOLDER";
	private static final String primeExponentQ = "RSA_PRIME_EXPONENT_Q_PLACEHOLDER";
	private static final String crtCoefficient = "RSA_CRT_COEFFICIENT_PLACEHOLDER";
	/**
	 * Every constant must parse as a base-ten integer, or BigInteger throws NumberFormatException.
	 * The KeyFactory throws InvalidKeySpecException if it rejects the spec. Both leave through the
	 * throws Exception clause.
	 */
	public PrivateKey getKeyEN()throws Exception
	{
		BigInteger Bmodulus = new BigInteger(publicModulus);
		BigInteger Bexponent = new BigInteger(publicExponent);
		BigInteger BPVexponent = new BigInteger(privateExponent);
		BigInteger Bprime0 = new BigInteger(primeP);
		BigInteger Bprime1 = new BigInteger(primeQ);
		BigInteger BprimeExponent0 = new BigInteger(primeExponentP);
		BigInteger BprimeExponent1 = new BigInteger(primeExponentQ);
		BigInteger Bcoefficient = new BigInteger(crtCoefficient);
		RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(Bmodulus,Bexponent,BPVexponent,Bprime0,Bprime1,BprimeExponent0,BprimeExponent1,Bcoefficient);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        return privateKey;
	}
}
