/*
 * Runs Application.main in a child JVM inside the scratch folder app/, with Windows=false and one
 * setting changed. With AutoLogin on, the child must log in and start its threads without a window
 * and keep running until destroyed. With a wrong key password or AutoLogin off, it must exit with
 * status 1 and print the reason. read returns an empty string for a missing file, so the output
 * can be polled before it exists.
 */
package stonewall.runApps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stonewall.TestHome;

/** Automatic login from config/setting.txt, and the no-window mode (Windows=false). */
public class ApplicationTest
{
	@Test
	public void noWindowModeLogsInAutomaticallyAndRunsTheThreads() throws Exception
	{
		Process app = start("AutoLogin", "true");
		try
		{
			// The system log is named by today's date in yyyyMMdd form under the administrator's
			// log folder.
			File log = new File("app/log/administrator/system_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
			File out = new File("app.out");
			// Polls for up to 150 × 100 ms = 15 s until both start messages appear.
			for (int i = 0; i < 150 && !(read(log).contains("系统监视线程启动") && read(out).contains("并联通信监听线程启动")); i++)
				Thread.sleep(100);
			assertTrue(read(log), read(log).contains("系统监视线程启动"));
			// The listener message goes to stdout, captured in app.out; no HeadlessException shows
			// that no window was opened.
			assertTrue(read(out), read(out).contains("并联通信监听线程启动") && !read(out).contains("HeadlessException"));  // threads, no window
			assertTrue(app.isAlive());
		}
		finally
		{
			// In this mode the program keeps running, so it is destroyed and given 10 s to end.
			app.destroy();
			app.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void noWindowModeExitsWithTheReasonWithoutRightValues() throws Exception
	{
		Process app = start("LastKeyPwd", "wrong");
		assertTrue(app.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, app.exitValue());
		assertTrue(read(new File("app.out")).contains("自动登录失败：密钥保护口令不正确！"));
		// AutoLogin=false stops the automatic login before any password is checked.
		app = start("AutoLogin", "false");
		assertTrue(app.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, app.exitValue());
		assertTrue(read(new File("app.out")).contains("自动登录失败：未设置自动登录"));
	}

	/** Runs Application.main in a child JVM in the scratch folder app/, with Windows=false and one setting changed. */
	static Process start(String key, String value) throws Exception
	{
		TestHome.reset();
		TestHome.login();
		// The configuration is copied only after TestHome.login, so the child starts with the same
		// operators and key.
		new File("app/config").mkdirs();
		for (File f : new File("config").listFiles())
			Files.copy(f.toPath(), new File("app/config", f.getName()).toPath());
		Application.p.setProperty("Windows", "false");
		Application.p.setProperty(key, value);
		Application.P_multiCast.setProperty("ListenPort", "0");
		// These stores overwrite the copied setting.txt and MultiCastOption.txt with the changed
		// values; ListenPort 0 lets the system choose a free port.
		Application.p.store(new FileOutputStream("app/config/setting.txt"), null);
		Application.P_multiCast.store(new FileOutputStream("app/config/MultiCastOption.txt"), null);
		// Same java and classpath, headless, with UTF-8 stdout; the working directory app makes
		// relative config paths resolve to app/config, and stderr is merged into app.out.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dsun.stdout.encoding=UTF-8", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"stonewall.runApps.Application").directory(new File("app")).redirectErrorStream(true)
				.redirectOutput(new File("app.out")).start();
	}

	static String read(File file) throws Exception
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}
}
