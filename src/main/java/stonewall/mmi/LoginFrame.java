/*
 * Builds and shows the operator login window, and checks the operator and the system key. If
 * config/stonewall.p12 is missing when the window first shows, a modal dialog opens to create it.
 * The OK button hands the typed values to the static login, which checks the operator's password
 * and then opens the PKCS12 key store with the key password. A successful login keeps the name and
 * private key in static fields, which any caller reads through getUserName and getPrivateKey.
 * After a success the frame is disposed and isLogin is set under its monitor, which releases any
 * thread blocked in waitForLogin.
 */
package stonewall.mmi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import stonewall.menu.CreateP12FileDialog;
import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.sender.UserEn;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 * 操作员登录窗口：验证操作员密码，并用密钥保护口令读取系统私钥
 */
public class LoginFrame extends JFrame {
  /**
   * A relative path, resolved against the working directory; both jbInit and login check this same
   * file.
   */
  private static final String P12_FILE = "config/stonewall.p12";
  /**
   * Static, so shared by every frame and by direct callers of login; only a successful login
   * changes it.
   */
  private static String userName = "";
  /**
   * Stays null until a login gets past the key store step.
   */
  private static PrivateKey privateKey = null;
  /**
   * Guarded by this frame's monitor: the OK handler writes it and waitForLogin reads it.
   */
  private boolean isLogin = false;

  private JPanel jPanel_main = new JPanel();
  private JPanel jPanel_center = new JPanel();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton_ok = new JButton();
  private JButton jButton_cancel = new JButton();
  private JLabel jLabel_show = new JLabel();
  private JLabel jLabel_name = new JLabel();
  private JTextField jTextField_name = new JTextField();
  private JLabel jLabel_pwd = new JLabel();
  private JPasswordField jPasswordField_pwd = new JPasswordField();
  private JLabel jLabel_keyPwd = new JLabel();
  private JPasswordField jPasswordField_keyPwd = new JPasswordField();

