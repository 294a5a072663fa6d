// Stand-in for the Windows-only com.jeans.trayicon library: the tray popup menu.
package com.jeans.trayicon;

import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup
{

	private List<TrayIconPopupItem> items = new ArrayList<TrayIconPopupItem>();

	public void addMenuItem(TrayIconPopupItem item)
	{
		items.add(item);
	}

	/**
	 * 生成对应的AWT弹出菜单(只在有系统托盘时调用)
	 */
	PopupMenu makePopupMenu()
	{
		PopupMenu menu = new PopupMenu();
		for (TrayIconPopupItem item : items)
			menu.add(item.makeMenuItem());
		return menu;
	}
}
