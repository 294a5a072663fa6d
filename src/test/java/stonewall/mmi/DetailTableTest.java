/*
 * Saves a mission, a link and one sent-file record through the sender classes, then calls
 * DetailTable.refreshTable with the arguments a click on the destination tree uses, checking rows
 * and cells after each call. props parses key=value text into Properties, and show runs the
 * refresh on the event thread and waits for it.
 */
package stonewall.mmi;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.sender.LinkOperation;
import stonewall.sender.MissionOperation;
import stonewall.sender.RecordData;
import stonewall.sender.RecordOperation;

/** What a click on the destination tree shows in the table. */
public class DetailTableTest
{
	@Test
	public void showsPendingMissionsAMissionALinkAndTodaysRecords() throws Exception
	{
		TestHome.reset();
		MissionOperation.saveMission(props("MissionName=m1\nLinkNames=L1\nLocalPath=/tmp/out\nDestPath=/in/m1\nNotSendPath=/tmp/n\nStatus=stop"));
		LinkOperation.saveLink(props("LinkName=L1\nTunnelName=T1\nDestIP=127.0.0.1\nDestPort=7777\nTestTime=5\nStatus=true"));
		// The record is dated now, so it falls under today's records for mission m1 on link L1.
		RecordData r = new RecordData(); // as FileSend_UDP records a sent file
		r.recordData("127.0.0.1", 7777, "/in/m1/", "/tmp/out/", "a.txt", 5, new Date(), new Date(), "发送成功");
		r.setMisssionName("m1");
		r.setFileType("文本文件");
		RecordOperation.addRecordItem(r);

		// refreshTable is static, yet the assertions read this instance's model, so each refresh
		// fills the table made here.
		TableModel table = new DetailTable().getModel();
		// The pending node lists one row per mission; column 8 holds its Status, here stop.
		show("待发送文件", "", "readyFiles");
		assertEquals(1, table.getRowCount());
		assertEquals("stop", table.getValueAt(0, 8));
		show("m1", "", "files");
		assertEquals("/tmp/out", table.getValueAt(0, 3));
		show("m1", "L1", "links");
		assertEquals("T1", table.getValueAt(0, 1));
		assertEquals("m1", table.getValueAt(0, 6));
		// sendfiles lists the records of mission m1 sent on L1, with the file name in column 2.
		show("m1", "L1", "sendfiles");
		assertEquals(1, table.getRowCount());
		assertEquals("a.txt", table.getValueAt(0, 2));
	}

	private static Properties props(String text) throws Exception
	{
		Properties p = new Properties();
		p.load(new StringReader(text));
		return p;
	}

	private static void show(String mission, String path, String node) throws Exception
	{
		// invokeAndWait returns only after the refresh, so the model is filled before it is read.
		SwingUtilities.invokeAndWait(() -> DetailTable.refreshTable(mission, path, node));
	}
}