  public LoginFrame() {
    super("StoneWall-2000 发送端登录");
    try {
      // An exception while building the window is only printed, so the constructor still returns a
      // frame.
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    setIconImage(myUtil.kdIcon.getImage());
    jPanel_main.setLayout(new BorderLayout());
    // With a null layout, each child below is placed only by its setBounds rectangle.
    jPanel_center.setLayout(null);
    jPanel_center.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(new EtchedBorder(
        EtchedBorder.RAISED, Color.white, new Color(166, 165, 162)), "操作员登录"),
        BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    jLabel_show.setText("欢迎使用StoneWall2000反向传输软件!");
    jLabel_show.setBounds(new Rectangle(30, 30, 260, 17));
    jLabel_name.setText("操作员：");
    jLabel_name.setBounds(new Rectangle(30, 65, 100, 17));
    jTextField_name.setBounds(new Rectangle(140, 63, 140, 23));
    jLabel_pwd.setText("密码：");
    jLabel_pwd.setBounds(new Rectangle(30, 95, 100, 17));
    jPasswordField_pwd.setBounds(new Rectangle(140, 93, 140, 23));
    jLabel_keyPwd.setText("密钥保护口令：");
    jLabel_keyPwd.setBounds(new Rectangle(30, 125, 100, 17));
    jPasswordField_keyPwd.setBounds(new Rectangle(140, 123, 140, 23));
    jButton_ok.setText("确定");
    jButton_ok.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_ok_actionPerformed(e);
      }
    });
    jButton_cancel.setText("取消");
    jButton_cancel.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        System.exit(0);
      }
    });

    this.getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton_ok, null);
    jPanel_south.add(jButton_cancel, null);
    jPanel_center.add(jLabel_show, null);
    jPanel_center.add(jLabel_name, null);
    jPanel_center.add(jTextField_name, null);
    jPanel_center.add(jLabel_pwd, null);
    jPanel_center.add(jPasswordField_pwd, null);
    jPanel_center.add(jLabel_keyPwd, null);
    jPanel_center.add(jPasswordField_keyPwd, null);
    // Pressing Enter in any field runs the OK handler.
    getRootPane().setDefaultButton(jButton_ok);

    // Closing the window ends the JVM, the same as the Cancel button.
    this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    this.setSize(new Dimension(330, 240));
    this.setResizable(false);
    myUtil.setCenter(this);
    this.setVisible(true);
    //首次启动没有系统密钥时，先生成密钥
    if (!new File(P12_FILE).exists()) {
      new CreateP12FileDialog(this, "配置密钥", true);
    }
  }

  /**
   * "确定"按钮：登录成功则关闭窗口，否则提示原因
   */
  void jButton_ok_actionPerformed(ActionEvent e) {
    String name = jTextField_name.getText();
    char[] pwd = jPasswordField_pwd.getPassword();
    char[] keyPwd = jPasswordField_keyPwd.getPassword();
    // A null reason means success; any other value is the message shown to the operator.
    String reason = login(name, pwd, keyPwd);
    if (reason != null) {
      ShowCustomDialog.showWarningMessage(this, reason);
      return;
    }
    if (Application.p != null && "true".equalsIgnoreCase(Application.p.getProperty("AutoLogin"))) {
      Application.p.setProperty("LastLoginName", name);
      Application.p.setProperty("LastLoginPwd", new String(pwd));
      Application.p.setProperty("LastKeyPwd", new String(keyPwd));
      FileOutputStream fos = null;
      try {
        File setting = new File("config/setting.txt");
        fos = new FileOutputStream(setting);
        //文件中存有口令，只允许本用户读写
        setting.setReadable(false, false);
        setting.setWritable(false, false);
        setting.setReadable(true, true);
        setting.setWritable(true, true);
        // store writes every entry of Application.p to the file, not only the three just set.
        Application.p.store(fos, "StoneWall2000 Option");
      }
      catch (IOException ex) {
        // A failed save is only logged; the login still counts as successful below.
        SystemLog.addSecurityLog("保存登录信息出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
      }
      finally {
        if (fos != null) {
          try {
            fos.close();
          }
          catch (IOException ignored) {
          }
        }
      }
    }
    dispose();
    // notifyAll must be called while holding this monitor, or it throws
    // IllegalMonitorStateException; the flag is set in the same block so that a waiter sees it
    // when it wakes.
    synchronized (this) {
      isLogin = true;
      notifyAll();
    }
  }

  /**
   * 等待操作员在窗口中登录成功
   */
  public synchronized void waitForLogin() {
    // The loop returns at once if the login is already done, and waits again after a wake-up that
    // left the flag false.
    while (!isLogin) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        System.out.println(e.getMessage());
      }
    }
  }

  /**
   * 验证操作员并读取系统私钥
   * @return 成功返回null，否则返回失败原因
   */
  public static String login(String name, char[] pwd, char[] keyPwd) {
    // A result of 1 means an unknown operator and 2 a wrong password; any other value goes on to
    // the key check.
    int result = UserEn.verifyPassword(name, pwd);
    if (result == 1) {
      return "操作员不存在！";
    }
    if (result == 2) {
      return "密码不正确！";
    }
    File file = new File(P12_FILE);
    if (!file.exists()) {
      return "系统密钥不存在，请先配置密钥！";
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      KeyStore ks = KeyStore.getInstance("PKCS12");
      // Any exception here or on the next line gets the same reply. That includes an I/O error, a
      // wrong password and a store without aliases, where nextElement throws.
      ks.load(fis, keyPwd);
      // Only the key under the store's first alias is taken.
      privateKey = (PrivateKey) ks.getKey(ks.aliases().nextElement(), keyPwd);
    }
    catch (Exception ex) {
      return "密钥保护口令不正确！";
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException ignored) {
        }
      }
    }
    // The name is set only after the key has loaded, so a failed key check leaves the previous
    // name in place.
    userName = name;
    return null;
  }

  public static String getUserName() {
    return userName;
  }

  public static PrivateKey getPrivateKey() {
    return privateKey;
  }
}
