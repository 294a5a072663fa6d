package stonewall;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's modal dialogs from a test: open them on their own thread, fill them, answer message boxes. */
public class DialogDriver
{
	/** Runs the task on a daemon thread (a modal dialog blocks whoever opens it). */
	public static Thread async(final Callable<?> task)
	{
		// A task's exception is rethrown on this thread, where the test never sees it. The test
		// notices the failure only as a missing window or a timeout.
		Thread t = new Thread(() -> {
			try
			{
				task.call();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a dialog left open cannot keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits up to 10 s for a component of the type in a showing window. */
	public static <T> T find(Class<T> type) throws InterruptedException
	{
		// Polls every 20 ms for at most 10000 ms, about 500 rounds, and then fails with
		// AssertionError.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			for (Window w : Window.getWindows())
			{
				// Hidden windows are skipped, so a disposed dialog still listed by getWindows is
				// never matched.
				T found = w.isShowing() ? search(w, type) : null;
				if (found != null)
					return found;
			}
		throw new AssertionError("no " + type.getSimpleName() + " shows");
	}

	public static <T> T search(Component c, Class<T> type)
	{
		// Depth-first search that returns the first match, which may be c itself.
		if (type.isInstance(c))
			return type.cast(c);
		for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++)
		{
			T found = search(((Container) c).getComponent(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Answers the message box that shows (JOptionPane.OK_OPTION, YES_OPTION, NO_OPTION) and returns its text. */
	public static String answer(final int value) throws Exception
	{
		final JOptionPane pane = find(JOptionPane.class);
		Window box = SwingUtilities.getWindowAncestor(pane);
		// Setting the value on the EDT closes the box with that answer.
		SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(value)));
		// Waits at most 500 × 20 ms = 10 s for the box to close, and returns its text even if it
		// is still showing.
		for (int i = 0; i < 500 && box.isShowing(); i++)
			Thread.sleep(20);
		return String.valueOf(pane.getMessage());
	}

	public static String ok() throws Exception
	{
		return answer(JOptionPane.OK_OPTION);
	}

	/** A member of a dialog, by its field name. */
	@SuppressWarnings("unchecked")
	public static <T> T member(Object owner, String name) throws Exception
	{
		// Looks only at fields declared by the runtime class itself, not at inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public static void type(Object owner, String field, final String text) throws Exception
	{
		final JTextComponent c = member(owner, field);
		SwingUtilities.invokeAndWait(() -> c.setText(text));
	}

	/** Clicks without waiting: the button's handler may open a modal message box. */
	public static void click(Object owner, String button) throws Exception
	{
		final AbstractButton b = member(owner, button);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Clicks the button that closes the window, and waits until it has gone. */
	public static void close(Window owner, String button) throws Exception
	{
		click(owner, button);
		for (int i = 0; i < 500 && owner.isShowing(); i++)
			Thread.sleep(20);
	}
	/** Selects the table's first row and tells the dialog, as a mouse press on the table does. */
	public static void clickFirstRow(Object owner, String table) throws Exception
	{
		final JTable t = member(owner, table);
		// Only listeners whose class names start with "Owner$", the owner's own inner classes, get
		// called. They receive a null event.
		final String listener = owner.getClass().getName() + "$";
		SwingUtilities.invokeAndWait(() -> {
			t.setRowSelectionInterval(0, 0);
			for (MouseListener l : t.getMouseListeners())
				if (l.getClass().getName().startsWith(listener))
					l.mousePressed(null);
		});
	}
}
