// Stand-in for the maker's mylib library: a text field that takes digits only.
package mylib;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class JIntTextField extends JTextField
{

	public JIntTextField(int columns)
	{
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new DigitFilter(""));
	}

	/**
	 * 只接受数字及extra中的字符
	 */
	static class DigitFilter extends DocumentFilter
	{
		private String extra;

		DigitFilter(String extra)
		{
			this.extra = extra;
		}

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

		private String keep(String text)
		{
			if (text == null)
				return null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if ((c >= '0' && c <= '9') || extra.indexOf(c) >= 0)
					sb.append(c);
			}
			return sb.toString();
		}
	}
}
