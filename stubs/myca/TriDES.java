// Stand-in for the maker's myca library: two-key triple DES (DESede) with a 16-byte key.
package myca;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TriDES
{

	/**
	 * 固定的16字节密钥(用户口令加密用)
	 */
	public static byte[] demoKey = {
		(byte) 0x53, (byte) 0x57, (byte) 0x32, (byte) 0x4B,
		(byte) 0x9D, (byte) 0x1E, (byte) 0x6A, (byte) 0xC4,
		(byte) 0x27, (byte) 0xB8, (byte) 0x5F, (byte) 0x90,
		(byte) 0xE3, (byte) 0x0C, (byte) 0x71, (byte) 0xA6 };

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 产生n字节的随机数
	 */
	public static byte[] getRandom(int n)
	{
		byte[] result = new byte[n];
		RANDOM.nextBytes(result);
		return result;
	}

	/**
	 * 取seed的前16字节作为密钥,不足16字节时右补0
	 */
	public static byte[] getKey_16(byte[] seed)
	{
		byte[] key = new byte[16];
		if (seed != null)
			System.arraycopy(seed, 0, key, 0, Math.min(seed.length, 16));
		return key;
	}

	/**
	 * 16字节密钥K1K2扩展为JDK的DESede所需的24字节密钥K1K2K1
	 */
	static SecretKeySpec getKeySpec(byte[] key)
	{
		byte[] key16 = getKey_16(key);
		byte[] key24 = new byte[24];
		System.arraycopy(key16, 0, key24, 0, 16);
		System.arraycopy(key16, 0, key24, 16, 8);
		return new SecretKeySpec(key24, "DESede");
	}

	/**
	 * 3DES加密(PKCS5填充),出错时返回null
	 */
	public static byte[] getTriDES_Encrypt16(byte[] data, byte[] key)
	{
		return doCipher(Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * 3DES解密(PKCS5填充),出错时返回null
	 */
	public static byte[] getTriDES_Decrypt16(byte[] data, byte[] key)
	{
		return doCipher(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] doCipher(int mode, byte[] data, byte[] key)
	{
		if (data == null || key == null)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, getKeySpec(key));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			System.out.println("TriDES: " + e.getMessage());
			return null;
		}
	}
}
