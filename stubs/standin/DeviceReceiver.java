/*
 * 隔离设备与接收端的替身（stand-in），不属于产品本身。
 * A stand-in for the isolation device and the receiving end, for trying the sender on loopback:
 * - device part (the tunnel's DevPort): answers the RSA key negotiation of tunnel.CreateTunnelThread;
 * - receiving part (the link's DestPort): receives the files that stonewall.sender.FileSend_UDP sends
 *   and writes them under the receive folder followed by their destination path.
 *
 * java -cp "target/stonewall-sender.jar:target/lib/*" standin.DeviceReceiver <devPort> <deviceCertOut.pem> <senderCert.pem> <receivePort> <receiveFolder>
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import myca.TriDES;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class DeviceReceiver {
	/** 第一帧所用的固定密钥，与 FileSend_UDP.CHANGELESS_KEY 相同 */
	private static final byte[] CHANGELESS_KEY = "KEY_PLACEHOLDER_".getBytes();
	private static final int FRAME_SIZE = 1442;
	private static final int DATA_SIZE = 1432;
	private static final byte[] YES = { 1 };
	private static final byte[] NO = { 0 };

	private final int devPort;
	private final String deviceCertOut;
	private final String senderCert;
	private final int receivePort;
	private final File receiveFolder;

	private KeyPair devKeys = null;
	private DatagramSocket devSocket = null;
	private DatagramSocket recvSocket = null;
	private Thread devThread = null;
	private Thread recvThread = null;
	private final SecureRandom random = new SecureRandom();
	/** 每个发送端地址协商出的会话密钥（只由设备线程使用） */
	private final Map<SocketAddress, byte[]> tunnelKeys = new HashMap<>();
	/** 每个发送端地址正在接收的文件（只由接收线程使用） */
	private final Map<SocketAddress, Transfer> transfers = new HashMap<>();

	/** 正在接收的一个文件 */
	private static class Transfer {
		String name;
		byte[] data;
		BitSet got = new BitSet();
		long times;
		int nfr;
		byte[] md5;
		Cipher cipher;
		long last;
	}

	public DeviceReceiver(int devPort, String deviceCertOut, String senderCert,
			int receivePort, String receiveFolder) {
		this.devPort = devPort;
		this.deviceCertOut = deviceCertOut;
		this.senderCert = senderCert;
		this.receivePort = receivePort;
		this.receiveFolder = new File(receiveFolder);
	}

	/** 生成设备密钥和证书，打开两个UDP端口并开始应答 */
	public void start() throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(1024, random);
			devKeys = kpg.generateKeyPair();
			writeDeviceCert();
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			devSocket = new DatagramSocket(devPort, lo);
			recvSocket = new DatagramSocket(receivePort, lo);
			recvSocket.setReceiveBufferSize(1 << 20);
		} catch (Exception ex) {
			close();
			throw ex;
		}
		devThread = new Thread(this::deviceLoop, "standin-device");
		devThread.setDaemon(true);
		devThread.start();
		recvThread = new Thread(this::receiveLoop, "standin-receiver");
		recvThread.setDaemon(true);
		recvThread.start();
		log("[设备] 在 127.0.0.1:" + devPort + " 等待密钥协商，设备证书已写到 " + deviceCertOut);
		log("[接收] 在 127.0.0.1:" + receivePort + " 等待文件，写到 " + receiveFolder.getAbsolutePath());
	}

	/** 关闭两个UDP端口，两个线程随之结束 */
	public void close() {
		if (devSocket != null) {
			devSocket.close();
		}
		if (recvSocket != null) {
			recvSocket.close();
		}
	}

	private void writeDeviceCert() throws Exception {
		X500Name name = new X500Name("CN=StoneWall-2000 stand-in device");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 10L * 365 * 86400000L), name, devKeys.getPublic());
		byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA")
				.build(devKeys.getPrivate())).getEncoded();
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
		File out = new File(deviceCertOut);
		if (out.getAbsoluteFile().getParentFile() != null) {
			out.getAbsoluteFile().getParentFile().mkdirs();
		}
		Files.write(out.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
	}

	/* ---------------- 隔离设备：密钥协商 ---------------- */

	private void deviceLoop() {
		byte[] buf = new byte[2048];
		while (!devSocket.isClosed()) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				devSocket.receive(dp);
			} catch (IOException ex) {
				if (!devSocket.isClosed()) {
					log("[设备] 接收出错：" + ex);
				}
				continue;
			}
			byte[] data = Arrays.copyOf(dp.getData(), dp.getLength());
			SocketAddress from = dp.getSocketAddress();
			try {
				byte[] answer = null;
				if (data.length >= 264 && data[0] == 1 && data[3] == 1) {
					answer = answerRequest(data, from);
				} else if (data.length >= 20 && data[0] == 3 && data[3] == 3) {
					answer = answerConfirm(data, from);
				} else {
					log("[设备] 收到 " + from + " 的未知数据包，长度 " + data.length + "，忽略");
				}
				if (answer != null) {
					devSocket.send(new DatagramPacket(answer, answer.length, from));
				}
			} catch (Exception ex) {
				log("[设备] 处理 " + from + " 的数据包出错：" + ex);
			}
		}
		log("[设备] 已停止");
	}

	/** 请求包：头{1,0,0,1} + 设备公钥加密的R1块(128) + 发送端私钥签名的MD5(128) + 版本(4) */
	private byte[] answerRequest(byte[] data, SocketAddress from) throws Exception {
		log("[设备] 收到 " + from + " 的密钥协商请求包，版本 v" + data[260] + "." + data[261]);
		PublicKey senderKey = readSenderCert().getPublicKey();

		byte[] digest = md5(Arrays.copyOfRange(data, 0, 132));
		byte[] signed = rsa(Cipher.DECRYPT_MODE, senderKey, Arrays.copyOfRange(data, 132, 260));
		// BC 的 NoPadding 解密会去掉前导零字节，所以按无符号整数比较
		if (!new BigInteger(1, signed).equals(new BigInteger(1, digest))) {
			log("[设备] 请求包签名验证失败（发送端证书 " + senderCert + " 与发送端密钥不符？），不应答");
			return null;
		}
		log("[设备] 请求包签名验证通过");

		byte[] block = toLength(rsa(Cipher.DECRYPT_MODE, devKeys.getPrivate(),
				Arrays.copyOfRange(data, 4, 132)), 128);
		if (block[124] != 0 || block[125] != 0 || block[126] != 0 || block[127] != 16) {
			log("[设备] 请求包中随机数块的长度字段不是16，不应答");
			return null;
		}
		byte[] R1 = Arrays.copyOfRange(block, 108, 124);

		byte[] answer = new byte[264];
		answer[0] = 2;
		answer[3] = 2;
		byte[] R2 = new byte[16];
		byte[] plain = new byte[128];
		plain[127] = 16;
		byte[] answerDigest;
		// 发送端用 Arrays.equals 比较脱签结果与MD5，MD5首字节为0时会失败，所以换一个R2
		do {
			random.nextBytes(R2);
			System.arraycopy(R2, 0, plain, 108, 16);
			byte[] enR2 = toLength(rsa(Cipher.ENCRYPT_MODE, senderKey, plain), 128);
			System.arraycopy(enR2, 0, answer, 4, 128);
			answerDigest = md5(Arrays.copyOfRange(answer, 0, 132));
		} while (answerDigest[0] == 0);
		byte[] sign = toLength(rsa(Cipher.ENCRYPT_MODE, devKeys.getPrivate(), answerDigest), 128);
		System.arraycopy(sign, 0, answer, 132, 128);
		answer[260] = 4;
		answer[261] = 1;
		answer[262] = 0;
		answer[263] = 0;

		byte[] key = new BigInteger(R1).xor(new BigInteger(R2)).toByteArray();
		tunnelKeys.put(from, key);
		log("[设备] R1=" + hex(R1) + " R2=" + hex(R2));
		log("[设备] 发送应答包，会话密钥=" + hex(key));
		return answer;
	}

	/** 确认包：头{3,0,0,3} + 会话密钥的MD5；应答20字节，首字节4表示成功 */
	private byte[] answerConfirm(byte[] data, SocketAddress from) throws Exception {
		byte[] key = tunnelKeys.remove(from);
		byte[] answer = new byte[20];
		if (key == null) {
			log("[设备] 收到 " + from + " 的确认包，但没有与它协商过密钥");
		} else if (!Arrays.equals(md5(key), Arrays.copyOfRange(data, 4, 20))) {
			log("[设备] 收到 " + from + " 的确认包，会话密钥的MD5不符");
		} else {
			log("[设备] 收到 " + from + " 的确认包，会话密钥一致，隧道建立");
			answer[0] = 4;
		}
		return answer;
	}

	private X509Certificate readSenderCert() throws Exception {
		try (InputStream in = new FileInputStream(senderCert)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	/** 左侧补零到 len 字节（BC 解密结果去掉了前导零） */
	private static byte[] toLength(byte[] b, int len) {
		if (b.length >= len) {
			return Arrays.copyOfRange(b, b.length - len, b.length);
		}
		byte[] r = new byte[len];
		System.arraycopy(b, 0, r, len - b.length, b.length);
		return r;
	}

	/* ---------------- 接收端：接收文件 ---------------- */

	private void receiveLoop() {
		byte[] buf = new byte[2048];
		while (!recvSocket.isClosed()) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				recvSocket.receive(dp);
			} catch (IOException ex) {
				if (!recvSocket.isClosed()) {
					log("[接收] 接收出错：" + ex);
				}
				continue;
			}
			SocketAddress from = dp.getSocketAddress();
			if (dp.getLength() != FRAME_SIZE) {
				log("[接收] 收到 " + from + " 长度为 " + dp.getLength() + " 的数据包，忽略");
				continue;
			}
			byte[] frame = Arrays.copyOf(dp.getData(), FRAME_SIZE);
			try {
				byte[] answer = handleFrame(frame, from);
				if (answer != null) {
					recvSocket.send(new DatagramPacket(answer, answer.length, from));
				}
			} catch (Exception ex) {
				log("[接收] 处理 " + from + " 的数据帧出错：" + ex);
			}
		}
		log("[接收] 已停止");
	}

	/**
	 * 帧：2个校验字节 + 1440字节密文。校验字节0 = 密文[1438]^0xEF，
	 * 校验字节1 = 密文[1439]^0xE1（第一帧）、0xE2（中间帧）、0xE3（最后一帧）。
	 */
	private byte[] handleFrame(byte[] frame, SocketAddress from) throws Exception {
		int kind = (frame[1] ^ frame[1441]) & 0xFF;
		if ((byte) (frame[0] ^ frame[1440]) != (byte) 0xEF || kind < 0xE1 || kind > 0xE3) {
			log("[接收] " + from + " 的数据帧校验字节不对，忽略");
			return null;
		}
		if (kind == 0xE1) {
			return firstFrame(frame, from);
		}
		Transfer t = transfers.get(from);
		if (t == null) {
			log("[接收] " + from + " 的数据帧之前没有第一帧，忽略");
			return null;
		}
		t.last = System.currentTimeMillis();
		byte[] plain = t.cipher.doFinal(frame, 2, 1440);
		long sn = ((plain[2] & 0xFFL) << 24) | ((plain[3] & 0xFF) << 16)
				| ((plain[4] & 0xFF) << 8) | (plain[5] & 0xFF);
		int offset = (int) ((sn - 1) * DATA_SIZE);
		if (kind == 0xE2) {
			if (sn < 1 || sn >= t.times) {
				log("[接收] 中间帧序号 " + sn + " 超出范围，忽略");
				return null;
			}
			if (t.got.get((int) sn - 1)) {
				log("[接收] 重发的帧 " + sn);
			}
			System.arraycopy(plain, 8, t.data, offset, DATA_SIZE);
			t.got.set((int) sn - 1);
			if ((t.nfr > 0 && sn % t.nfr == 0) || sn == t.times - 1) {
				return YES;
			}
			return null;
		}

		transfers.remove(from);
		int len = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
		if (sn != t.times || len < 1 || len > DATA_SIZE || offset + len != t.data.length) {
			log("[接收] 最后一帧的序号 " + sn + " 或长度 " + len + " 不对，应答失败");
			return NO;
		}
		System.arraycopy(plain, 8, t.data, offset, len);
		t.got.set((int) sn - 1);
		if (t.got.cardinality() != t.times) {
			log("[接收] 文件 " + t.name + " 缺 " + (t.times - t.got.cardinality()) + " 帧，应答失败");
			return NO;
		}
		if (!Arrays.equals(md5(t.data), t.md5)) {
			log("[接收] 文件 " + t.name + " 的MD5不符，应答失败（发送端将重发）");
			return NO;
		}
		File out = new File(receiveFolder, t.name);
		try {
			out.getParentFile().mkdirs();
			Files.write(out.toPath(), t.data);
		} catch (IOException ex) {
			log("[接收] 写文件 " + out + " 出错：" + ex);
			return NO;
		}
		log("[接收] 文件 " + t.name + " 接收完成（" + t.data.length + " 字节，MD5一致），已写到 " + out);
		return YES;
	}

	/**
	 * 第一帧（固定密钥）：0-1 FF FE，2-5 文件长度，6-1263 目的文件名（补零），
	 * 1264-1279 会话密钥，1408 文件类型，1410-1411 NumberForResponse，1424-1439 文件MD5。
	 */
	private byte[] firstFrame(byte[] frame, SocketAddress from) throws Exception {
		byte[] plain = des(TriDES.getKey_16(CHANGELESS_KEY)).doFinal(frame, 2, 1440);
		if (plain[0] != (byte) 0xFF || plain[1] != (byte) 0xFE) {
			log("[接收] " + from + " 的第一帧解密后开头不是FF FE，应答失败");
			return NO;
		}
		long length = ((plain[2] & 0xFFL) << 24) | ((plain[3] & 0xFF) << 16)
				| ((plain[4] & 0xFF) << 8) | (plain[5] & 0xFF);
		int end = 6;
		while (end < 1264 && plain[end] != 0) {
			end++;
		}
		Transfer t = new Transfer();
		t.name = new String(plain, 6, end - 6);
		t.cipher = des(TriDES.getKey_16(Arrays.copyOfRange(plain, 1264, 1280)));
		t.nfr = ((plain[1410] & 0xFF) << 8) | (plain[1411] & 0xFF);
		t.md5 = Arrays.copyOfRange(plain, 1424, 1440);
		t.times = (length + DATA_SIZE - 1) / DATA_SIZE;
		if (length > Integer.MAX_VALUE - 8) {
			log("[接收] 文件 " + t.name + " 太大（" + length + " 字节），应答失败");
			return NO;
		}
		t.data = new byte[(int) length];
		t.last = System.currentTimeMillis();
		// 丢掉一分钟没有动静的传输
		transfers.values().removeIf(x -> t.last - x.last > 60000);
		transfers.put(from, t);
		log("[接收] 收到 " + from + " 的第一帧：文件 " + t.name + "，" + length + " 字节，"
				+ t.times + " 帧，每 " + t.nfr + " 帧确认一次");
		return YES;
	}

	/** DESede/ECB/NoPadding 解密，16字节密钥K1K2扩展为K1K2K1 */
	private static Cipher des(byte[] key16) throws Exception {
		byte[] key24 = new byte[24];
		System.arraycopy(key16, 0, key24, 0, 16);
		System.arraycopy(key16, 0, key24, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
		return cipher;
	}

	/* ---------------- 公共 ---------------- */

	private static byte[] md5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	private static String hex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}

	private static void log(String message) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + message);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.out.println("用法: java -cp \"target/stonewall-sender.jar:target/lib/*\" standin.DeviceReceiver"
					+ " <devPort> <deviceCertOut.pem> <senderCert.pem> <receivePort> <receiveFolder>");
			System.exit(1);
		}
		DeviceReceiver dr = new DeviceReceiver(Integer.parseInt(args[0]), args[1], args[2],
				Integer.parseInt(args[3]), args[4]);
		dr.start();
		Runtime.getRuntime().addShutdownHook(new Thread(dr::close));
		dr.devThread.join();
		dr.recvThread.join();
	}
}
