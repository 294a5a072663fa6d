package stonewall;

import java.awt.Window;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Answers the program's message boxes (ShowCustomDialog) in tests. */
public class Dialogs
{
	/** Waits up to 10 s for a message box titled title, presses the button value and hands back its message. */
	public static FutureTask<Object> answer(final String title, final int value)
	{
		FutureTask<Object> task = new FutureTask<Object>(() -> {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					{
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						SwingUtilities.invokeLater(() -> pane.setValue(value));
						return pane.getMessage();
					}
			throw new AssertionError("no message box " + title);
		});
		Thread t = new Thread(task);
		t.setDaemon(true);
		t.start();
		return task;
	}
}
