package tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import myca.P12FileUtil;
import myca.X509CertUtil;
import standin.DeviceReceiver;
import stonewall.DialogDriver;
import stonewall.TestHome;
import stonewall.datasource.TunnelData;
import stonewall.menu.ConfigEncryptTunnel;
import stonewall.mmi.LoginFrame;
import stonewall.runApps.Application;

/** The RSA key negotiation with the isolation device (the stand-in); the tunnel dialog refuses a blank field. */
public class CreateTunnelThreadTest
{
	@Test(timeout = 60000)
	public void negotiatesAKeyAndFailsWithAWrongDeviceCertificateAndABlankField() throws Exception
	{
		DeviceReceiver device = startDevice();
		try
		{
			// Kept to check that a failed negotiation leaves TunnelLocalPort as it found it.
			int localPort = Application.TunnelLocalPort;
			TunnelData good = tunnel("T1", devPort, "device.pem");
			assertTrue(new CreateTunnelThread("T1", "T1").createTunnel());
			assertNotNull(good.getKey());
			// the device cannot read a request encrypted for another certificate and does not answer
			TunnelData wrong = tunnel("T2", devPort, "sender.pem");
			// This waits out the unanswered request before returning false.
			assertFalse(new CreateTunnelThread("T2", "T2").createTunnel());
			assertNull(wrong.getKey());
			assertEquals("the local negotiation port is given back", localPort, Application.TunnelLocalPort);

			// 配置加密隧道: a new tunnel with no certificate path is refused and the saved tunnels stay
			new File("config/tunnel").mkdirs();
			// Two saved tunnels; after the refused save the folder must still hold exactly these
			// two.
			for (String name : new String[] { "Tunnel-1", "Tunnel-2" })
				Files.write(Paths.get("config/tunnel/" + name), ("TunnelName=" + name + "\nDevIP=127.0.0.1\nDevPort=" + devPort + "\nDevCertPath=device.pem\nNumberOfFiles=0\n").getBytes());
			// invokeLater leaves this thread free to drive the dialog.
			SwingUtilities.invokeLater(() -> new ConfigEncryptTunnel(null, "配置加密隧道", true));
			ConfigEncryptTunnel dialog = DialogDriver.find(ConfigEncryptTunnel.class);
			DialogDriver.click(dialog, "jButton_add");
			DialogDriver.click(dialog, "jButton_sava");
			assertEquals("对不起，您还有未填信息项！", DialogDriver.ok());
			DialogDriver.close(dialog, "jButton_cancel");
			assertEquals(2, new File("config/tunnel").list().length);
		}
		finally
		{
			device.close();
		}
	}

	/** 删除 removes only the rows last clicked, once; saving with no tunnel left drops them from the running program too. */
	@Test(timeout = 60000)
	public void deletesTheClickedTunnelsOnceAndSavingNoneDropsThemAll() throws Exception
	{
		TestHome.reset();
		new File("config/tunnel").mkdirs();
		for (String name : new String[] { "Tunnel-1", "Tunnel-2", "Tunnel-3" })
		{
			Files.write(Paths.get("config/tunnel/" + name), ("TunnelName=" + name + "\nDevIP=127.0.0.1\nDevPort=9000\nDevCertPath=device.pem\nNumberOfFiles=100\n").getBytes());
			// Also put in Application.tunnels, so the final save can be seen emptying it.
			Application.tunnels.put(name, new TunnelData(name));
		}
		SwingUtilities.invokeLater(() -> new ConfigEncryptTunnel(null, "配置加密隧道", true));
		ConfigEncryptTunnel dialog = DialogDriver.find(ConfigEncryptTunnel.class);
		// Read directly to see which row the first delete removed.
		JTable table = DialogDriver.member(dialog, "jTable_info");
		DialogDriver.clickFirstRow(dialog, "jTable_info");
		DialogDriver.click(dialog, "jButton_del");
		// Confirms deleting the first row, Tunnel-1.
		DialogDriver.answer(JOptionPane.YES_OPTION);
		// A second click with no row chosen again must not ask to delete.
		DialogDriver.click(dialog, "jButton_del");
		// An empty invokeAndWait lets the queued events run before the windows are checked.
		SwingUtilities.invokeAndWait(() -> {});
		for (Window w : Window.getWindows())
			assertFalse("删除 asks again with no row clicked", w.isShowing() && DialogDriver.search(w, JOptionPane.class) != null);
		// Only the first row went; Tunnel-2 is now first.
		assertEquals("Tunnel-2", table.getValueAt(0, 0));
		// Deletes the two rows left, first row each time.
		for (int rows = 2; rows > 0; rows--)
		{
			DialogDriver.clickFirstRow(dialog, "jTable_info");
			DialogDriver.click(dialog, "jButton_del");
			DialogDriver.answer(JOptionPane.YES_OPTION);
		}
		DialogDriver.click(dialog, "jButton_sava");
		assertEquals("操作成功！", DialogDriver.ok());
		// Saving an empty table deletes every file in config/tunnel.
		assertEquals(0, new File("config/tunnel").list().length);
		assertTrue(Application.tunnels.isEmpty());
	}

