/*
 * Text field whose document model is an IntTextDocument, so its input rules come from that
 * document.
 */
package stonewall.menu;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * 操作员名输入框：只接受字母、数字和'_'，最多32个字符
 */
public class CustomTextField extends JTextField {
	protected Document createDefaultModel() {
		return new IntTextDocument();
	}
}
