/*
 * Works on the operator list in config/user.dat, partly through the three user dialogs and partly
 * through UserEn directly. The dialogs are opened on their own threads with async and driven with
 * type and click, and each message box is read with ok or answer. The tests cover add, password
 * change and delete in order, refusals that must change nothing, salted passwords alongside an
 * older unsalted entry, and a truncated user.dat that must stay untouched.
 */
package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.awt.Window;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stonewall.TestHome;
import stonewall.sender.UserEn;

/** Operators are added, get a new password and are deleted (管理 > 用户管理), in config/user.dat. */
public class UserManagerTest
{
	/**
	 * Arguments come in pairs of field name and text; an odd count throws at fieldsThenTexts[i +
	 * 1]. jButton1 is the confirm button in all three dialogs, and the dialog is returned so the
	 * caller can close it.
	 */
	private static <T extends Window> T fill(Class<T> type, String... fieldsThenTexts) throws Exception
	{
		T d = find(type);
		for (int i = 0; i < fieldsThenTexts.length; i += 2)
			type(d, fieldsThenTexts[i], fieldsThenTexts[i + 1]);
		click(d, "jButton1");
		return d;
	}

	@Test
	public void addChangePasswordDelete() throws Exception
	{
		TestHome.reset();
		// Other operators are present so the final checks show that the delete removes only op1.
		UserEn.addItem("administrator", TestHome.PASSWORD);
		UserEn.addItem("op2", "pw2");
		async(() -> new UserManager_AddUser(null, "添加用户", true));
		fill(UserManager_AddUser.class, "jTextField_userID", "op1", "jPasswordField_pass1", "pw1", "jPasswordField_pass2", "pw1");
		assertEquals("操作成功!", ok());
		assertEquals(0, UserEn.verifyPassword("op1", "pw1".toCharArray()));

		async(() -> new UserManager_ModKey(null, "修改密码", true));
		fill(UserManager_ModKey.class, "jTextField_name", "op1", "jPasswordField_oldPwd", "pw1", "jPasswordField_newPwd", "new1",
				"jPasswordField_checkPwd", "new1");
		assertEquals("操作成功!", ok());
		assertEquals(0, UserEn.verifyPassword("op1", "new1".toCharArray()));

		async(() -> new UserManager_DelUser(null, "删除用户", true));
		UserManager_DelUser del = find(UserManager_DelUser.class);
		final JList list = member(del, "jList_name");
		// The list is a Swing component, so the selection is made on the event thread, and the
		// call waits for it to finish before the password is typed.
		SwingUtilities.invokeAndWait(() -> list.setSelectedValue("op1", false));
		fill(UserManager_DelUser.class, "jPasswordField_pwd", "new1");
		// Delete asks for confirmation first; answer presses yes and returns the question, and the
		// success box comes after it.
		assertEquals("您确认要删除此操作员吗？", answer(JOptionPane.YES_OPTION));
		assertEquals("操作成功!", ok());
		close(del, "jButton2");
		assertFalse(UserEn.isExist("op1"));
		assertTrue(UserEn.isExist("administrator"));
	}

	/** A name is added once; a wrong old password or a wrong password changes nothing. */
	@Test
	public void refusalsLeaveTheOperatorsAlone() throws Exception
	{
		TestHome.reset();
		UserEn.addItem("op1", "pw1");
		async(() -> new UserManager_AddUser(null, "添加用户", true));
		Window d = fill(UserManager_AddUser.class, "jTextField_userID", "op1", "jPasswordField_pass1", "x", "jPasswordField_pass2", "x");
		assertEquals("用户名已经存在！", ok());
		close(d, "jButton2");
		async(() -> new UserManager_ModKey(null, "修改密码", true));
		d = fill(UserManager_ModKey.class, "jTextField_name", "op1", "jPasswordField_oldPwd", "wrong", "jPasswordField_newPwd", "x",
				"jPasswordField_checkPwd", "x");
		assertEquals("旧密码不正确！", ok());
		close(d, "jButton2");
		// A wrong password makes delete return false, and the check below shows op1 still verifies
		// with pw1.
		assertFalse(UserEn.delete("op1", "wrong"));
		assertEquals(0, UserEn.verifyPassword("op1", "pw1".toCharArray()));
	}

	/** Passwords are kept salted; an entry of the earlier unsalted form in an existing user.dat still logs in. */
	@Test
	public void passwordsAreSaltedAndEarlierEntriesStillVerify() throws Exception
	{
		TestHome.reset();
		UserEn.addItem("op1", "pw1");
		UserEn.addItem("op2", "pw1");
		Properties info = UserEn.loadInformation();
		// The same password gives two different stored values, so each entry carries its own salt.
		assertNotEquals(info.getProperty("op1"), info.getProperty("op2"));
		// An unsalted entry is built from UserEn.digest and written back as a serialized
		// Properties object over user.dat.
		info.put("old", UserEn.digest("pw3"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("config/user.dat")))
		{
			out.writeObject(info);
		}
		assertEquals(0, UserEn.verifyPassword("old", "pw3".toCharArray()));
		// verifyPassword returns 0 on a match and 2 on a wrong password, for the old entry as for
		// salted ones.
		assertEquals(2, UserEn.verifyPassword("old", "pw1".toCharArray()));
		assertEquals(0, UserEn.verifyPassword("op2", "pw1".toCharArray()));
	}

	/** A user.dat that cannot be read (cut short) is not overwritten when an operator is added. */
	@Test
	public void anUnreadableUserFileIsNotOverwritten() throws Exception
	{
		TestHome.reset();
		UserEn.addItem("op1", "pw1");
		Path file = Paths.get("config/user.dat");
		// Only the first 40 bytes are kept, so the serialized object can no longer be read.
		byte[] cut = Arrays.copyOf(Files.readAllBytes(file), 40);
		Files.write(file, cut);
		assertFalse(UserEn.addItem("op2", "pw2"));
		// addItem returns false and leaves the cut file byte for byte as it was.
		assertArrayEquals(cut, Files.readAllBytes(file));
	}
}
