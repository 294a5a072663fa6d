/*
 * Starts the system and result log threads and adds one entry of each kind through
 * SystemLogThread, ResultLogThread and SystemLog. It then polls each of the day's files under
 * log/administrator/ until the expected line shows. Result code 0 must appear as 成功 and 9 as 失败
 * 备份文件出错. Both threads are stopped with setRunning(false) at the end.
 */
package stonewall.sender;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import stonewall.TestHome;

/** The system, error, result and monitor logs of the day under log/<operator>/. */
public class SystemLogThreadTest
{
	@Test
	public void logsGoToTheOperatorsDailyFiles() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		SystemLogThread systemLog = new SystemLogThread("SystemLogThread");
		ResultLogThread resultLog = new ResultLogThread("ResultLogThread");
		systemLog.start();
		resultLog.start();
		SystemLogThread.addLog("任务启动", "M1");
		ResultLogThread.addLog("M1", 0);
		ResultLogThread.addLog("M1", 9);
		SystemLog.addSecurityLog("读取文件出错!", new java.io.IOException("disk"), "M1");
		SystemLog.addMonitorLog("线程组信息=={}", "0");

		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		waitFor("system_" + day, "M1 任务启动");
		waitFor("result_" + day, "M1 成功");
		waitFor("result_" + day, "M1 失败 备份文件出错");
		waitFor("error_" + day, "M1 读取文件出错!");
		waitFor("error_" + day, "java.io.IOException: disk");
		waitFor("monitor_" + day, "0 线程组信息=={}");
		systemLog.setRunning(false);
		resultLog.setRunning(false);
	}

	static void waitFor(String log, String line) throws Exception
	{
		File file = new File("log/administrator/" + log + ".log");
		String text = "";
		// Re-reads the file every 100 ms, up to 50 times (5 s), decoding it as UTF-8; on failure
		// the assert message shows the file's text.
		for (int i = 0; i < 50 && !text.contains(line); i++)
		{
			Thread.sleep(100);
			text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
		}
		assertTrue(file + ": " + text, text.contains(line));
	}
}
