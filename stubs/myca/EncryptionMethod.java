// Stand-in for the maker's myca library: encryption of one 1440-byte data frame (3DES, no padding).
package myca;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class EncryptionMethod
{

	/**
	 * 以key的前16字节为3DES密钥加密data的前len字节(len须为8的倍数),
	 * 返回len字节的密文,出错时返回null
	 */
	public static byte[] doEncrypt(byte[] data, int len, byte[] key)
	{
		if (data == null || key == null || len < 0 || len > data.length)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, TriDES.getKeySpec(key));
			return cipher.doFinal(data, 0, len);
		}
		catch (GeneralSecurityException e)
		{
			System.out.println("EncryptionMethod: " + e.getMessage());
			return null;
		}
	}
}
