/*
 * Builds the sender's main window: a left split with the destination tree above the local file
 * tree, and a right split with the detail log table above the tab panel. The frame also carries
 * state that the trees share through it: the drag and release flags and the SendMessage being
 * configured. Status lines can arrive from any thread through the static appendStatus. They are
 * buffered in data_log and pushed to DetailTabPanel on the event thread by freshText.
 */
package stonewall.mmi;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import stonewall.datasource.SendMessage;
import stonewall.menu.CustomMenuBar;
import stonewall.sender.SystemLogThread;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

/**
 * 在这个窗口里，组合了如下的部件：
 * 1.文件浏览树部件 2.文件发送部件 3.文件接收端状态显示及相关功能部件 4.任务执行状态窗口
 * 
 */

public class SendFrame extends JFrame {
	// 组合下面的方块，体现下面的方块之间的关系。
	private JPanel contentPane;
	private BorderLayout borderLayout1 = new BorderLayout();

	private JSplitPane paneSplit_left = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JSplitPane paneSplit_right = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JSplitPane paneSplitMain = new JSplitPane();

	private JScrollPane scrpaneTable = new JScrollPane();

	private DetailTabPanel scrpaneTab = new DetailTabPanel(this);

	private JScrollPane scrpane_remoteTree = new JScrollPane();
	private JScrollPane scrpane_localTree = new JScrollPane();

	/**
	 * Field initializers run before the constructor body, so both trees are built with this frame
	 * before jbInit lays them out.
	 */
	private LocalFileTree localFileTree = new LocalFileTree(this);
	private ReceiveFileTree receiveFileTree = new ReceiveFileTree(this);
	/**
	 * Static so that fitTableColumns can size it without a frame reference.
	 */
	private static DetailTable tableDetail = new DetailTable();

	/**
	 * Set from outside this class; ReceiveFileTree treats both flags being true as a finished drop
	 * and clears them.
	 */
	private boolean isDraging = false;
	private boolean isReleasing = false;
	private SendMessage message = null;

	private TitledBorder titledBorder3;
	private TitledBorder titledBorder4;
	private TitledBorder titledBorder5;

	private CustomMenuBar menu = new CustomMenuBar(this);

