// Stand-in for the Windows-only com.jeans.trayicon library: a plain item of the tray popup menu.
package com.jeans.trayicon;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopupSimpleItem implements TrayIconPopupItem
{

	private String label;

	private boolean isDefault = false;

	private List<ActionListener> listeners = new ArrayList<ActionListener>();

	public TrayIconPopupSimpleItem(String label)
	{
		this.label = label;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	public MenuItem makeMenuItem()
	{
		final String text = label.replace("&", "");  // '&'标记Windows菜单的快捷字母
		MenuItem item = new MenuItem(text);
		if (isDefault)
			item.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ActionEvent evt = new ActionEvent(TrayIconPopupSimpleItem.this,
						ActionEvent.ACTION_PERFORMED, text);
				for (ActionListener listener : listeners)
					listener.actionPerformed(evt);
			}
		});
		return item;
	}
}
