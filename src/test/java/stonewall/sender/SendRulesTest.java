/*
 * Checks single rules of the sender directly, without running a mission: FileEncode.check_E_file
 * on short texts written to e.txt, and FileEncode.singleToDouble on a lone lead byte. It also
 * reaches AddOnSend's private folder scan and binary check by reflection, and tests
 * MissionOperation.deleteLink on comma-separated link lists. Finally it covers RecordOperation's
 * record file path, reading, removal and queue overflow.
 */
package stonewall.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

import stonewall.TestHome;

/** The rules the sending rests on: the E-file check, a mission's scan, a mission's link removal, the record file's name. */
public class SendRulesTest
{
	@Test
	public void eFileCheck() throws Exception
	{
		TestHome.reset();
		// The one passing text has the <!...!> head, a // comment line, and a <T::a> block with an
		// @ line and a # line closed by </T::a>. Each failing case below breaks one of these, and
		// its message says which.
		assertTrue(e("<!System=S Version=1.0!>\n// note\n<T::a>\n@ id name\n# 1 x\n</T::a>\n"));
		assertFalse("head", e("hello\n<T::a>\n</T::a>\n"));
		assertFalse("single slash", e("<!S!>\n/ note\n"));
		assertFalse("a line of one slash", e("<!S!>\n/\n"));
		assertFalse("a line of one <", e("<!S!>\n<\n"));
		assertFalse("no !>", e("<!System=S\n"));
		assertFalse("block not closed", e("<!S!>\n<T::a>\n# 1 x\n"));
		assertFalse("names not paired", e("<T::a>\n</T::b>\n"));
		assertFalse("two $ lines in one block", e("<T::a>\n$ 1\n$ 2\n</T::a>\n"));
	}

	@Test
	public void singleToDoubleTakesA0xE4FirstByte()
	{
		// Two bytes go in and three come out: the first byte 0xE4 is kept and followed by 0xA3,
		// and 'A' (0x41) comes out as 0xC1, the same value with its high bit set.
		assertArrayEquals(new byte[] { (byte) 0xE4, (byte) 0xA3, (byte) 0xC1 }, FileEncode.singleToDouble(new byte[] { (byte) 0xE4, 'A' }));
	}

	/** A mission's scan: a folder gone while it runs is empty, a file over 2 GB is checked for binary bytes. */
	@Test
	public void scanTakesAGoneFolderAndAFileOver2GB() throws Exception
	{
		TestHome.reset();
		Properties p = new Properties();
		p.setProperty("MissionName", "m");
		p.setProperty("LinkNames", "L1");
		AddOnSend mission = new AddOnSend(p);
		// getFiles and isTxt are private, so they are looked up by name and made accessible.
		// Renaming either one breaks this test at run time, not at compile time.
		Method getFiles = AddOnSend.class.getDeclaredMethod("getFiles", File.class);
		getFiles.setAccessible(true);
		// A folder that does not exist gives an empty array, not null and not an exception.
		assertEquals(0, ((File[]) getFiles.invoke(mission, new File("gone"))).length);
		File big = new File("big.txt");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw"))
		{
			f.write(1);
			// 2^31 + 1 = 2,147,483,649 bytes is one past the largest int; setLength grows the file
			// without writing the gap. Byte 0 holds 1, a control code, which isTxt reports as 1.
			f.setLength((1L << 31) + 1); // sparse
		}
		Method isTxt = AddOnSend.class.getDeclaredMethod("isTxt", File.class);
		isTxt.setAccessible(true);
		try
		{
			assertEquals("binary", 1, isTxt.invoke(mission, big));
		}
		finally
		{
			big.delete();
			// Runs whether or not the assertion passed, so the big file and mission m do not carry
			// over into other tests.
			MonitorThread.removeMission("m");
		}
	}

