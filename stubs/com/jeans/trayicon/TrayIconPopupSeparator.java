// Stand-in for the Windows-only com.jeans.trayicon library: a separator line of the tray popup menu.
package com.jeans.trayicon;

import java.awt.MenuItem;

public class TrayIconPopupSeparator implements TrayIconPopupItem
{

	public MenuItem makeMenuItem()
	{
		// AWT把标签为"-"的菜单项画成分隔线
		return new MenuItem("-");
	}
}
