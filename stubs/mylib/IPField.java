// Stand-in for the maker's mylib library: a text field for an IPv4 address (digits and dots only, JIntTextField's filter).
package mylib;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

public class IPField extends JTextField
{

	public IPField()
	{
		this(null);
	}

	public IPField(String ip)
	{
		super();
		((AbstractDocument) getDocument()).setDocumentFilter(new JIntTextField.DigitFilter("."));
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
}
