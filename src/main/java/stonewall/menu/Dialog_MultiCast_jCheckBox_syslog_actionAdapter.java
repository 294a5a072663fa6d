/*
 * Passes each action event to jCheckBox_syslog_actionPerformed, which switches whether the alert
 * IP and port fields can be edited; jbInit registers it on the checkbox.
 */
package stonewall.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Dialog_MultiCast_jCheckBox_syslog_actionAdapter
    implements ActionListener {
  private Dialog_MultiCast adaptee;
  Dialog_MultiCast_jCheckBox_syslog_actionAdapter(Dialog_MultiCast adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jCheckBox_syslog_actionPerformed(e);
  }
}
