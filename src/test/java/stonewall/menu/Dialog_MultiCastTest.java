package stonewall.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.DialogDriver;
import stonewall.TestHome;
import stonewall.multicast.Thread_MultiCastThread;
import stonewall.multicast.Thread_UpReport;
import stonewall.runApps.Application;
import stonewall.sender.AddOnSend;

/** The options set in 配置并联通信 drive the probe listener and the syslog reports. */
public class Dialog_MultiCastTest
{
	@Test
	public void dialogOptionsTakeEffectOnProbeAnswerAndReports() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		// A port is found free and then released so the listener can bind it; another process
		// could take it in between.
		ServerSocket free = new ServerSocket(0);
		int listenPort = free.getLocalPort();
		free.close();
		// A second loopback address as the syslog target. The 15 s timeout makes receive fail
		// instead of hanging.
		DatagramSocket syslog = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		syslog.setSoTimeout(15000);
		Dialog_MultiCast[] d = new Dialog_MultiCast[1];
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new Dialog_MultiCast();
			d[0].jTextField_lp.setText(String.valueOf(listenPort));
			// Thresholds of 0 MB and 1 file, so three pending files exceed both.
			d[0].jTextField_filesize.setText("0");
			d[0].jTextField_filenum.setText("1");
			d[0].jCheckBox_syslog.doClick();
			d[0].jTextField_ip.setText("127.0.0.2");
			d[0].jTextField_port.setText(String.valueOf(syslog.getLocalPort()));
		});
		// invokeLater, because saving opens a modal message box.
		SwingUtilities.invokeLater(() -> d[0].jButton_ok_actionPerformed(null));
		assertEquals("操作成功！", DialogDriver.ok());
		assertEquals("true", TestHome.load("config/MultiCastOption.txt").getProperty("isSyslogUsed"));

		// the program's threads, and a running mission with two pending text files and a binary one
		new Thread_MultiCastThread("Thread_MultiCastThread").start();
		new Thread_UpReport("Thread_UpReport").start();
		new File("src").mkdirs();
		Files.write(new File("src/a.txt").toPath(), "//a\n".getBytes());
		Files.write(new File("src/b.txt").toPath(), "//b\n".getBytes());
		Files.write(new File("src/c.dat").toPath(), new byte[] { 1, 2, 3 });
		Properties m = new Properties();
		m.setProperty("MissionName", "M1");
		m.setProperty("LocalPath", new File("src").getAbsolutePath());
		m.setProperty("NotSendPath", new File("notsend").getAbsolutePath());
		m.setProperty("LinkNames", "");
		new AddOnSend(m).start();

		// "and": more than 0 MB and more than 1 file pending is busy (0x00), once the mission has counted them
		int answer = -1;
		// Up to 30 probes, each after a 300 ms pause, which is at least 9 s, for the mission to
		// count its files.
		for (int i = 0; i < 30 && answer != 0; i++)
			answer = probe(listenPort);
		assertEquals(0, answer);
		DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
		syslog.receive(dp);
		String report = new String(dp.getData(), 0, dp.getLength(), "UTF-8");
		// The report names the binary file, c.dat.
		assertTrue(report, report.endsWith("不允许发送二进制文件"));
		syslog.close();
	}

	/** A listen port already taken at start: once the port is changed (as the warning asks), the listener answers there. */
	@Test
	public void listensOnTheNewPortAfterATakenOne() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		ServerSocket taken = new ServerSocket(0);
		ServerSocket free = new ServerSocket(0);
		int listenPort = free.getLocalPort();
		free.close();
		// The first bind is made to fail on a port that is already taken.
		Application.P_multiCast.setProperty("ListenPort", String.valueOf(taken.getLocalPort()));
		new Thread_MultiCastThread("Thread_MultiCastThread").start();
		// 1.5 s gives the listener time to fail on the taken port before the option changes.
		Thread.sleep(1500);
		Application.P_multiCast.setProperty("ListenPort", String.valueOf(listenPort));  // as 配置并联通信 sets it
		int answer = -1;
		for (int i = 0; i < 10 && answer == -1; i++)
			answer = probe(listenPort);
		// 0xff is the answer expected with nothing pending, as opposed to 0 for busy.
		assertEquals(0xff, answer);
		taken.close();
	}

	/** A MultiCastOption.txt without isSyslogUsed: the reports go out once syslog is switched on. */
	@Test
	public void reportsOnceSyslogIsSwitchedOnWhereTheEntryWasMissing() throws Exception
	{
		TestHome.reset();
		Application.P_multiCast.remove("isSyslogUsed");
		DatagramSocket syslog = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		syslog.setSoTimeout(15000);
		new Thread_UpReport("Thread_UpReport").start();
		// The thread runs 6 s with no isSyslogUsed entry before syslog is switched on.
		Thread.sleep(6000);
		Application.P_multiCast.setProperty("isSyslogUsed", "true");
		Application.P_multiCast.setProperty("SyslogIP", "127.0.0.2");
		Application.P_multiCast.setProperty("SyslogPort", String.valueOf(syslog.getLocalPort()));
		Application.dataBuffer_UpReport.addElement("report");
		DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
		do
			syslog.receive(dp);  // until this report, past any from the other case's mission
		while (!"report".equals(new String(dp.getData(), 0, dp.getLength(), "UTF-8")));
		syslog.close();
	}

	/** Sends one probe to the listener after 300 ms; its answer, or -1. */
	static int probe(int listenPort) throws InterruptedException
	{
		// Sleeping first spaces out repeated probes.
		Thread.sleep(300);
		try (Socket s = new Socket("127.0.0.1", listenPort))
		{
			s.setSoTimeout(3000);
			s.getOutputStream().write(new byte[] { (byte) 0xdc, (byte) 0xba, 1, 5, 0x53, 0x43, 0x4f, 0x55, 0x54, 0x2b, (byte) 0xa7 });
			// Only the first byte of the answer is read. -1 covers both the end of the stream and
			// any failure.
			return s.getInputStream().read();
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
}
