package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.runApps.Application;
import stonewall.util.FileCut;

/** 设定 > 系统选项 saves the options to config/setting.txt and to the running program. */
public class OptionTest
{
	/**
	 * Each test starts from a fresh test home. The dialog is opened through async so this thread
	 * can still drive it while it is showing.
	 */
	private Option open() throws Exception
	{
		TestHome.reset();
		async(() -> new Option(null, "系统选项", true));
		return find(Option.class);
	}

	@Test
	public void savesTheOptions() throws Exception
	{
		Option d = open();
		type(d, "jTextField_logTime", "15");
		// Ticking jCheckBox_kill makes the kill path required; refusesMissingValues relies on
		// that.
		click(d, "jCheckBox_kill");
		type(d, "jTextField_killPath", "/usr/bin/true");
		// After a reset this box starts ticked, so one click saves EFileCheckFlag=false.
		click(d, "jCheckBox_eFileCheck");
		click(d, "jButton_ok");
		assertEquals("操作成功！", ok());
		Properties saved = TestHome.load("config/setting.txt");
		assertEquals("15", saved.getProperty("LogRemainTime"));
		assertEquals("/usr/bin/true", saved.getProperty("KillPath"));
		assertEquals("false", saved.getProperty("EFileCheckFlag"));
		// AutoLogin is not touched here, yet it must be written as true.
		assertEquals("true", saved.getProperty("AutoLogin"));
		// The running program's Application.p gets the value as well as the file.
		assertEquals("false", Application.p.getProperty("EFileCheckFlag"));
	}

	/** FileCut splits a file by LengthForCut into parts <file>`@^<mission>_<i>_<count> and removes the file. */
	@Test(timeout = 10000)
	public void cutsAFileByTheCutLength() throws Exception
	{
		TestHome.reset();
		// LengthForCut is read from Application.p at cut time. With 4 on 10 bytes there are 3
		// parts: 0123, 4567, 89. They are numbered 1 to 3, with the count 3 last.
		Application.p.setProperty("LengthForCut", "4");
		File file = new File("big.txt");
		Files.write(file.toPath(), "0123456789".getBytes());
		assertTrue(FileCut.Cut(file, "M1"));
		assertFalse(file.exists());
		assertEquals("4567", new String(Files.readAllBytes(new File(file.getAbsolutePath() + "`@^M1_2_3").toPath())));
		assertEquals("89", new String(Files.readAllBytes(new File(file.getAbsolutePath() + "`@^M1_3_3").toPath())));
	}

	/** With no config/setting.txt loaded, 确定 saves the default options and the program uses them. */
	@Test
	public void savesTheDefaultsWhenNoOptionsAreLoaded() throws Exception
	{
		TestHome.reset();
		// With no file and Application.p null, the dialog must build the properties itself.
		new File("config/setting.txt").delete();
		Application.p = null;
		async(() -> new Option(null, "系统选项", true));
		Option d = find(Option.class);
		click(d, "jButton_ok");
		assertEquals("操作成功！", ok());
		assertEquals("30", TestHome.load("config/setting.txt").getProperty("LogRemainTime"));
		// 30 is the default LogRemainTime.
		assertEquals("30", Application.p.getProperty("LogRemainTime"));
	}

	/** An empty field, or a ticked box without its path, is refused and nothing is saved. */
	@Test
	public void refusesMissingValues() throws Exception
	{
		Option d = open();
		// The bytes are kept to show that neither refusal rewrites the file.
		byte[] before = Files.readAllBytes(new File("config/setting.txt").toPath());
		type(d, "jTextField_logTime", "");
		click(d, "jButton_ok");
		assertEquals("您还有未填项,请填写！", ok());
		type(d, "jTextField_logTime", "30");
		// The box is ticked but the kill path is left empty.
		click(d, "jCheckBox_kill");
		click(d, "jButton_ok");
		assertEquals("杀毒路径尚未填项,请填写！", ok());
		close(d, "jButton_cancel");
		assertArrayEquals(before, Files.readAllBytes(new File("config/setting.txt").toPath()));
	}
}
