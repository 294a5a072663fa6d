package stonewall.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import mylib.IPField;

import org.junit.Test;

import stonewall.DialogDriver;
import stonewall.TestHome;
import stonewall.datasource.TunnelData;
import stonewall.runApps.Application;
import stonewall.sender.LinkThread;

/** The links dialog saves config/links/ and runs one LinkThread per link; a blank field changes nothing. */
public class ConfigLinkTest
{
	@Test(timeout = 60000)
	public void savesLinksAndStartsTheirThreadsButNotWithABlankField() throws Exception
	{
		TestHome.reset();
		// New rows need a tunnel to name, and Link-2 is expected to carry T1.
		Application.tunnels.put("T1", new TunnelData("T1"));
		ConfigLink dialog = open();
		DefaultTableModel model = model(dialog);
		// Table edits run on the EDT. Rows are named Link-1, Link-2 and so on, in the order they
		// are added.
		SwingUtilities.invokeAndWait(() -> {
			dialog.jButton_add_actionPerformed(null);
			dialog.jButton_add_actionPerformed(null);
			// Column 1 holds the destination IP, set only for the first row.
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
			// Row 2, the one just added, gets an empty number in column 2, which makes the save
			// refuse.
			model2.setValueAt(new NumTextField(""), 2, 2);
		});
		assertEquals("对不起，您还有未填信息项！", press(again));
		SwingUtilities.invokeAndWait(() -> again.jButton_cancel_actionPerformed(null));
		assertEquals(2, new File("config/links").list().length);
		assertEquals(2, Application.links.size());
		// The same thread object shows that the refused save restarted nothing.
		assertSame(link1, Application.linkGroup.get("Link-1"));
		assertTrue(link1.isAlive());
		// Stops every link thread so none outlives the test.
		for (LinkThread t : new java.util.ArrayList<LinkThread>(Application.linkGroup.values()))
			t.stopThread();
	}

	/** 删除 removes only the rows last clicked, once; a second 删除 with no row clicked asks nothing and removes nothing. */
	@Test(timeout = 60000)
	public void deletesTheClickedLinksOnce() throws Exception
	{
		TestHome.reset();
		Application.tunnels.put("T1", new TunnelData("T1"));
		ConfigLink dialog = open();
		DefaultTableModel model = model(dialog);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 3; i++)
				dialog.jButton_add_actionPerformed(null);
		});
		// The mouse listener records the clicked row, so the first 删除 removes Link-1.
		DialogDriver.clickFirstRow(dialog, "jTable_info");
		DialogDriver.click(dialog, "jButton_del");
		DialogDriver.answer(JOptionPane.YES_OPTION);
		// No row has been clicked since that delete, so this 删除 must do nothing.
		DialogDriver.click(dialog, "jButton_del");
		// The empty task drains the EDT queue, so the second click's handler has run before the
		// windows are checked.
		SwingUtilities.invokeAndWait(() -> {});
		for (Window w : Window.getWindows())
			assertFalse("删除 asks again with no row clicked", w.isShowing() && DialogDriver.search(w, JOptionPane.class) != null);
		assertEquals(2, model.getRowCount());
		assertEquals("Link-2", model.getValueAt(0, 0));
		DialogDriver.close(dialog, "jButton_cancel");
	}

	/** A link file that cannot be read hides only itself; a save that cannot write a file keeps the saved links running. */
	@Test(timeout = 60000)
	public void anUnreadableOrUnwritableLinkFileKeepsTheOtherLinks() throws Exception
	{
		TestHome.reset();
		Application.tunnels.put("T1", new TunnelData("T1"));
		ConfigLink dialog = open();
		SwingUtilities.invokeAndWait(() -> dialog.jButton_add_actionPerformed(null));
		assertEquals("操作成功！", press(dialog));
		LinkThread link1 = Application.linkGroup.get("Link-1");
		new File("config/links/Link-2/x").mkdirs(); // a folder where a link file belongs: it can be neither read nor written

		ConfigLink again = open();
		DefaultTableModel model = model(again);
		// The unreadable Link-2 entry is hidden, and only Link-1 is listed.
		assertEquals(1, model.getRowCount());
		SwingUtilities.invokeAndWait(() -> again.jButton_add_actionPerformed(null));
		// The added row is saved as Link-2, whose path is a folder, so the write fails.
		assertEquals("保存链路信息失败！请重试！", press(again));
		DialogDriver.close(again, "jButton_cancel");
		assertTrue(new File("config/links/Link-1").isFile());
		assertSame(link1, Application.linkGroup.get("Link-1"));
		assertEquals(1, Application.links.size());
		link1.stopThread();
	}

	/** Opens the dialog as the menu does (it is modal) and hands it back once it shows. */
	private static ConfigLink open() throws Exception
	{
		// Shown from the EDT, where a modal dialog keeps pumping events, so later invokeAndWait
		// calls still run.
		SwingUtilities.invokeLater(() -> new ConfigLink(null, "配置链路信息", true));
		return DialogDriver.find(ConfigLink.class);
	}

	/** Presses 保存 and answers the message box. */
	private static Object press(ConfigLink dialog) throws Exception
	{
		// invokeLater, because the save opens a modal message box that ok() then answers.
		SwingUtilities.invokeLater(() -> dialog.jButton_sava_actionPerformed(null));
		return DialogDriver.ok();
	}

	private static DefaultTableModel model(ConfigLink dialog) throws Exception
	{
		return DialogDriver.member(dialog, "tableModel");
	}
}
