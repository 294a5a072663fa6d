// Stand-in for the maker's myca library: hex text of byte arrays for the debug output.
package myca;

public class HexConversion
{

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转为十六进制字符串,无分隔符
	 */
	public static String hexify(byte[] data)
	{
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
			sb.append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 字节数组转为十六进制字符串,字节之间以空格分隔
	 */
	public static String hexify_haveSpace(byte[] data)
	{
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
			sb.append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
