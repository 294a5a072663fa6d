/*
 * Dialog for editing the list of links, each kept as a properties file under config/links whose
 * file name is the link name. The table is filled from those files while the dialog's fields are
 * initialised. Each row holds a name string plus IPField, NumTextField and MyPanel objects, which
 * the custom editors and renderers show and replace. Saving commits any open edit, checks names
 * and blanks, and rewrites the files. It then removes files for deleted rows, reloads
 * Application.links from disk and starts a LinkThread in Application.linkGroup for each enabled
 * link.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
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

import stonewall.datasource.LinkData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.LinkThread;
import stonewall.sender.SystemLog;
import stonewall.util.ExampleFileView;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 * <p>Description: 配置链路</p>
 */

public class ConfigLink
    extends JDialog {
  private ExampleFileView fileView;
  private JPanel jPanel_north = new JPanel();
  private JPanel jPanel_south = new JPanel();
  private JLabel jLabel_explain = new JLabel();
  private JScrollPane jScrollPane_center = new JScrollPane();
  /**
   * Created as a field initializer, so initTable runs before the constructor body and fills
   * tableModel even when the constructor returns early for lack of tunnels.
   */
  private MyTable jTable_info = new MyTable();

  /**
   * Assigned by MyTable.initTable during the initializer above; it must stay without an
   * initializer of its own, because one placed here would run after jTable_info and overwrite the
   * model.
   */
  private DefaultTableModel tableModel;
  /**
   * Row indexes captured on the last mouse press in the table, ascending as JTable returns them;
   * null after a delete so the same rows are not removed twice.
   */
  private int[] selectedRows = null;

  private JButton jButton_add = new JButton();
  private JButton jButton_del = new JButton();
  private JButton jButton_sava = new JButton();
  private JButton jButton_cancel = new JButton();
  private JButton jButton_cance2 = new JButton();
  private JButton jButton_ok = new JButton();
  private Border border1;
  private TitledBorder titledBorder1;
  private Border border2;
  private JComboBox jComboBox_tunnel = new JComboBox();

  public ConfigLink(SendFrame frame, String title, boolean modal) throws
      HeadlessException {
    // The dialog is built and shown inside the constructor; being modal, setVisible in jbInit
    // blocks here until the dialog is disposed.
    super(frame, title, modal);
    try {
      // With no tunnels the tunnel column would have nothing to choose, so the dialog is left
      // unbuilt and never shown.
      if (Application.tunnels.size() == 0) {
        ShowCustomDialog.showWarningMessage(this,
                                            "系统检测不到任何隧道配置，请配置隧道后再尝试配置链路！");
        return;
      }

      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white,
                               new Color(166, 165, 162));
    titledBorder1 = new TitledBorder(border1, "链路信息");
    border2 = BorderFactory.createCompoundBorder(titledBorder1,
        BorderFactory.createEmptyBorder(1, 1, 1, 1));

    jLabel_explain.setText("在此您可以配置链路，包括：添加、修改和删除操作。");
    jButton_add.setText("添加");
    jButton_add.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jButton_add_actionPerformed(e);
      }
    });
    jButton_del.setText("删除");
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
    getContentPane().add(jPanel_north, BorderLayout.NORTH);
    getContentPane().add(jPanel_south, BorderLayout.SOUTH);
    jPanel_north.add(jLabel_explain, null);
    getContentPane().add(jScrollPane_center, BorderLayout.CENTER);
    jScrollPane_center.getViewport().add(jTable_info, null);
    // Enabling delete on any press means the delete button stays on even after the selection is
    // cleared; the handler guards with the null check instead.
    jTable_info.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(MouseEvent e) {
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

  /**
   * New rows get the lowest free number among the existing "Link-N" names, e.g. rows Link-1 and
   * Link-3 give {1, 3}, findIndex(1) skips 1 and returns 2, so the new row is Link-2 with default
   * IP, port and period.
   */
  void jButton_add_actionPerformed(ActionEvent e) {
    int rowCount = tableModel.getRowCount();
    int linkID = 1;
    Vector tempIndex = new Vector();
    for (int i = 0; i < rowCount; i++) {
      String lName = tableModel.getValueAt(i, 0).toString();
      // Every existing name must have digits after its first hyphen, otherwise getInt throws
      // NumberFormatException and no row is added.
      tempIndex.addElement(getInt(lName));
    }
    linkID = findIndex(linkID, tempIndex);

    Vector temp = new Vector();
    temp.addElement("Link-" + linkID);
    temp.addElement(new IPField("0.0.0.0"));
    temp.addElement(new NumTextField("7777",4));
    temp.addElement(new NumTextField("30",4));
    temp.addElement(new MyPanel(""));
    tableModel.addRow(temp);
  }

  /**
   * Example: "Link-12" gives substring "12" and returns 12; a name with no hyphen keeps the whole
   * string since indexOf returns -1.
   */
  int getInt(String lName) { //将 "Link-" 后的编号转换成整型
    lName = lName.substring(lName.indexOf("-") + 1);
    return Integer.parseInt(lName);
  }

  /**
   * The int is boxed to Integer, so contains compares by value against the boxed numbers from
   * getInt; recursion depth equals the run of used numbers starting at index.
   */
  int findIndex(int index, Vector indexVT) { //查找第一个未被使用的索引
    if (indexVT.contains(index)) {
      return findIndex(index + 1, indexVT);
    }
    return index;
  }

  void jButton_del_actionPerformed(ActionEvent e) {
    if (selectedRows != null) {
      int result = ShowCustomDialog.showConfirmDialog(this,
          "您确定要删除链路吗？");
      if (result == JOptionPane.OK_OPTION) {
        // Each removal shifts later rows up by one, so the i-th stored index is reduced by i; e.g.
        // selection {1, 3} removes row 1, then row 3 - 1 = 2, which was the original row 3.
        for (int i = 0; i < selectedRows.length; i++) {
          tableModel.getValueAt(selectedRows[ (i)] - i, 0).
              toString();
          tableModel.removeRow(selectedRows[ (i)] - i);
        }
        selectedRows = null; //已删除的行不能再次删除，需重新选择
      }
    }
  }

  void jButton_sava_actionPerformed(ActionEvent e) {
    // An editor still open holds the user's latest value outside the model; stopping it first
    // pushes that value into tableModel before the data vector is read.
    TableCellEditor tce = jTable_info.getCellEditor(); //结束编辑
    if (tce != null) {
      tce.stopCellEditing();
    }

    // The data vector's rows are Vectors in column order: name, IPField, NumTextField port,
    // NumTextField period, MyPanel tunnel.
    Vector data = tableModel.getDataVector(); //检查数据合法性
    // Names double as file names, so a duplicate would overwrite another link's file; the set is
    // reused later to decide which files to keep.
    HashSet hs = new HashSet();
    for (int i = 0; i < data.size(); i++) {
      Vector temp = (Vector) data.elementAt(i);
      String name = temp.elementAt(0).toString();
      MyPanel tunnel = (MyPanel) temp.elementAt(4);

      if (!hs.add(name)) {
        ShowCustomDialog.showWarningMessage(this,
                                            "对不起，链路名称不可以重名！");
        return;
      }
    }

    Vector realData = new Vector(); //将表中的每一行数据转换成链路配置
    for (int i = 0; i < data.size(); i++) {
      Properties p = new Properties();
      Vector temp = (Vector) data.elementAt(i);
      String name = temp.elementAt(0).toString();
      p.put("LinkName", name);
      String ip = ((IPField) temp.elementAt(1)).getIP();
      p.put("DestIP", ip);
      String port = ((NumTextField) temp.elementAt(2)).getText();
      p.put("DestPort", port);
      String testTime = ((NumTextField) temp.elementAt(3)).getText();
      p.put("TestTime", testTime);
      String tunnelName = ((MyPanel) temp.elementAt(4)).getSelect().toString();
      p.put("TunnelName", tunnelName);
      // Every saved link is written as enabled, so after reloading each of them gets a running
      // thread.
      p.put("Status", "true");

      // This check runs for all rows before any file is written, so a blank field in any row
      // leaves the directory untouched.
      if (name.equals("") ||
          ip.equals("") ||
          port.equals("") ||
          testTime.equals("") ||
          tunnelName.equals("")) {
        ShowCustomDialog.showWarningMessage(this,
                                            "对不起，您还有未填信息项！");
        return;
      }

      realData.addElement(p);
    }

    File dir = new File("config/links");
    if (!dir.exists()) {
      dir.mkdirs();
    }

    for (int i = 0; i < realData.size(); i++) {
      Properties p = (Properties) realData.elementAt(i);

      FileOutputStream fos = null;
      try {
        // One file per link, named exactly by LinkName, overwriting any earlier file of that name.
        fos = new FileOutputStream("config/links/" +
                                   p.getProperty("LinkName"));
        p.store(fos, "StoneWall20000 link Option");
        fos.close();
      }
      catch (IOException ex) {
        System.out.println("IOException:" + ex.getMessage());
        ShowCustomDialog.showWarningMessage(this, "保存链路信息失败！请重试！");
        // Returning here leaves files already written in this loop in place, while stale files are
        // not removed and the runtime maps are not reloaded.
        return;
      }
      finally {
        if (fos != null) {
          try {
            fos.close();
          }
          catch (IOException es) {}
          fos = null;
        }
      }
    }

    // Runs only after all rows are written, so deleting stale files cannot lose a link that is
    // still in the table.
    dir = new File("config/links"); //新的配置都已写入，再删除已删除的原有配置
    if (dir.exists()) {
      File[] fileList = dir.listFiles();
      for (int i = 0; i < fileList.length; i++) {
        // Threads are looked up by file name, which matches the key used when they were registered
        // below; every running one is stopped, kept or not, since all are restarted after
        // reloading.
        LinkThread lt = Application.linkGroup.get(fileList[i].getName());
        if(lt!=null&&lt.isAlive())
        lt.stopThread(); //停止链路线程
        // Files whose name is not a current row name belong to rows deleted in the table.
        if (!hs.contains(fileList[i].getName()))
        fileList[i].delete();
      }
      // Both maps are emptied so the reload below rebuilds them solely from the files now on disk.
      Application.links.clear();
      Application.linkGroup.clear();
    }
    /**
     * 加载链路信息
     */
    synchronized (Application.links) {
      File path = new File("config/links");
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
            SystemLog.addSecurityLog("重新加载链路信息时出错！(" +
                                     ex.getMessage() + ")", ex, 0 + "");
            // An unreadable file is logged and skipped, so that link is absent from the maps until
            // the next load.
            continue;
          }
          finally {
            if (fis != null) {
              try {
                fis.close();
              }
              catch (IOException ioe) {}
              fis = null;
            }
          }
          String linkName = p.getProperty("LinkName");
          LinkData ld = new LinkData(linkName);
          ld.setDestIP(p.getProperty("DestIP"));
          ld.setDestPort(p.getProperty("DestPort"));
          ld.setTunnelName(p.getProperty("TunnelName"));
          ld.setStatus(Boolean.parseBoolean(p.getProperty("Status")));
          // TestTime must be a decimal integer in the file, otherwise parseInt throws and the rest
          // of the reload does not happen.
          ld.setTestTime(Integer.parseInt(p.getProperty("TestTime")));
          Application.links.put(linkName, ld);
        }
      }
    }

    // Only links whose Status parses as true get a thread; each started thread is registered under
    // its link name so the next save can stop it.
    Enumeration en = Application.links.keys(); //重新建立链路线程
    while (en.hasMoreElements()) {
      String temp = (String) en.nextElement();
      LinkData ld = Application.links.get(temp);
      if (ld.isStatus()) { //如果链路已启用
        LinkThread lt = new LinkThread(temp, ld);
        lt.start();
        Application.linkGroup.put(temp, lt);
      }

    }

    ShowCustomDialog.showMessageDialog(this, "操作成功！");
    // Disposing ends the modal setVisible call begun in the constructor.
    dispose();
  }

  void jButton_cancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  /**
   * Builds table rows from config/links in the order listFiles returns, which is not guaranteed to
   * be sorted; a missing directory gives null, which DefaultTableModel.setDataVector turns into an
   * empty table.
   */
  Vector getLinkData() {
    File path = new File("config/links");
    if (path.exists()) {
      Vector realData = new Vector();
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
          // Files that fail to load are left out of the table, so saving afterwards deletes them
          // because their names are not in the table.
          continue;
        }
        finally {
          if (fis != null) {
            try {
              fis.close();
            }
            catch (IOException es) {}
            fis = null;
          }
        }

        realTemp.addElement(p.getProperty("LinkName"));
        realTemp.addElement(new IPField(p.getProperty("DestIP")));
        // These fields use the one-argument NumTextField constructor, unlike the width-4 fields
        // created for new rows.
        realTemp.addElement(new NumTextField(p.getProperty("DestPort")));
        realTemp.addElement(new NumTextField(p.getProperty("TestTime")));
        String TunnelName=p.getProperty("TunnelName");

        realTemp.addElement(new MyPanel(TunnelName));
        realData.addElement(realTemp);
      }
      return realData;
    }
    return null;
  }

  /**
   * Table bound to the outer tableModel; column classes map each column to its custom editor and
   * renderer.
   */
  class MyTable
      extends JTable {
    String[] colNames = new String[] {
        "链路名称", "目的IP地址", "目的端口", "发送失败等待周期（秒）", "使用隧道"};
    private Class[] type =
        new Class[] {
        String.class, IPField.class, NumTextField.class, NumTextField.class,
        MyPanel.class};
    private static final int MIN_COLUMN_WIDTH = 65;
    private static final int MAX_COLUMN_WIDTH = 200;

    public MyTable() {
      initTable();
    }

    public void initTable() {
      Vector data = getLinkData();
      Vector columnNames = new Vector();
      for (int i = 0; i < colNames.length; i++) {
        columnNames.addElement(colNames[i]);
      }
      tableModel = new DefaultTableModel() {
        // JTable chooses the default editor and renderer by this class, which is how the five
        // columns reach the IPField, NumTextField and MyPanel handlers registered below.
        public Class getColumnClass(int columnIndex) {
          return type[columnIndex];
        }

        public boolean isCellEditable(int row, int column) {
          // The name is the file name and the key in Application.links and linkGroup, so it is
          // fixed once a row exists.
          if (column == 0) { //不允许修改链路名称
            return false;
          }
          return true;
        }
      };
      tableModel.setDataVector(data, columnNames);
      this.setModel(tableModel);

      //设置IP编辑器
      this.setDefaultEditor(IPField.class, new IPFieldEditor());
      //设置IP渲染器
      this.setDefaultRenderer(IPField.class, new IPFieldRenderer());
      //设置数字编辑器
      this.setDefaultEditor(NumTextField.class, new NumTextFieldEditor());
      //设置数字渲染器
      this.setDefaultRenderer(NumTextField.class, new NumTextFieldRenderer());
      //设置下拉框编辑器
      this.setDefaultEditor(MyPanel.class, new PanelEditor());
      //设置下拉框渲染器
      this.setDefaultRenderer(MyPanel.class, new PanelRenderer());

      this.columnModel = (DefaultTableColumnModel) this.getColumnModel();
      columnModel.setColumnMargin(1);
      // Resizing is turned off so the per-column widths computed below are kept and the scroll
      // pane scrolls horizontally instead.
      this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      this.setBackground(Color.white);
      this.setCellSelectionEnabled(true);
      this.setColumnSelectionAllowed(true);
      this.setRowSelectionAllowed(true);
      this.setRowHeight(20);
      this.setRowMargin(1);
      this.setSelectionBackground(SystemColor.info);
      this.setSelectionForeground(Color.black);
      this.setShowGrid(true);
      setPreferedColumnWidth(this);

    }

    /**
     * Takes the larger of header and widest cell, adds the intercell spacing, clamps to 65 to 200,
     * then adds the header width again minus 30; e.g. header 80, cell 120, spacing 1 gives 121,
     * then 121 + 80 - 30 = 171. The result can therefore exceed MAX_COLUMN_WIDTH.
     */
    public int getPreferredWidthForColumn(JTable table, TableColumn col) {
      int chw = columnHeaderWidth(table, col);
      int wcw = widestCellInColumn(table, col);
      int pw = chw > wcw ? chw : wcw;
      pw += table.getIntercellSpacing().width;
      pw = pw < MIN_COLUMN_WIDTH ? MIN_COLUMN_WIDTH : pw;
      pw = pw > MAX_COLUMN_WIDTH ? MAX_COLUMN_WIDTH : pw;
      if (chw == 0) {
        return 20;
      }
      else {
        return (pw + chw - 30);
      }
    }

    /**
     * Falls back to the table header's default renderer when the column has none, and to
     * MIN_COLUMN_WIDTH if no component comes back.
     */
    private int columnHeaderWidth(JTable table, TableColumn col) {
      TableCellRenderer renderer = col.getHeaderRenderer();
      if (renderer == null) {
        renderer = table.getTableHeader().getDefaultRenderer();
      }

      Component comp = renderer.getTableCellRendererComponent(table,
          col.getHeaderValue(), false, false, 0, 0);

      return (comp == null) ? MIN_COLUMN_WIDTH : comp.getPreferredSize().width;
    }

    /**
     * Measures each row's renderer component in the column's view position; an empty table gives
     * 0.
     */
    private int widestCellInColumn(JTable table, TableColumn col) {
      int c = table.convertColumnIndexToView(col.getModelIndex());
      int r;
      int width = 0;
      int maxw = 0;

      for (r = 0; r < table.getRowCount(); r++) {
        TableCellRenderer renderer = table.getCellRenderer(r, c);
        if (renderer == null) {
          System.out.println("null renderer in column: " + c + "row: " + r);
          continue;
        }

        Component comp = renderer.getTableCellRendererComponent(table,
            table.getValueAt(r, c), false, false, r, c);

        width = comp.getPreferredSize().width;
        maxw = width > maxw ? width : maxw;
      } //for r

      return maxw;
    }

    public void setPreferedColumnWidth(JTable table) {
      TableColumn thisColumn;
      Enumeration columns = table.getColumnModel().getColumns();
      while (columns.hasMoreElements()) {
        thisColumn = (TableColumn)columns.nextElement();
        thisColumn.setPreferredWidth(getPreferredWidthForColumn(table,
            thisColumn));
      }
    }
  }

  /**
   * For an IPField value it also loads its own text but returns a new JTextField showing that
   * text; for null or other values it returns itself as last loaded.
   */
  class IPFieldRenderer
      extends IPField
      implements TableCellRenderer {
    public IPFieldRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFouces, int row,
                                                   int column) {
      if (value == null) {
        return this;
      }

      if (value instanceof IPField) {
        this.setText( ( (IPField) value).getText());
        return new JTextField( ( (IPField) value).getText());
      }
      return this;
    }
  }

  /**
   * One shared editor component for every IP cell; the value handed back to the model is always a
   * fresh IPField, so rows never share this component.
   */
  class IPFieldEditor
      extends IPField
      implements TableCellEditor {
    protected transient Vector listeners = new Vector();
    protected transient String originalValue;
    protected transient boolean editing;

    public IPFieldEditor() {
    }

    /**
     * Loads the cell's text, selects only the edited cell, and remembers the text so a cancel can
     * restore it.
     */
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

      originalValue = getText();
      editing = false;
      return this;
    }

    public void cancelCellEditing() {
      fireEditingCanceled();
      editing = false;
    }

    public Object getCellEditorValue() {
      return new IPField(this.getText());
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject eo) {
      return true;
    }

    /**
     * Always accepts the current text without checking it; listeners such as JTable then read
     * getCellEditorValue.
     */
    public boolean stopCellEditing() {
      fireEditingStopped();
      editing = false;
      return true;
    }

    public void addCellEditorListener(CellEditorListener cel) {
      listeners.addElement(cel);
    }

    public void removeCellEditorListener(CellEditorListener cel) {
      listeners.removeElement(cel);
    }

    /**
     * Restores the text from before editing, then tells listeners newest first.
     */
    protected void fireEditingCanceled() {
      setText(originalValue);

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
   * Same scheme as IPFieldEditor for the port and period columns, returning a new NumTextField
   * built from the typed text.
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
      fireEditingCanceled();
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
    }

    public boolean stopCellEditing() {
      fireEditingStopped();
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
      setText(originalValue);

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
   * Like IPFieldRenderer, a NumTextField value is shown through a new JTextField carrying its
   * text.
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
      return this;
    }
  }

  /**
   * Tunnel chooser whose list is read from Application.tunnels when the panel is built, so tunnels
   * added later appear only in panels created afterwards.
   */
  class MyPanel
      extends JPanel {
    private JComboBox jComboBox_tunnel = new JComboBox();
    private JTextField field = new JTextField();

    public MyPanel(String text) {
      jComboBox_tunnel.setBounds(new Rectangle(470, 52, 80, 23));
      Enumeration en = Application.tunnels.keys();
      while (en.hasMoreElements()) {
        jComboBox_tunnel.addItem(en.nextElement().toString());
      }
      jComboBox_tunnel.setEditable(false);

      // A null or empty name leaves the combo on the first tunnel added; a name not among the
      // tunnels leaves the selection unchanged, since the combo is not editable.
      if (!(text == null || text == "")) {
        jComboBox_tunnel.setSelectedItem(text);
      }

      this.setLayout(new BorderLayout());
      this.add(jComboBox_tunnel, BorderLayout.CENTER);
    }

    Object getSelect() {
      return jComboBox_tunnel.getSelectedItem();
    }

    void setSelect(Object Iteam) {
      jComboBox_tunnel.setSelectedItem(Iteam);
    }

    /**
     * The text field behind getText and setText is never added to the panel, so these calls do not
     * change what is shown or selected.
     */
    String getText() {
      return field.getText();
    }

    void setText(String text) {
      field.setText(text);
    }
  }

  /**
   * Shared editor for the tunnel column; its own combo is built once with the tunnels present when
   * the table was set up.
   */
  class PanelEditor
      extends MyPanel
      implements TableCellEditor {
    protected transient Vector listeners = new Vector();
    protected transient String originalValue;
    protected transient boolean editing;

    public PanelEditor() {
      super("");
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row,
                                                 int column) {
      if (value == null) {
        return this;
      }

      if (value instanceof MyPanel) {
        // Copies the cell's chosen tunnel into this editor's combo; a tunnel not in this combo's
        // list leaves the previous choice.
        this.setSelect( ( (MyPanel) value).getSelect());
      }

      table.setRowSelectionInterval(row, row);
      table.setColumnSelectionInterval(column, column);

      // getSelect is null only if there are no tunnels, in which case toString throws; the
      // constructor check normally prevents an empty list.
      originalValue = getSelect().toString();
      editing = false;
      return this;
    }

    public void cancelCellEditing() {
      fireEditingCanceled();
      editing = false;
    }

    /**
     * The model gets a new MyPanel, which rebuilds its list from current tunels and selects the
     * chosen name.
     */
    public Object getCellEditorValue() {
      return new MyPanel(this.getSelect().toString());
    }

    public boolean isCellEditable(EventObject anEvent) {
      return true;
    }

    public boolean shouldSelectCell(EventObject eo) {
      return true;
    }

    public boolean stopCellEditing() {
      fireEditingStopped();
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
   * One panel reused to paint every tunnel cell, set to each row's selection just before painting.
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
        this.setSelect( ( (MyPanel) value).getSelect());
      }
      return this;
    }
  }

  /**
   * Opens the dialog over a newly created SendFrame; the call returns once the modal dialog is
   * closed.
   */
  public static void main(String[] args) {
    SendFrame j = new SendFrame();
    ConfigLink b = new ConfigLink(j, "tett", true);
  }

}
