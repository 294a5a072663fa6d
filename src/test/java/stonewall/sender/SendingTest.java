package stonewall.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;

import myca.P12FileUtil;
import myca.X509CertUtil;
import standin.DeviceReceiver;
import stonewall.TestHome;
import stonewall.runApps.Application;
import tunnel.TunnelThread;

/**
 * The files dropped into a running mission's folder go through the tunnel and the
 * link to the receiving end (the stand-in), then to the backup folder, the record file and the log;
 * zero-byte, binary and non-E files are put aside; while the receiving end is down a file waits.
 */
public class SendingTest
{
	static int devPort, recvPort;

	@Test(timeout = 180000)
	public void filesOfAMissionAreSentBackedUpAndRecorded() throws Exception
	{
		DeviceReceiver device = startMission(0);
		String out = new File("out").getAbsolutePath();
		String head = "<!System=test Version=1.0!>\r\n";
		String big = head;
		// 20 × 1432 = 28,640 bytes. The text is ASCII, so its length in characters equals its
		// length in GB2312 bytes.
		while (big.length() < 40000) // more than NumberForResponse(20) × 1432 bytes
			big += "// line " + big.length() + "\n";
		String[][] sent = { { "small.txt", head + "//\t中文\r\n" }, // tab, CR and GB2312 bytes are text
				{ "big.txt", big }, { "sub/inner.txt", head + "<T::e>\n# 1 a\n</T::e>\n" } };
		for (String[] file : sent)
			write("out/" + file[0], file[1]);
		write("out/empty.txt", "");
		write("out/binary.txt", head + "//\u001f\n");
		write("out/plain.txt", "not an E file\n");
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The folder name is the destination path /in/t/ with each '/' turned to '_'.
		File record = new File("record/127.0.0.1/_in_t_/" + day + ".lob");
		// split drops trailing empty strings, so three pieces means three record lines, one for
		// each sendable file. The empty, binary and plain files make no record line.
		waitFor(() -> read(record.getPath()).split("\n").length == 3);
		for (String[] file : sent)
		{
			// write stores text as GB2312, so the expected bytes are encoded the same way; the 中文
			// in small.txt makes the encoding matter.
			assertArrayEquals(file[1].getBytes("GB2312"), Files.readAllBytes(Paths.get("received/in/t/" + file[0])));
			assertArrayEquals(file[1].getBytes("GB2312"), Files.readAllBytes(Paths.get("backup/" + file[0])));
			assertFalse(new File("out/" + file[0]).exists());
		}
		// 50 is inner.txt's byte count: a 29-byte head plus 21 bytes of block. The source folder
		// appears as out/sub/ with a trailing slash.
		assertTrue(read(record.getPath()).contains("t,inner.txt,文本文件,50,127.0.0.1," + recvPort + ",/in/t/," + out + "/sub/,"));
		// Zero-byte files go to sended/zeroSize, and binary and non-E files go to notsend, the
		// mission's NotSendPath.
		assertTrue(new File("sended/zeroSize/empty.txt").exists() && new File("notsend/binary.txt").exists() && new File("notsend/plain.txt").exists());
		assertFalse(new File("received/in/t/binary.txt").exists() || new File("received/in/t/plain.txt").exists());
		waitFor(() -> read("log/administrator/system_" + day + ".log").contains("文件[" + out + "/big.txt]已经被成功发送到127.0.0.1."));

		device.close(); // the receiving end is down: the file stays, and goes once it is back
		write("out/again.txt", head);
		waitFor(() -> read("log/administrator/error_" + day + ".log").contains("接收第一帧数据的确认帧时"));
		assertTrue(new File("out/again.txt").exists());
		// Restarted on devPort and recvPort, the ports that tunnel T1 and link L1 were loaded
		// with.
		device = new DeviceReceiver(devPort, "device2.pem", "sender.pem", recvPort, "received");
		device.start();
		waitFor(() -> new File("received/in/t/again.txt").exists() && new File("backup/again.txt").exists());
		device.close();
		assertEquals("0 files per tunnel: one key for all", 1, read("log/administrator/system_" + day + ".log").split("生成隧道\\[T1\\]的传输加密密钥").length - 1);
	}

