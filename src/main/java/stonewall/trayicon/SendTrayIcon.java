/*
 * Puts the sending program in the Windows notification area through the com.jeans.trayicon
 * library, so the user can bring back, inspect or quit the main SendFrame from there. The
 * constructor first checks for another running instance, then builds the icon, attaches its
 * listeners and popup menu, and only then makes it visible. Popup items and left clicks go to
 * inner listener classes that act on the shared frame field, while showBalloon and flashWindow
 * serve other code. Exit passes through a confirmation dialog and a log entry, then doExit hides
 * the icon, calls cleanUp and ends the JVM.
 */
package stonewall.trayicon;

import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconCallback;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

import stonewall.menu.About;
import stonewall.mmi.SendFrame;
import stonewall.sender.SystemLogThread;
import stonewall.util.ShowCustomDialog;

/*
 * 发送端 任务栏最小化区域显示内容
 */

public class SendTrayIcon
{

    /**
     * Stays null if the constructor found another instance or stopped on an exception, so later
     * calls on it need a completed setup.
     */
    private WindowsTrayIcon trayIcon;
    private SendFrame frame;

    public SendTrayIcon(SendFrame frame) throws TrayIconException, InterruptedException
    {
        this.frame = frame;
        try
        {
            String appName = "StoneWall-2000 FAN_SEND";
            // Any result other than -1 means a window registered under appName answered, so this
            // process returns before any icon setup.
            long result = WindowsTrayIcon.sendWindowsMessage(appName, 1234);
            if(result != -1)
            {
                System.out.println("[Already running other instance of " + appName
                                   + " (returns: " + result + ")].");
                return;
            }

            // Runs before any WindowsTrayIcon is created; the callback registered next answers the
            // check made by later instances.
            WindowsTrayIcon.initTrayIcon(appName);
            WindowsTrayIcon.setWindowsMessageCallback(new WindowsMessageCallback());

            // 16 by 16 is the icon size, and the image is read by loadImage from the classpath.
            trayIcon = new WindowsTrayIcon(loadImage("kd.gif"), 16, 16);
            String toolTip = "StoneWall-2000 (反向型)\n专用文件传输软件-"+"发送端";

            trayIcon.setToolTipText(toolTip);

            // Test Listeners
            RestoreListener listener = new RestoreListener(false);
            TestMouseListener mouse = new TestMouseListener();
            BalloonMessageListener balloon = new BalloonMessageListener();

            // With fromMenu false, this listener restores the frame only on a left click while the
            // frame is hidden.
            trayIcon.addActionListener(listener);
            trayIcon.addMouseListener(mouse);
            trayIcon.addBalloonListener(balloon);

            trayIcon.setPopup(makePopup());

            // Show tray icon, but not activated
            trayIcon.setVisible(true);

            WindowsTrayIcon.keepAlive();
        }
        catch(TrayIconException e)
        {
            // Setup errors are printed, not rethrown, so the object is still built with a possibly
            // incomplete icon.
            System.out.println("Error: " + e.getMessage());
        }
        catch(InterruptedException ignored) {}
    }

    public Image loadImage(String fileName)
    {
        // The path is absolute on the classpath, so fileName must name a file in the
        // stonewall/util package.
        return Toolkit.getDefaultToolkit().getImage(
            SendTrayIcon.class.getResource("/stonewall/util/" + fileName));
    }

    public void setVisible(boolean isVisible)
    {
        trayIcon.setVisible(isVisible);
        // cleanUp is called after every visibility change, whatever the argument is.
        WindowsTrayIcon.cleanUp();
    }

    private static class WindowsMessageCallback implements TrayIconCallback
    {

        public int callback(int param)
        {
            System.out.println("[Other instance started (parameter: " + param + ")].");
            // This value goes back to the instance that sent the message, and that instance's
            // constructor treats any value other than -1 as a running instance.
            return 4321;
        }
    }

    private class RestoreListener implements ActionListener
    {
        /**
         * True for the Show menu item, false for clicks on the icon itself.
         */
        protected boolean fromMenu;

        public RestoreListener(boolean fromMenu)
        {
            this.fromMenu = fromMenu;
        }

