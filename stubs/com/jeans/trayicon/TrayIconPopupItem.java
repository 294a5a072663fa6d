// Stand-in for the Windows-only com.jeans.trayicon library: an entry of the tray popup menu.
package com.jeans.trayicon;

import java.awt.MenuItem;

public interface TrayIconPopupItem
{

	/**
	 * 生成对应的AWT菜单项
	 */
	MenuItem makeMenuItem();
}
