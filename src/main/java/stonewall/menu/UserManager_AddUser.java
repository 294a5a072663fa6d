/*
 * Dialog for adding an operator account: the user enters a name and the password twice, and OK
 * validates the input and stores the new user through UserEn. jbInit builds the absolutely
 * positioned form and makes the dialog visible at its end, so a modal instance blocks its
 * constructor until it closes. The OK handler checks in order for an empty name, mismatched
 * passwords and an existing name, then calls addItem. A failed step shows a warning and keeps the
 * dialog open, while success shows a message and disposes it.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import stonewall.mmi.SendFrame;
import stonewall.sender.UserEn;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

public class UserManager_AddUser
    extends JDialog {
  private JPanel jPanel_main = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel_center = new JPanel();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();
  private JLabel jLabel_pic = new JLabel();
  private ImageIcon image;
  private JLabel jLabel_show1 = new JLabel();
  private JLabel jLabel_userID = new JLabel();
  private CustomTextField jTextField_userID = new CustomTextField();
  private JLabel jLabel_pass1 = new JLabel();
  private JPasswordField jPasswordField_pass1 = new JPasswordField();
  private JLabel jLabel_pass2 = new JLabel();
  private JPasswordField jPasswordField_pass2 = new JPasswordField();
  private JLabel jLabel_show2 = new JLabel();
  private Border border1;
  private TitledBorder titledBorder1;
  private Border border2;

  public UserManager_AddUser(SendFrame frame, String title, boolean modal) throws HeadlessException {
    super(frame, title, modal);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses JDialog's no-argument constructor, so the dialog has no owner frame, an empty title and
   * is not modal, and the setVisible call in jbInit returns at once.
   */
  public UserManager_AddUser() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(166, 165, 162));
    titledBorder1 = new TitledBorder(border1, "添加用户");
    border2 = BorderFactory.createCompoundBorder(titledBorder1, BorderFactory.createEmptyBorder(1, 1, 1, 1));
    jPanel_main.setLayout(borderLayout1);
    jButton1.setText("确定");
    jButton1.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    jButton2.setText("取消");
    jButton2.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton2_actionPerformed(e);
      }
    });
    // Null layout: the form relies on the setBounds rectangles below, which are sized for the
    // fixed 330 by 250 window set at the end of jbInit.
    jPanel_center.setLayout(null);
    image = new ImageIcon(UserManager_AddUser.class.getResource("/stonewall/util/user.gif"));
    jLabel_pic.setText("");
    jLabel_pic.setBounds(new Rectangle(30, 30, 32, 32));
    jLabel_pic.setIcon(this.image);
    jLabel_show1.setText("欢迎使用StoneWall2000反向传输软件!");
    jLabel_show1.setBounds(new Rectangle(85, 30, 230, 17));
    jLabel_show2.setText("请在此输入新操作员的用户名和密码.");
    jLabel_show2.setBounds(new Rectangle(85, 55, 220, 17));
    jLabel_userID.setText("操作员用户名：");
    jLabel_userID.setBounds(new Rectangle(30, 90, 100, 17));
    jTextField_userID.setText("");
    jTextField_userID.setBounds(new Rectangle(150, 88, 120, 23));
    jLabel_pass1.setText("操作员密码：");
    jLabel_pass1.setBounds(new Rectangle(30, 120, 100, 17));
    jPasswordField_pass1.setText("");
    jPasswordField_pass1.setBounds(new Rectangle(150, 118, 120, 23));
    jLabel_pass2.setText("确认密码：");
    jLabel_pass2.setBounds(new Rectangle(30, 150, 100, 17));
    jPasswordField_pass2.setText("");
    jPasswordField_pass2.setBounds(new Rectangle(150, 148, 120, 23));
    jPanel_center.setBorder(border2);
    getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_center.add(jLabel_pic, null);
    jPanel_center.add(jLabel_show1, null);
    jPanel_center.add(jLabel_userID, null);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton1, null);
    jPanel_south.add(jButton2, null);
    jPanel_center.add(jLabel_pass1, null);
    jPanel_center.add(jLabel_pass2, null);
    jPanel_center.add(jPasswordField_pass2, null);
    jPanel_center.add(jPasswordField_pass1, null);
    jPanel_center.add(jTextField_userID, null);
    jPanel_center.add(jLabel_show2, null);
    this.setSize(new Dimension(330, 250));
    this.setResizable(false);
    myUtil.setCenter(this);

    this.setVisible(true);
  }

  /**
   * A wait cursor is set first, so every early return below restores the default cursor itself
   * before showing its warning.
   */
  void jButton1_actionPerformed(ActionEvent e) {
    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    String user_id = jTextField_userID.getText(); //user's id
    // Only an exactly empty name is rejected; the text is not trimmed, so a name made only of
    // blanks passes this check.
    if (user_id.equals("")) {
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "用户名不能为空！");
      return;
    }
    //the password
    char[] pwd1 = jPasswordField_pass1.getPassword();
    char[] pwd2 = jPasswordField_pass2.getPassword();
    // Two empty password fields count as equal, so this check alone accepts an empty password.
    if (!isEqual(pwd1, pwd2)) {
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "密码不一致！");
      return;
    }
    //完成添加工作。
    //获取添加的用户名，然后判断是否已经存在，若存在，则退出。
    if (UserEn.isExist(user_id)) {
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "用户名已经存在！");
      return;
    }

    // pwd1 is used because it already matched pwd2; addItem takes the password as a String.
    String newPwd = new String(pwd1);

    // A false result is reported as a failure and keeps the dialog open with the typed values, so
    // the user can press OK again.
    if (!UserEn.addItem(user_id, newPwd)) {
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      ShowCustomDialog.showWarningMessage(this, "操作失败，请重试！");
      return;
    }

    // The cursor is reset only after the message dialog is dismissed, and then the dialog closes.
    ShowCustomDialog.showMessageDialog(this, "操作成功!");
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    this.dispose();
  }

  void jButton2_actionPerformed(ActionEvent e) {
    this.dispose();
  }

  /**
   * Gives the same result as Arrays.equals alone, since the length test only short-cuts a case
   * Arrays.equals also rejects: abc against abcd returns false at the length step.
   */
  private boolean isEqual(char[] pwd1, char[] pwd2) {
    int len1 = pwd1.length;
    int len2 = pwd2.length;
    if (len1 != len2) {
      return false;
    }
    if (Arrays.equals(pwd1, pwd2)) {
      return true;
    }
    else {
      return false;
    }
  }
}
