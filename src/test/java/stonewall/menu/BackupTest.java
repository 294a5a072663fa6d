/*
 * Exercises the scheduled-backup dialog and CopyThread in the scratch home. Each test starts with
 * TestHome.reset. The dialog is filled through DialogDriver, and its message box is answered with
 * ok(). CopyThread is started by the test itself and marked as a daemon so it cannot keep the JVM
 * alive.
 */
package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.sender.CopyThread;

/** 设定 > 定时备份 saves config/backup.dat; CopyThread copies the folder at that time each day. */
public class BackupTest
{
	private Backup open() throws Exception
	{
		// The dialog is modal, so it opens on its own thread, and find waits until it shows.
		async(() -> new Backup(null, "定时备份", true));
		return find(Backup.class);
	}

	@Test
	public void copiesTheFolderAtTheSetTime() throws Exception
	{
		TestHome.reset();
		new File("src/sub").mkdirs();
		Files.write(new File("src/a.txt").toPath(), "a".getBytes());
		Files.write(new File("src/sub/c.txt").toPath(), "c".getBytes());
		new File("dst").mkdir();
		Backup d = open();
		click(d, "jCheckBox_backup");
		type(d, "jTextField_src", new File("src").getAbsolutePath());
		type(d, "jTextField_des", new File("dst").getAbsolutePath());
		final TimePanel time = member(d, "time_everyday");
		// LocalTime.toString leaves out zero seconds. For example, 14:04:57 plus 3 s gives
		// "14:05", which splits into two parts, so the second combo gets "00".
		final String[] at = LocalTime.now().plusSeconds(3).withNano(0).toString().split(":");
		SwingUtilities.invokeAndWait(() -> {
			time.jComboBox_hour.setSelectedItem(at[0]);
			time.jComboBox_minute.setSelectedItem(at[1]);
			time.jComboBox_second.setSelectedItem(at.length > 2 ? at[2] : "00");
		});
		click(d, "jButton_ok");
		assertEquals("操作成功！", ok());
		CopyThread copy = new CopyThread();
		copy.setDaemon(true);
		copy.start();
		// Polls for up to 400 × 20 ms = 8 s for the file in the subfolder, then checks both
		// copies.
		for (int i = 0; i < 400 && !new File("dst/c.txt").exists(); i++)
			Thread.sleep(20);
		assertEquals("a", new String(Files.readAllBytes(new File("dst/a.txt").toPath())));
		assertEquals("c", new String(Files.readAllBytes(new File("dst/c.txt").toPath())));
	}

	/** A scheduled copy of a folder that is gone leaves the copy thread running. */
	@Test
	public void copyOfAGoneFolderKeepsTheThread() throws Exception
	{
		TestHome.reset();
		Vector<String> v = new Vector<>();
		v.add(new File("gone").getAbsolutePath());
		v.add(new File("dst").getAbsolutePath());
		// backup.dat is written directly as a Vector of source, destination and an HHmmss time 1 s
		// ahead.
		v.add(LocalTime.now().plusSeconds(1).format(DateTimeFormatter.ofPattern("HHmmss")));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("config/backup.dat")))
		{
			out.writeObject(v);
		}
		CopyThread copy = new CopyThread();
		copy.setDaemon(true);
		copy.start();
		// 2.5 s lets the scheduled second pass, so the copy of the missing folder has been tried.
		Thread.sleep(2500);
		assertTrue(copy.isAlive());
		// Removes the schedule so it cannot fire after this test.
		new File("config/backup.dat").delete();
	}

	/** A schedule without its folders is refused; unticking the box ends the schedule. */
	@Test
	public void emptyFolderRefusedAndUntickEndsTheSchedule() throws Exception
	{
		TestHome.reset();
		Backup d = open();
		click(d, "jCheckBox_backup");
		click(d, "jButton_ok");
		assertEquals("对不起，您还有未填项！", ok());
		assertFalse(new File("config/backup.dat").exists());
		type(d, "jTextField_src", "src");
		type(d, "jTextField_des", "dst");
		click(d, "jButton_ok");
		assertEquals("操作成功！", ok());
		assertTrue(new File("config/backup.dat").exists());
		// There is no time limit; the loop ends only when the dialog closes.
		while (d.isShowing()) // it closes after its message
			Thread.sleep(20);
		d = open();
		// The reopened dialog starts from the saved schedule, so this click unticks the box.
		click(d, "jCheckBox_backup");
		click(d, "jButton_ok");
		assertEquals("操作成功！", ok());
		assertFalse(new File("config/backup.dat").exists());
	}
}
