/*
 * Edits a daily backup setting: a checkbox enables it, two directory fields are filled through one
 * shared directory-only file chooser, and a TimePanel picks the time of day. initData pre-fills
 * the controls from config/backup.dat, a serialized Vector of three strings. The OK handler either
 * writes that file anew when enabled or deletes it when disabled, then confirms and disposes. The
 * checkbox handler keeps the fields' editability in step with the checkbox, and, as in About, the
 * constructor builds, centers and shows the dialog in one call.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import stonewall.mmi.SendFrame;
import stonewall.sender.SystemLog;
import stonewall.util.ShowCustomDialog;

/**
 * <p>Title:\u8bbe\u7f6e\u5b9a\u65f6\u5907\u4efd</p>
 */

public class Backup
    extends JDialog {
  private JPanel jPanel_main = new JPanel();
  private JPanel jPanel_center = new JPanel();
  private BorderLayout borderLayout1 = new BorderLayout();
  private JPanel jPanel_south = new JPanel();
  private JButton jButton_ok = new JButton();
  private JButton jButton_cancel = new JButton();
  private TitledBorder titledBorder1;
  private JLabel jLabel_src = new JLabel();
  private JTextField jTextField_src = new JTextField();
  private JLabel jLabel_des = new JLabel();
  private JTextField jTextField_des = new JTextField();
  private JButton jButton_src = new JButton();
  private JButton jButton_des = new JButton();
  private Component component_west;
  private Component component_east;
  private Component component_north;
  /**
   * One chooser serves both browse buttons; each handler sets the title and selection mode again
   * before showing it.
   */
  private JFileChooser chooser = new JFileChooser();
  /**
   * Its hour, minute and second combo boxes are read and set directly by initData and the OK
   * handler, and their selected items are treated as strings.
   */
  private TimePanel time_everyday = new TimePanel();
  JLabel jLabel3 = new JLabel();
  JLabel jLabel4 = new JLabel();
  private JLabel jLabel_show = new JLabel();
  private JLabel jLabel_show2 = new JLabel();
  private JCheckBox jCheckBox_backup = new JCheckBox();

  public Backup(SendFrame frame, String title, boolean modal) {
    super(frame, title, modal);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void jbInit() {
    titledBorder1 = new TitledBorder("\u5b9a\u65f6\u5907\u4efd");
    component_west = Box.createHorizontalStrut(8);
    component_east = Box.createHorizontalStrut(8);
    component_north = Box.createVerticalStrut(8);
    jPanel_main.setLayout(borderLayout1);
    jButton_ok.setText("\u786e\u5b9a");
    jButton_ok.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_ok_actionPerformed(e);
      }
    });
    jButton_cancel.setText("\u53d6\u6d88");
    jButton_cancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_cancel_actionPerformed(e);
      }
    });
    // Null layout: every child below relies on its setBounds rectangle for position and size.
    jPanel_center.setLayout(null);
    jPanel_center.setBorder(titledBorder1);
    jLabel_show.setText(
        "\u6b22\u8fce\u4f7f\u7528StoneWall-2000\u53cd\u5411\u4f20\u8f93\u8f6f\u4ef6\uff01\u8f6f\u4ef6\u6bcf\u5929\u5b9a\u65f6");
    jLabel_show.setBounds(new Rectangle(25, 25, 350, 17));
    jLabel_show2.setText(
        "\u5c06\u6e90\u6587\u4ef6\u5939\u5185\u7684\u6700\u8fd124\u5c0f\u65f6\u7684\u6587\u4ef6\u62f7\u8d1d\u5230\u76ee\u7684\u6587\u4ef6\u5939\uff01");
    jLabel_show2.setBounds(new Rectangle(25, 50, 350, 17));
    jCheckBox_backup.setText("\u662f\u5426\u9700\u8981\u5b9a\u65f6\u5907\u4efd");
    jCheckBox_backup.setBounds(new Rectangle(25, 80, 200, 23));
    jCheckBox_backup.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jCheckBox_backup_actionPerformed(e);
      }
    });
    jLabel_src.setText("\u6e90\u6587\u4ef6\u5939:");
    jLabel_src.setBounds(new Rectangle(25, 110, 80, 17));
    jTextField_src.setText("");
    jTextField_src.setBounds(new Rectangle(110, 107, 160, 23));
    jButton_src.setBounds(new Rectangle(280, 107, 35, 23));
    jButton_src.setText("...");
    jButton_src.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_src_actionPerformed(e);
      }
    });

    jLabel_des.setText("\u76ee\u7684\u6587\u4ef6\u5939:");
    jLabel_des.setBounds(new Rectangle(25, 140, 80, 17));
    jTextField_des.setText("");
    jTextField_des.setBounds(new Rectangle(110, 137, 160, 23));
    jButton_des.setBounds(new Rectangle(280, 137, 35, 23));
    jButton_des.setText("...");
    jButton_des.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_des_actionPerformed(e);
      }
    });
    time_everyday.setBounds(new Rectangle(100, 165, 220, 30));
    jLabel3.setText("\u6bcf\u5929\u7684:");
    jLabel3.setBounds(new Rectangle(25, 170, 50, 17));
    jLabel4.setText("\u5c06\u6240\u9009\u8303\u56f4\u5185\u7684\u6587\u4ef6\u5907\u4efd.");
    jLabel4.setBounds(new Rectangle(110, 195, 250, 17));
    getContentPane().add(jPanel_main, BorderLayout.CENTER);
    jPanel_main.add(jPanel_center, BorderLayout.CENTER);
    jPanel_center.add(jLabel_des, null);
    jPanel_center.add(jButton_src, null);
    jPanel_center.add(jButton_des, null);
    jPanel_main.add(jPanel_south, BorderLayout.SOUTH);
    jPanel_south.add(jButton_ok, null);
    jPanel_south.add(jButton_cancel, null);
    jPanel_center.add(jLabel_src, null);
    jPanel_center.add(jTextField_src, null);
    jPanel_center.add(jTextField_des, null);
    jPanel_center.add(time_everyday, null);
    jPanel_center.add(jLabel3, null);
    jPanel_center.add(jLabel4, null);
    jPanel_center.add(jLabel_show, null);
    jPanel_center.add(jLabel_show2, null);
    jPanel_center.add(jCheckBox_backup, null);
    jPanel_main.add(component_west, BorderLayout.WEST);
    jPanel_main.add(component_east, BorderLayout.EAST);
    jPanel_main.add(component_north, BorderLayout.NORTH);
    // initData runs after all controls exist and before setVisible, so the dialog opens already
    // showing the stored setting.
    initData();
    setSize(new Dimension(400, 300));

    setCenter(this);
    setResizable(false);
    setVisible(true);
  }

  /**
   * Read errors are caught and ignored, leaving the vector null, so a missing, unreadable or
   * undeserializable file all end in the same disabled state.
   */
  public void initData() {
    File file = new File("config/backup.dat");
    if (file.exists() && file.canRead()) {
      Vector vector = null;
      FileInputStream fis = null;
      // The outer finally closes the file stream even when the ObjectInputStream constructor
      // itself throws and ois is still null.
      try {
        ObjectInputStream ois = null;
        try {
          fis = new FileInputStream(file);
          ois = new ObjectInputStream(fis);
          vector = (Vector) ois.readObject();
        }
        catch (java.io.IOException e) {
        }
        catch (java.lang.ClassNotFoundException e) {
        }
        finally {
          if (ois != null) {
            try {
              ois.close();
            }
            catch (IOException e) {
            }
            ois = null;
          }
        }
      }
      finally {
        if (fis != null) {
          try {
            fis.close();
          }
          catch (IOException e) {
          }
          fis = null;
        }
      }
      // stored entries: source dir, destination dir, time as HHmmss
      if (vector != null) {
        // For a stored time of "083000" the combos are set to "08", "30" and "00" by the
        // substrings below.
        String dir_src = vector.elementAt(0).toString();
        String dir_des = vector.elementAt(1).toString();
        String timeInEveryday = vector.elementAt(2).toString();
        // Only when both directories are non-empty is the checkbox selected and the fields filled;
        // otherwise the controls keep their initial state.
        if (! (dir_src.equals("") || dir_des.equals(""))) {
          jCheckBox_backup.setSelected(true);
          jTextField_src.setText(dir_src);
          jTextField_des.setText(dir_des);
          time_everyday.jComboBox_hour.setSelectedItem(timeInEveryday.substring(
              0, 2));
          time_everyday.jComboBox_minute.setSelectedItem(timeInEveryday.
              substring(2, 4));
          time_everyday.jComboBox_second.setSelectedItem(timeInEveryday.
              substring(4));
        }
      }
      else {
        // A null vector is handled the same as a missing file: unchecked, with the directory and
        // time controls disabled.
        jCheckBox_backup.setSelected(false);
        jTextField_src.setEditable(false);
        jButton_src.setEnabled(false);
        jTextField_des.setEditable(false);
        jButton_des.setEnabled(false);
        time_everyday.setCustomEnabled(false);
      }
    }
    else {
      jCheckBox_backup.setSelected(false);
      jTextField_src.setEditable(false);
      jButton_src.setEnabled(false);
      jTextField_des.setEditable(false);
      jButton_des.setEnabled(false);
      time_everyday.setCustomEnabled(false);
    }
  }

  /**
   * Same centering as in About: the size is clamped to the screen so the offsets stay
   * non-negative.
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
    component.setLocation( (screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  /**
   * When enabled, the vector holds [source, destination, hour+minute+second]; for 23, 05, 09 the
   * third entry is "230509", which initData splits at offsets 2 and 4, so the round trip relies on
   * hour and minute being two characters each.
   */
  void jButton_ok_actionPerformed(ActionEvent e) {
    Vector vector = new Vector();
    String dir_src, dir_des;
    dir_src = jTextField_src.getText();
    dir_des = jTextField_des.getText();
    if(jCheckBox_backup.isSelected()){
      // Returning here keeps the dialog open so the user can fill in the missing directory.
      if(dir_src.equals("") || dir_des.equals("")){
        ShowCustomDialog.showWarningMessage(this,
                          "\u5bf9\u4e0d\u8d77\uff0c\u60a8\u8fd8\u6709\u672a\u586b\u9879\uff01");
        return;
      }
      vector.add(dir_src);
      vector.add(dir_des);

      String hour = time_everyday.jComboBox_hour.getSelectedItem().toString();
      String minute = time_everyday.jComboBox_minute.getSelectedItem().toString();
      String second = time_everyday.jComboBox_second.getSelectedItem().toString();
      String date_everyday = hour + minute + second;
      vector.add(date_everyday);
      // The relative "config/" directory is resolved against the working directory and created if
      // needed before the file is written.
      File file = new File("config/");
      if (!file.exists()) {
        file.mkdirs();
      }
      ObjectOutputStream objectoutput = null;
      try {
        file = new File("config/backup.dat");
        // The previous file is removed before the new vector is serialized in its place.
        file.delete();
        objectoutput = new ObjectOutputStream(new FileOutputStream(file));
        objectoutput.writeObject(vector);
        objectoutput.flush();
      }
      catch (IOException ex) {
        // On a write failure the error is logged and a warning shown, and the return skips the
        // success message and free(), leaving the dialog open; the finally block still closes the
        // stream.
        SystemLog.addSecurityLog(
                          "\u5199\u5165\u6587\u4ef6[" + file.getName()
                          + "]\u51fa\u9519!(" +
                          ex.getMessage() + ")", ex, String.valueOf(0));
        ShowCustomDialog.showWarningMessage(this,
                          "\u64cd\u4f5c\u5931\u8d25\uff01");
        return;
      }
      finally {
        if (objectoutput != null) {
          try {
            objectoutput.close();
          }
          catch (IOException e1) {
          }
          objectoutput = null;
        }
      }
    }
    else {
      // Removing the file when disabled means the next initData finds nothing and shows the
      // disabled state.
      new File("config/backup.dat").delete();
    }

    // Both branches that get this far report success and then dispose the dialog.
    ShowCustomDialog.showMessageDialog(this, "\u64cd\u4f5c\u6210\u529f\uff01");
    free();
  }

  void jButton_cancel_actionPerformed(ActionEvent e) {
    free();
  }

  /**
   * Cancelling the chooser clears the field instead of keeping the earlier value; an approved path
   * has its backslashes turned into forward slashes, so C:\data\in becomes C:/data/in.
   */
  void jButton_src_actionPerformed(ActionEvent e) {
    chooser.setDialogTitle("\u9009\u62e9\u6e90\u6587\u4ef6\u5939");
    chooser.setFileHidingEnabled(true);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int result = chooser.showDialog(this, "\u786e\u5b9a");
    if (result == JFileChooser.APPROVE_OPTION) {
      String directory_src = chooser.getSelectedFile().getAbsolutePath().
          replace('\\', '/');
      jTextField_src.setText(directory_src);
    }
    else {
      jTextField_src.setText("");
    }
  }

  /**
   * Same as the source browser, but for the destination field: cancel clears it, and backslashes
   * become forward slashes.
   */
  void jButton_des_actionPerformed(ActionEvent e) {
    chooser.setDialogTitle("\u9009\u62e9\u76ee\u7684\u6587\u4ef6\u5939");
    chooser.setFileHidingEnabled(true);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int result = chooser.showDialog(this, "\u786e\u5b9a");
    if (result == JFileChooser.APPROVE_OPTION) {
      String directory_des = chooser.getSelectedFile().getAbsolutePath().
          replace('\\', '/');
      jTextField_des.setText(directory_des);
    }
    else {
      jTextField_des.setText("");
    }
  }

  public void free() {
    dispose();
  }

  /**
   * Unchecking clears both directory fields as well as disabling them, so checking again
   * re-enables empty fields and does not restore the earlier paths.
   */
  void jCheckBox_backup_actionPerformed(ActionEvent e) {
    if(jCheckBox_backup.isSelected()){
      jTextField_src.setEditable(true);
      jButton_src.setEnabled(true);
      jTextField_des.setEditable(true);
      jButton_des.setEnabled(true);
      time_everyday.setCustomEnabled(true);
    }
    else{
      jTextField_src.setText("");
      jTextField_src.setEditable(false);
      jButton_src.setEnabled(false);
      jTextField_des.setText("");
      jTextField_des.setEditable(false);
      jButton_des.setEnabled(false);
      time_everyday.setCustomEnabled(false);
    }
  }
}
