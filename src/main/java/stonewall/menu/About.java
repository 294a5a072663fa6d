/*
 * Builds and shows a fixed-size, non-resizable dialog owned by a SendFrame, holding an etched
 * image label and four centered text labels placed by absolute coordinates, with one button in a
 * south panel. The constructor runs jbInit, which lays everything out, sizes the window, centers
 * it on screen and makes it visible, so building the dialog also shows it (and, when modal, blocks
 * until it closes). The button and the window-closing event both end in free(), which disposes the
 * dialog.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import stonewall.mmi.SendFrame;

/**
 * <p>Title:\u5173\u4e8e</p>
 */

public class About extends JDialog {
  private JPanel jPanel1;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JLabel jLabel3;
  private JLabel jLabel4;
  private JLabel imageLabel;
  private JPanel jPanel_south = new JPanel();
  private JButton jButton_ok;

  /**
   * Any exception from jbInit is printed rather than propagated, so the caller always gets the
   * dialog object back.
   */
  public About(SendFrame frame, String title, boolean modal) {
    super(frame, title, modal);

    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    jPanel1 = new JPanel();
    jLabel1 = new JLabel();
    jLabel2 = new JLabel();
    jLabel3 = new JLabel();
    jLabel4 = new JLabel();
    imageLabel = new JLabel();
    jButton_ok = new JButton();

    // With a null layout each child is shown only at its setBounds rectangle; a child added
    // without bounds has zero size and does not appear.
    jPanel1.setLayout(null);
    String imageName = "about.gif";
    ImageIcon icon = new ImageIcon(loadImage(imageName));
    imageLabel.setBounds(new Rectangle(17, 40, 110, 73));
    imageLabel.setBorder(BorderFactory.createEtchedBorder());
    imageLabel.setIcon(icon);

    jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setText("\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4");
    jLabel1.setBounds(new Rectangle(130, 22, 210, 25));
    jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel2.setText("\u7248\u6743\u6240\u6709");
    jLabel2.setBounds(new Rectangle(130, 50, 180, 25));
    jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel3.setText("\u7248\u672c\u53f7(UDP):V4.1.5G");
    jLabel3.setBounds(new Rectangle(130, 77, 180, 25));
    jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel4.setText("2015\u5e7412\u6708");
    jLabel4.setBounds(new Rectangle(130, 102, 180, 25));
    
    jButton_ok.setText("\u786e\u5b9a");
    jButton_ok.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        jButton_ok_actionPerformed(e);
      }
    });
    getContentPane().add(jPanel1, BorderLayout.CENTER);
    jPanel1.add(jLabel1, null);
    jPanel1.add(jLabel2, null);
    jPanel1.add(jLabel3, null);
    jPanel1.add(jLabel4, null);
    jPanel1.add(imageLabel, null);
    getContentPane().add(jPanel_south,  BorderLayout.SOUTH);
    jPanel_south.add(jButton_ok, null);
    
    this.addWindowListener(new WindowAdapter(){

      @Override
      public void windowClosing(WindowEvent e) {
        free();
      }
    });
    // The size must be set before setCenter, because centering reads getSize(); for 360x210 on a
    // 1920x1080 screen the dialog lands at (780, 435).
    setSize(new Dimension(360, 210));

    setCenter(this);
    setResizable(false);
    // Visibility comes last so the dialog appears already sized, centered and fixed in size.
    setVisible(true);
  }

  /**
   * Clamping keeps the offsets non-negative: a 2000-wide component on a 1920-wide screen is
   * treated as 1920 wide and placed at x = 0; the component's real size is not changed.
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
   * The path is absolute on the classpath, so "about.gif" resolves to /stonewall/util/about.gif
   * wherever this class is loaded from.
   */
  public Image loadImage(String fileName) {
    return Toolkit.getDefaultToolkit().getImage(About.class.getResource(
        "/stonewall/util/" + fileName));
  }

  void jButton_ok_actionPerformed(ActionEvent e) {
    free();
  }

  private void free(){
    dispose();
  }
}
