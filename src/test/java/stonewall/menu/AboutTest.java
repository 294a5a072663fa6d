/*
 * Opens the About dialog on a daemon thread, because its modal constructor blocks. The test checks
 * the version label, clicks OK, and then expects the opening thread to finish within 5 s.
 */
package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import javax.swing.JLabel;

import org.junit.Test;

/** 帮助 > 版本信息 shows the version until 确定 closes it. */
public class AboutTest
{
	@Test
	public void showsTheVersion() throws Exception
	{
		Thread shown = async(() -> new About(null, "版本信息", true));
		About about = find(About.class);
		assertEquals("版本号(UDP):V4.1.5G", ((JLabel) member(about, "jLabel3")).getText());
		click(about, "jButton_ok");
		// The thread ends only once the modal dialog has closed and its constructor has returned.
		shown.join(5000);
		assertFalse(shown.isAlive());
	}
}
