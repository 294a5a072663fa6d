/*
 * Thin wrappers over JOptionPane that show modal information, warning or yes/no question dialogs
 * with fixed titles over the given parent component.
 */
package stonewall.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * <p>描述：提示、警告和询问对话框</p>
 */

public class ShowCustomDialog
{

   /**
    * 描述: 提示窗口
    */
   public static void showMessageDialog(Component com, String message)
   {
      JOptionPane.showMessageDialog(com, message, "提示", JOptionPane.INFORMATION_MESSAGE);
   }

   public static void showWarningMessage(Component com, String message)
   {
      JOptionPane.showMessageDialog(com, message, "警告", JOptionPane.WARNING_MESSAGE);
   }

   /**
    * Returns JOptionPane.YES_OPTION, NO_OPTION, or CLOSED_OPTION when the window is closed without
    * a choice.
    */
   public static int showConfirmDialog(Component com, String message)
   {
      return JOptionPane.showConfirmDialog(com, message, "询问", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
   }
}
