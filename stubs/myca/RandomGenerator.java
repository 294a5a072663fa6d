// Stand-in for the maker's myca library: random bytes for the tunnel's key negotiation.
package myca;

import java.security.SecureRandom;

public class RandomGenerator
{

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 产生n字节的随机数
	 */
	public static byte[] generateRandom(int n)
	{
		byte[] result = new byte[n];
		RANDOM.nextBytes(result);
		return result;
	}
}
