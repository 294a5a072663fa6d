/*
 * Vets each insertion as a whole: one disallowed character, or a result past the length limit,
 * drops the entire inserted string rather than trimming it.
 */
package stonewall.menu;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class IntTextDocument
    extends PlainDocument {

  // Accepts only letters, digits and '_', and at most 32 characters.
  public void insertString(int offs, String str, AttributeSet attr) throws
      BadLocationException {

    if (str == null) {
      return;
    }

    for (int i = 0; i < str.length(); i++) {
      int ch = str.charAt(i);
      if ( (ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch != '_') &&
          (ch < 'a' ||
           ch > 'z')) {
        return;

      }

      // The limit counts the whole inserted string, so pasting 5 characters into a 30-character
      // document inserts none of them.
      if (getLength() + str.length() > 32) {
        return;
      }
    }

    super.insertString(offs, str, attr);
  }
}
