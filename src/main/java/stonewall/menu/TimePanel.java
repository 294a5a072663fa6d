/*
 * A row of three drop-downs for hours, minutes and seconds, each followed by its unit label and
 * filled with two-digit strings when the panel is built.
 */
package stonewall.menu;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimePanel extends JPanel {
  JComboBox jComboBox_hour = new JComboBox();
  JLabel jLabel1 = new JLabel();
  JComboBox jComboBox_minute = new JComboBox();
  JLabel jLabel2 = new JLabel();
  JComboBox jComboBox_second = new JComboBox();
  JLabel jLabel3 = new JLabel();

  public TimePanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    jLabel1.setText("时");
    jLabel2.setText("分");
    jLabel3.setText("秒");
    this.initComboBox();
    this.add(jComboBox_hour, null);
    this.add(jLabel1, null);
    this.add(jComboBox_minute, null);
    this.add(jLabel2, null);
    this.add(jComboBox_second, null);
    this.add(jLabel3, null);
  }

  /**
   * Items are appended, not replaced: hour gets 00 to 23, minute and second 00 to 59, with values
   * under ten padded so index 7 shows 07; a second call would list every value twice.
   */
  public void initComboBox() {
    //小时0-23
    for (int i = 0; i < 24; i++) {
      if (i < 10) {
        jComboBox_hour.addItem("0" + i);
      }
      else {
        jComboBox_hour.addItem(String.valueOf(i));
      }
    }
    //分钟0-59
    for (int i = 0; i < 60; i++) {
      if (i < 10) {
        jComboBox_minute.addItem("0" + i);
      }
      else {
        jComboBox_minute.addItem(String.valueOf(i));
      }
    }
    //秒钟0-59
    for (int i = 0; i < 60; i++) {
      if (i < 10) {
        jComboBox_second.addItem("0" + i);
      }
      else {
        jComboBox_second.addItem(String.valueOf(i));
      }
    }
  }

  /**
   * Only the three combo boxes change state; the unit labels stay as they are.
   */
  public void setCustomEnabled(boolean val) {
    jComboBox_hour.setEnabled(val);
    jComboBox_minute.setEnabled(val);
    jComboBox_second.setEnabled(val);
  }

}
