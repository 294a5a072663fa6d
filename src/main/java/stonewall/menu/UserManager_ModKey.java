/*
 * Changes an operator's password: the user types a user name, the old password and the new one
 * twice. jbInit lays out the fields with fixed bounds, then centers and shows the dialog, so a
 * modal dialog keeps the constructor from returning until it closes. The OK handler runs its
 * checks in a fixed order: empty name, existence through UserEn.isExist, the old password through
 * UserEn.verifyPassword, and equality of the two new entries. It then calls UserEn.addItem to
 * store the name with the new password. A wait cursor is set at the start and restored on every
 * exit path, and a successful save closes the dialog.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import stonewall.mmi.SendFrame;
import stonewall.sender.UserEn;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 * 操作员密钥维护,提供可视化的修改操作员密钥的操作.
 */
public class UserManager_ModKey extends JDialog {
  private ImageIcon image;
  private JPanel jPanel_main = new JPanel();
  private JPanel jPanel_center = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();
  private JLabel jLabel_pic = new JLabel();
  private JLabel jLabel_show2 = new JLabel();
  private JLabel jLabel_show1 = new JLabel();
  private JLabel jLabel_name = new JLabel();
  private JTextField jTextField_name = new JTextField();
  private JLabel jLabel_oldPwd = new JLabel();
  private JPasswordField jPasswordField_oldPwd = new JPasswordField();
  private JLabel jLabel_newPwd = new JLabel();
  private JPasswordField jPasswordField_newPwd = new JPasswordField();
  private JLabel jLabel_checkPwd = new JLabel();
  private JPasswordField jPasswordField_checkPwd = new JPasswordField();
  private Border border1;
  private TitledBorder titledBorder1;
  private Border border2;

