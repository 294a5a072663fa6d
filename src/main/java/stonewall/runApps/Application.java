/*
 * Starts the sender. It reads setting.txt and the multicast options, registers the BouncyCastle
 * provider and logs in. It then starts the log, copy and monitor threads, loads tunnels and links
 * from their config folders, and starts the tunnel, start, multicast and report threads before
 * optionally opening the main window. loadTunnels runs after login and copies
 * LoginFrame.getPrivateKey() into each tunnel. Tunnels and links are loaded before TunnelThread
 * and StartThread are started.
 */
package stonewall.runApps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import stonewall.datasource.LinkData;
import stonewall.datasource.TunnelData;
import stonewall.mmi.LoginFrame;
import stonewall.mmi.SendFrame;
import stonewall.multicast.Thread_MultiCastThread;
import stonewall.multicast.Thread_UpReport;
import stonewall.sender.CopyThread;
import stonewall.sender.LinkThread;
import stonewall.sender.LogClean;
import stonewall.sender.MonitorThread;
import stonewall.sender.RecordOperation;
import stonewall.sender.ResultLogThread;
import stonewall.sender.StartThread;
import stonewall.sender.SystemLog;
import stonewall.sender.SystemLogThread;
import stonewall.sender.Thread_MotherThread;
import stonewall.trayicon.SendTrayIcon;
import tunnel.TunnelThread;

/**
 * 发送端程序入口：读取配置，登录，启动各工作线程和主窗口
 */
public class Application
{
	public static boolean hasWin = true;  //是否显示窗口
	public static boolean DEBUG = false;  //是否打印密钥协商的调试信息
	public static Properties p = null;    //系统选项 config/setting.txt
	public static Properties P_multiCast = new Properties();  //并联通信配置 config/MultiCastOption.txt
	public static Hashtable<String, LinkData> links = new Hashtable<String, LinkData>();
	public static Hashtable<String, TunnelData> tunnels = new Hashtable<String, TunnelData>();
	public static Hashtable<String, Thread_MotherThread> threadGroup = new Hashtable<String, Thread_MotherThread>();
	public static Hashtable<String, LinkThread> linkGroup = new Hashtable<String, LinkThread>();
	public static Vector dataBuffer_UpReport = new Vector();  //待上报的告警信息
	public static String multiCastFlag = "false";  //是否启用告警上报
	public static String osName = System.getProperty("os.name");
	public static int TunnelLocalPort = 8000;  //密钥协商使用的本地UDP端口

	public static void main(String[] args)
	{
		// p stays null when setting.txt is missing or unreadable, so the reads below check for
		// null first.
		p = loadProperties("config/setting.txt");
		Properties multiCast = loadProperties("config/MultiCastOption.txt");
		// Without MultiCastOption.txt the empty default is kept, so multiCastFlag falls back to
		// "false".
		if (multiCast != null)
			P_multiCast = multiCast;
		multiCastFlag = P_multiCast.getProperty("isSyslogUsed", "false");
		Security.addProvider(new BouncyCastleProvider());
		// A window is shown unless Windows is "false" in any letter case; a missing setting.txt or
		// a missing key also gives a window.
		hasWin = (p == null) || !"false".equalsIgnoreCase(p.getProperty("Windows"));

		//登录
		String reason = "未设置自动登录";
		// A null reason means login succeeded. When auto-login is off, the initial text stays as
		// the failure reason.
		if (p != null && "true".equalsIgnoreCase(p.getProperty("AutoLogin")))
		{
			// Missing keys give empty strings, which become empty char arrays.
			reason = LoginFrame.login(p.getProperty("LastLoginName", ""), p.getProperty("LastLoginPwd", "").toCharArray(),
					p.getProperty("LastKeyPwd", "").toCharArray());
		}
		if (reason != null)
		{
			// Without a window the operator cannot log in interactively, so the process exits with
			// status 1.
			if (!hasWin)
			{
				System.out.println("自动登录失败：" + reason);
				System.exit(1);
			}
			new LoginFrame().waitForLogin();
		}

		new SystemLogThread("SystemLogThread").start();
		new ResultLogThread("ResultLogThread").start();
		new RecordOperation("RecordOperation").start();
		new LogClean().start();
		new CopyThread().start();
		new MonitorThread("MonitorThread").start();

		loadTunnels();
		loadLinks();
		new TunnelThread("TunnelThread").start();
		new StartThread().start();
		new Thread_MultiCastThread("Thread_MultiCastThread").start();
		new Thread_UpReport("Thread_UpReport").start();

		if (hasWin)
		{
			SendFrame frame = new SendFrame();
			try
			{
				new SendTrayIcon(frame);
			}
			catch (Exception ex)
			{
				System.out.println("Error: " + ex.getMessage());
			}
		}
	}

