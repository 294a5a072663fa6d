/*
 * With AutoLogin=true, fills the login window and presses 确定, then reads back config/setting.txt.
 * The name, password and key password saved there must themselves pass LoginFrame.login, and the
 * file must carry owner-only permissions. components gathers the window's text fields and buttons
 * in containment order so they can be reached by position.
 */
package stonewall.mmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.sender.UserEn;

/** With AutoLogin=true a login through the window saves the values the automatic login reads, in a file only its owner can read. */
public class LoginFrameAutoLoginTest
{
	@Test
	public void windowLoginSavesTheAutoLoginValues() throws Exception
	{
		TestHome.reset();
		TestHome.login();
		UserEn.addItem("operator2", "abcdefgh");
		// One-element arrays let the event-thread lambda hand the frame and its components back to
		// the test.
		LoginFrame[] frame = new LoginFrame[1];
		List<Component> c = new ArrayList<Component>();
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new LoginFrame();
			components(frame[0].getContentPane(), c);  // name, password, key password, 确定, 取消
			((JTextField) c.get(0)).setText("operator2");
			((JTextField) c.get(1)).setText("abcdefgh");
			((JTextField) c.get(2)).setText("12345678");
		});
		// The click is queued and not awaited; the test thread goes straight to waitForLogin,
		// which returns once the login has gone through.
		SwingUtilities.invokeLater(((AbstractButton) c.get(3))::doClick);
		frame[0].waitForLogin();
		Properties p = TestHome.load("config/setting.txt");
		assertEquals("operator2 abcdefgh 12345678", p.getProperty("LastLoginName") + " " + p.getProperty("LastLoginPwd") + " " + p.getProperty("LastKeyPwd"));
		// A null result means the saved values log in, as the automatic login would.
		assertNull(LoginFrame.login(p.getProperty("LastLoginName"), p.getProperty("LastLoginPwd").toCharArray(), p.getProperty("LastKeyPwd").toCharArray()));
		// rw------- means only the file's owner can read or write it.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("config/setting.txt").toPath())));
	}

	/**
	 * Depth first, in the order getComponents gives. A JPasswordField is a JTextField, so password
	 * fields are collected too, and a matched field or button is never searched further.
	 */
	static void components(Container parent, List<Component> found)
	{
		for (Component child : parent.getComponents())
			if (child instanceof JTextField || child instanceof AbstractButton)
				found.add(child);
			else if (child instanceof Container)
				components((Container) child, found);
	}
}