	/** Two negotiations under way: the lower port given back first is not handed out again while the higher is in use. */
	@Test(timeout = 60000)
	public void aPortGivenBackOutOfTurnIsNotHandedOutWhileAHigherOneIsInUse() throws Exception
	{
		DeviceReceiver device = startDevice();
		try
		{
			int localPort = Application.TunnelLocalPort;
			tunnel("T1", devPort, "device.pem");
			tunnel("T2", devPort, "sender.pem"); // the device does not answer: each waits out its 5 s
			tunnel("T3", devPort, "sender.pem");
			// T2 and T3 are not answered, so each holds its port about 5 s; T3 starts 1 s later
			// and holds the higher port.
			Thread first = new Thread(() -> new CreateTunnelThread("T2", "T2").createTunnel());
			Thread second = new Thread(() -> new CreateTunnelThread("T3", "T3").createTunnel());
			first.start();
			Thread.sleep(1000);
			second.start();
			first.join();
			// T2 has given back the lower port while T3 still holds the higher.
			assertTrue("the second still holds its port", second.isAlive());
			// T1 must not get T3's port; the device answers T1, so it returns true.
			boolean third = new CreateTunnelThread("T1", "T1").createTunnel();
			second.join();
			assertTrue("a port still in use is not handed out", third);
			// Once all three are done the port is back where it started.
			assertEquals(localPort, Application.TunnelLocalPort);
		}
		finally
		{
			device.close();
		}
	}

	/**
	 * Set by startDevice; the tunnels point at it.
	 */
	static int devPort;

	/** Logs in, then starts the stand-in device with the sender's certificate, on free ports. */
	private static DeviceReceiver startDevice() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		Files.write(Paths.get("sender.pem"), X509CertUtil.getCertEncodedPem(P12FileUtil.p12ToX509(TestHome.PASSWORD.toCharArray())).getBytes());
		devPort = freePort();
		DeviceReceiver device = new DeviceReceiver(devPort, "device.pem", "sender.pem", freePort(), "received");
		device.start();
		// The local negotiation port, checked after each test to be given back.
		Application.TunnelLocalPort = freePort();
		return device;
	}

	/** As Application.loadTunnels builds it from config/tunnel/. */
	private static TunnelData tunnel(String name, int devPort, String certPath)
	{
		TunnelData td = new TunnelData(name);
		td.setDevIP("127.0.0.1");
		td.setDevPort(String.valueOf(devPort));
		td.setDevCertPath(certPath);
		// Takes the logged-in user's private key, so startDevice's login must come first.
		td.setPrivateKey(LoginFrame.getPrivateKey());
		// 100 files per key.
		td.setFileNumberOfEachTunnel(100);
		Application.tunnels.put(name, td);
		return td;
	}

	static int freePort() throws Exception
	{
		// The socket closes before the port is used, so it may be taken in between.
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
