/*
 * Edits the settings kept in Application.P_multiCast: a listen port, file-size and file-count
 * thresholds joined by an and/or flag, and an optional alert target given as IP and port. The
 * constructor runs jbInit, which lays out the panels, loads saved values through setInformation,
 * then sizes, centres and shows the dialog. The syslog checkbox handler lets the IP and port
 * fields be edited only while it is ticked. The OK handler checks fields in a fixed order and
 * stops with a warning at the first bad one. Otherwise it writes all values to the properties and
 * the config file, then closes.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.util.ShowCustomDialog;

public class Dialog_MultiCast
    extends JDialog {
  JPanel panel_main = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel_center = new JPanel();
  JPanel jPanel_south = new JPanel();
  JButton jButton_ok = new JButton();
  JButton jButton_cancel = new JButton();
  JPanel jPanel_listenport = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel jPanel_condition = new JPanel();
  JPanel jPanel_syslog = new JPanel();
  JLabel jLabel_lp = new JLabel();
  JTextField jTextField_lp = new NumTextField();
  JCheckBox jCheckBox_syslog = new JCheckBox();
  JLabel jLabel_ip = new JLabel();
  JTextField jTextField_ip = new JTextField();
  JLabel jLabel_port = new JLabel();
  JTextField jTextField_port = new NumTextField();
  JLabel jCheckBox_filesize = new JLabel();
  JPanel jPanel_filesize = new JPanel();
  JPanel jPanel_filenum = new JPanel();
  JTextField jTextField_filesize = new NumTextField();
  JLabel jLabel_filesize = new JLabel();
  JLabel jCheckBox_filenum = new JLabel();
  JTextField jTextField_filenum = new NumTextField();
  JLabel jLabel_filenum = new JLabel();
  TitledBorder titledBorder1 = new TitledBorder("\u76d1\u542c\u53c2\u6570");
  TitledBorder titledBorder2 = new TitledBorder(
      "\u94fe\u8def\u7e41\u5fd9\u6761\u4ef6");
  TitledBorder titledBorder3 = new TitledBorder("\u544a\u8b66\u53c2\u6570");
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel jPanel_connect = new JPanel();
  JComboBox jComboBox_connect = new JComboBox();
  JLabel jLabel_connect = new JLabel();

  /**
   * Relative path, so it resolves against the process working directory; the OK handler creates
   * the config directory first so this file can be opened for writing.
   */
  private String fileName = "config/MultiCastOption.txt";

  public Dialog_MultiCast(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    try {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      jbInit();
      if (isDisplayable()) { //模态对话框关闭后不再重新打包
        pack();
      }
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public Dialog_MultiCast() {
    this(new Frame(), "Dialog_MultiCast", false);
  }

  private void jbInit() throws Exception {
    panel_main.setLayout(borderLayout1);
    jPanel_center.setLayout(borderLayout2);
    jPanel_condition.setLayout(borderLayout3);
    jPanel_syslog.setPreferredSize(new Dimension(100, 60));
    jPanel_filesize.setPreferredSize(new Dimension(100, 35));
    jPanel_filenum.setPreferredSize(new Dimension(100, 35));
    jPanel_listenport.setPreferredSize(new Dimension(100, 60));
    jLabel_lp.setText("\u76d1\u542c\u7aef\u53e3");
    jLabel_lp.setPreferredSize(new Dimension(80, 23));
    jTextField_lp.setText("9191");
    jTextField_lp.setPreferredSize(new Dimension(100, 23));
    jCheckBox_syslog.setText("\u662f\u5426\u542f\u7528\u544a\u8b66\u4e0a\u62a5\u529f\u80fd");
    jCheckBox_syslog.addActionListener(new
                                       Dialog_MultiCast_jCheckBox_syslog_actionAdapter(this));
    jCheckBox_syslog.setPreferredSize(new Dimension(160, 23));
    jLabel_ip.setText("IP\u5730\u5740");
    jLabel_ip.setPreferredSize(new Dimension(50, 23));
    jTextField_ip.setText("");
    jTextField_ip.setPreferredSize(new Dimension(100, 23));
    jLabel_port.setText("\u7aef\u53e3\u53f7");
    jLabel_port.setPreferredSize(new Dimension(50, 23));
    jTextField_port.setText("");
    jTextField_port.setPreferredSize(new Dimension(60, 23));
    jCheckBox_filesize.setText("\u6b63\u5728\u4f20\u8f93\u6587\u4ef6\u5927\u5c0f\u5927\u4e8e");
    jCheckBox_filesize.setPreferredSize(new Dimension(160, 23));
    jTextField_filesize.setText("10");
    jTextField_filesize.setPreferredSize(new Dimension(60, 23));
    jLabel_filesize.setText("M\u5b57\u8282");
    jLabel_filesize.setPreferredSize(new Dimension(60, 23));
    jLabel_connect.setText("\u7ec4\u5408\u6761\u4ef6");
    jLabel_connect.setPreferredSize(new Dimension(100, 23));
    jComboBox_connect.addItem("\u5e76\u4e14");
    jComboBox_connect.addItem("\u6216\u8005");
    jComboBox_connect.setPreferredSize(new Dimension(60, 23));
    jCheckBox_filenum.setText("\u5f85\u4f20\u8f93\u6587\u4ef6\u7684\u6570\u91cf\u5927\u4e8e");
    jCheckBox_filenum.setPreferredSize(new Dimension(160, 23));
    jTextField_filenum.setText("10");
    jTextField_filenum.setPreferredSize(new Dimension(60, 23));
    jLabel_filenum.setText("\u4e2a\u6587\u4ef6");
    jLabel_filenum.setPreferredSize(new Dimension(60, 23));
    jPanel_listenport.setBorder(titledBorder1);
    jPanel_condition.setBorder(titledBorder2);
    jPanel_syslog.setBorder(titledBorder3);
    jButton_ok.setText("\u786e\u5b9a");
    jButton_ok.addActionListener(new Dialog_MultiCast_jButton_ok_actionAdapter(this));
    jButton_cancel.setText("\u9000\u51fa");
    jButton_cancel.addActionListener(new
                                     Dialog_MultiCast_jButton_cancel_actionAdapter(this));
    getContentPane().add(panel_main);
    panel_main.add(jPanel_center, java.awt.BorderLayout.CENTER);
    panel_main.add(jPanel_south, java.awt.BorderLayout.SOUTH);
    jPanel_south.add(jButton_ok);
    jPanel_south.add(jButton_cancel);
    jPanel_center.add(jPanel_condition, java.awt.BorderLayout.CENTER);
    jPanel_center.add(jPanel_listenport, java.awt.BorderLayout.NORTH);
    jPanel_listenport.add(jLabel_lp);
    jPanel_listenport.add(jTextField_lp);
    jPanel_center.add(jPanel_syslog, java.awt.BorderLayout.SOUTH);
    jPanel_syslog.add(jCheckBox_syslog);
    jPanel_syslog.add(jLabel_ip);
    jPanel_syslog.add(jTextField_ip);
    jPanel_syslog.add(jLabel_port);
    jPanel_syslog.add(jTextField_port);
    jPanel_filesize.add(jCheckBox_filesize);
    jPanel_filesize.add(jTextField_filesize);
    jPanel_filesize.add(jLabel_filesize);
    jPanel_filenum.add(jCheckBox_filenum);
    jPanel_filenum.add(jTextField_filenum);
    jPanel_filenum.add(jLabel_filenum);
    jPanel_condition.add(jPanel_filenum, java.awt.BorderLayout.SOUTH);
    jPanel_condition.add(jPanel_filesize, java.awt.BorderLayout.NORTH);
    jPanel_condition.add(jPanel_connect, java.awt.BorderLayout.CENTER);
    jPanel_connect.add(jLabel_connect);
    jPanel_connect.add(jComboBox_connect);
    // Loads saved values after the default texts above are set, so any key missing from the
    // properties keeps its default (for example 9191 for the listen port).
    setInformation();
    setSize(new Dimension(500, 310));
    // Must follow setSize: setCenter reads the current size, and with a zero size the dialog's
    // corner, not its middle, would land at the screen centre.
    this.setCenter(this);
    // For a modal dialog this call blocks until the dialog is disposed, so the constructor resumes
    // only afterwards, when isDisplayable is false.
    this.setVisible(true);
  }

  private void setInformation() {
    // When the properties are null, nothing is loaded and every field keeps the default set in
    // jbInit.
    if (Application.P_multiCast != null) {
      String listenPort = Application.P_multiCast.getProperty("ListenPort");
      if (listenPort != null) {
        jTextField_lp.setText(listenPort);
      }

      String fileSize = Application.P_multiCast.getProperty("FileSize");
      if (fileSize != null) {
        jTextField_filesize.setText(fileSize);
      }

      String fileNum = Application.P_multiCast.getProperty("FileNumber");
      if (fileNum != null) {
        jTextField_filenum.setText(fileNum);
      }

      String connect = Application.P_multiCast.getProperty("ConnectFlag");
      // Only the exact value "and" selects index 0; any other stored value selects index 1,
      // matching the index-to-string mapping in the OK handler.
      if (connect != null) {
        if (connect.equals("and")) {
          jComboBox_connect.setSelectedIndex(0);
        }
        else {
          jComboBox_connect.setSelectedIndex(1);
        }
      }

      String isSyslog = Application.P_multiCast.getProperty("isSyslogUsed");
      // Only "true" enables alerts. If the key is absent neither branch runs, so the checkbox
      // stays unticked while the IP and port fields remain editable.
      if (isSyslog != null) {
        if (isSyslog.equals("true")) {
          jCheckBox_syslog.setText("启用告警上报功能");
          jCheckBox_syslog.setSelected(true);

          String syslog_IP = Application.P_multiCast.getProperty("SyslogIP");
          if (syslog_IP != null) {
            jTextField_ip.setText(syslog_IP);
          }
          String syslog_Port = Application.P_multiCast.getProperty("SyslogPort");
          if (syslog_Port != null) {
            jTextField_port.setText(syslog_Port);
          }
        }
        else {
          jCheckBox_syslog.setText("是否启用告警上报功能");
          jCheckBox_syslog.setSelected(false);
          jTextField_ip.setEditable(false);
          jTextField_port.setEditable(false);
        }
      }
    }
  }

  /**
   * Places the component so its centre meets the screen centre; a size larger than the screen is
   * clamped first so the offsets never go negative. Example: a 500x310 dialog on a 1280x800 screen
   * goes to (390, 245).
   */
  public void setCenter(Component component) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = component.getSize();

    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }

    component.setLocation( (screenSize.width - frameSize.width) / 2,
                          (screenSize.height - frameSize.height) / 2);
  }

  /**
   * Validates in order: listen port, file size, file count, then the alert IP and port when alerts
   * are ticked. Each failure shows a warning and returns with the dialog still open and the
   * properties untouched.
   */
  public void jButton_ok_actionPerformed(ActionEvent e) {
    String lp = jTextField_lp.getText();
    if(lp.equals("")) {
      ShowCustomDialog.showWarningMessage(this,"监听端口不能为空，请填写！");
      return;
    }
    // parseLong throws NumberFormatException for text that is not a whole number, and this handler
    // does not catch it.
    long listenPort = Long.parseLong(lp);
    // Accepts 1 to 65535; for example 0 and 70000 are both rejected.
    if (listenPort>0 && listenPort<=65535) {
    }
    else {
      ShowCustomDialog.showWarningMessage(this,"监听端口超出范围，请重新填写！");
      return;
    }

    String fs = jTextField_filesize.getText();
    if(fs.equals("")) {
      ShowCustomDialog.showWarningMessage(this,"发送文件大小不能为空，请填写！");
      return;
    }
    long fileSize = Long.parseLong(fs);
    // Zero is allowed here; only negative sizes are rejected.
    if(fileSize < 0) {
      ShowCustomDialog.showWarningMessage(this,"监听端口超出范围，请重新填写！");
      return;
    }

    String fn = jTextField_filenum.getText();
    if(fn.equals("")) {
      ShowCustomDialog.showWarningMessage(this,"待发送文件数量不能为空，请填写！");
      return;
    }
    long fileNumber = Long.parseLong(fn);
     if(fileNumber < 0) {
       ShowCustomDialog.showWarningMessage(this,"监听端口超出范围，请重新填写！");
       return;
     }

     String connect = "";
     // Index 0 is stored as "and" and any other index as "or", the reverse of the mapping in
     // setInformation.
     int index = jComboBox_connect.getSelectedIndex();
     if (index == 0) {
       connect = "and";
     }
     else {
       connect = "or";
     }

     // Defaults used when alerts are off, so the saved IP and port become empty strings.
     String isSyslog = "false";
     String syslog_ip = "";
     String syslog_port = "";

     if (jCheckBox_syslog.isSelected()) {
       isSyslog = "true";

       syslog_ip = jTextField_ip.getText();
       if (syslog_ip.equals("")) {
         ShowCustomDialog.showWarningMessage(this,"接收告警的IP地址不能为空，请填写！");
         return;
       }
       else {
         if (!isOK_IP(syslog_ip)) {
           ShowCustomDialog.showWarningMessage(this,"接收告警的IP地址不正确，请重新填写！");
           return;
         }
       }
       syslog_port = jTextField_port.getText();
       if (syslog_port.equals("")) {
         ShowCustomDialog.showWarningMessage(this,"接收告警的端口号不能为空，请填写！");
         return;
       }
       long port = Long.parseLong(syslog_port);
       if (port > 0 && port <= 65535) {
       }
       else {
        ShowCustomDialog.showWarningMessage(this,"接收告警的端口号超出范围，请重新填写！");
        return;
       }
      }
      else {
        isSyslog = "false";
      }

    // Reached only after every check passed. Values go into memory before the file write, so if
    // storing fails the in-memory settings already hold the new values while the file keeps the
    // old ones. Unlike setInformation, this code does not check P_multiCast for null.
    Application.P_multiCast.put("ListenPort", lp);
    Application.P_multiCast.put("FileSize", fs);
    Application.P_multiCast.put("FileNumber", fn);
    Application.P_multiCast.put("ConnectFlag", connect);
    Application.P_multiCast.put("isSyslogUsed", isSyslog);
    // Application.multiCastFlag receives the same "true" or "false" string saved under
    // isSyslogUsed.
    Application.multiCastFlag = isSyslog;
    Application.P_multiCast.put("SyslogIP", syslog_ip);
    Application.P_multiCast.put("SyslogPort", syslog_port);

    // mkdirs creates config under the working directory when missing, so opening fileName does not
    // fail for lack of a parent folder.
    File file = new File("config/");
    if (!file.exists()) {
      file.mkdirs();
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(fileName);
      // Properties.store writes the given text as a leading comment line, followed by a timestamp
      // comment and the key=value pairs.
      Application.P_multiCast.store(fos, "-----StonWall2000 MultiCastOption-----");
      fos.close();
    }
    catch (Exception ex1) {
      // On a write failure the error is logged and the dialog stays open so the user can press OK
      // again.
      SystemLog.addSecurityLog(
          "保存系统并联通信配置出错!(" + ex1.getMessage() + ")", ex1, String.valueOf(0));
      ShowCustomDialog.showWarningMessage(this,"操作失败,请重试!");
      return;
    }
    finally {
      // Closes the stream when an exception came before the close above; after a successful close,
      // closing a FileOutputStream again has no effect.
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
        }
      }
    }
    ShowCustomDialog.showMessageDialog(this,"操作成功！");
    // Closing happens only here and in the cancel handler, so every failed check leaves the dialog
    // open.
    dispose();

  }

  public void jButton_cancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  /**
   * Unticking clears the IP and port text as well as locking the fields, so ticking again starts
   * from empty fields rather than the earlier values.
   */
  public void jCheckBox_syslog_actionPerformed(ActionEvent e) {
    if(jCheckBox_syslog.isSelected()) {
      jCheckBox_syslog.setText("启用告警上报功能");
      jTextField_ip.setEditable(true);
      jTextField_port.setEditable(true);
    }
    else {
      jCheckBox_syslog.setText("是否启用告警上报功能");
      jTextField_ip.setText("");
      jTextField_ip.setEditable(false);
      jTextField_port.setText("");
      jTextField_port.setEditable(false);
    }
  }

  private boolean isOK_IP(String ip) {
    if (ip.startsWith("0")) {
      return false;
    }

    if (ip.endsWith(".0")) {
      return false;
    }

    int i = ip.indexOf(".");
    if (i == -1) {
      return false;
    }

    StringTokenizer st = new StringTokenizer(ip, ".");
    if (st.countTokens() != 4) {
      return false;
    }
    String num = "";
    int n = 0;
    while (st.hasMoreElements()) {
      num = st.nextElement().toString();
      try {
        // A piece that is not an integer, such as "a" in "1.2.a.4", is reported on standard output
        // and rejected.
        n = Integer.parseInt(num);
      }
      catch (NumberFormatException ex) {
        System.out.println("NumberFormatException:" + ex.getMessage());
        return false;
      }
      if (n < 0 || n > 255) {
        return false;
      }
    }

    return true;
  }
}
