/*
 * Follows a first start in order: the login window first shows CreateP12FileDialog for the system
 * key, and only after the key is created does login run. A password mismatch must leave no key
 * store. A wrong login password is refused, and the right one closes the window, releases
 * waitForLogin and records the user name.
 */
package stonewall.mmi;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.io.File;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.menu.CreateP12FileDialog;
import stonewall.sender.UserEn;

/** The first start creates the system key (CreateP12FileDialog), then the login window logs in. */
public class FirstStartTest
{
	@Test
	public void firstStartCreatesTheKeyThenLogsIn() throws Exception
	{
		TestHome.reset();
		UserEn.addItem("administrator", TestHome.PASSWORD);
		// LoginFrame is built off the test thread because its construction shows the key dialog;
		// join waits for the constructor to return.
		Thread start = async(() -> new LoginFrame());
		CreateP12FileDialog key = find(CreateP12FileDialog.class);
		type(key, "jPasswordField_pwd", "keypass1");
		type(key, "jPasswordField_pwd2", "keypass2");
		click(key, "jButton_ok");
		assertEquals("密码不一致，请重试!", ok());
		// A mismatch writes no config/stonewall.p12.
		assertFalse(new File("config/stonewall.p12").exists());
		type(key, "jPasswordField_pwd2", "keypass1");
		click(key, "jButton_ok");
		assertEquals("操作成功！", ok());
		start.join(10000);

		final LoginFrame login = find(LoginFrame.class);
		type(login, "jTextField_name", "administrator");
		type(login, "jPasswordField_pwd", "wrong");
		type(login, "jPasswordField_keyPwd", "keypass1");
		// waitForLogin blocks until a login succeeds, so it waits on its own thread while this one
		// keeps typing and clicking.
		Thread waiting = async(() -> {
			login.waitForLogin();
			return null;
		});
		click(login, "jButton_ok");
		assertEquals("密码不正确！", ok());
		type(login, "jPasswordField_pwd", TestHome.PASSWORD);
		click(login, "jButton_ok");
		waiting.join(10000);
		// After a good login the waiter has ended and the window is disposed.
		assertFalse(waiting.isAlive() || login.isDisplayable());
		assertEquals("administrator", LoginFrame.getUserName());
	}
}
