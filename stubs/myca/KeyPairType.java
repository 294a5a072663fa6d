// Stand-in for the maker's myca library: the key pair algorithms (the program uses RSA).
package myca;

public enum KeyPairType
{
	RSA
}
