/*
 * Recovers an RSA CRT private key from an 896-byte key file, decrypting it block by block with the
 * RSA public key from GetPublicKey. The plaintext is a fixed layout of big-endian unsigned fields.
 * These are copied into the byte-array fields, turned into BigIntegers and handed to the RSA
 * KeyFactory. A missing or unreadable file, or any failure while decoding, yields null.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;

/**
 * Title: 加载经过加密的密钥 （私钥）
 * </p>
 * <p>
 * Description: 本类从加密的密钥文件中反解密出私钥
 * </p>
 */
public class LoadCipherPVKey {

	private byte[] modulus = new byte[128];

	private byte[] exponent = new byte[128];

	private byte[] PVexponent = new byte[128];

	private byte[] prime0 = new byte[64];

	private byte[] prime1 = new byte[64];

	private byte[] primeExponent0 = new byte[64];

	private byte[] primeExponent1 = new byte[64];

	private byte[] coefficient = new byte[64];

	public LoadCipherPVKey() {
	}

	public PrivateKey getPrivateKey(String filePath) {
		// The buffer holds seven 128-byte RSA blocks: 7 × 128 = 896.
		byte[] cipherPVK = new byte[896];
		File file = new File(filePath);
		if (!file.exists() || !file.canRead()) {
			System.err
					.println("Error reading the private key file! Please check it!");
			String status = "无法读出密钥文件，请从新选择密钥文件！！！";
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(filePath);
			in.read(cipherPVK);
			in.close();

			GetPublicKey getPublicKey = new GetPublicKey();
			PublicKey publicKey = getPublicKey.getDePB();
			// A PKCS#1 block under a 128-byte modulus carries at most 128 - 11 = 117 data bytes.
			// Six full blocks give 702 bytes and the seventh supplies the last 6, making 708.
			byte[][] decryptedText = new byte[6][117];
			byte[] decryptedText1 = new byte[6];
			byte[] result = new byte[708];
			//the ciphered data is divided into 7 pieces
			byte[][] temp = new byte[7][128];
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 128; j++) {
					temp[i][j] = cipherPVK[i * 128 + j];
				}
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			for (int i = 0; i < 6; i++) {
				decryptedText[i] = cipher.doFinal(temp[i]);
			}
			decryptedText1 = cipher.doFinal(temp[6]);
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 117; j++) {
					result[i * 117 + j] = decryptedText[i][j];
				}
			}
			for (int i = 0; i < 6; i++) {
				result[702 + i] = decryptedText1[i];
			}
			// The layout is a 4-byte header, which is skipped, then three 128-byte fields, then
			// five 64-byte fields. The coefficient starts at 4 + 3×128 + 4×64 = 644 and ends at
			// 708, exactly the buffer size.
			System.arraycopy(result, 4, modulus, 0, 128);
			System.arraycopy(result, (4 + 128), exponent, 0, 128);
			System.arraycopy(result, (4 + 128 + 128), this.PVexponent, 0, 128);
			System.arraycopy(result, (4 + 128 + 128 + 128), prime0, 0, 64);
			System.arraycopy(result, (4 + 128 + 128 + 128 + 64), prime1, 0, 64);
			System.arraycopy(result, (4 + 128 + 128 + 128 + 64 + 64),
					primeExponent0, 0, 64);
			System.arraycopy(result, (4 + 128 + 128 + 128 + 64 + 64 + 64),
					primeExponent1, 0, 64);
			System.arraycopy(result, (4 + 128 + 128 + 128 + 64 + 64 + 64 + 64),
					coefficient, 0, 64);
			//各分量为无符号大端整数
			BigInteger Bmodulus = new BigInteger(1, modulus);
			BigInteger Bexponent = new BigInteger(1, exponent);
			BigInteger BPVexponent = new BigInteger(1, PVexponent);
			BigInteger Bprime0 = new BigInteger(1, prime0);
			BigInteger Bprime1 = new BigInteger(1, prime1);
			BigInteger BprimeExponent0 = new BigInteger(1, primeExponent0);
			BigInteger BprimeExponent1 = new BigInteger(1, primeExponent1);
			BigInteger Bcoefficient = new BigInteger(1, coefficient);
			RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(Bmodulus,
					Bexponent, BPVexponent, Bprime0, Bprime1, BprimeExponent0,
					BprimeExponent1, Bcoefficient);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			return privateKey;

		} catch (Exception ex) {
			// Decryption and padding errors, blocks shorter than the copy loops expect, and
			// key-spec rejections all end here. Each is logged and the method returns null.
			SystemLog.addSecurityLog("读取密钥文件出错!(" + ex.getMessage() + ")", ex,String.valueOf(0));
			System.err.println("非法格式的密钥文件，请确认您选择了正确的密钥文件并从新选择！！！");
			String status = "非法格式的密钥文件，请确认您选择了正确的密钥文件并从新选择！！！";
		}

		return null;
	}
}