	public SendFrame() {
		// 准备处理窗口事件
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			// A layout failure is only printed; the frame object still exists.
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// 设定Icon
		setIconImage(myUtil.kdIcon.getImage());

		titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
				"日志记录显示区");
		titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
				"目的端");
		titledBorder5 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
				"本地资源");

		// 组合面板
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		contentPane.add(menu, BorderLayout.NORTH);
		contentPane.add(paneSplitMain, BorderLayout.CENTER);
		paneSplitMain.add(paneSplit_left, JSplitPane.LEFT);
		paneSplitMain.add(paneSplit_right, JSplitPane.RIGHT);
		paneSplitMain.setDividerLocation(200);

		paneSplit_left.add(scrpane_remoteTree, JSplitPane.TOP);
		scrpane_remoteTree.setBorder(titledBorder4);
		scrpane_remoteTree.setPreferredSize(new Dimension(420, 250));
		scrpane_remoteTree.setViewportView(receiveFileTree);
		paneSplit_left.add(scrpane_localTree, JSplitPane.BOTTOM);
		scrpane_localTree.setBorder(titledBorder5);
		scrpane_localTree.setPreferredSize(new Dimension(420, 270));
		scrpane_localTree.setViewportView(localFileTree);
		paneSplit_left.setDividerLocation(250);

		paneSplit_right.add(scrpaneTable, JSplitPane.TOP);
		scrpaneTable.setBorder(titledBorder3);
		scrpaneTable.setPreferredSize(new Dimension(430, 270));
		tableDetail.setFrame(this);
		scrpaneTable.setViewportView(tableDetail);
		paneSplit_right.add(scrpaneTab, JSplitPane.BOTTOM);
		scrpaneTab.setPreferredSize(new Dimension(430, 290));
		paneSplit_right.setDividerLocation(250);

		// 获得屏幕的大小和宽度
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int height = screenSize.height;
		int width = screenSize.width;
		// 设定窗口大小为屏幕的80%
		width = (int) (width * 0.8);
		height = (int) (height * 0.8);
		setSize(new Dimension(width, height));

		setTitle("StoneWall-2000 反向型网络安全隔离设备 {专用文件传输软件-发送端}");
		myUtil.setCenter(this);
		this.setVisible(true);
	}

	// 处理窗口事件，关闭窗口时确认是否退出程序
	protected void processWindowEvent(WindowEvent e) {
		// super is not called, so JFrame's default close handling never runs: answering no leaves
		// the window open, and events other than closing are ignored here.
		switch (e.getID()) {
			// 监听退出系统
		case WindowEvent.WINDOW_CLOSING:
			int result = ShowCustomDialog.showConfirmDialog(this,
					"您确认要退出吗?");
			if (result == JOptionPane.YES_OPTION) {
				// The exit is logged before the process ends, so the shutdown is recorded.
				SystemLogThread.addLog(String.valueOf(0), "程序合法退出。**************************");
				System.exit(0);
			}
			break;
		}
	}
	
	/**
	 * 对文件传输状态显示框的列长度根据内容自动调整
	 */
	public static void fitTableColumns() {
		// Each column gets the larger of its header text width and its widest cell, plus the
		// intercell spacing and 30 pixels; for example, header 60, widest cell 140 and spacing 1
		// give 171. Auto-resize is turned off first so the table keeps these widths instead of
		// stretching the columns to fit.
		tableDetail.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JTableHeader header = tableDetail.getTableHeader();
		int rowCount = tableDetail.getRowCount();

		Enumeration columns = tableDetail.getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn column = (TableColumn) columns.nextElement();
			int col = header.getColumnModel().getColumnIndex(
					column.getIdentifier());
			int width = (int) header
					.getDefaultRenderer()
					.getTableCellRendererComponent(tableDetail,
							column.getIdentifier(), false, false, -1, col)
					.getPreferredSize().getWidth();
			for (int row = 0; row < rowCount; row++) {
				int preferedWidth = (int) tableDetail
						.getCellRenderer(row, col)
						.getTableCellRendererComponent(tableDetail,
								tableDetail.getValueAt(row, col), false, false,
								row, col).getPreferredSize().getWidth();
				width = Math.max(width, preferedWidth);
			}
			header.setResizingColumn(column);
			column.setWidth(width + tableDetail.getIntercellSpacing().width
					+ 30);
		}
	}

	public LocalFileTree getSendTree() {
		return localFileTree;
	}

	public ReceiveFileTree getReceiveTree() {
		return receiveFileTree;
	}

	public void setDraged(boolean drag) {
		isDraging = drag;
	}

	public void setReleased(boolean release) {
		isReleasing = release;
	}

	public boolean isDraging() {
		return isDraging;
	}

	public boolean isReleasing() {
		return isReleasing;
	}

	public void setMessage(SendMessage message) {
		this.message = message;
	}

	public SendMessage getMessage() {
		return message;
	}

	// 缓存列表，每条记录由名称、内容和类型3个部件构成
	public static Vector data_log = new Vector();

	/**
	 * Queues one status row and schedules freshText on the event thread. The queue is capped at
	 * 500 rows: when it is full, the queue is emptied and the incoming row is dropped. The int
	 * type is stored boxed and later read back through toString.
	 */
	public static void appendStatus(String name, String cont, int type) {
		if (data_log.size() < 500) {
			Vector text = new Vector();

			text.addElement(name);
			text.addElement(cont);
			text.add(type);
			data_log.addElement(text);
			// One runnable is posted per call, so a later run may find the queue already drained
			// by an earlier one.
			SwingUtilities.invokeLater(run_log);

		} else {
			synchronized (data_log) {
				data_log.removeAllElements();
			}
		}

	}

	private static Runnable run_log = new Runnable() {
		public void run() {
			if (data_log != null) {
				freshText();
			}
		}
	};

	/**
	 * Clears the displayed status, then drains every queued row from the front, in arrival order,
	 * into DetailTabPanel. Holding the data_log lock stops the overflow clear in appendStatus from
	 * emptying the queue during the loop.
	 */
	public static void freshText() {
		DetailTabPanel.clearStatus();
		synchronized (data_log) {// 与appendStatus中的清空互斥
			int times = data_log.size();
			for (int i = 0; i < times; i++) {
				// Always reads index 0 because each row is removed right after it is read; the
				// loop count is fixed from the size before draining starts.
				Vector row = (Vector) data_log.elementAt(0);
				data_log.removeElementAt(0);
				// 每条记录由名称、内容和类型3个部件构成

				String name = row.elementAt(0).toString();
				String cont = row.elementAt(1).toString();
				String typestr = row.elementAt(2).toString();
				int type = Integer.parseInt(typestr);
				DetailTabPanel.appendStatus(name, cont, type);
			}
		}
	}
}
