/*
 * Opens the UDP mission dialog for a local folder with one link registered. 确定 without a name must
 * be refused and create no config/missions. With a name, destination path and not-send folder
 * filled and the add action run, 确定 saves the mission, marks it running, starts its thread in
 * Application.threadGroup and lists it in the table. The helper ok queues the button handler and
 * reads the resulting message box.
 */
package stonewall.mmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.DialogDriver;
import stonewall.TestHome;
import stonewall.datasource.LinkData;
import stonewall.datasource.SendMessage;
import stonewall.runApps.Application;
import stonewall.sender.MissionOperation;

/** The mission dialog (发送 on a local folder) saves config/missions/<name>, starts the mission and lists it. */
public class MissionConfigUDPTest
{
	@Test(timeout = 60000)
	public void savesAndStartsTheMissionButNotWithoutAName() throws Exception
	{
		TestHome.reset();
		File local = new File("local");
		local.mkdirs();
		LinkData link = new LinkData("L1");
		link.setDestIP("127.0.0.1");
		link.setDestPort("7777");
		// L1 is the only link in Application.links, and the saved mission is expected to name it
		// in LinkNames.
		Application.links.put("L1", link);
		MissionConfigUDP[] dialog = new MissionConfigUDP[1];
		DetailTable[] table = new DetailTable[1];
		SwingUtilities.invokeAndWait(() -> {
			// The tree and the table are built before the dialog, so saving has views to update;
			// the table's first row is checked at the end.
			new ReceiveFileTree(null);
			table[0] = new DetailTable();
			// The local folder is the mission's source, and its absolute path is expected back as
			// LocalPath.
			dialog[0] = new MissionConfigUDP(null, "任务设定UDP", true, new SendMessage("", "7777", "", local));
		});
		assertEquals("警告!任务名不能为空,请填写!", ok(dialog[0]));
		assertFalse(new File("config/missions").exists());

		field(dialog[0], "jTextField_mName").setText("m1");
		field(dialog[0], "jTextField_path").setText("/in/m1");
		field(dialog[0], "jTextField_notSend").setText("notsend");
		// The add action runs before 确定; after it the saved LinkNames is L1.
		SwingUtilities.invokeAndWait(() -> dialog[0].jButton_add_actionPerformed(null));
		assertEquals("操作成功！", ok(dialog[0]));
		Properties p = MissionOperation.loadMission("m1");
		assertEquals("L1", p.getProperty("LinkNames"));
		assertEquals(local.getAbsolutePath(), p.getProperty("LocalPath"));
		assertEquals("/in/m1", p.getProperty("DestPath"));
		// Saving also starts the mission, so its Status is running and not stop.
		assertEquals("running", p.getProperty("Status"));
		assertTrue(Application.threadGroup.get("m1").isAlive());
		assertEquals("m1", table[0].getModel().getValueAt(0, 0));
		// The mission thread is stopped so it does not outlive the test.
		Application.threadGroup.get("m1").stopThread();
	}

	private static Object ok(MissionConfigUDP dialog) throws Exception
	{
		// The handler shows a modal message box, so it is queued with invokeLater rather than
		// awaited; DialogDriver.ok then answers the box and returns its text.
		SwingUtilities.invokeLater(() -> dialog.jButton_ok_actionPerformed(null));
		return DialogDriver.ok();
	}

	private static JTextField field(Object o, String name) throws Exception
	{
		return DialogDriver.member(o, name);
	}
}