	@Test
	public void deleteLinkRemovesOnlyTheWholeNameAndKeepsTheLastLink() throws Exception
	{
		TestHome.reset();
		assertEquals("L2,L3", deleteLink("L1,L2,L3", "L1"));
		assertEquals("L1,L3", deleteLink("L1,L2,L3", "L2"));
		assertEquals("L1,L2", deleteLink("L1,L2,L3", "L3"));
		// Link-1 is a prefix of Link-10, so removing Link-1 must leave Link-10 whole, whether
		// Link-1 comes last or before it.
		assertEquals("Link-10", deleteLink("Link-10,Link-1", "Link-1"));
		assertEquals("Link-2,Link-10", deleteLink("Link-2,Link-10,Link-1", "Link-1"));
		assertEquals("the only link stays", "L1", deleteLink("L1", "L1"));
	}

	@Test
	public void recordFileIsNamedAfterDestinationAndDay() throws Exception
	{
		TestHome.reset();
		RecordData item = new RecordData();
		item.recordData("10.0.0.1", 7777, "D:/in/a/", "/tmp/out/", "a.txt", 5, new Date(), new Date(), "发送成功");
		item.setMisssionName("m");
		item.setFileType("文本文件");
		assertTrue(RecordOperation.addRecordItem(item));
		// The path is record/<IP>/<destination path with ':' and '/' turned to
		// '_'>/<yyyyMMdd>.lob, so D:/in/a/ becomes D_in_a_.
		File record = new File("record/10.0.0.1/D_in_a_/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".lob");
		// A record line begins with mission, file name, file type, size, IP, port, the third and
		// the fourth path arguments, in that order.
		assertTrue(new String(Files.readAllBytes(record.toPath())).startsWith("m,a.txt,文本文件,5,10.0.0.1,7777,D:/in/a/,/tmp/out/,"));
		// Asking for yesterday's records finds none, because the only record was written today.
		assertEquals(0, RecordOperation.getTableData("10.0.0.1", "D:/in/a/", new Date(System.currentTimeMillis() - 86400000L)).size());
		RecordOperation.removeRecord("10.0.0.1", "D:/in/a/");
		assertFalse(record.exists());
	}

	/** Past 1000 queued records the queue is cut short: a record added while the writer is saving one is still saved. */
	@Test(timeout = 60000)
	public void aRecordAddedToAFullQueueIsSaved() throws Exception
	{
		TestHome.reset();
		RecordOperation writer = new RecordOperation("RecordOperation");
		for (int i = 0; i <= 1001; i++)
		{
			RecordData item = new RecordData();
			item.recordData(i < 1001 ? "10.0.0.1" : "10.0.0.2", 7777, "D:/in/a/", "/tmp/out/", "a.txt", 5, new Date(), new Date(), "发送成功");
			if (i < 1001)
				RecordOperation.addRecord(item);
			else
				synchronized (RecordOperation.class) // the writer waits inside saving the first record
				{
					writer.start();
					// BLOCKED means the writer is waiting for the class lock this thread holds;
					// polling every 1 ms until then fixes the order of the two steps.
					while (writer.getState() != Thread.State.BLOCKED)
						Thread.sleep(1);
					RecordOperation.addRecord(item);
				}
		}
		File record = new File("record/10.0.0.2/D_in_a_/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".lob");
		for (int i = 0; i < 50 && !record.exists(); i++)
			Thread.sleep(100);
		assertTrue(record.exists());
	}

	private static boolean e(String text) throws Exception
	{
		File file = new File("e.txt");
		Files.write(file.toPath(), text.getBytes());
		// Each call overwrites e.txt with the text and checks it under mission name m.
		return FileEncode.check_E_file(file, "m");
	}

	private static String deleteLink(String linkNames, String linkName)
	{
		Properties p = new Properties();
		p.setProperty("MissionName", "m");
		p.setProperty("LinkNames", linkNames);
		MissionOperation.saveMission(p);
		// deleteLink is expected to return false only when the list holds nothing but the link
		// being removed.
		assertEquals(!linkNames.equals(linkName), MissionOperation.deleteLink(linkName, "m"));
		return MissionOperation.loadMission("m").getProperty("LinkNames");
	}
}
