/*
 * Calls the static LoginFrame.login directly, with no window, and checks name, password and key
 * password in turn. A null result marks success, after which the user name and private key are
 * available.
 */
package stonewall.mmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import stonewall.TestHome;

/** The login checks the operator, its password and the key password. */
public class LoginFrameTest
{
	@Test
	public void loginRefusesWrongInputAndLoadsTheKey() throws Exception
	{
		TestHome.reset();
		// Before TestHome.login sets up the operators, even administrator is unknown.
		assertEquals("操作员不存在！", LoginFrame.login("administrator", "12345678".toCharArray(), "12345678".toCharArray()));
		TestHome.login();
		assertEquals("操作员不存在！", LoginFrame.login("nobody", "12345678".toCharArray(), "12345678".toCharArray()));
		assertEquals("密码不正确！", LoginFrame.login("administrator", "wrong".toCharArray(), "12345678".toCharArray()));
		// The right name and password with a wrong key password fail only at the key password.
		assertEquals("密钥保护口令不正确！", LoginFrame.login("administrator", "12345678".toCharArray(), "wrong".toCharArray()));
		assertNull(LoginFrame.login("administrator", "12345678".toCharArray(), "12345678".toCharArray()));
		assertEquals("administrator", LoginFrame.getUserName());
		// A successful login leaves the private key loaded.
		assertNotNull(LoginFrame.getPrivateKey());
	}
}
