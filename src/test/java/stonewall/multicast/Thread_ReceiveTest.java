/*
 * Connects a client socket to a Thread_Receive handler and sends probes, reading one answer byte
 * each. Fake mission threads in Application.threadGroup report pending size and count, and
 * P_multiCast sets the limits and how they combine. The first test steps through and/or cases,
 * then checks that malformed probes get no answer and are logged as errors. The second checks that
 * the handler ends and closes its socket when the peer closes.
 */
package stonewall.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.runApps.Application;
import stonewall.sender.Thread_MotherThread;

/** The probe answer: busy (0x00) or free (0xff) from the missions' pending size and count; bad probes get none. */
public class Thread_ReceiveTest
{
	/**
	 * An 11-byte probe the handler accepts; the refusal cases change its last byte or cut it to 3
	 * bytes.
	 */
	static final byte[] PROBE = { (byte) 0xdc, (byte) 0xba, 1, 5, 0x53, 0x43, 0x4f, 0x55, 0x54, 0x2b, (byte) 0xa7 };

	@Test
	public void answersBusyOrFreeByFileSizeAndNumberWithAndOr() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		// 1 MB is 1024 × 1024 = 1048576 bytes, so M1 below sits exactly at the size limit and,
		// with 2 files, exactly at the count limit.
		Application.P_multiCast.setProperty("FileSize", "1");  // MB
		Application.P_multiCast.setProperty("FileNumber", "2");
		mission("M1", 1024 * 1024, 2);
		mission("M2", 0, 0);
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		client.setSoTimeout(1500);
		// One handler serves every probe on this connection; ask sets ConnectFlag before each
		// write and the answer follows it.
		new Thread_Receive("并联通信处理线程", server.accept()).start();

		assertEquals(0xff, ask(client, "and", PROBE));  // exactly 1 MB and 2 files: not over either limit
		assertEquals(0xff, ask(client, "or", PROBE));
		// 1048576 + 1 = 1048577 bytes is over the size limit, while 2 files is not over the count:
		// "or" turns busy, "and" stays free.
		mission("M2", 1, 0);                            // the missions' sizes add up: now over 1 MB
		assertEquals(0xff, ask(client, "and", PROBE));
		assertEquals(0x00, ask(client, "or", PROBE));
		// 3 files is now over 2 as well, so "and" turns busy too.
		mission("M2", 1, 1);                            // and over 2 files
		assertEquals(0x00, ask(client, "and", PROBE));

		byte[] bad = PROBE.clone();
		bad[10] = 0;
		// A bad probe gets no byte, so the 1500 ms read timeout makes ask return -1.
		assertEquals(-1, ask(client, "or", bad));
		assertEquals(-1, ask(client, "or", new byte[] { (byte) 0xdc, (byte) 0xba, 1 }));
		client.close();
		server.close();
		// The error log file sits under log/administrator and starts with error_; it is read as
		// UTF-8.
		String log = new String(Files.readAllBytes(new File("log/administrator").listFiles((dir, name) -> name.startsWith("error_"))[0].toPath()), "UTF-8");
		assertTrue(log, log.contains("探测报文内容错误!") && log.contains("探测报文长度错误!"));
	}

	/** A peer that closes its end: the handler thread ends and closes its socket. */
	@Test
	public void endsAndClosesItsSocketWhenThePeerCloses() throws Exception
	{
		TestHome.reset();
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		client.setSoTimeout(1500);
		Socket accepted = server.accept();
		Thread_Receive handler = new Thread_Receive("并联通信处理线程", accepted);
		handler.start();
		assertEquals(0xff, ask(client, "or", PROBE));
		client.close();
		// Once the client closes, the handler's read ends, so the thread stops and closes the
		// accepted socket.
		handler.join(3000);
		assertFalse(handler.isAlive());
		assertTrue(accepted.isClosed());
		server.close();
	}

	static void mission(String name, final long size, final int number)
	{
		// The anonymous threads are never started; they only report the fixed size and count.
		Application.threadGroup.put(name, new Thread_MotherThread(name)
		{
			public long getSendingFileSize()
			{
				return size;
			}

			public int getSendingFileNumber()
			{
				return number;
			}
		});
	}

	static int ask(Socket client, String connectFlag, byte[] probe) throws Exception
	{
		Application.P_multiCast.setProperty("ConnectFlag", connectFlag);
		OutputStream out = client.getOutputStream();
		out.write(probe);
		out.flush();
		InputStream in = client.getInputStream();
		try
		{
			// read gives the answer byte as 0 to 255, or -1 at end of stream; a timeout is mapped
			// to -1 as well.
			return in.read();
		}
		catch (java.net.SocketTimeoutException ex)
		{
			return -1;
		}
	}
}
