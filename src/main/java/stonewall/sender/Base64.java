/*
 * Wraps the standard java.util.Base64 basic encoder and decoder; malformed input throws
 * IllegalArgumentException.
 */
package stonewall.sender;

/**
 * 口令摘要和密文的Base64编码，交由java.util.Base64完成
 */
public class Base64
{
	public static String byteArrayToAltBase64(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] altBase64ToByteArray(String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
