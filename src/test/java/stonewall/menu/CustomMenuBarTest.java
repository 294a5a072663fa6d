/*
 * Drives the task-management items of CustomMenuBar by calling actionPerformed with each item's
 * command text. choose then selects a file in the JFileChooser that opens and answers the message
 * box. The backup and resume methods are also called directly, and their return codes are checked
 * for missing folders, files that are not backups, and entry names that lead outside config/.
 */
package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.mmi.ReceiveFileTree;

/** 管理 > 任务管理 backs the missions (config/) up to backup.bak and restores them. */
public class CustomMenuBarTest
{
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own menu bar with no
	 * owner.
	 */
	private final CustomMenuBar menu = new CustomMenuBar(null);

	/**
	 * The item runs through invokeLater because it opens a modal chooser and then a message box;
	 * the message box text is returned.
	 */
	private String choose(final String item, final File file) throws Exception
	{
		SwingUtilities.invokeLater(() -> menu.actionPerformed(new ActionEvent(menu, 0, item)));
		final JFileChooser chooser = find(JFileChooser.class);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file.getAbsoluteFile());
			chooser.approveSelection();
		});
		return ok();
	}

	@Test
	public void backUpThenRestoreTheMissions() throws Exception
	{
		TestHome.reset();
		new File("config/missions").mkdirs();
		Files.write(new File("config/missions/m1").toPath(), "MissionName=m1\nLinkNames=link1\nStatus=stop\n".getBytes());
		Files.write(new File("config/missions/m2").toPath(), "MissionName=m2\nLinkNames=link1,link2\nStatus=stop\n".getBytes());
		new ReceiveFileTree(null);
		new File("first").mkdir();
		new File("second").mkdir();
		assertEquals("操作成功！", choose("备份任务", new File("first")));
		byte[] m1 = Files.readAllBytes(new File("config/missions/m1").toPath());
		new File("config/missions/m2").delete();
		// The first backup holds m1 and m2, and the second holds only m1.
		assertEquals("操作成功！", choose("备份任务", new File("second"))); // holds only what config/ holds now
		new File("config/missions/m1").delete();
		// Restoring the second backup brings m1 back byte for byte but does not recreate m2.
		assertEquals("操作成功！", choose("恢复任务", new File("second/backup.bak")));
		assertTrue(Arrays.equals(m1, Files.readAllBytes(new File("config/missions/m1").toPath())));
		assertFalse(new File("config/missions/m2").exists());
		// The first backup still holds m2, so restoring it recreates the file.
		assertEquals("操作成功！", choose("恢复任务", new File("first/backup.bak")));
		assertTrue(new File("config/missions/m2").exists());
	}

	/** Backup and restore refuse a missing folder, a file that is no backup, and a name outside config/. */
	@Test
	public void badFoldersAndBackupsAreRefused() throws Exception
	{
		TestHome.reset();
		// 3 is the code for a destination folder that does not exist.
		assertEquals(3, menu.backup(new File("config/"), new File("missing")));
		// 1 is the code for a file that cannot be read as a backup.
		assertEquals(1, menu.resume(new File("config/setting.txt")));
		// One entry is a Vector of a path and its bytes; this path leaves config/ through "..".
		Vector entry = new Vector(Arrays.asList("config/../outside.txt", "x".getBytes()));
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("evil.bak"));
		oos.writeObject(new Vector(Arrays.asList(entry)));
		oos.close();
		// 2 is the code for an entry outside config/; the assertion below shows that nothing was
		// written.
		assertEquals(2, menu.resume(new File("evil.bak")));
		assertFalse(new File("outside.txt").exists());
	}

	/** A file in a subfolder of config/ that cannot be read fails the backup instead of leaving it out. */
	@Test
	public void aSubfolderFileThatCannotBeReadFailsTheBackup() throws Exception
	{
		TestHome.reset();
		new File("config/missions").mkdirs();
		// A symbolic link to a path that does not exist cannot be read; the file system must
		// support links.
		Files.createSymbolicLink(new File("config/missions/m1").toPath(), new File("gone").getAbsoluteFile().toPath());
		new File("dest").mkdir();
		// Only a failure is required here, with any nonzero code.
		assertNotEquals(0, menu.backup(new File("config/"), new File("dest")));
	}
}
