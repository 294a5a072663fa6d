/*
 * Sets up four threads for the monitor to judge: a mission thread and a link thread whose emptied
 * run bodies make them end at once without being stopped, a mission built but never started, and a
 * link stopped through stopThread. It then starts MonitorThread and polls the day's monitor log
 * until the link-group line appears. The restart lines must name the two dead threads and never
 * the two paused ones.
 */
package stonewall.sender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.datasource.LinkData;
import stonewall.runApps.Application;

/** MonitorThread restarts mission and link threads that died, not the ones paused. */
public class MonitorThreadTest
{
	@Test
	public void restartsDeadThreadsButNotPausedOnes() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		// mission() points each mission's LocalPath at this folder, so the folder is made before
		// any AddOnSend is built.
		new File("src").mkdirs();
		AddOnSend dead = new AddOnSend(mission("dead"))
		{
			public void run()  // ends without stopThread(), as when it dies of an exception
			{
			}
		};
		dead.start();
		dead.join();
		new AddOnSend(mission("paused"));  // a paused mission, as StartThread registers it
		LinkThread deadLink = new LinkThread("deadLink", link("deadLink"))
		{
			public void run()
			{
			}
		};
		deadLink.start();
		deadLink.join();
		Application.linkGroup.put("deadLink", deadLink);
		LinkThread pausedLink = new LinkThread("pausedLink", link("pausedLink"));
		pausedLink.start();
		Application.linkGroup.put("pausedLink", pausedLink);
		pausedLink.stopThread();  // as LinkOperation.updateLinkStatus(..., "false")
		pausedLink.join(5000);

		new MonitorThread("MonitorThread").start();
		String log = "";
		File file = new File("log/administrator/monitor_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".log");
		// Re-reads the log every 100 ms, at most 200 times (20 s), and stops once the link-group
		// line is there; the restart lines are checked after that.
		for (int i = 0; i < 200 && !log.contains("链路组信息"); i++)
		{
			Thread.sleep(100);
			log = file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "";
		}
		assertTrue(log, log.contains("线程(dead)状态异常，重新启动线程！") && log.contains("线程(deadLink)状态异常，重新启动线程！"));
		assertFalse(log, log.contains("线程(paused)") || log.contains("线程(pausedLink)"));
	}

	static Properties mission(String name)
	{
		Properties p = new Properties();
		p.setProperty("MissionName", name);
		p.setProperty("LocalPath", new File("src").getAbsolutePath());
		p.setProperty("LinkNames", "");
		return p;
	}

	static LinkData link(String name)
	{
		LinkData ld = new LinkData(name);
		ld.setDestIP("127.0.0.1");
		ld.setDestPort("9");
		ld.setTunnelName("none");
		return ld;
	}
}