	/**
	 * 读取配置文件，文件不存在或读取出错时返回null
	 */
	private static Properties loadProperties(String fileName)
	{
		// A missing file returns null without a message; only a read error prints one.
		File file = new File(fileName);
		if (!file.exists())
			return null;
		Properties prop = new Properties();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			prop.load(fis);
		}
		catch (IOException ex)
		{
			System.out.println("读取配置文件[" + fileName + "]出错!(" + ex.getMessage() + ")");
			return null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
		return prop;
	}

	/**
	 * 加载加密隧道信息 config/tunnel/
	 */
	private static void loadTunnels()
	{
		// listFiles returns null when config/tunnel is absent, and then no tunnels load.
		File[] files = new File("config/tunnel").listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			Properties tp = loadProperties(files[i].getPath());
			if (tp == null)
			{
				// An unreadable file is logged and skipped, and the remaining files still load.
				SystemLog.addSecurityLog("加载隧道信息[" + files[i].getName() + "]出错!", null, String.valueOf(0));
				continue;
			}
			// The table key comes from TunnelName in the file's content, not from the file name.
			// When two files share a TunnelName, the one listed later replaces the earlier.
			String tunnelName = tp.getProperty("TunnelName");
			TunnelData td = new TunnelData(tunnelName);
			td.setDevIP(tp.getProperty("DevIP"));
			td.setDevPort(tp.getProperty("DevPort"));
			String certPath = tp.getProperty("DevCertPath");
			try
			{
				// Properties.load reads bytes as ISO-8859-1. Re-encoding in that charset and
				// decoding as GB2312 recovers a path saved in GB2312, and this is done only when
				// StartThread.isHasUnicode returns false.
				if (!certPath.equals("") && !StartThread.isHasUnicode(certPath))
					certPath = new String(certPath.getBytes("ISO8859_1"), "GB2312");
			}
			catch (UnsupportedEncodingException ex)
			{
				System.out.println("UnsupportedEncodingException:" + ex.toString());
			}
			td.setDevCertPath(certPath.replace('\\', '/'));
			td.setPrivateKey(LoginFrame.getPrivateKey());
			// NumberOfFiles must parse as an integer. A value of 0 means TunnelData applies no
			// per-key limit.
			td.setFileNumberOfEachTunnel(Integer.parseInt(tp.getProperty("NumberOfFiles")));
			tunnels.put(tunnelName, td);
		}
	}

	/**
	 * 加载链路信息 config/links/，并为已启用的链路启动链路线程
	 */
	private static void loadLinks()
	{
		File[] files = new File("config/links").listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			Properties lp = loadProperties(files[i].getPath());
			if (lp == null)
			{
				SystemLog.addSecurityLog("加载链路信息[" + files[i].getName() + "]出错!", null, String.valueOf(0));
				continue;
			}
			String linkName = lp.getProperty("LinkName");
			LinkData ld = new LinkData(linkName);
			ld.setDestIP(lp.getProperty("DestIP"));
			ld.setDestPort(lp.getProperty("DestPort"));
			ld.setTunnelName(lp.getProperty("TunnelName"));
			// Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
			// misspelt Status leaves the link disabled and without a thread.
			ld.setStatus(Boolean.parseBoolean(lp.getProperty("Status")));
			ld.setTestTime(Integer.parseInt(lp.getProperty("TestTime")));
			links.put(linkName, ld);
			// Only enabled links get a LinkThread, registered in linkGroup under the same name
			// used in links.
			if (ld.isStatus())
			{
				LinkThread lt = new LinkThread(linkName, ld);
				lt.start();
				linkGroup.put(linkName, lt);
			}
		}
	}
}
