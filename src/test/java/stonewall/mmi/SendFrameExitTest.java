/*
 * Installs a SecurityManager that allows everything except System.exit, which it records and turns
 * into an exception so the JVM survives. Closing the window and answering no must leave the frame
 * showing with no exit. 退出 answered yes must exit with status 0. On JVMs that refuse a
 * SecurityManager the test is skipped, and the manager is always removed afterwards.
 */
package stonewall.mmi;

import static org.junit.Assert.*;
import static stonewall.DialogDriver.*;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import stonewall.TestHome;
import stonewall.menu.CustomMenuBar;

/** The close box and 管理 > 退出 ask first; only "yes" ends the program. */
public class SendFrameExitTest
{
	@Test
	public void exitAsksFirst() throws Exception
	{
		TestHome.reset();
		// -1 means no exit was attempted.
		final int[] exit = { -1 };
		try
		{
			System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission perm)
				{
				}

				public void checkExit(int status)
				{
					exit[0] = status;
					// The throw stops the exit, so the test keeps running after a call to
					// System.exit.
					throw new SecurityException("exit " + status);
				}
			});
		}
		catch (UnsupportedOperationException e)
		{
			// Newer JVMs throw here, and Assume marks the test skipped rather than failed.
			Assume.assumeNoException(e);
		}
		try
		{
			final SendFrame[] frame = new SendFrame[1];
			SwingUtilities.invokeAndWait(() -> frame[0] = new SendFrame());
			SwingUtilities.invokeLater(() -> frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING)));
			assertEquals("您确认要退出吗?", answer(JOptionPane.NO_OPTION));
			// An empty task run to completion flushes the event queue, so any exit caused by the
			// no answer would already have happened.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(exit[0] == -1 && frame[0].isShowing());

			final CustomMenuBar menu = search(frame[0], CustomMenuBar.class);
			SwingUtilities.invokeLater(() -> menu.actionPerformed(new ActionEvent(menu, 0, "退出")));
			assertEquals("您确认要退出吗?", answer(JOptionPane.YES_OPTION));
			// Waits up to 250 × 20 ms = 5 s for the exit call.
			for (int i = 0; i < 250 && exit[0] == -1; i++)
				Thread.sleep(20);
			assertEquals(0, exit[0]);
		}
		finally
		{
			// Removed so later tests run without the recording manager.
			System.setSecurityManager(null);
		}
	}
}
