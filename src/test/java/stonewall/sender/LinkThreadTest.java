package stonewall.sender;

import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import standin.DeviceReceiver;

/** A tunnel passing 2 files under one key is negotiated again after every 2 files sent. */
public class LinkThreadTest
{
	@Test(timeout = 180000)
	public void aTunnelIsNegotiatedAgainAfterItsNumberOfFiles() throws Exception
	{
		// NumberOfFiles is 2, so five files need three keys for T1: the first at start, then one
		// after file 2 and one after file 4.
		DeviceReceiver device = SendingTest.startMission(2);
		String text = "<!System=test Version=1.0!>\r\n//\r\n";
		for (int i = 1; i <= 5; i++)
			SendingTest.write("out/f" + i + ".txt", text + i);
		String log = "log/administrator/system_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		// the first key, one after files 1-2 and one after files 3-4
		SendingTest.waitFor(() -> SendingTest.read(log).split("生成隧道\\[T1\\]的传输加密密钥").length - 1 == 3
				&& SendingTest.read(log).split("已经被成功发送到").length - 1 == 5);
		// Each file's content ends with its own number, so a file delivered under another file's
		// name fails here.
		for (int i = 1; i <= 5; i++)
			assertArrayEquals((text + i).getBytes(), Files.readAllBytes(Paths.get("received/in/t/f" + i + ".txt")));
		device.close();
	}
}
