package stonewall.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import mylib.IPField;

import org.junit.Test;

import stonewall.DialogDriver;
import stonewall.TestHome;
import stonewall.datasource.TunnelData;
import stonewall.runApps.Application;
import stonewall.sender.LinkThread;

/** Job 10: the links dialog saves config/links/ and runs one LinkThread per link; a blank field changes nothing. */
public class ConfigLinkTest
{
	@Test(timeout = 60000)
	public void savesLinksAndStartsTheirThreadsButNotWithABlankField() throws Exception
	{
		TestHome.reset();
		Application.tunnels.put("T1", new TunnelData("T1"));
		ConfigLink dialog = open();
		DefaultTableModel model = model(dialog);
		SwingUtilities.invokeAndWait(() -> {
			dialog.jButton_add_actionPerformed(null);
			dialog.jButton_add_actionPerformed(null);
			model.setValueAt(new IPField("127.0.0.1"), 0, 1);
		});
		assertEquals("操作成功！", press(dialog));
		String[] names = new File("config/links").list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "Link-1", "Link-2" }, names);
		assertEquals("127.0.0.1", Application.links.get("Link-1").getDestIP());
		assertEquals("T1", Application.links.get("Link-2").getTunnelName());
		LinkThread link1 = Application.linkGroup.get("Link-1");
		assertTrue(link1.isAlive() && Application.linkGroup.get("Link-2").isAlive());

		ConfigLink again = open();
		DefaultTableModel model2 = model(again);
		SwingUtilities.invokeAndWait(() -> {
			again.jButton_add_actionPerformed(null);
			model2.setValueAt(new NumTextField(""), 2, 2);
		});
		assertEquals("对不起，您还有未填信息项！", press(again));
		SwingUtilities.invokeAndWait(() -> again.jButton_cancel_actionPerformed(null));
		assertEquals(2, new File("config/links").list().length);
		assertEquals(2, Application.links.size());
		assertSame(link1, Application.linkGroup.get("Link-1"));
		assertTrue(link1.isAlive());
		for (LinkThread t : new java.util.ArrayList<LinkThread>(Application.linkGroup.values()))
			t.stopThread();
	}

	/** Opens the dialog as the menu does (it is modal) and hands it back once it shows. */
	private static ConfigLink open() throws Exception
	{
		SwingUtilities.invokeLater(() -> new ConfigLink(null, "配置链路信息", true));
		return DialogDriver.find(ConfigLink.class);
	}

	/** Presses 保存 and answers the message box. */
	private static Object press(ConfigLink dialog) throws Exception
	{
		SwingUtilities.invokeLater(() -> dialog.jButton_sava_actionPerformed(null));
		return DialogDriver.ok();
	}

	private static DefaultTableModel model(ConfigLink dialog) throws Exception
	{
		return DialogDriver.member(dialog, "tableModel");
	}
}
