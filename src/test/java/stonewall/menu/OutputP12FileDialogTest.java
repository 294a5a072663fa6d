/*
 * Drives the key export dialog through DialogDriver. open resets the scratch home, logs in, opens
 * the modal dialog on its own thread, fills the path and password and clicks 确定, then leaves the
 * caller to read the message box that follows. One test checks that the file written is a PEM
 * certificate carrying the system key's public key. The other checks that an empty path or a wrong
 * password is refused and writes no file.
 */
package stonewall.menu;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;

import org.junit.Test;

import myca.P12FileUtil;
import stonewall.TestHome;

/** 管理 > 密钥管理 > 导出密钥 writes the system key's certificate as PEM. */
public class OutputP12FileDialogTest
{
	private OutputP12FileDialog open(String path, String password) throws Exception
	{
		TestHome.reset();
		TestHome.login();
		// The third argument makes the dialog modal, so it is created through async and a blocking
		// show cannot stall the test thread.
		async(() -> new OutputP12FileDialog(null, "导出公钥证书", true));
		OutputP12FileDialog d = find(OutputP12FileDialog.class);
		type(d, "jTextField_path", path);
		type(d, "jPasswordField_pwd", password);
		click(d, "jButton_ok");
		return d;
	}

	@Test
	public void exportsTheCertificateAsPem() throws Exception
	{
		open("sender.cer", TestHome.PASSWORD);
		assertEquals("操作成功！", ok());
		assertTrue(new String(Files.readAllBytes(new File("sender.cer").toPath())).startsWith("-----BEGIN CERTIFICATE-----\n"));
		FileInputStream in = new FileInputStream("sender.cer");
		// The PEM is parsed back as X.509 and its public key compared with the one P12FileUtil
		// takes from the key store, so any other certificate would fail here.
		assertEquals(P12FileUtil.p12ToX509(TestHome.PASSWORD.toCharArray()).getPublicKey(),
				CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey());
		in.close();
	}

	/** No path, or a wrong key password: nothing is written. */
	@Test
	public void refusesWithoutPathOrPassword() throws Exception
	{
		OutputP12FileDialog d = open("", TestHome.PASSWORD);
		assertEquals("保存路径为空，请填写！", ok());
		// The empty-path refusal leaves the same dialog open, so it is filled again instead of
		// reopened.
		type(d, "jTextField_path", "sender.cer");
		type(d, "jPasswordField_pwd", "wrong");
		click(d, "jButton_ok");
		assertEquals("操作失败，无法提取证书文件！", ok());
		close(d, "jButton_cancel");
		// Neither attempt may leave sender.cer behind.
		assertFalse(new File("sender.cer").exists());
	}
}