  public UserManager_ModKey(SendFrame frame, String title, boolean modal) throws HeadlessException {
    super(frame,title,modal);
    // Exceptions from building the form are printed and swallowed, so the dialog can still appear
    // partly built.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(166, 165, 162));
    titledBorder1 = new TitledBorder(border1,"修改密码");
    // Puts a 1-pixel empty inset around the titled etched border that frames the center panel.
    border2 = BorderFactory.createCompoundBorder(titledBorder1,BorderFactory.createEmptyBorder(1,1,1,1));
    jPanel_main.setLayout(borderLayout1);
    jButton1.setText("确定");
    jButton1.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jButton2.setText("取消");
    jButton2.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton2_actionPerformed(e);
      }
    });
    // Null layout: each label and field below is placed only by its setBounds rectangle, in rows
    // 30 pixels apart from y=88 to y=178.
    jPanel_center.setLayout(null);
    // The leading slash resolves from the classpath root; the file name's letter case must match
    // the stored resource, since lookups inside jar files are case-sensitive.
    image = new ImageIcon(UserManager_AddUser.class.getResource("/stonewall/util/key.GIF"));
    jLabel_pic.setText("");
    jLabel_pic.setBounds(new Rectangle(30, 30, 32, 32));
    jLabel_pic.setIcon(image);
    jLabel_show1.setText("欢迎使用StoneWall2000反向传输软件!");
    jLabel_show1.setBounds(new Rectangle(85, 30, 230, 17));
    jLabel_show2.setText("请在此输入操作员的用户名和密码.");
    jLabel_show2.setBounds(new Rectangle(85, 55, 220, 17));
    jLabel_name.setText("操作员用户名：");
    jLabel_name.setBounds(new Rectangle(30, 90, 100, 17));
    jTextField_name.setText("");
    jTextField_name.setBounds(new Rectangle(150, 88, 120, 23));
    jLabel_oldPwd.setText("操作员旧密码：");
    jLabel_oldPwd.setBounds(new Rectangle(30, 120, 100, 17));
    jPasswordField_oldPwd.setText("");
    jPasswordField_oldPwd.setBounds(new Rectangle(150, 118, 120, 23));
    jLabel_newPwd.setText("操作员新密码：");
    jLabel_newPwd.setBounds(new Rectangle(30, 150, 100, 17));
    jPasswordField_newPwd.setText("");
    jPasswordField_newPwd.setBounds(new Rectangle(150, 148, 120, 23));
    jLabel_checkPwd.setText("确认新密码：");
    jLabel_checkPwd.setBounds(new Rectangle(30, 180, 100, 17));
    jPasswordField_checkPwd.setText("");
    jPasswordField_checkPwd.setBounds(new Rectangle(150, 178, 120, 23));
    jPanel_center.setBorder(border2);
    this.getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_center.add(jLabel_pic, null);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton1, null);
    jPanel_south.add(jButton2, null);
    jPanel_center.add(jLabel_show1, null);
    jPanel_center.add(jLabel_show2, null);
    jPanel_center.add(jLabel_name, null);
    jPanel_center.add(jTextField_name, null);
    jPanel_center.add(jLabel_oldPwd, null);
    jPanel_center.add(jPasswordField_oldPwd, null);
    jPanel_center.add(jLabel_newPwd, null);
    jPanel_center.add(jPasswordField_newPwd, null);
    jPanel_center.add(jLabel_checkPwd, null);
    jPanel_center.add(jPasswordField_checkPwd, null);

    this.setSize(new Dimension(330,280));
    this.setResizable(false);
    myUtil.setCenter(this);  //将对话窗口放在屏幕中央
    // Shown last, after every component is added, because a modal dialog blocks here until closed.
    this.setVisible(true);

  }     //jbInit end..

  /**
   * "确定"按钮的Action事件,修改操作员密码.
   * @param e ActionEvent
   */
  void jButton1_actionPerformed(ActionEvent e) {
    // Every early return below resets the cursor first; a new exit path must do the same or the
    // pointer stays busy.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    //判断输入的用户名是否存在
    String user_id = jTextField_name.getText();
    // Only an exactly empty name is rejected; a name of spaces goes on to UserEn.isExist.
    if (user_id.equals("")) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "用户名不能为空！");
      return;
    }
    if (!UserEn.isExist(user_id)) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "用户名不存在！");
      return;
    }
    //验证口令是否是相匹配的
    String oldPwd = String.valueOf(jPasswordField_oldPwd.getPassword());
    // Only a result of 2 counts as a wrong old password; any other return value lets the change go
    // ahead, and an empty old-password field is passed on as an empty array.
    if (UserEn.verifyPassword(user_id, oldPwd.toCharArray()) == 2) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "旧密码不正确！");
      return;
    }
    //修改密码
    char[] pwd1 = jPasswordField_newPwd.getPassword();
    char[] pwd2 = jPasswordField_checkPwd.getPassword();
    // Two empty fields are equal, so an empty new password reaches the save step.
    if (!this.isEqual(pwd1, pwd2)) {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "新密码不一致！");
      return;
    }
    // The new password goes to UserEn.addItem under the existing user name; a false result is the
    // only save failure this dialog reports.
    String newPwd = new String(pwd1);
    if (!UserEn.addItem(user_id, newPwd)) { //保存新的用户名密码
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "操作失败，请重试！");
      return;
    }

    // The message box appears before the cursor reset, so the wait cursor stays while it is open;
    // dispose then closes the dialog.
    ShowCustomDialog.showMessageDialog(this, "操作成功!");
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    dispose();
    return;

  }


  /**
   * "取消"按钮的Action事件,关闭对话框.
   * @param e ActionEvent
   */
  void jButton2_actionPerformed(ActionEvent e) {
    // Closes without calling UserEn, so anything typed is discarded.
    dispose();
  }


  /**
   * 判断两个口令是否一致.
   * @param pwd1 char[]
   * @param pwd2 char[]
   * @return boolean
   */
  private boolean isEqual(char[] pwd1, char[] pwd2) {
    // A length mismatch returns early, and Arrays.equals also compares lengths: "abc" vs "abcd"
    // fails at the length check, while "abc" vs "abd" fails in Arrays.equals.
    int len1 = pwd1.length;
    int len2 = pwd2.length;
    if (len1 != len2) {
      return false;
    }
    if (Arrays.equals(pwd1, pwd2)) {
      return true;
    }
    return false;
  }

}  //Class end.