	/** A receiving end that refuses the first frame: the file stays and no UDP socket is left open. */
	@Test(timeout = 60000)
	public void aRefusedFirstFrameLeavesNoSocketOpen() throws Exception
	{
		TestHome.reset();
		write("a.txt", "<!S!>\n");
		try (DatagramSocket end = new DatagramSocket(0))
		{
			// Answers each of up to two datagrams with a one-byte 0 packet to its sender, then
			// ends. Exceptions, such as the socket closing when the try block ends, are swallowed.
			Thread refuse = new Thread(() -> {
				try
				{
					for (int i = 0; i < 2; i++)
					{
						DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
						end.receive(dp);
						end.send(new DatagramPacket(new byte[] { 0 }, 1, dp.getSocketAddress()));
					}
				}
				catch (Exception ex)
				{
				}
			});
			refuse.start();
			// Counted before either sender runs, so a socket left open by either one would raise
			// the final count.
			long before = sockets();
			byte[] key = new byte[16];
			String dir = new File("").getAbsolutePath();
			assertEquals(22, new FileSend_UDP("t", "L1", "127.0.0.1", end.getLocalPort(), "/in", "backup", key, 20).send(new File("a.txt"), dir));
			// this one waits 50 ms for the answer
			assertTrue(new FileSend_UDP_package("t", "L1", "127.0.0.1", end.getLocalPort(), "/in", "backup", key, 20).send(new File("a.txt"), dir) != 0);
			assertEquals(before, sockets());
			assertTrue(new File("a.txt").exists());
		}
	}

	/**
	 * Counts this process's file descriptors whose link target begins with socket:. This needs
	 * /proc, as on Linux. A descriptor that closes during the listing counts as not a socket.
	 */
	private static long sockets() throws Exception
	{
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			return fds.filter(fd -> {
				try
				{
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				}
				catch (Exception ex)
				{
					return false;
				}
			}).count();
		}
	}

	/**
	 * Starts the stand-in, a tunnel passing numberOfFiles files under one key, a link and a running
	 * mission on out/, with the threads Application.main starts for them.
	 */
	static DeviceReceiver startMission(int numberOfFiles) throws Exception
	{
		TestHome.reset();
		TestHome.login();
		Files.write(Paths.get("sender.pem"), X509CertUtil.getCertEncodedPem(P12FileUtil.p12ToX509(TestHome.PASSWORD.toCharArray())).getBytes());
		devPort = freePort();
		recvPort = freePort();
		DeviceReceiver device = new DeviceReceiver(devPort, "device.pem", "sender.pem", recvPort, "received");
		device.start();
		Application.TunnelLocalPort = freePort();
		new File("config/tunnel").mkdirs();
		new File("config/links").mkdirs();
		new File("out/sub").mkdirs();
		// The tunnel and link files must exist before the loaders below run.
		write("config/tunnel/T1", "TunnelName=T1\nDevIP=127.0.0.1\nDevPort=" + devPort + "\nDevCertPath=device.pem\nNumberOfFiles=" + numberOfFiles + "\n");
		write("config/links/L1", "LinkName=L1\nDestIP=127.0.0.1\nDestPort=" + recvPort + "\nTunnelName=T1\nStatus=true\nTestTime=1\n");
		// The loaders are private to Application, so they are called by reflection.
		for (String loader : new String[] { "loadTunnels", "loadLinks" }) // as Application.main does
		{
			Method m = Application.class.getDeclaredMethod(loader);
			m.setAccessible(true);
			m.invoke(null);
		}
		new TunnelThread("TunnelThread").start();
		new RecordOperation("RecordOperation").start();
		new SystemLogThread("SystemLogThread").start();
		Properties mission = new Properties();
		// LocalPath is set after load so it is the absolute path of this run's out folder.
		mission.load(new java.io.StringReader("MissionName=t\nLinkNames=L1\nDestPath=/in/t\nStatus=running\nBackupPath=backup\nNotSendPath=notsend\n"));
		mission.setProperty("LocalPath", new File("out").getAbsolutePath());
		MissionOperation.saveMission(mission);
		new AddOnSend(mission).start();
		return device;
	}

	static void write(String fileName, String text) throws Exception
	{
		Files.write(Paths.get(fileName), text.getBytes("GB2312"));
	}

	static String read(String fileName)
	{
		try
		{
			// Any failure, a missing file included, reads as empty text, so waitFor conditions
			// keep polling until the file appears; bytes are decoded with the platform charset.
			return new String(Files.readAllBytes(Paths.get(fileName)));
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 200 ms for up to 60 s. The condition is checked before each sleep, so one
		// that is already true returns at once.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(200))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	private static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick a free UDP port, which is closed again before it is
		// returned.
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
