// Stand-in for the Windows-only com.jeans.trayicon library: its error.
package com.jeans.trayicon;

public class TrayIconException extends Exception
{

	public TrayIconException(String message)
	{
		super(message);
	}
}