        public void actionPerformed(ActionEvent evt)
        {
            if(this.fromMenu)
            {
                // Restore window
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocus();
            }
            else if(evt.getActionCommand().equals("Left"))
            {
                // Icon events carry the button name as their action command; only 'Left' restores,
                // and only when the frame is hidden.
                if(!frame.isVisible())
                {
                    // Restore window
                    frame.setVisible(true);
                    frame.toFront();
                    frame.requestFocus();
                }
            }
        }
    }

    /**
     * Logs double clicks on the tray icon
     */
    public static class TestMouseListener extends MouseAdapter
    {

        public void mousePressed(MouseEvent evt)
        {
            // Needs button 1 and a click count of exactly 2, and it only logs without changing
            // anything.
            if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            && evt.getClickCount() == 2)
            {
                System.out.println("[Tray icon double clicked].");
            }
        }
    }

    /**
     * Hides the tray icon and exits
     */
    public void doExit()
    {
        System.out.println("[Exit selected / Close requested].");

        // Hides the icon and runs cleanUp before System.exit, which does not return.
        setVisible(false);
        System.exit(0);
    }

    ///////////////////////////////////////////////////
    // Popup management
    public TrayIconPopup makePopup()
    {
        TrayIconPopup popup = new TrayIconPopup();

        TrayIconPopupSimpleItem item;
        // Ampersands mark the mnemonic letter in each menu label.
        item = new TrayIconPopupSimpleItem("&Show");
        item.setDefault(true);
        // With fromMenu true, Show restores the frame and brings it to the front even when it is
        // already visible.
        item.addActionListener(new RestoreListener(true));
        popup.addMenuItem(item);

        item = new TrayIconPopupSimpleItem("&About");
        item.addActionListener(new AboutListener());
        popup.addMenuItem(item);

        popup.addMenuItem(new TrayIconPopupSeparator());

        item = new TrayIconPopupSimpleItem("E&xit");
        item.addActionListener(new ExitListener());
        popup.addMenuItem(item);
        return popup;
    }

    private class AboutListener implements ActionListener
    {

        public void actionPerformed(ActionEvent evt)
        {
            System.out.println("[About selected].");

            // Only constructs About with the frame as owner; whether and how it appears is decided
            // inside About.
            About about = new About(frame, "版本信息", true);
        }
    }

    public void showBalloon(String message, String title, int timeout, int flags)
    {
        System.out.println("[Show Balloon].");
        try
        {
            // Unicode conversion is switched on before every balloon, and any TrayIconException is
            // printed rather than passed on to the caller.
            WindowsTrayIcon.enableUnicodeConversion(2, true);
            trayIcon.showBalloon(message, title, timeout, flags);
        }
        catch(TrayIconException e)
        {
            System.out.println("Error showing balloon message");
        }
    }

    public void flashWindow()
    {
        System.out.println("[Flash window].");
        try
        {
            // Nothing flashes while the frame is hidden in the tray.
            if(frame.isVisible())
            {
                WindowsTrayIcon.flashWindow(frame);
            }
        }
        catch(TrayIconException e)
        {
            System.out.println("Flash window not supprted.");
            System.out.println("Are you running windows 95?");
        }
    }

    ///////////////////////////////////////////////////////////
    // Balloon listener: 1-shown, 2-hidden, 8-timeout, 4-clicked
    private static class BalloonMessageListener implements TrayBalloonListener
    {

        public void balloonChanged(TrayBalloonEvent evt)
        {
            // Each bit is tested separately, so one event with several bits set logs several
            // lines.
            if((evt.getMask() & 1) != 0)
            {
                System.out.println("Balloon shown");
            }
            if((evt.getMask() & 2) != 0)
            {
                System.out.println("Balloon hidden");
            }
            if((evt.getMask() & 8) != 0)
            {
                System.out.println("Balloon time out");
            }
            if((evt.getMask() & 4) != 0)
            {
                System.out.println("Balloon clicked by user");
            }
        }
    }
    private class ExitListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            int result = ShowCustomDialog.showConfirmDialog(SendTrayIcon.this.frame, "您确认要退出吗?");
            // Any other result leaves the program running.
            if(result == JOptionPane.YES_OPTION)
            {
                // The log call is made before doExit because System.exit does not return.
                SystemLogThread.addLog("程序合法退出。*******************", String.valueOf(0));
                SendTrayIcon.this.doExit();                
            }
        }
    } 
}
