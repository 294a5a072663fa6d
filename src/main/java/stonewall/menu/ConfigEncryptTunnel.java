/*
 * Shows a dialog for editing encrypted tunnel settings, where each tunnel is stored as one
 * properties file under config/tunnel and named after the tunnel. While the dialog is being built,
 * the inner table reads every file there through getEnTunnelData into the shared tableModel, with
 * one row per tunnel: name, device IP, device port, file count and certificate path. Add appends a
 * row with the next free Tunnel-N name, and Delete removes the rows selected at the last mouse
 * press. Save checks every row, writes one file per row, deletes any file whose name is no longer
 * in the table, then rebuilds Application.tunnels from disk. The columns hold IPField,
 * NumTextField and MyPanel objects rather than strings, so the custom editors and renderers below
 * read from and write to those objects.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import mylib.IPField;

import stonewall.datasource.TunnelData;
import stonewall.mmi.LoginFrame;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.StartThread;
import stonewall.sender.SystemLog;
import stonewall.util.ExampleFileFilter;
import stonewall.util.ExampleFileView;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 *
 * <p>Description: 批量配置多条隧道信息，包括： 添加 修改和删除</p>
 *
 */

public class ConfigEncryptTunnel
    extends JDialog {
  /**
   * The four filters and the file view are assigned in jbInit. That happens after the table has
   * loaded, but they are only read when a MyPanel "..." button opens its chooser.
   */
  private ExampleFileFilter derFilter;
  private ExampleFileFilter cerFilter;
  private ExampleFileFilter crtFilter;
  private ExampleFileFilter bothFilter;
  private ExampleFileView fileView;
  private JPanel jPanel_north = new JPanel();
  private JPanel jPanel_south = new JPanel();
  private JLabel jLabel_explain = new JLabel();
  private JScrollPane jScrollPane_center = new JScrollPane();
  /**
   * Created by a field initializer, so MyTable.initTable runs before jbInit. It also calls
   * getEnTunnelData and assigns tableModel before the constructor body runs.
   */
  private MyTable jTable_info = new MyTable();
  /**
   * Has no initializer, so the model set by initTable during jTable_info's construction is not
   * overwritten. Every button handler goes through this model.
   */
  private DefaultTableModel tableModel; //表格数据模型
  /**
   * Captured on each mouse press in the table and cleared after a delete, so Delete does nothing
   * until the user clicks a row again.
   */
  private int[] selectedRows = null; //保存了所有选中的行
  private JButton jButton_add = new JButton();
  private JButton jButton_del = new JButton();
  private JButton jButton_sava = new JButton();
  private JButton jButton_cancel = new JButton();

  /**
   * The exception from jbInit is only printed, so a failure there can leave a partly built dialog.
   */
  public ConfigEncryptTunnel(SendFrame frame, String title, boolean modal) throws HeadlessException {
    super(frame, title, modal);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
      
  }

  /**
   * Builds the borders, buttons and layout around the already-filled table, and shows the dialog
   * last. When the dialog is modal, setVisible blocks until dispose is called, so the constructor
   * only returns after the dialog has closed.
   */
  private void jbInit() throws Exception {
    this.cerFilter = new ExampleFileFilter("cer", "PEM Cert Files");
    this.crtFilter = new ExampleFileFilter("crt", "PEM Cert Files");
    this.derFilter = new ExampleFileFilter("der", "DER Cert Files");
    this.bothFilter = new ExampleFileFilter(new String[] {"cer", "crt", "der"},
                                            "All Cert Files");
    this.fileView = new ExampleFileView();
    this.fileView.putIcon("cer",new ImageIcon(ConfigEncryptTunnel.class.getResource("/stonewall/util/cert.jpg")));
    this.fileView.putIcon("der",new ImageIcon(ConfigEncryptTunnel.class.getResource("/stonewall/util/cert.jpg")));
    this.fileView.putIcon("crt",new ImageIcon(ConfigEncryptTunnel.class.getResource("/stonewall/util/cert.jpg")));
    this.border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
                                    new Color(166, 165, 162));
    this.titledBorder1 = new TitledBorder(border1, "隧道信息");
    this.border2 = BorderFactory.createCompoundBorder(this.titledBorder1,
        BorderFactory.createEmptyBorder(1, 1, 1, 1));

    jLabel_explain.setText("在此您可以配置加密隧道，包括：添加、修改和删除操作。");
    jButton_add.setText("添加");
    jButton_add.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_add_actionPerformed(e);
      }
    });
    jButton_del.setText("删除");
    // Stays disabled until the first mouse press in the table, and is never disabled again after
    // that.
    jButton_del.setEnabled(false);
    jButton_del.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_del_actionPerformed(e);
      }
    });
    jButton_sava.setText("保存");
    jButton_sava.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_sava_actionPerformed(e);
      }
    });
    jButton_cancel.setText("取消");
    jButton_cancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_cancel_actionPerformed(e);
      }
    });
    jScrollPane_center.setBorder(border2);
    this.getContentPane().add(jPanel_north, BorderLayout.NORTH);
    this.getContentPane().add(jPanel_south, BorderLayout.SOUTH);
    jPanel_north.add(jLabel_explain, null);
    this.getContentPane().add(jScrollPane_center, BorderLayout.CENTER);
    jScrollPane_center.getViewport().add(jTable_info, null);
    // Selection is read on mousePressed, so a selection made only with the keyboard does not reach
    // selectedRows.
    jTable_info.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        //当鼠标按下时，选中了行
        jButton_del.setEnabled(true);
        selectedRows = jTable_info.getSelectedRows();
      }
    });

    jPanel_south.add(jButton_add, null);
    jPanel_south.add(jButton_del, null);
    jPanel_south.add(jButton_sava, null);
    jPanel_south.add(jButton_cancel, null);
    this.setSize(new Dimension(600, 350));
    myUtil.setCenter(this);
    this.setVisible(true);
  }

  void jButton_add_actionPerformed(ActionEvent e) { //点击添加按钮实现添加一行
    int rowCount = tableModel.getRowCount();
    int tunnelID = 1; //隧道名称ID号
    Vector<Integer> tempIndex = new Vector<Integer> ();
    for (int i = 0; i < rowCount; i++) {
      // Column 0 holds plain strings, and it cannot be edited, so every name here was created by
      // this method or read from a file.
      String tName = tableModel.getValueAt(i, 0).toString();
      tempIndex.addElement(getInt(tName));
    }
    tunnelID = findIndex(tunnelID, tempIndex);
    Vector temp = new Vector();
    temp.addElement("Tunnel-" + tunnelID);
    temp.addElement(new IPField("0.0.0.0"));
    temp.addElement(new NumTextField("4558", 4));
    temp.addElement(new NumTextField("100", 4));
    temp.addElement(new MyPanel(""));
    tableModel.addRow(temp);
  }

  /**
   * Parses the text after the first '-': "Tunnel-12" gives 12. Without a '-', indexOf gives -1, so
   * the whole string is parsed. Text that is not an integer makes parseInt throw.
   */
  int getInt(String tName) {
    tName = tName.substring(tName.indexOf("-") + 1);
    return Integer.parseInt(tName);
  }

  /**
   * Recurses until it reaches a number that is not in the vector. The int is boxed to Integer, so
   * contains matches the Integer elements gathered by the add handler. The recursion depth equals
   * the run of consecutive used numbers.
   */
  int findIndex(int index, Vector indexVT) {
    if (indexVT.contains(index)) {
      return findIndex(index + 1, indexVT);
    }
    else {
      return index;
    }
  }

  void jButton_del_actionPerformed(ActionEvent e) {
    if (selectedRows != null) {
      int result = ShowCustomDialog.showConfirmDialog(this,
          "您确定要删除隧道吗？");
      if (result == JOptionPane.YES_OPTION) {
        for (int i = 0; i < selectedRows.length; i++) {
          // JTable.getSelectedRows returns indices in ascending order, so each earlier removal
          // shifts the later rows up by one. Selection [2,5] removes row 2, then row 5-1=4.
          tableModel.removeRow(selectedRows[i] - i); //每删除一行，索引会减一。这可以保证所有选中的行能正确删除
        }
        selectedRows = null; //已删除的行不能再次删除，需重新选择
      }
    }
  }

  /**
   * Runs in fixed stages: commit the open edit, reject duplicate names, build and check one
   * Properties per row, write the files, delete files for removed tunnels, then reload
   * Application.tunnels. A failed check returns before anything is written to disk.
   */
  void jButton_sava_actionPerformed(ActionEvent e) {
    TableCellEditor tce = null;
    if ( (tce = jTable_info.getCellEditor()) != null) {
      // Without this, a cell that is still being edited keeps its old value in the model and would
      // be saved stale.
      tce.stopCellEditing(); //停止表格编辑，以接收表格中的数据
    }
    Vector data = tableModel.getDataVector();
      //将隧道写入Properties中
      //在此先检查是否有重名的隧道名称 有则提示 不执行配置保存操作
      HashSet hs = new HashSet();
      for (int i = 0; i < data.size(); i++) {
        Vector temp = (Vector)data.elementAt(i);
        String name = temp.elementAt(0).toString();
        if (hs.add(name) == false) { //已经存在则添加到HashSet中失败
          ShowCustomDialog.showWarningMessage(this,
              "对不起，隧道名称不可以重名！");
          return;
        }
      }

      Vector realData = new Vector(); //真正要写入到配置文件中的数据
      // Every row is checked before any file is opened. One empty field in any row aborts the
      // whole save, so the files stay as they were.
      for (int i = 0; i < data.size(); i++) {
        Properties p = new Properties();
        Vector temp = (Vector)data.elementAt(i);
        String name = temp.elementAt(0).toString();
        p.put("TunnelName", name);
        // The casts rely on columns 1 to 4 holding IPField, NumTextField, NumTextField and MyPanel
        // objects. Both the add handler and the editors' getCellEditorValue keep it that way.
        String ip = ( (IPField)temp.elementAt(1)).getIP();
        p.put("DevIP", ip);
        String port = ( (NumTextField)temp.elementAt(2)).getText();
        p.put("DevPort", port);
        String filesNumber = ( (NumTextField)temp.elementAt(3)).getText();
        p.put("NumberOfFiles", filesNumber);
        String path = ( (MyPanel)temp.elementAt(4)).getText();
        p.put("DevCertPath", path);
        if (name.equals("") || ip.equals("") || port.equals("") ||
            filesNumber.equals("") || path.equals("")) {
          ShowCustomDialog.showWarningMessage(this,
              "对不起，您还有未填信息项！");
          return;
        }
        realData.addElement(p);
      }
    File dir = new File("config/tunnel");
    if (data.size() != 0) {
      //到此已将隧道信息取出  下面将其写入配置文件
      dir = new File("config/tunnel");
      if (!dir.exists()) {
        dir.mkdirs(); //如果目录不存在则创建之
      }
      for (int i = 0; i < realData.size(); i++) {
        Properties p = (Properties)realData.elementAt(i);
        FileOutputStream fos = null;
        try {
          // The file name is the tunnel name itself. Because names are unique, each row gets its
          // own file, and re-saving a row overwrites that file.
          fos = new FileOutputStream("config/tunnel/" +
                                     p.getProperty("TunnelName"));
          p.store(fos, "StoneWall20000 EncryptTunnel Option");
          fos.close();
        }
        catch (IOException ex) {
          System.out.println("IOException:" + ex.getMessage());
          ShowCustomDialog.showWarningMessage(this,"保存隧道信息失败！请重试！");
          // A write error stops the loop, so earlier rows are already on disk while the stale-file
          // cleanup and the reload below are skipped.
          return;
        }
        finally {

          if (fos != null) {
            try {
              fos.close();
            }
            catch (IOException e1) {}
            fos = null;
          }
        }
      }
    }
    // Deletes every file whose name is not a tunnel in the table. When the table is empty, hs is
    // empty too, so every file in the directory is removed.
    if (dir.exists()) {
      File[] fileList = dir.listFiles();
      for (int i = 0; i < fileList.length; i++) {
        if (!hs.contains(fileList[i].getName())) {
          fileList[i].delete(); //新的隧道都已写入，再将已删除的旧隧道删除
        }
      }
    }
      // The cache is emptied and then refilled from disk rather than from the table rows. Whatever
      // the files now hold is what Application.tunnels ends up with.
      Application.tunnels.clear(); //先清空加密隧道的缓存
      //重新加载隧道的信息到内存中
      synchronized (Application.tunnels) {
        File path = new File("config/tunnel");
        if (path.exists()) {
          File[] files = path.listFiles();
          for (int i = 0; i < files.length; i++) {
            Properties p = new Properties();
            FileInputStream fis = null;
            try {
              fis = new FileInputStream(files[i]);
              p.load(fis);
              fis.close();
            }
            catch (IOException ex) {
              SystemLog.addSecurityLog("重新加载隧道信息时出错！(" +
                  ex.getMessage() + ")",
                                       ex,
                                       String.valueOf(0));
              // An unreadable file is logged and skipped, so that tunnel is left out of the cache.
              continue;
            }
            finally {

              if (fis != null) {
                try {
                  fis.close();
                }
                catch (IOException e1) {}
                fis = null;
              }
            }

            String tunnelName = p.getProperty("TunnelName");
            TunnelData td = new TunnelData(tunnelName);
            td.setDevIP(p.getProperty("DevIP"));
            td.setDevPort(p.getProperty("DevPort"));
            String certPath = p.getProperty("DevCertPath");
            try {
              if ( (certPath != null) && (!certPath.equals("")) &&
                  (!StartThread.isHasUnicode(certPath))) {
                // Properties.load reads bytes as ISO-8859-1 characters. Turning the characters
                // back into those bytes and decoding them as GB2312 recovers Chinese path text
                // from files written in that encoding. Paths for which StartThread.isHasUnicode
                // returns true are left as read.
                certPath = new String(certPath.getBytes("ISO8859_1"), "GB2312"); // 取特殊字符 （支持中文）
              }
            }
            catch (UnsupportedEncodingException ex) {
              System.out.println("UnsupportedEncodingException:" +
                                 ex.toString());
            }
            // Paths are kept with forward slashes, the same form MyPanel stores after a file
            // choice.
            certPath = certPath.replace('\\', '/');
            td.setDevCertPath(certPath);
            td.setPrivateKey(LoginFrame.getPrivateKey());
            // NumberOfFiles must parse as an integer, otherwise parseInt throws here, after the
            // cache has been partly refilled.
            td.setFileNumberOfEachTunnel(Integer.parseInt(p.getProperty(
                "NumberOfFiles")));
            Application.tunnels.put(tunnelName, td);
          }
        }
      }
    ShowCustomDialog.showMessageDialog(this, "操作成功！");

    dispose();
  }

  void jButton_cancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  /**
   * Turns each file in config/tunnel into one table row of five objects, in the column order
   * MyTable declares. Files that cannot be read are skipped. The rows follow the order of
   * listFiles. When the directory is missing, the method returns null, and
   * DefaultTableModel.setDataVector treats that as no rows.
   */
  Vector getEnTunnelData() {
    File path = new File("config/tunnel");
    if (path.exists()) {
      Vector realData = new Vector(); //保存真正用于显示在表格中的内容
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++) {
        Vector realTemp = new Vector();
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
          fis = new FileInputStream(files[i]);
          p.load(fis);
          fis.close();
        }
        catch (IOException ex) {
          System.out.println("IOException:" + ex.getMessage());
          continue;
        }
        finally {

          if (fis != null) {
            try {
              fis.close();
            }
            catch (IOException e) {}
            fis = null;
          }
        }
        realTemp.addElement(p.getProperty("TunnelName"));
        realTemp.addElement(new IPField(p.getProperty("DevIP")));
        realTemp.addElement(new NumTextField(p.getProperty("DevPort")));
        realTemp.addElement(new NumTextField(p.getProperty("NumberOfFiles")));
        String certPath = p.getProperty("DevCertPath");
        realTemp.addElement(new MyPanel(certPath));
        realData.addElement(realTemp);
      }
      return realData;
    }
    return null;
  }

  /**
   * Holds the column titles and classes, creates the shared tableModel, and sizes each column to
   * its header and widest cell.
   */
  class MyTable
      extends JTable {
    String[] colNames = new String[] {
        "隧道名称", "隧道的协商IP地址", "隧道的协商端口", "隧道每次通过的文件数", "隔离设备证书的路径"};
    /**
     * The class of each column, returned by getColumnClass, so JTable picks the matching default
     * editor registered in initTable.
     */
    private Class[] type = {String.class, IPField.class, NumTextField.class,
        NumTextField.class, MyPanel.class};

    private static final int MIN_COLUMN_WIDTH = 65;
    private static final int MAX_COLUMN_WIDTH = 500;

    public MyTable() {
      initTable();
    }

    public void initTable() {
      Vector data = getEnTunnelData(); //获得隧道数据
      Vector columnNames = new Vector(); // 定义列。
      for (int i = 0; i < colNames.length; i++) {
        columnNames.addElement(colNames[i]);
      }
      // Assigns the outer field, which gives the button handlers and this table the same model.
      tableModel = new DefaultTableModel() {
        //覆盖此类的列类型方法
        public Class getColumnClass(int columnIndex) {
          return type[columnIndex];
        }

        //只有第一列不可编辑
        public boolean isCellEditable(int row, int column) {
          if (column == 0) { //不可以编辑隧道名称
            return false;
          }
          else {
            return true;
          }
        }
      };
      tableModel.setDataVector(data, columnNames);
      this.setModel(tableModel);
      setDefaultEditor(IPField.class, new IPFieldEditor());
      setDefaultRenderer(IPField.class, new IPFieldRenderer());
      setDefaultEditor(NumTextField.class, new NumTextFieldEditor());
      setDefaultRenderer(NumTextField.class, new NumTextFieldRenderer());
      setDefaultEditor(MyPanel.class, new PanelEditor());
      setDefaultRenderer(MyPanel.class, new PanelRenderer());
      columnModel = (DefaultTableColumnModel)getColumnModel(); //获取列模型。
      columnModel.setColumnMargin(1); //设置列之间的间隔线为1个象素
      setAutoResizeMode(JTable.AUTO_RESIZE_OFF); //设置水平方向的调整方式
      setBackground(Color.white); //设置背景色。
      setCellSelectionEnabled(true); //设置是否允许用户选择单元格。
      setColumnSelectionAllowed(true); //设置是否允许用户选择列
      setRowSelectionAllowed(true); //设置是否允许用户选择行
      setRowHeight(20); //设置表格行高。
      setRowMargin(1); //设置行间空闲区域为1个象素
      setSelectionBackground(SystemColor.info); //设置选择时的背景色。
      setSelectionForeground(Color.black); //设置选择时的前景色。
      setShowGrid(true); //设置是否显示网格线。
      setPreferedColumnWidth(this);
    }

    /**
     * Chooses the renderer by view column index rather than by class. Each call builds a new
     * renderer object.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
      if (column == 1) {
        return new IPFieldRenderer();
      }
      else if (column == 2) {
        return new NumTextFieldRenderer();
      }
      else if (column == 3) {
        return new NumTextFieldRenderer();
      }
      else if (column == 4) {
        return new PanelRenderer();
      }
      else {
        return super.getCellRenderer(row, column);
      }
    }

    /**
     * Takes the wider of the header and the widest cell, adds the intercell spacing, and clamps
     * the sum to 65..500. It returns header + clamped width - 30. For header 80, widest cell 120
     * and spacing 1: 121, which stays within the clamp, returns 80+121-30=171. A header of width 0
     * gives 20.
     */
    public int getPreferredWidthForColumn(JTable table, TableColumn col) {
      int chw = columnHeaderWidth(table, col); // from header
      int wcw = widestCellInColumn(table, col); // from cells
      int pw = chw > wcw ? chw : wcw;
      pw += table.getIntercellSpacing().width; // add wiggle-room
      pw = pw < MIN_COLUMN_WIDTH ? MIN_COLUMN_WIDTH : pw;
      pw = pw > MAX_COLUMN_WIDTH ? MAX_COLUMN_WIDTH : pw;
      if (chw == 0)
        return 20;
      else
        return chw + pw - 30;
    }

    private int columnHeaderWidth(JTable table, TableColumn col) {
      TableCellRenderer renderer = col.getHeaderRenderer();
      if (renderer == null) {
        renderer = table.getTableHeader().getDefaultRenderer();
      }
      Component comp = renderer.getTableCellRendererComponent(table,
          col.getHeaderValue(), false, false, 0, 0);
      // Measures the header renderer's component. If there is no component, it uses the minimum
      // width.
      return comp == null ? MIN_COLUMN_WIDTH : comp.getPreferredSize().width;
    }

    private int widestCellInColumn(JTable table, TableColumn col) {
      // Renderers are looked up by view index, so the model index of the column is converted
      // first.
      int c = table.convertColumnIndexToView(col.getModelIndex());
      int width = 0;
      int maxw = 0;

      for (int r = 0; r < table.getRowCount(); r++) {
        TableCellRenderer renderer = table.getCellRenderer(r, c);

        if (renderer == null) {
          System.out.println("null renderer in column: " +
                             c + "row: " + r);
          continue;
        }
        Component comp = renderer.getTableCellRendererComponent(table,
            table.getValueAt(r, c),
            false, false, r, c);
        // Each cell's width comes from whatever component its renderer returns for that cell's
        // value.
        width = comp.getPreferredSize().width;

        maxw = width > maxw ? width : maxw;
      }
      return maxw;
    }

    /**
     * Runs once at the end of initTable, so the widths reflect the rows loaded at that moment and
     * are not recalculated after adds or edits.
     */
    public void setPreferedColumnWidth(JTable table) {
      Enumeration columns = table.getColumnModel().getColumns();
      while (columns.hasMoreElements()) {
        TableColumn thisColumn = (TableColumn)columns.nextElement();
        thisColumn.setPreferredWidth(
            getPreferredWidthForColumn(table, thisColumn));
      }
    }

  }

  /**
   * Renders IP cells. For an IPField value, it copies the text into itself but returns a new
   * JTextField holding that text. For any other value, it returns itself unchanged.
   */
  class IPFieldRenderer
      extends IPField
      implements TableCellRenderer {
    public IPFieldRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFouces, int row, int column) {
      if (value == null) {
        return this;
      }
      if (value instanceof IPField) {
        setText( ( (IPField) value).getText());
        return new JTextField( ( (IPField) value).getText());
      }
      else {
        return this;
      }

    }
  }

  /**
   * A single instance edits every IP cell. It copies the cell's text in, selects that cell, and
   * remembers the starting text so that cancelling can restore it.
   */
  class IPFieldEditor
      extends IPField
      implements TableCellEditor {
    protected transient Vector listeners = new Vector();
    protected transient String originalValue;
    protected transient boolean editing;

    public IPFieldEditor() {
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row,
                                                 int column) {
      if (value == null) {
        return this;
      }
      if (value instanceof IPField) {
        this.setText( ( (IPField) value).getText());
      }
      table.setRowSelectionInterval(row, row);
      table.setColumnSelectionInterval(column, column);
      // originalValue is taken after the text is copied in, so a cancel goes back to the value the
      // cell had when editing began.
      originalValue = getText();
      editing = false;
      return this;
    }

    public void cancelCellEditing() {
      this.fireEditingCanceled();
      editing = false;
    }

    public Object getCellEditorValue() {

      // Each committed edit puts a new IPField into the model. The save handler later reads it
      // with getIP.
      return new IPField(this.getText());
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject eo) {
      return true;
    };

    /**
     * Always returns true, so JTable commits whatever text the field holds, with no check here.
     */
    public boolean stopCellEditing() {
      this.fireEditingStopped();
      editing = false;
      return true;
    }

    public void addCellEditorListener(CellEditorListener cel) {
      listeners.addElement(cel);
    }

    public void removeCellEditorListener(CellEditorListener cel) {
      listeners.removeElement(cel);
    }

    protected void fireEditingCanceled() {
      this.setText(originalValue);
      ChangeEvent ce = new ChangeEvent(this);
      // Listeners are notified from last to first, as Swing's own editors do.
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingCanceled(ce);
      }
    }

    protected void fireEditingStopped() {
      ChangeEvent ce = new ChangeEvent(this);
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingStopped(ce);
      }
    }
  }

  /**
   * Mirrors IPFieldEditor for the port and file-count columns. A committed edit stores a new
   * NumTextField built from the text, and cancelling restores the remembered text.
   */
  class NumTextFieldEditor
      extends NumTextField
      implements TableCellEditor {
    protected transient Vector listeners = new Vector();
    protected transient String originalValue;
    protected transient boolean editing;

    public NumTextFieldEditor() {
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row,
                                                 int column) {
      if (value == null) {
        return this;
      }
      if (value instanceof NumTextField) {
        this.setText( ( (NumTextField) value).getText());
      }
      table.setRowSelectionInterval(row, row);
      table.setColumnSelectionInterval(column, column);
      originalValue = getText();
      editing = false;
      return this;
    }

    public void cancelCellEditing() {
      this.fireEditingCanceled();
      editing = false;
    }

    public Object getCellEditorValue() {
      return new NumTextField(this.getText());
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject eo) {
      return true;
    };

    public boolean stopCellEditing() {
      this.fireEditingStopped();
      editing = false;
      return true;
    }

    public void addCellEditorListener(CellEditorListener cel) {
      listeners.addElement(cel);
    }

    public void removeCellEditorListener(CellEditorListener cel) {
      listeners.removeElement(cel);
    }

    protected void fireEditingCanceled() {
      this.setText(originalValue);
      ChangeEvent ce = new ChangeEvent(this);
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingCanceled(ce);
      }
    }

    protected void fireEditingStopped() {
      ChangeEvent ce = new ChangeEvent(this);
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingStopped(ce);
      }
    }
  }

  /**
   * Mirrors IPFieldRenderer. An NumTextField value is displayed through a new JTextField holding
   * its text.
   */
  class NumTextFieldRenderer
      extends NumTextField
      implements TableCellRenderer {
    public NumTextFieldRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFouces, int row,
                                                   int column) {
      if (value == null) {
        return this;
      }
      if (value instanceof NumTextField) {
        this.setText( ( (NumTextField) value).getText());
        return new JTextField( ( (NumTextField) value).getText());
      }
      else {
        return this;
      }

    }
  }

  /**
   * Pairs a read-only text field with a "..." button. The path can only change through the file
   * chooser or setText, not by typing.
   */
  class MyPanel
      extends JPanel {
    private JTextField field = new JTextField();
    private JButton button = new JButton("...");

    public MyPanel(String text) {
      field.setText(text);
      field.setEditable(false);
      this.setLayout(new java.awt.BorderLayout());
      this.add(field, BorderLayout.CENTER);
      this.add(button, BorderLayout.EAST);
      button.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          button_actionPerformed(e);
        }
      });
    }

    /**
     * Offers the .cer, .crt and .der filters plus a combined one, and shows the shared certificate
     * icon for those extensions. Only an approved choice changes the text. The absolute path is
     * stored with backslashes turned into forward slashes.
     */
    void button_actionPerformed(ActionEvent e) { //在此添加证书路径
      JFileChooser chooser = new JFileChooser();
      chooser.addChoosableFileFilter(cerFilter);
      chooser.addChoosableFileFilter(crtFilter);
      chooser.addChoosableFileFilter(derFilter);
      chooser.addChoosableFileFilter(bothFilter);
      chooser.setFileView(fileView);
      chooser.setDialogTitle("选择证书");

      int result = chooser.showOpenDialog(this);
      if (result == JFileChooser.APPROVE_OPTION) {
        File file = chooser.getSelectedFile();
        String fileName = file.getAbsolutePath().replace('\\', '/');
        field.setText(fileName);
      }
    }

    String getText() {
      return field.getText();
    }

    void setText(String text) {
      field.setText(text);
    }
  }

  /**
   * Edits certificate-path cells. Its button opens the chooser inside the table, and
   * getCellEditorValue wraps the resulting text in a new MyPanel for the model.
   */
  class PanelEditor
      extends MyPanel
      implements TableCellEditor {
    protected transient Vector listeners;
    protected transient String originalValue;
    protected transient boolean editing;

    public PanelEditor() {
      super("");
      // Assigned after super("") returns, like the other editors' listener vectors, so it exists
      // before JTable registers itself as a listener.
      this.listeners = new Vector();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row,
                                                 int column) {
      if (value == null) {
        return this;
      }
      if (value instanceof MyPanel) {
        this.setText( ( (MyPanel) value).getText());
      }
      // Selecting only the edited cell keeps the table's selection on the cell being edited.
      table.setRowSelectionInterval(row, row);
      table.setColumnSelectionInterval(column, column);
      originalValue = getText();
      editing = false;
      return this;
    }

    public void cancelCellEditing() {
      this.fireEditingCanceled();
      editing = false;
    }

    public Object getCellEditorValue() {
      return new MyPanel(this.getText());
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject eo) {
      return true;
    };

    public boolean stopCellEditing() {
      this.fireEditingStopped();
      editing = false;
      return true;
    }

    public void addCellEditorListener(CellEditorListener cel) {
      listeners.addElement(cel);
    }

    public void removeCellEditorListener(CellEditorListener cel) {
      listeners.removeElement(cel);
    }

    protected void fireEditingCanceled() {
      ChangeEvent ce = new ChangeEvent(this);
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingCanceled(ce);
      }
    }

    protected void fireEditingStopped() {
      ChangeEvent ce = new ChangeEvent(this);
      for (int i = listeners.size() - 1; i >= 0; i--) {
        ( (CellEditorListener) listeners.elementAt(i)).editingStopped(ce);
      }
    }
  }

  /**
   * One shared instance draws every path cell by copying in the value's text and returning itself.
   * It is only painted, so its "..." button does not react, and clicks go to PanelEditor instead.
   */
  class PanelRenderer
      extends MyPanel
      implements TableCellRenderer {
    public PanelRenderer() {
      super("");
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFouces, int row,
                                                   int column) {
      if (value == null) {
        return this;

      }
      if (value instanceof MyPanel) {
        this.setText( ( (MyPanel) value).getText());
      }
      return this;
    }
  }

  /**
   * The etched border is wrapped by the titled border, then combined with a one-pixel empty border
   * into border2, which frames the table's scroll pane.
   */
  private Border border1;
  private TitledBorder titledBorder1;
  private Border border2;
}
