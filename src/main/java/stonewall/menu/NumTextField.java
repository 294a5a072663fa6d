/*
 * Text field that accepts only digits, because its default document is replaced with NumDocument.
 */
package stonewall.menu;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * 只能输入数字的文本框(端口、文件数、天数等)
 */
public class NumTextField extends JTextField {
	public NumTextField() {
		super();
	}

	public NumTextField(String text) {
		super(text);
	}

	public NumTextField(String text, int columns) {
		super(text, columns);
	}

	protected Document createDefaultModel() {
		return new NumDocument();
	}

	/**
	 * 含有非数字字符的输入整个丢弃
	 */
	static class NumDocument extends PlainDocument {
		/**
		 * Any character outside '0'..'9' rejects the whole inserted string, so pasting "12a"
		 * inserts nothing rather than "12". A null string is ignored.
		 */
		public void insertString(int offs, String str, AttributeSet attr)
				throws BadLocationException {
			if (str == null) {
				return;
			}
			for (int i = 0; i < str.length(); i++) {
				char ch = str.charAt(i);
				if (ch < '0' || ch > '9') {
					return;
				}
			}
			super.insertString(offs, str, attr);
		}
	}
}
