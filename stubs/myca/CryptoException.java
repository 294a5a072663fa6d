// Stand-in for the maker's myca library: the error of its key generation.
package myca;

public class CryptoException extends Exception
{

	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
