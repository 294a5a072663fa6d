/*
 * Drives the right-click menus of DetailTable and ReceiveFileTree against missions and links saved
 * to disk and registered in Application.links. One test pauses and restarts a running mission from
 * the table, removes one of its links, and checks that the next file is queued only on the link
 * that remains. The other deletes a mission and one mission's link from the pending nodes of the
 * tree. setUp must run first, since it builds the tree and table that every menu is made from.
 */
package stonewall.mmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.datasource.LinkData;
import stonewall.runApps.Application;
import stonewall.sender.AddOnSend;
import stonewall.sender.LinkOperation;
import stonewall.sender.MissionOperation;
import stonewall.sender.Thread_MotherThread;

/** The right-click menus of the table and of the destination tree. */
public class PopMenuTest
{
	/**
	 * Both are set in setUp on the event thread; the menus are built from them.
	 */
	private DetailTable table;
	private ReceiveFileTree tree;

	@Test(timeout = 60000)
	public void pausesAndStartsAMissionAndRemovesOneOfItsLinks() throws Exception
	{
		setUp();
		LinkData l1 = link("L1"), l2 = link("L2");
		Properties m = mission("m1", "L1,L2", "running");
		// AddOnSend starts the mission and registers its thread under m1 in
		// Application.threadGroup.
		new AddOnSend(m).start();
		Thread_MotherThread first = Application.threadGroup.get("m1");
		// The same item pauses a running mission and starts a stopped one, so it is clicked twice.
		click(tableMenu("m1", "", "files").jMenuItem5); // 暂停
		assertEquals("stop", MissionOperation.loadMission("m1").getProperty("Status"));
		// The old thread must end before restarting; afterwards a fresh live thread is registered
		// under m1.
		waitFor(() -> !first.isAlive());
		click(tableMenu("m1", "", "files").jMenuItem5); // 启动
		assertEquals("running", MissionOperation.loadMission("m1").getProperty("Status"));
		assertTrue(Application.threadGroup.get("m1").isAlive());
		// On a links row, jMenuItem8 removes that link, L1, from the mission's LinkNames.
		click(tableMenu("m1", "L1", "links").jMenuItem8); // 删除 the link L1
		assertEquals("L2", MissionOperation.loadMission("m1").getProperty("LinkNames"));
		// the running mission queues its next file on the link it kept
		Files.write(new File("out/a.txt").toPath(), "<!S!>\n// a\n".getBytes());
		// The file is queued for m1 in L2's table, while L1's table stays empty.
		waitFor(() -> l2.getMisTable().containsKey("m1"));
		assertTrue(l1.getMisTable().isEmpty());
		Application.threadGroup.get("m1").stopThread();
	}

	@Test(timeout = 60000)
	public void deletingDestinationNodesDeletesTheMissionOrItsLink() throws Exception
	{
		setUp();
		mission("m1", "L1,L2", "stop");
		mission("m2", "L1", "stop");
		SwingUtilities.invokeAndWait(() -> {
			// freshTree rebuilds the tree from the saved missions, so m1 and m2 appear under the
			// pending node.
			ReceiveFileTree.freshTree();
			// The parent of m2's link node is the mission node m2; its menu holds a single item,
			// which deletes the whole mission.
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) pending("m2", "L1").getParent()).getPath()));
			PopMenu menu = new PopMenu(tree);
			assertEquals(1, menu.getComponentCount());
			menu.jMenuItem1.doClick();
			// On a link node, the same item removes only that link from m1, leaving L2.
			tree.setSelectionPath(new TreePath(pending("m1", "L1").getPath()));
			new PopMenu(tree).jMenuItem1.doClick();
		});
		assertFalse(MissionOperation.isMissionExist("m2"));
		assertEquals("L2", MissionOperation.loadMission("m1").getProperty("LinkNames"));
	}

	private void setUp() throws Exception
	{
		TestHome.reset();
		new File("out").mkdirs();
		SwingUtilities.invokeAndWait(() -> {
			tree = new ReceiveFileTree(null);
			table = new DetailTable();
		});
	}

	/** The table shows what a click on the tree shows; the menu is the one for its first row. */
	private PopMenu tableMenu(String mission, String path, String node) throws Exception
	{
		// The array carries the menu out of the event-thread lambda.
		PopMenu[] menu = new PopMenu[1];
		SwingUtilities.invokeAndWait(() -> {
			DetailTable.refreshTable(mission, path, node);
			// The menu acts on the selected row, so row 0 is selected before the menu is built.
			table.setRowSelectionInterval(0, 0);
			menu[0] = new PopMenu(table);
		});
		return menu[0];
	}

	private static void click(JMenuItem item) throws Exception
	{
		SwingUtilities.invokeAndWait(item::doClick);
	}

	/** The link node of a mission under 待发送文件. */
	private static PathTreeNode pending(String mission, String link)
	{
		// Link nodes of that name may sit under several missions; the one whose parent is the
		// mission is returned, and an AssertionError is thrown if none is.
		for (PathTreeNode node : ReceiveFileTree.findPathNodesInNets(link))
			if (node.getParent().toString().equals(mission))
				return node;
		throw new AssertionError(mission + "/" + link);
	}

	private static LinkData link(String name) throws Exception
	{
		// Saves the link configuration, then registers an in-memory LinkData marked usable, which
		// the running mission queues files on.
		LinkOperation.saveLink(props("LinkName=" + name + "\nTunnelName=T1\nDestIP=127.0.0.1\nDestPort=7777\nTestTime=1\nStatus=true"));
		LinkData ld = new LinkData(name);
		ld.setDestPort("7777");
		ld.setCan_use(true);
		Application.links.put(name, ld);
		return ld;
	}

	private static Properties mission(String name, String links, String status) throws Exception
	{
		Properties p = props("MissionName=" + name + "\nLinkNames=" + links + "\nDestPath=/in\nBackupPath=\nNotSendPath=notsend\nStatus=" + status);
		// LocalPath is set after parsing, as an absolute path to out.
		p.setProperty("LocalPath", new File("out").getAbsolutePath());
		MissionOperation.saveMission(p);
		return p;
	}

	private static Properties props(String text) throws Exception
	{
		Properties p = new Properties();
		p.load(new StringReader(text));
		return p;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms for up to 20 s and fails with an AssertionError, well within each
		// test's 60 s timeout.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}
}
