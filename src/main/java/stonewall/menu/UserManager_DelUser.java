/*
 * Lists the existing operators and deletes the selected one after the user enters that operator's
 * password and confirms. The constructor calls jbInit, which lays out the form, fills the list
 * through initList, then centers and shows the dialog; because setVisible(true) runs inside
 * jbInit, a modal dialog keeps the constructor from returning until it closes. The OK handler
 * checks the selection and password, asks for confirmation and calls UserEn.delete. On success it
 * removes the same name from the shared list model, so the list stays current without a reload.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import stonewall.mmi.SendFrame;
import stonewall.sender.UserEn;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 * 操作员维护,提供可视化的删除操作员的操作.
 */
public class UserManager_DelUser extends JDialog {
  private ImageIcon image;
  private JPanel jPanel_main = new JPanel();
  private JPanel jPanel_center = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton1 = new JButton();
  private JButton jButton2 = new JButton();
  private JLabel jLabel_pic = new JLabel();
  private JLabel jLabel_show1 = new JLabel();
  private JLabel jLabel_show2 = new JLabel();
  private JScrollPane jScrollPane_name = new JScrollPane();
  /**
   * Backing model of jList_name; initList replaces it, and the OK handler reads its size to detect
   * an empty list and removes deleted names from it.
   */
  private DefaultListModel model = null;
  private JList jList_name = new JList();
  private JPasswordField jPasswordField_pwd = new JPasswordField();
  private JLabel jLabel_pwd = new JLabel();
  private Border border1;
  private TitledBorder titledBorder1;
  private Border border2;

  public UserManager_DelUser(SendFrame frame, String title, boolean modal) throws HeadlessException {
    super(frame,title,modal);
    // Any exception while building the form is printed and swallowed, so the caller still gets a
    // dialog that may be only partly built.
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(166, 165, 162));
    titledBorder1 = new TitledBorder(border1,"删除用户");
    // Wraps the titled etched border with a 1-pixel empty inset, used as the center panel's frame.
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
    // With a null layout every child of the center panel needs its own setBounds, otherwise it has
    // zero size and is not drawn.
    jPanel_center.setLayout(null);
    // The leading slash resolves the image from the classpath root, so the class used for the
    // lookup does not change which resource is found.
    image = new ImageIcon(UserManager_AddUser.class.getResource("/stonewall/util/deluser.gif"));
    jLabel_pic.setText("");
    jLabel_pic.setBounds(new Rectangle(30, 30, 32, 32));
    jLabel_pic.setIcon(image);
    jLabel_show1.setText("欢迎使用StoneWall2000反向传输软件!");
    jLabel_show1.setBounds(new Rectangle(85, 30, 230, 17));
    jLabel_show2.setText("请在此选择要删除的操作员.");
    jLabel_show2.setBounds(new Rectangle(85, 55, 200, 17));
    jScrollPane_name.setBounds(new Rectangle(30, 90, 250, 90));
    jLabel_pwd.setText("操作员的密码：");
    jLabel_pwd.setBounds(new Rectangle(30, 190, 100, 17));
    jPasswordField_pwd.setText("");
    jPasswordField_pwd.setBounds(new Rectangle(150, 188, 130, 23));
    jPanel_center.setBorder(border2);
    this.getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_center.add(jLabel_pic, null);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton1, null);
    jPanel_south.add(jButton2, null);
    jPanel_center.add(jLabel_show1, null);
    jPanel_center.add(jLabel_show2, null);
    jPanel_center.add(jScrollPane_name, null);
    jPanel_center.add(jPasswordField_pwd, null);
    jPanel_center.add(jLabel_pwd, null);
    jScrollPane_name.getViewport().add(jList_name, null);

    // The list is filled before the dialog is sized and shown, so it already holds names when a
    // modal dialog starts blocking.
    initList();       //初始化列表

    this.setSize(new Dimension(330,300));
    this.setResizable(false);
    myUtil.setCenter(this);  //将对话窗口放在屏幕中央
    this.setVisible(true);

  }     //jbInit end..

  /**
   * 初始(重新)加载列表框.
   */
  void initList() {
    // A fresh model on each call means a reload replaces earlier entries instead of appending
    // duplicates.
    model = new DefaultListModel();
    jList_name.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    Vector data = UserEn.getUsers();
    if (data.size() != 0 && data != null) {
      // Indexing starts at 1, so element 0 of the returned vector is never listed; for a vector
      // [a, b, c] the list shows b and c.
      for (int i = 1; i < data.size(); i++) {
        model.addElement(data.elementAt(i).toString());
      }
    }
    jList_name.setModel(model);
  }


  /**
   * "确定"按钮的Action事件,删除选定的操作员(先确认口令是否正确)
   * @param e ActionEvent
   */
  void jButton1_actionPerformed(ActionEvent e) {
    // Checked before the selection lookup so an emptied list gets its own message.
    int size = model.getSize();
    if (size == 0) {
      ShowCustomDialog.showWarningMessage(this, "已经没有可选择的操作员了！");
      return;
    }
    String name = null;
    try {
      // With nothing selected getSelectedValue returns null and toString throws; the catch turns
      // that into the "select an operator" warning.
      name = jList_name.getSelectedValue().toString();
    }
    catch (Exception ex) {
      ShowCustomDialog.showWarningMessage(this, "请选择要删除的操作员！");
      return;
    }
    String pwd = String.valueOf(jPasswordField_pwd.getPassword());
    // Only an empty field is rejected here; whether the password is right is left to
    // UserEn.delete, which receives both name and password.
    if (pwd.equals("")) {
      ShowCustomDialog.showWarningMessage(this, "请输入操作员的密码！");
      return;
    }
    int result = ShowCustomDialog.showConfirmDialog(this, "您确认要删除此操作员吗？");
    // Any answer other than YES, including closing the prompt, leaves everything unchanged and
    // shows nothing.
    if (result == JOptionPane.YES_OPTION) {
      if (!UserEn.delete(name, pwd)) {
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        ShowCustomDialog.showWarningMessage(this, "操作失败，请重试！");
        return;
      }
      else {
        // removeElement drops the first entry equal to name, the same string just taken from the
        // selection, and the password field is cleared for the next deletion.
        model.removeElement(name);
        jPasswordField_pwd.setText("");  //操作成功,清空密码框
        ShowCustomDialog.showMessageDialog(this, "操作成功!");
        return;
      }
    }
  }


  /**
   * "取消"按钮的Action事件,关闭对话框.
   * @param e ActionEvent
   */
  void jButton2_actionPerformed(ActionEvent e) {
    // Releases the dialog; for a modal dialog this lets the constructor that showed it return.
    dispose();
  }
}   //class end...
