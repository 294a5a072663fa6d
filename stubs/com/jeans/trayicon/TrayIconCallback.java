// Stand-in for the Windows-only com.jeans.trayicon library: the message from another instance.
package com.jeans.trayicon;

public interface TrayIconCallback
{

	int callback(int param);
}
