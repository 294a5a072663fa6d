/*
 * Lets the operator export the sending side's public-key certificate to a file. The user types the
 * key protection password and picks a save path, and OK then extracts the certificate with that
 * password, converts it to PEM text and writes it to the path. The constructor builds the fixed
 * layout in jbInit and shows the dialog at its end, so with modal set to true the constructor
 * returns only after the dialog closes. The "..." button fills the path field with a .cer name
 * derived from the chooser selection, and OK reads that field when clicked. Failures are logged,
 * warned about and leave the dialog open, while success shows a message and disposes it.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import myca.P12FileUtil;
import myca.X509CertUtil;

import stonewall.mmi.SendFrame;
import stonewall.sender.SystemLog;
import stonewall.sender.SystemLogThread;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

public class OutputP12FileDialog
    extends JDialog {
  /**
   * Replaced by a new chooser on each click of the path button, so no folder or selection carries
   * over between clicks.
   */
  private JFileChooser chooser = null;

  private Border border1;
  private TitledBorder titledBorder1;
  private JPanel jPanel_main = new JPanel();
  private JPanel jPanel_center = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton_ok = new JButton();
  private JButton jButton_cancel = new JButton();
  private JLabel jLabel_pic = new JLabel();
  private JLabel jLabel_show2 = new JLabel();
  private JLabel jLabel_show1 = new JLabel();
  private JTextField jTextField_path = new JTextField();
  private JButton jButton_path = new JButton();
  private JLabel jLabel_show3 = new JLabel();
  private JLabel jLabel_pwd = new JLabel();
  private JPasswordField jPasswordField_pwd = new JPasswordField();

  /**
   * 注意其的modal属性！
   * @param frame SendFrame
   * @param title String
   * @param modal boolean
   */
  public OutputP12FileDialog(SendFrame frame, String title, boolean modal) {
    super(frame, title, modal);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    titledBorder1 = new TitledBorder(null, "导出证书");
    border1 = BorderFactory.createCompoundBorder(titledBorder1, BorderFactory.createEmptyBorder(1, 1, 1, 1));
    jPanel_center.setBorder(border1);
    jPanel_main.setLayout(borderLayout1);
    jButton_ok.setText("确定");
    jButton_ok.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_ok_actionPerformed(e);
      }
    });
    jButton_cancel.setText("取消");
    jButton_cancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_cancel_actionPerformed(e);
      }
    });
    // Null layout: every child of the centre panel is placed only by the setBounds rectangles
    // below, so a newly added component needs its own bounds or it stays at zero size.
    jPanel_center.setLayout(null);
    jLabel_pic.setText("");
    jLabel_pic.setBounds(new Rectangle(20, 25, 114, 200));
    jLabel_pic.setIcon(new ImageIcon(OutputP12FileDialog.class.getResource("/stonewall/util/output.jpg")));
    jLabel_show1.setText("欢迎使用StoneWall-2000反向传输软件!");
    jLabel_show1.setBounds(new Rectangle(150, 40, 280, 17));
    jLabel_show2.setText("您可以在此导出发送端的公钥证书，请输入");
    jLabel_show2.setBounds(new Rectangle(150, 70, 280, 17));
    jLabel_show3.setText("密钥保护口令并选择保存路径：");
    jLabel_show3.setBounds(new Rectangle(150, 95, 280, 17));
    jLabel_pwd.setText("密钥保护口令:");
    jLabel_pwd.setBounds(new Rectangle(150, 150, 100, 17));
    jPasswordField_pwd.setText("");
    jPasswordField_pwd.setBounds(new Rectangle(250, 147, 100, 23));
    jTextField_path.setText("");
    jTextField_path.setBounds(new Rectangle(150, 180, 200, 23));
    jButton_path.setBounds(new Rectangle(360, 180, 50, 23));
    jButton_path.setText("...");
    jButton_path.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_path_actionPerformed(e);
      }
    });
    getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_center.add(jLabel_pic, null);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton_ok, null);
    jPanel_south.add(jButton_cancel, null);
    jPanel_center.add(jLabel_show1, null);
    jPanel_center.add(jLabel_show2, null);
    jPanel_center.add(jTextField_path, null);
    jPanel_center.add(jButton_path, null);
    jPanel_center.add(jLabel_show3, null);
    jPanel_center.add(jLabel_pwd, null);
    jPanel_center.add(jPasswordField_pwd, null);
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });
    this.setResizable(false);
    this.setSize(new Dimension(450, 310));
    myUtil.setCenter(this);
    // Must stay last: for a modal dialog this call does not return until the dialog closes, so any
    // statement placed after it would run only then.
    this.setVisible(true);
  }

  /**
   * Each failure returns early with the dialog still open, so the user can correct the password or
   * path and press OK again.
   */
  void jButton_ok_actionPerformed(ActionEvent e) {
    String path = jTextField_path.getText();
    // Only an exactly empty string is rejected; the field is also cleared when the user declines
    // to overwrite an existing file, which ends up here.
    if (path.equals("")) {
      ShowCustomDialog.showWarningMessage(this, "保存路径为空，请填写！");
      return;
    }

    String Cert_PEM = null;
    char[] pwd = jPasswordField_pwd.getPassword();
    try {
      // p12ToX509 receives only the password, so which keystore is opened is decided inside that
      // call; any exception from extraction or PEM encoding is caught below.
      X509Certificate cert = P12FileUtil.p12ToX509(pwd);
      Cert_PEM = X509CertUtil.getCertEncodedPem(cert);
    }
    catch (Exception ex) {
      // The failure is recorded twice, once through SystemLogThread and once as a security log
      // entry carrying the exception, before the user is warned.
      SystemLogThread.addLog(String.valueOf(0),
                             "导出证书操作失败，无法提取证书文件！");
      SystemLog.addSecurityLog("导出证书操作失败，无法提取证书文件！",
                               ex, String.valueOf(0));
      ShowCustomDialog.showWarningMessage(this, "操作失败，无法提取证书文件！");
      return;
    }

    // Reached only when extraction threw nothing; a null PEM string takes the else branch, which
    // logs the same message with no exception attached.
    if (Cert_PEM != null) {
      FileOutputStream fos = null;
      try {
        // FileOutputStream creates or truncates the file, so a typed path to an existing file is
        // overwritten without the question the chooser path asks.
        fos = new FileOutputStream(path);
        fos.write(Cert_PEM.getBytes());
        fos.flush();
      }
      catch (IOException ex) {
        SystemLogThread.addLog(String.valueOf(0),
                               "导出证书操作失败，无法形成证书文件！");
        SystemLog.addSecurityLog("导出证书操作失败，无法形成证书文件！",
                                 ex, String.valueOf(0));
        ShowCustomDialog.showWarningMessage(this, "操作失败，无法形成证书文件！");
        return;
      }finally {
        if (fos != null) {
          try {
            fos.close();
          }
          catch (IOException ex1) {
          }
          fos = null;
        }
      }

      ShowCustomDialog.showMessageDialog(this, "操作成功！");
      this.dispose();
      return;
    }
    else {
      SystemLogThread.addLog(String.valueOf(0),
                             "导出证书操作失败，无法提取证书文件！");
      SystemLog.addSecurityLog("导出证书操作失败，无法提取证书文件！",
                               null, String.valueOf(0));

      ShowCustomDialog.showWarningMessage(this, "操作失败，无法提取证书文件！");
      return;
    }
  }

  void jButton_cancel_actionPerformed(ActionEvent e) {
    this.dispose();
  }

  /**
   * Turns the chooser selection into a path ending in .cer and asks before reusing an existing
   * file; cancelling the chooser leaves the path field unchanged.
   */
  void jButton_path_actionPerformed(ActionEvent e) {
    //获取地址
    chooser = new JFileChooser();
    chooser.setDialogTitle("导出公钥证书"); //设置对话框标题
    chooser.setFileHidingEnabled(true); //不显示隐藏文件
    chooser.setDragEnabled(true); //支持拖放操作
    chooser.setMultiSelectionEnabled(false);
    // Folders are selectable too, so choosing one gives a default file name inside it.
    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    int result = chooser.showSaveDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      String expansion = ".cer";
      String tmp;
      File selectedFile = chooser.getSelectedFile();
      // Backslashes become slashes so the separator tests below treat Windows paths the same way,
      // for example C:\keys becomes C:/keys.
      tmp = selectedFile.getPath().replace('\\', '/');
      if (selectedFile.isDirectory()) {
        if (tmp.endsWith(":/")) {
          tmp = tmp + "cert" + expansion;
        }
        else {
          tmp = tmp + "/cert" + expansion;
        }
      }
      else if (selectedFile.isFile()) {
        // For an existing file the extension is replaced only when the last dot lies after the
        // last slash: /a/b.txt gives /a/b.cer, but /a.d/file gives /a.d/file.cer.
        int dot = tmp.lastIndexOf(".");
        String head = dot > tmp.lastIndexOf("/") ? tmp.substring(0, dot) : tmp;
        tmp = head + expansion;
      }
      else {
        // For a name that does not exist yet, a dot exactly four characters from the end marks a
        // three-letter extension to replace: /a/key.pem gives /a/key.cer, while /a/report gives
        // /a/report.cer.
        if (tmp.lastIndexOf(".") != -1 && tmp.lastIndexOf(".") == tmp.length() - 4) {
          String head = tmp.substring(0, tmp.lastIndexOf("."));
          tmp = head + expansion;
        }
        else {
          tmp = tmp + expansion;
        }
      }

      File tmpFile = new File(tmp);
      // The check runs on the derived .cer path, not the raw selection; declining clears the
      // field, so OK will refuse until a new path is chosen.
      if (tmpFile.exists()) {
        result = ShowCustomDialog.showConfirmDialog(this, "文件已存在，您是否要覆盖此文件？");
        if (result == JOptionPane.YES_OPTION) {
          this.jTextField_path.setText(tmp);
        }
        else {
          this.jTextField_path.setText("");
        }
      }
      else {
        this.jTextField_path.setText(tmp);
      }
    }

  }

}
