/*
 * Prepares the scratch working directory for the tests and runs the program's first-start steps.
 * reset refuses to run anywhere but target/test-home. It deletes everything there, copies in two
 * shipped settings files, and loads them into Application's static properties. login must follow
 * reset, because reset deletes config/. It adds the operator, writes a one-day self-signed RSA key
 * to config/stonewall.p12, and calls LoginFrame.login so the private key is available to the code
 * under test.
 */
package stonewall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import myca.KeyPairType;
import myca.KeyPairUtil;
import myca.P12FileUtil;
import stonewall.mmi.LoginFrame;
import stonewall.runApps.Application;
import stonewall.sender.UserEn;

/**
 * The tests' scratch home: surefire runs each test class in target/test-home (see pom.xml), and
 * the program's relative paths (config/, log/, record/, sended/) land there.
 */
public class TestHome
{
	/**
	 * Used both as the operator password and as the key store password.
	 */
	public static final String PASSWORD = "12345678";

	/** Empties the scratch home and puts the shipped settings into its config/. */
	public static void reset() throws IOException
	{
		File home = new File("").getAbsoluteFile();
		// Backslashes are turned into slashes so the check also matches a Windows path.
		if (!home.getPath().replace('\\', '/').endsWith("target/test-home"))
			throw new IllegalStateException("tests must run in target/test-home, not " + home);
		File[] old = home.listFiles();
		// listFiles returns null if the directory cannot be listed; then nothing is deleted.
		for (int i = 0; old != null && i < old.length; i++)
			delete(old[i]);
		new File("config").mkdirs();
		// The shipped config/ is found through the project.home system property, or two levels up
		// by default.
		File shipped = new File(System.getProperty("project.home", "../.."), "config");
		for (String name : new String[] { "setting.txt", "MultiCastOption.txt" })
			Files.copy(new File(shipped, name).toPath(), new File("config", name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// addProvider does nothing if the provider is already installed, so repeated resets are
		// harmless.
		Security.addProvider(new BouncyCastleProvider());
		Application.p = load("config/setting.txt");
		Application.P_multiCast = load("config/MultiCastOption.txt");
		// Tells the program it runs without a window.
		Application.hasWin = false;
	}

	/** The first start's steps: the default operator, the system key, then the login. */
	public static void login() throws Exception
	{
		UserEn.addItem("administrator", PASSWORD);
		KeyPair kp = KeyPairUtil.generateKeyPair(KeyPairType.RSA, 1024);
		X509Certificate cert = P12FileUtil.generateV3Cert(P12FileUtil.getX509Principal(), P12FileUtil.getX509Principal(),
				new Date(), new Date(System.currentTimeMillis() + 86400000L), "SHA1WITHRSA", kp.getPublic(), kp.getPrivate());
		P12FileUtil.generateP12(cert, kp.getPrivate(), PASSWORD.toCharArray(), "config/stonewall.p12");
		// Fails the setup with LoginFrame's reason text if login does not succeed.
		String reason = LoginFrame.login("administrator", PASSWORD.toCharArray(), PASSWORD.toCharArray());
		if (reason != null)
			throw new IllegalStateException(reason);
	}

	public static Properties load(String fileName) throws IOException
	{
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(fileName);
		try
		{
			p.load(fis);
		}
		finally
		{
			fis.close();
		}
		return p;
	}

	public static void delete(File file)
	{
		// For a plain file listFiles returns null, so the recursion stops there.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		// The result of delete is ignored; whatever cannot be deleted stays in place.
		file.delete();
	}
}
