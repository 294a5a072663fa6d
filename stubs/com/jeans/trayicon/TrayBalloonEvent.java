// Stand-in for the Windows-only com.jeans.trayicon library: a change of the balloon message.
package com.jeans.trayicon;

public class TrayBalloonEvent
{

	/**
	 * 1-显示, 2-隐藏, 4-被点击, 8-超时
	 */
	private int mask;

	public TrayBalloonEvent(int mask)
	{
		this.mask = mask;
	}

	public int getMask()
	{
		return mask;
	}
}
