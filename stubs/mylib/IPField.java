// Stand-in for the maker's mylib library: a text field for an IPv4 address (digits and dots only).
package mylib;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class IPField extends JTextField
{

	public IPField()
	{
		this(null);
	}

	public IPField(String ip)
	{
		super();
		((AbstractDocument) getDocument()).setDocumentFilter(new IPFilter());
		if (ip != null)
			setText(ip);
	}

	/**
	 * 点分形式的IP地址,为空时返回""
	 */
	public String getIP()
	{
		String text = getText();
		return text == null ? "" : text.trim();
	}

	/**
	 * 只接受数字和点
	 */
	private static class IPFilter extends DocumentFilter
	{

		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException
		{
			super.insertString(fb, offset, keep(text), attr);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException
		{
			super.replace(fb, offset, length, keep(text), attrs);
		}

		private static String keep(String text)
		{
			if (text == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if ((c >= '0' && c <= '9') || c == '.')
					sb.append(c);
			}
			return sb.toString();
		}
	}
}
