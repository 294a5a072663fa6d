// Stand-in for the Windows-only com.jeans.trayicon library: listener of the balloon message.
package com.jeans.trayicon;

public interface TrayBalloonListener
{

	void balloonChanged(TrayBalloonEvent evt);
}
