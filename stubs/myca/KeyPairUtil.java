// Stand-in for the maker's myca library: generation of the system's key pair.
package myca;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class KeyPairUtil
{

	/**
	 * 产生指定类型和长度的密钥对
	 */
	public static KeyPair generateKeyPair(KeyPairType type, int keySize) throws CryptoException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance(type.name());
			generator.initialize(keySize, new SecureRandom());
			return generator.generateKeyPair();
		}
		catch (NoSuchAlgorithmException | IllegalArgumentException e)
		{
			throw new CryptoException("无法产生" + type + "密钥对: " + e.getMessage(), e);
		}
	}
}
