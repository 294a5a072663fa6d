/*
 * Shows a settings dialog for log retention, log size limits, log folder, a local antivirus
 * program and auto-login, all kept in the shared Properties object Application.p. The constructor
 * runs jbInit, which lays out fixed-position panels and calls init to fill the controls, then
 * sizes, centers and shows the dialog. init reads the values from Application.p, or seeds defaults
 * into it and into config/setting.txt when it is null. actionPerformed routes every button by its
 * label text. The OK branch checks the fields, copies them back into Application.p and rewrites
 * config/setting.txt.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.util.ShowCustomDialog;

public class Option extends JDialog implements ActionListener {
  private JPanel mainPane = new JPanel();
  private JPanel jPanel_log = new JPanel(); //保存日志的路径
  private JPanel jPanel_kill = new JPanel(); //病毒程序的路径

  /**
   * Input for the number of days logs are kept, stored under LogRemainTime.
   */
  private NumTextField jTextField_logTime = new NumTextField();
  private JTextField jTextField_killPath = new JTextField();
  private JButton jButton_killPath = new JButton();
  private JCheckBox jCheckBox_logPath = new JCheckBox();
  private JLabel jLabel_logTime = new JLabel();
  private JLabel jLabel_day = new JLabel();
  private JCheckBox jCheckBox_kill = new JCheckBox();

  private JPanel jPanel_addon = new JPanel(); //其他

  private JLabel jLabel_forcut = new JLabel();
  private NumTextField jTextField_forcut = new NumTextField();
  private JLabel jLabel_second = new JLabel();

  /**
   * One chooser serves both the antivirus and log-folder buttons, so each branch of
   * actionPerformed resets its title and selection mode before showing it.
   */
  private JFileChooser chooser = new JFileChooser();
  /**
   * Holds whichever file or folder was chosen last, whichever of the two browse buttons was used.
   */
  private File selectedFile = null;

  private JPanel jPanel_south = new JPanel();
  private JButton jButton_ok = new JButton();
  private JButton jButton_cancel = new JButton();
  private JTextField jTextField_logPath = new JTextField();
  private JButton jButton_logPath = new JButton();
  private JCheckBox jCheckBox_autoLogin = new JCheckBox();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JLabel jLabel_logSize = new JLabel();
  private JTextField jTextField_logSize = new JTextField();
  private JLabel jLabel_MSize = new JLabel();
  private JLabel jLabel_logCapacity = new JLabel();
  private JTextField jTextField_logCapacity = new JTextField();
  private JLabel jLabel_GSize = new JLabel();

  /**
   * Package-private, unlike the other controls; its state is loaded from and saved to
   * BinaryFileFlag.
   */
  JCheckBox jCheckBox_binaryFile = new JCheckBox(); //是否允许二进制文件通过
  JCheckBox jCheckBox_eFileCheck = new JCheckBox();

  public Option(SendFrame frame, String title, boolean modal) throws HeadlessException {
    super(frame, title, modal);
    // Any exception from building the dialog is only printed, so the caller still gets a dialog,
    // possibly half built.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    mainPane.setLayout(borderLayout1);
    // With a null layout, each child is placed only by its setBounds rectangle. BorderLayout gives
    // the north and south panels their preferred height, so 160 and 90 decide how tall those
    // sections are.
    jPanel_log.setLayout(null);
    jPanel_log.setPreferredSize(new Dimension(100, 160));
    jPanel_log.setBorder(new TitledBorder("设定日志"));
    jLabel_logTime.setText("日志文件的保存时间:");
    jLabel_logTime.setBounds(new Rectangle(20, 25, 180, 17));
    jTextField_logTime.setText("");
    jTextField_logTime.setBounds(new Rectangle(210, 22, 60, 23));
    jLabel_day.setText("天");
    jLabel_day.setBounds(new Rectangle(270, 25, 60, 17));

    jLabel_logSize.setText("每个日志文件的大小不能超过");
    jLabel_logSize.setBounds(new Rectangle(20, 50, 180, 17));
    jTextField_logSize.setText("");
    jTextField_logSize.setBounds(new Rectangle(210, 47, 60, 23));
    jLabel_MSize.setText("M 字节");
    jLabel_MSize.setBounds(new Rectangle(270, 50, 60, 17));
    jLabel_logCapacity.setText("所有日志文件的总容量不能超过");
    jLabel_logCapacity.setBounds(new Rectangle(20, 75, 180, 17));
    jTextField_logCapacity.setText("");
    jTextField_logCapacity.setBounds(new Rectangle(210, 72, 60, 23));
    jLabel_GSize.setText("G 字节");
    jLabel_GSize.setBounds(new Rectangle(270, 75, 60, 17));

    jCheckBox_logPath.setText("日志文件的保存路径(默认是软件的安装路径)");
    jCheckBox_logPath.setBounds(new Rectangle(20, 100, 300, 17));
    // Ticking or unticking the log-path box enables or clears the path field and its button,
    // through jCheckBox_logPath_actionPerformed.
    jCheckBox_logPath.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jCheckBox_logPath_actionPerformed(e);
      }
    });
    jTextField_logPath.setText("");
    jTextField_logPath.setBounds(new Rectangle(20, 125, 250, 23));
    jButton_logPath.setBounds(new Rectangle(270, 125, 70, 23));
    jButton_logPath.setText("浏览");
    // The browse buttons, OK and Cancel all share this dialog's actionPerformed, which tells them
    // apart by their label text, so relabelling a button changes which branch it reaches.
    jButton_logPath.addActionListener(this);

    jPanel_addon.setLayout(null);
    jPanel_addon.setPreferredSize(new Dimension(100, 90));
    jPanel_addon.setBorder(new TitledBorder("其他"));
    jLabel_forcut.setText("大文件切割发送阀值");
    jLabel_forcut.setBounds(new Rectangle(20, 25, 180, 17));
    jTextField_forcut.setText("4399104");
    jTextField_forcut.setBounds(new Rectangle(170, 22, 100, 23));
    jLabel_second.setText("字节");
    jLabel_second.setBounds(new Rectangle(270, 25, 60, 17));
    // The split-threshold row is hidden but still filled by init and saved as LengthForCut on OK.
    jLabel_forcut.setVisible(false);
    jTextField_forcut.setVisible(false);
    jLabel_second.setVisible(false);

    jCheckBox_binaryFile.setText("是否允许二进制文件通过");
    // This box is given bounds but is not added to any panel here, so it is not on screen, though
    // its state is still loaded and saved.
    jCheckBox_binaryFile.setBounds(new Rectangle(20, 50, 300, 23));

    jCheckBox_eFileCheck.setText("是否对文本文件进行E语言规范检查");
    jCheckBox_eFileCheck.setBounds(new Rectangle(20, 25, 300, 23));

    jCheckBox_autoLogin.setText("保存操作员的密码和密钥保护口令，并且自动登录");
    jCheckBox_autoLogin.setBounds(new Rectangle(20, 50, 300, 23));

    jPanel_kill.setLayout(null);
    jPanel_kill.setPreferredSize(new Dimension(100, 80));
    jPanel_kill.setBorder(new TitledBorder("指定杀毒程序"));
    jCheckBox_kill.setText("是否指定本地杀毒程序");
    jCheckBox_kill.setBounds(new Rectangle(20, 25, 250, 17));
    jCheckBox_kill.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jCheckBox_kill_actionPerformed(e);
      }
    });
    jTextField_killPath.setText("");
    jTextField_killPath.setBounds(new Rectangle(20, 50, 250, 23));
    jButton_killPath.setBounds(new Rectangle(270, 50, 70, 23));
    jButton_killPath.setText("指定");
    jButton_killPath.addActionListener(this);

    jButton_ok.setText("确定");
    jButton_ok.addActionListener(this);
    jButton_cancel.setText("取消");
    jButton_cancel.addActionListener(this);

    mainPane.add(jPanel_log, BorderLayout.NORTH);
    mainPane.add(jPanel_kill, BorderLayout.CENTER);
    mainPane.add(jPanel_addon, BorderLayout.SOUTH);
    getContentPane().add(mainPane, BorderLayout.CENTER);

    jPanel_log.add(jLabel_day, null);
    jPanel_log.add(jTextField_logTime, null);
    jPanel_log.add(jCheckBox_logPath, null);
    jPanel_log.add(jLabel_logTime, null);
    jPanel_log.add(jTextField_logPath, null);
    jPanel_log.add(jButton_logPath, null);
    jPanel_log.add(jLabel_logSize, null);
    jPanel_log.add(jTextField_logSize, null);
    jPanel_kill.add(jTextField_killPath, null);
    jPanel_kill.add(jButton_killPath, null);
    jPanel_kill.add(jCheckBox_kill, null);
    getContentPane().add(jPanel_south, BorderLayout.SOUTH);
    jPanel_addon.add(jTextField_forcut, null);
    jPanel_addon.add(jLabel_second, null);
    jPanel_addon.add(jLabel_forcut, null);
    jPanel_addon.add(jCheckBox_autoLogin, null);
    jPanel_addon.add(jCheckBox_eFileCheck);
    jPanel_south.add(jButton_ok, null);
    jPanel_south.add(jButton_cancel, null);
    jPanel_log.add(jLabel_MSize, null);
    jPanel_log.add(jLabel_logCapacity, null);
    jPanel_log.add(jTextField_logCapacity, null);
    jPanel_log.add(jLabel_GSize, null);
    // init runs before the dialog is shown, so the controls already hold the stored values when it
    // appears.
    init();
    // setSize must come before setCenter, which centers using getSize; a 0x0 size would put the
    // dialog's corner at the screen center.
    this.setSize( (new Dimension(380, 450)));
    this.setCenter(this);
    this.setResizable(false);
    // For a modal dialog this call blocks until dispose is called, so the constructor only returns
    // after OK or Cancel closes it.
    this.setVisible(true);
  }

  //初始化
  private void init() {
    // No settings loaded yet: the defaults below become the shared Application.p and are written
    // to config/setting.txt, creating the config folder first if needed.
    if (Application.p == null) {
      File file = new File("config/");
      if (!file.exists()) {
        file.mkdirs();
      }
      file = new File("config/setting.txt");
      Properties p = new Properties();
      p.put("LogRemainTime", "30");
      p.put("EachLogFileSize", "50");
      p.put("AllLogFilesCapacity", "1");

      p.put("LogSavePath", "");
      p.put("KillPath", "");

      p.put("AutoLogin", "true");
      p.put("LastLoginName", "administrator");
      p.put("LastLoginPwd", "12345678");
      p.put("LastKeyPwd", "12345678");
      p.put("Windows", "true");
      p.put("TunnelFlag", "true");
      p.put("EFileCheckFlag", "true");
      p.put("BinaryFileFlag", "false");
      p.put("NumberForResponse", "20");
      // Assigned before the write, so the rest of the program uses these defaults even if saving
      // the file fails.
      Application.p = p; //系统从此使用这些默认选项
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file);
        p.store(fos, "StoneWall2000 Option");
        fos.close();
      }
      catch (IOException ex) {
        SystemLog.addSecurityLog("保存配置文件[config/setting.txt]出错!", ex, String.valueOf(0));
        // On a write failure the method returns before the controls are filled, leaving the fields
        // as jbInit set them (empty, with the split threshold at 4399104).
        return;
      }
      finally {
        // Closes the stream again on every path, including when store throws before the close in
        // the try block.
        if (fos != null) {
          try {
            fos.close();
          }
          catch (IOException ignored) {
          }
        }
      }

      jTextField_logTime.setText("30");
      jTextField_logSize.setText("50");
      jTextField_logCapacity.setText("1");
      jCheckBox_logPath.setSelected(false);
      jTextField_logPath.setText("");
      jTextField_logPath.setEnabled(false);
      jButton_logPath.setEnabled(false);
      jTextField_forcut.setText("4399104");
      jCheckBox_autoLogin.setSelected(true);
      jCheckBox_kill.setSelected(false);
      jTextField_killPath.setText("");
      jTextField_killPath.setEnabled(false);
      jButton_killPath.setEnabled(false);
      jCheckBox_binaryFile.setSelected(false);
      jCheckBox_eFileCheck.setSelected(true);
    }
    else {
      String logRemainTime = Application.p.getProperty("LogRemainTime"); //日志保留时间
      String logSize = Application.p.getProperty("EachLogFileSize");
      // Missing size keys fall back to the same defaults the seeding branch writes: 50 per file
      // and 1 in total.
      if (logSize == null) {
        logSize = "50"; //日志文件的大小
      }

      String logCapacity = Application.p.getProperty("AllLogFilesCapacity");
      if (logCapacity == null) {
        logCapacity = "1"; //所有日志文件的总容量
      }

      String logPath = Application.p.getProperty("LogSavePath"); //日志文件的保存路径
      String forCut = Application.p.getProperty("LengthForCut"); //大文件切割发送阀值
      String autoLogin = Application.p.getProperty("AutoLogin"); //是否默认进行登录
      String antiCmd = Application.p.getProperty("KillPath");
      String binaryFileFlag = Application.p.getProperty("BinaryFileFlag");
      String eFileCheckFlag = Application.p.getProperty("EFileCheckFlag");

      jTextField_logTime.setText(logRemainTime);
      jTextField_logSize.setText(logSize);
      jTextField_logCapacity.setText(logCapacity);
      // An empty stored path means no custom folder, so the box is unticked and the path controls
      // are disabled. Any other value ticks the box and enables editing.
      if (logPath.equals("")) {
        jTextField_logPath.setText(logPath);
        jCheckBox_logPath.setSelected(false);
        jTextField_logPath.setEnabled(false);
        jButton_logPath.setEnabled(false);
      }
      else {
        jTextField_logPath.setText(logPath);
        jCheckBox_logPath.setSelected(true);
        jTextField_logPath.setEnabled(true);
        jButton_logPath.setEnabled(true);
      }
      jTextField_forcut.setText(forCut);
      // Any value other than "true", in any letter case, leaves the box unticked; the same rule
      // applies to the two flags below.
      if (autoLogin.equalsIgnoreCase("true")) {
        jCheckBox_autoLogin.setSelected(true);
      }
      else {
        jCheckBox_autoLogin.setSelected(false);
      }
      if (binaryFileFlag.equalsIgnoreCase("true")) {
        jCheckBox_binaryFile.setSelected(true);
      }
      else {
        jCheckBox_binaryFile.setSelected(false);
      }
      if (eFileCheckFlag.equalsIgnoreCase("true")) {
        jCheckBox_eFileCheck.setSelected(true);
      }
      else {
        jCheckBox_eFileCheck.setSelected(false);
      }
      // Same pattern as the log path: an empty KillPath shows the antivirus option as off.
      if (antiCmd.equals("")) {
        jTextField_killPath.setText(antiCmd);
        jCheckBox_kill.setSelected(false);
        jTextField_killPath.setEnabled(false);
        jButton_killPath.setEnabled(false);
      }
      else {
        jTextField_killPath.setText(antiCmd);
        jCheckBox_kill.setSelected(true);
        jTextField_killPath.setEnabled(true);
        jButton_killPath.setEnabled(true);
      }
    }
  }

  /**
   * Clamps the size to the screen, then offsets by half the leftover space. For example, a 380x450
   * dialog on a 1920x1080 screen is placed at ((1920-380)/2, (1080-450)/2) = (770, 315).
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
   * Dispatches on the clicked button's text: 指定 picks the antivirus file, 浏览 picks the log folder,
   * 确定 validates and saves, and 取消 closes without saving.
   */
  public void actionPerformed(ActionEvent e) {
    int result;
    String antiCmd;
    String autoLogin;
    String binaryFileFlag;
    String eFileCheckFlag;
    String str = e.getActionCommand();

    if (str.equals("指定")) { //杀毒程序
      chooser.setDialogTitle("指定本地杀毒程序");
      chooser.setFileHidingEnabled(true);
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      result = chooser.showDialog(this, "确定");
      if (result == JFileChooser.APPROVE_OPTION) {
        selectedFile = chooser.getSelectedFile();
        // Backslashes become forward slashes, so C:\av\scan.exe is stored as C:/av/scan.exe.
        jTextField_killPath.setText(selectedFile.getPath().replace('\\', '/'));
      }
    }
    else if (str.equals("浏览")) { //保存日志的路径
      chooser.setDialogTitle("选择日志保存路径");
      chooser.setFileHidingEnabled(true);
      // Only folders can be chosen here, while the antivirus branch allows only files.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      result = chooser.showSaveDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        selectedFile = chooser.getSelectedFile();
        jTextField_logPath.setText(selectedFile.getPath().replace('\\', '/'));
      }
    }
    else if (str.equals("确定")) { //确定
      String logTime = jTextField_logTime.getText();
      String logSize = jTextField_logSize.getText();
      String logCapacity = jTextField_logCapacity.getText();
      String logPath = jTextField_logPath.getText();
      String lengthForCut = jTextField_forcut.getText();
      antiCmd = jTextField_killPath.getText();
      autoLogin = "";
      binaryFileFlag = "";
      eFileCheckFlag = "";
      // Checks run in order: log path, then the three size/time fields, then the antivirus path.
      // The first one that fails shows a warning and returns with the dialog still open and
      // Application.p not yet changed.
      if (jCheckBox_logPath.isSelected()) { //检查日志路径
        if (logPath.equals("")) {
          ShowCustomDialog.showWarningMessage(this, "日志路径尚未填项,请填写！");
          return;
        }
      }
      // Only emptiness is checked here; the contents are stored as entered.
      if (logTime.equals("") || logSize.equals("") || logCapacity.equals("")) {
        ShowCustomDialog.showWarningMessage(this, "您还有未填项,请填写！");
        return;
      }
      else {
        if (jCheckBox_autoLogin.isSelected()) {
          autoLogin = "true";
        }
        else {
          autoLogin = "false";
        }
        if (jCheckBox_binaryFile.isSelected()) {
          binaryFileFlag = "true";
        }
        else {
          binaryFileFlag = "false";
        }
        if (jCheckBox_eFileCheck.isSelected()) {
          eFileCheckFlag = "true";
        }
        else {
          eFileCheckFlag = "false";
        }
        // Checked after the flags are worked out but before any property is written, so a missing
        // antivirus path still leaves the settings untouched.
        if (jCheckBox_kill.isSelected()) {
          if (antiCmd.equals("")) {
            ShowCustomDialog.showWarningMessage(this, "杀毒路径尚未填项,请填写！");
            return;
          }
        }
        // Application.p is updated before the file is written, so the in-memory values change even
        // when the write below fails.
        Application.p.setProperty("LogRemainTime", logTime);
        Application.p.setProperty("EachLogFileSize", logSize);
        Application.p.setProperty("AllLogFilesCapacity", logCapacity);
        // An unticked log-path box has already cleared this field, so saving stores an empty path,
        // which init later reads back as unticked.
        Application.p.setProperty("LogSavePath", logPath);
        Application.p.setProperty("LengthForCut", lengthForCut);
        Application.p.setProperty("AutoLogin", autoLogin);
        Application.p.setProperty("KillPath", antiCmd);
        Application.p.setProperty("BinaryFileFlag", binaryFileFlag);
        Application.p.setProperty("EFileCheckFlag", eFileCheckFlag);
        FileOutputStream fos = null;
        try {
          // Writes every property in Application.p, not just the ones edited here, so defaults
          // such as the login entries are kept in the file.
          fos = new FileOutputStream("config/setting.txt");
          Application.p.store(fos, "StonWall2000 Option");
          fos.close();
        }
        catch (Exception ex) {
          SystemLog.addSecurityLog("保存系统选项出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
          ShowCustomDialog.showWarningMessage(this, "操作失败,请重试!");
          return;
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
        // The dialog closes only after a successful save; on failure the warning above leaves it
        // open so the user can try again.
        ShowCustomDialog.showMessageDialog(this, "操作成功！");
        this.dispose();
      }
    }
    else if (str.equals("取消")) {
      this.dispose();
    }
  }

  /**
   * Unticking clears the path as well as disabling it, so OK then stores an empty KillPath and the
   * option reloads as off.
   */
  void jCheckBox_kill_actionPerformed(ActionEvent e) {
    if (jCheckBox_kill.isSelected()) {
      jTextField_killPath.setEnabled(true);
      jButton_killPath.setEnabled(true);
    }
    else {
      jTextField_killPath.setText("");
      jTextField_killPath.setEnabled(false);
      jButton_killPath.setEnabled(false);
    }
  }

  /**
   * Same behavior as the antivirus box, for the log-folder field and its browse button.
   */
  void jCheckBox_logPath_actionPerformed(ActionEvent e) {
    if (jCheckBox_logPath.isSelected()) {
      jTextField_logPath.setEnabled(true);
      jButton_logPath.setEnabled(true);
    }
    else {
      jTextField_logPath.setText("");
      jTextField_logPath.setEnabled(false);
      jButton_logPath.setEnabled(false);
    }
  }
}
