/*
 * Makes a 29-day-old and a 31-day-old file under each of three folders by setting modification
 * times. It then runs LogClean.backupClean with a 30-day limit on each top folder and checks that
 * only the 31-day files are gone, including files two folder levels down.
 */
package stonewall.sender;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import stonewall.TestHome;

/** LogClean's rule: files older than LogRemainTime days go, in all sub-folders; newer ones stay. */
public class LogCleanTest
{
	@Test
	public void backupCleanDeletesOnlyFilesOlderThanTheDays() throws Exception
	{
		TestHome.reset();
		long day = 24L * 60 * 60 * 1000;
		String[] names = { "log/administrator/system_1.log", "record/127.0.0.1/d/1.lob", "sended/zeroSize/1.txt" };
		for (String name : names)
		{
			for (int age : new int[] { 29, 31 })
			{
				File f = new File(name.replace("1", String.valueOf(age)));
				f.getParentFile().mkdirs();
				f.createNewFile();
				// day is long, so age * day is long arithmetic: 31 × 86,400,000 = 2,678,400,000
				// ms, which would overflow an int.
				f.setLastModified(System.currentTimeMillis() - age * day);
			}
		}
		for (String dir : new String[] { "record/", "sended/", "log/" })  // as LogClean.run at midnight
			LogClean.backupClean(30, new File(dir));
		for (String name : names)
		{
			assertEquals(name, true, new File(name.replace("1", "29")).exists());
			assertEquals(name, false, new File(name.replace("1", "31")).exists());
		}
	}
}
