// Stand-in for the Windows-only com.jeans.trayicon library: the tray icon, handed on to
// java.awt.SystemTray where the desktop has a tray, and doing nothing where it has none; the
// Windows messages between running copies go over loopback, found by a file in the temp folder.
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon
{

	private static final int BALLOON_SHOWN = 1;

	private static String appName = "";

	private static TrayIconCallback messageCallback = null;

	private static List<WindowsTrayIcon> icons = new ArrayList<WindowsTrayIcon>();

	/**
	 * AWT的托盘图标,没有系统托盘时为null
	 */
	private TrayIcon icon = null;

	private boolean added = false;

	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	private List<TrayBalloonListener> balloonListeners = new ArrayList<TrayBalloonListener>();

	public WindowsTrayIcon(Image image, int w, int h) throws TrayIconException, InterruptedException
	{
		if (!SystemTray.isSupported())
			return;
		MediaTracker tracker = new MediaTracker(new Canvas());
		tracker.addImage(image, 0);
		tracker.waitForID(0);
		if (tracker.isErrorID(0))
			throw new TrayIconException("无法读取托盘图标的图像");
		icon = new TrayIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), appName);
		icon.setImageAutoSize(true);
		// 左键单击作为"Left"动作(AWT的ActionEvent在X11上也随单击而来,不另转发,以免重复)
		icon.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
					fireAction("Left");
			}
		});
		synchronized (icons)
		{
			icons.add(this);
		}
	}

	private void fireAction(String command)
	{
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener listener : actionListeners)
			listener.actionPerformed(evt);
	}

	public void setToolTipText(String tip)
	{
		if (icon != null)
			icon.setToolTip(tip);
	}

	public void addActionListener(ActionListener listener)
	{
		actionListeners.add(listener);
	}

	public void addMouseListener(MouseListener listener)
	{
		if (icon != null)
			icon.addMouseListener(listener);
	}

	public void addBalloonListener(TrayBalloonListener listener)
	{
		balloonListeners.add(listener);
	}

	public void setPopup(TrayIconPopup popup)
	{
		if (icon != null)
			icon.setPopupMenu(popup == null ? null : popup.makePopupMenu());
	}

	/**
	 * 在系统托盘中加入或移去图标
	 */
	public synchronized void setVisible(boolean visible)
	{
		if (icon == null || visible == added)
			return;
		SystemTray tray = SystemTray.getSystemTray();
		if (visible)
		{
			try
			{
				tray.add(icon);
				added = true;
			}
			catch (AWTException e)
			{
				System.out.println("系统托盘不可用: " + e.getMessage());
			}
		}
		else
		{
			tray.remove(icon);
			added = false;
		}
	}

	/**
	 * 显示气球提示; flags: 1-信息, 2-警告, 3-错误; JDK不能设定显示时间,timeout不用
	 */
	public void showBalloon(String message, String title, int timeout, int flags) throws TrayIconException
	{
		if (icon == null || !added)
			return;
		TrayIcon.MessageType type;
		switch (flags & 3)
		{
		case 1:
			type = TrayIcon.MessageType.INFO;
			break;
		case 2:
			type = TrayIcon.MessageType.WARNING;
			break;
		case 3:
			type = TrayIcon.MessageType.ERROR;
			break;
		default:
			type = TrayIcon.MessageType.NONE;
		}
		icon.displayMessage(title, message, type);
		TrayBalloonEvent evt = new TrayBalloonEvent(BALLOON_SHOWN);
		for (TrayBalloonListener listener : balloonListeners)
			listener.balloonChanged(evt);
	}

	/**
	 * 向已运行的同名程序发消息: 按临时目录中该名称的登记文件连到它在回环地址上的端口,
	 * 送去param,返回它的回调的答复; 没有这样的程序(或它已结束)时返回-1
	 */
	public static int sendWindowsMessage(String name, int param)
	{
		try
		{
			int port = Integer.parseInt(new String(Files.readAllBytes(portFile(name))).trim());
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
			{
				socket.setSoTimeout(5000);
				new DataOutputStream(socket.getOutputStream()).writeInt(param);
				return new DataInputStream(socket.getInputStream()).readInt();
			}
		}
		catch (IOException | NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * 使本程序能以该名称被找到: 在回环地址上监听,端口记入临时目录中该名称的登记文件
	 */
	public static void initTrayIcon(String name)
	{
		appName = name;
		try
		{
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Files.write(portFile(name), String.valueOf(server.getLocalPort()).getBytes());
			Thread listener = new Thread("WindowsMessage")
			{
				public void run()
				{
					while (true)
					{
						try (Socket socket = server.accept())
						{
							int param = new DataInputStream(socket.getInputStream()).readInt();
							TrayIconCallback callback = messageCallback;
							new DataOutputStream(socket.getOutputStream()).writeInt(callback == null ? 0 : callback.callback(param));
						}
						catch (IOException e)
						{
							System.out.println("WindowsMessage: " + e.getMessage());
						}
					}
				}
			};
			listener.setDaemon(true);
			listener.start();
		}
		catch (IOException e)
		{
			System.out.println("无法登记程序名称" + name + ": " + e.getMessage());
		}
	}

	private static Path portFile(String name)
	{
		return Paths.get(System.getProperty("java.io.tmpdir"), name.replaceAll("[^A-Za-z0-9_-]", "_") + ".port");
	}

	/**
	 * 回调答复其他实例发来的消息
	 */
	public static void setWindowsMessageCallback(TrayIconCallback callback)
	{
		messageCallback = callback;
	}

	/**
	 * AWT的事件线程已使程序保持运行,无需另起线程
	 */
	public static void keepAlive()
	{
		return;
	}

	/**
	 * Java字符串本就是Unicode,无需转换
	 */
	public static void enableUnicodeConversion(int component, boolean enable)
	{
		return;
	}

	/**
	 * 从系统托盘中移去所有图标
	 */
	public static void cleanUp()
	{
		synchronized (icons)
		{
			for (WindowsTrayIcon tray : icons)
				tray.setVisible(false);
		}
	}

	/**
	 * 请求用户注意该窗口(任务栏闪烁),平台不支持时抛出TrayIconException
	 */
	public static void flashWindow(Frame frame) throws TrayIconException
	{
		if (!Taskbar.isTaskbarSupported()
				|| !Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW))
			throw new TrayIconException("Flash window not supported");
		Taskbar.getTaskbar().requestWindowUserAttention(frame);
	}
}
