/*
 * Shows, in a Swing table, the rows for whichever tree node the user picked: sent-file records,
 * one mission's settings, one link's settings, or every mission file waiting to send. All
 * instances share one static, non-editable model, so the static refreshTable and clearTable change
 * whatever table is on screen without needing a reference to it. refreshTable always empties the
 * model first, then swaps in the column set for the chosen node and appends rows whose element
 * order matches those columns, finishing with SendFrame.fitTableColumns. Column widths come from
 * rendering each header and cell and clamping the result.
 */
package stonewall.mmi;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import stonewall.runApps.Application;
import stonewall.sender.LinkOperation;
import stonewall.sender.MissionOperation;
import stonewall.sender.RecordOperation;
import stonewall.sender.StartThread;
import stonewall.sender.SystemLogThread;

/**
 * 当JTree进行选择时，JTable中列出任务列表，发送或已经发送的情况
 */
@SuppressWarnings("serial")
public class DetailTable extends JTable {
	/**
	 * Static, so every DetailTable and all the static methods below read and change the same rows
	 * and column set.
	 */
	private static UnEditedSimpleTableModel model = new UnEditedSimpleTableModel();
	public SendFrame frame = null;
	private static final int MIN_COLUMN_WIDTH = 65;
	private static final int MAX_COLUMN_WIDTH = 500;
	/**
	 * MouseEvent.BUTTON3 is the right button checked by the click listener below.
	 */
	private int RIGHTKEY = MouseEvent.BUTTON3;
	public String ip = null;

	public String path = null;
	public String node = null;

	public DetailTable() {
		setModel(model);
		init();
	}

	/**
	 * The column set here lasts only until refreshTable replaces it, and widths are computed at
	 * once from whatever rows the shared model already holds.
	 */
	public void init() {
		String[] columnNames = { "任务名", "加密隧道名", "任务类型", "目的文件夹", "目的IP",
				"目的端口", "本地路径", "文件大小", "更新时间", "发送时间", "主备任务关系", "状态" };
		model.setColumnIdentifiers(columnNames);
		setRowHeight(20);// 设置行高度
		setRowMargin(1);// 设置行投影
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// With auto-resize off, the preferred widths from setPreferedColumnWidth are kept as they
		// are instead of being squeezed to fit the viewport.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);

		treeMouseListen();// 右击监听
		setPreferedColumnWidth();
    
	}

	/**
	 * 向表格添加数据行
	 * 
	 * @param data
	 */
	private static void addMessageRowForSending(Vector data) {
		// Inserting at index getRowCount() puts the row last, and the vector's elements fill the
		// columns in order.
		int row = model.getRowCount();
		model.insertRow(row, data);
	}

	public static void addMessageRowForSended(Vector data) {
		int row = model.getRowCount();
		model.insertRow(row, data);
	}

	public static void removeRow(int row) {
		model.removeRow(row);
	}

	/**
	 * 根据JTree选择刷新表格
	 * 
	 * @param mission
	 *            任务名
	 */
	public static void refreshTable(String mission, String path, String node) {
		// 删除表内先有内容
		int row = model.getRowCount();
		// Removes index 0 once per original row, because each removal shifts the remaining rows
		// up; removing index i instead would skip every other row.
		for (int i = 0; i < row; i++) {
			model.removeRow(0);
		}
		// Returning here leaves the table empty with the previous column set still in place.
		if (path == null) {
			return;
		}
		// Only four node values are handled; any other value leaves the cleared table with its old
		// columns.
		if (node.equals("sendfiles")) {// "已发送文件"节点被选择

			String[] columnNames = { "序号", "任务名", "文件名", "文件类型", "文件大小", "目的IP地址",
					"目的端口号", "目的文件夹", "本地文件夹", "更新时间", "发送时间", "状态" };
			model.setColumnIdentifiers(columnNames);
			// The destination IP comes from the link named by path, and the destination folder
			// from the mission's settings.
			String destIP = LinkOperation.loadLink(path).getProperty("DestIP");
			String destPath = MissionOperation.loadMission(mission)
					.getProperty("DestPath");
			// A trailing slash is added, so a folder given as "in" or "in/" looks up the same
			// records.
			if (!destPath.endsWith("/"))
				destPath = destPath + "/";

			Vector tableData = RecordOperation.getTableData(destIP, destPath,
					new Date());
			int startIndex = 0;
			// At most the last 5000 records are shown: with 7200 records startIndex is 2200, so
			// rows 2200 to 7199 are added.
			if (tableData.size() > 5000) {
				startIndex = tableData.size() - 5000;
			}
			for (int i = startIndex; i < tableData.size(); i++) {
				addMessageRowForSended((Vector) tableData.elementAt(i));
			}
			SendFrame.fitTableColumns();
		} else if (node.equals("files")) {
			String[] columnNames = { "任务名", "使用链路名", "目的文件夹", "本地路径", "文件大小",
					"更新时间", "发送时间", "不符合发送条件备份", "状态" };
			model.setColumnIdentifiers(columnNames);
			// If the mission file does not exist no row is added, but the columns are still
			// swapped and fitted.
			File missionFile = new File("config/missions/" + mission);
			if (missionFile.exists()) {
				Properties p = new Properties();// 文件的内容以键值对的形式存在
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(missionFile);
					p.load(fis);
					fis.close();
				} catch (IOException ex) {// IO异常显示部异常信息
					System.out.println("IOException:" + ex.getMessage());
					// On a read failure the method returns before the columns are fitted.
					return;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {

						}
					}
				}
				
				String destPath = p.getProperty("DestPath");
				String missionName = p.getProperty("MissionName");
				String linkNames = p.getProperty("LinkNames");
				String localPath = p.getProperty("LocalPath");

				String fileSize = p.getProperty("FileSize");
				String lastModify = p.getProperty("LastModify");
				String sendingTime = p.getProperty("SendingTime");
				String notSend = p.getProperty("NotSendPath");
				String status = p.getProperty("Status");
				// Properties.load on a byte stream decodes as ISO-8859-1, so turning the text back
				// into those bytes and decoding them as GB2312 recovers paths stored in that
				// encoding. Values for which StartThread.isHasUnicode returns true are left as
				// they are, and only the in-memory Properties is updated.
				try {
					if (localPath != null && !localPath.equals("")
							&& !StartThread.isHasUnicode(localPath)) {
						localPath = new String(localPath.getBytes("ISO-8859-1"),
								"GB2312");
						p.setProperty("LocalPath", localPath);
					}
					if (destPath != null && !destPath.equals("")
							&& !StartThread.isHasUnicode(destPath)) {
						destPath = new String(destPath.getBytes("ISO-8859-1"),
								"GB2312");
						p.setProperty("DestPath", destPath);
					}
				} catch (UnsupportedEncodingException ex) {
					System.out.println("UnsupportedEncodingException:" + ex.toString());
				}
				// Backslashes become forward slashes for display, so C:\data\out is shown as
				// C:/data/out.
				if (localPath != null)
					localPath = localPath.replace('\\', '/');
				if (destPath != null)
					destPath = destPath.replace('\\', '/');
				
				// Element order must match the nine column names set above.
				Vector data = new Vector();
				data.addElement(missionName);
				data.addElement(linkNames);
				data.addElement(destPath);
				data.addElement(localPath);
				data.addElement(fileSize);
				data.addElement(lastModify);
				data.addElement(sendingTime);
				data.addElement(notSend);
				data.addElement(status);
				addMessageRowForSending(data);

			}
			SendFrame.fitTableColumns();
		} else if (node.equals("links")) {
			String[] columnNames = { "链路名", "使用隧道", "目的IP", "目的端口",
					"隧道定期检查周期（秒）", "状态", " 任务" };
			model.setColumnIdentifiers(columnNames);// 链路列表
			// In this branch path names the link file, and the mission name fills the last column.
			File linkFile = new File("config/links/" + path);
			
			if (linkFile.exists()) {
				Vector data = new Vector();
				Properties p = new Properties();// 文件的内容以键值对的形式存在
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(linkFile);
					p.load(fis);
					fis.close();
				} catch (IOException ex) {// IO异常显示部异常信息
		            System.out.println("IOException:" + ex.getMessage());
		            return;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {

						}
					}
				}
				String linkName = p.getProperty("LinkName");
				String tunnelName = p.getProperty("TunnelName");
				String destIP = p.getProperty("DestIP");
				String destPort = p.getProperty("DestPort");
				String testTime = p.getProperty("TestTime");
				String status = p.getProperty("Status");
				data.addElement(linkName);
				data.addElement(tunnelName);
				data.addElement(destIP);
				data.addElement(destPort);
				data.addElement(testTime);
				data.addElement(status);
				data.addElement(mission);
				
				addMessageRowForSending(data);
			} else {
				// A missing link file is logged, then MissionOperation.deleteLink is asked to drop
				// it from the mission. When that succeeds the receive tree is rebuilt; otherwise
				// the message reports that the mission's only link is missing. Status lines reach
				// the window only when Application.hasWin is set.
				String status = "链路文件[" + path + "]不存在。重新加载树结构";
				if(Application.hasWin){
					SendFrame.appendStatus(mission, status ,3);
				}
				SystemLogThread.addLog(status, path);
				if (MissionOperation.deleteLink(path, mission)) {
					status = "任务[" + mission + "]的树结构已刷新！"; 
					if(Application.hasWin){
						SendFrame.appendStatus(mission, status ,4);
					}	
					ReceiveFileTree.freshTree();
				} else {
					status = "任务[" + mission + "]仅有的链路" + path	+"不存在,无法刷新。请检查链路配置！";
					if(Application.hasWin){
						SendFrame.appendStatus(mission, status ,3);
					}	
				}
			}
			SendFrame.fitTableColumns();
		}else if(node.equals("readyFiles")){
			String[] columnNames = { "任务名", "使用链路名", "目的文件夹", "本地路径", "文件大小",
					"更新时间", "发送时间", "不符合发送条件备份", "状态" };
			model.setColumnIdentifiers(columnNames);//"等待发送"列表
			// Adds one row per readable entry under config/missions/, in listFiles order; an
			// unreadable file is reported and skipped with continue.
			File dir = new File("config/missions/");
			if (dir.exists()) {
				File[] files = dir.listFiles();
				for(int i=0;i<files.length;i++){

					Properties p = new Properties();// 文件的内容以键值对的形式存在
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(files[i]);
						p.load(fis);
						fis.close();
					} catch (IOException ex) {// IO异常显示部异常信息
						System.out.println("IOException:" + ex.getMessage());
						continue;
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {

							}
						}
					}
					String destPath = p.getProperty("DestPath");
					String missionName = p.getProperty("MissionName");
					String linkNames = p.getProperty("LinkNames");
					String localPath = p.getProperty("LocalPath");

					String fileSize = p.getProperty("FileSize");
					String lastModify = p.getProperty("LastModify");
					String sendingTime = p.getProperty("SendingTime");
					String notSend = p.getProperty("NotSendPath");
					String status = p.getProperty("Status");
					System.out.println(status);
					try {
						if (localPath != null && !localPath.equals("")
								&& !StartThread.isHasUnicode(localPath)) {
							localPath = new String(localPath.getBytes("ISO-8859-1"),
									"GB2312");
							p.setProperty("LocalPath", localPath);
						}
						if (destPath != null && !destPath.equals("")
								&& !StartThread.isHasUnicode(destPath)) {
							destPath = new String(destPath.getBytes("ISO-8859-1"),
									"GB2312");
							p.setProperty("DestPath", destPath);
						}
					} catch (UnsupportedEncodingException ex) {
						System.out.println("UnsupportedEncodingException:" + ex.toString());
					}
					if (localPath != null)
						localPath = localPath.replace('\\', '/');
					if (destPath != null)
						destPath = destPath.replace('\\', '/');
					Vector data = new Vector();
					data.addElement(missionName);
					data.addElement(linkNames);
					data.addElement(destPath);
					data.addElement(localPath);
					data.addElement(fileSize);
					data.addElement(lastModify);
					data.addElement(sendingTime);
					data.addElement(notSend);
					data.addElement(status);
					addMessageRowForSending(data);
				}
			}
			SendFrame.fitTableColumns();
		}
	}
	
	/**
	 * 清除表格
	 * */
	public synchronized static void clearTable() {
		// 删除表内先有内容

		int row = model.getRowCount();
		// synchronized static locks the DetailTable class while it uses the same front-removal
		// loop as refreshTable.
		for (int i = 0; i < row; i++) {
			model.removeRow(0);
		}
	}

	/**
	 * 说明：树右击监听 参数：无
	 * 
	 * @return 无
	 */
	public void treeMouseListen() {
		// Every click reads the selected row first. A right click shows PopMenu at the pointer
		// only while a row is selected, with the table as the menu's source.
		this.addMouseListener(new MouseAdapter() {// 当表格选择后，右击有外放菜单
			public void mouseClicked(MouseEvent e) {
				int row = ((DetailTable)e.getSource()).getSelectedRow();
				if (e.getButton() == RIGHTKEY) {
					if(row != -1){
						PopMenu menu1 = new PopMenu(e.getSource());
						menu1.show((DetailTable) e.getSource(), e.getX(),e.getY());
						
						
					}
					
				} else if (row != -1) {
					((DetailTable) e.getSource()).getValueAt(row, 5).toString();

				}
			}
		});
	}
 

	/**
	 * Width is the larger of the header and the widest cell plus the intercell gap, clamped to
	 * 65..500. For example, header 40, widest cell 120 and gap 1 give 121; a widest cell of 30
	 * gives 41, which is raised to 65; a widest cell of 700 gives 500.
	 */
	public int getPreferredWidthForColumn(TableColumn col) {
		// 一次刷新列的宽度
		int chw = columnHeaderWidth(col);
		int wcw = widestCellInColumn(col);
		
		int pw = (chw > wcw) ? chw : wcw;
		
		pw += getIntercellSpacing().width;
		
		pw = (pw < MIN_COLUMN_WIDTH) ? MIN_COLUMN_WIDTH : pw;
		pw = (pw > MAX_COLUMN_WIDTH) ? MAX_COLUMN_WIDTH : pw;
		return pw;
	}

	private int columnHeaderWidth(TableColumn col) {
		
		// A column without its own header renderer uses the header's default renderer, and a null
		// component yields MIN_COLUMN_WIDTH.
		TableCellRenderer renderer = col.getHeaderRenderer();
		if (renderer == null) {
			renderer = getTableHeader().getDefaultRenderer();
		}
		Component comp = renderer.getTableCellRendererComponent(this, col
				.getHeaderValue(), false, false, 0, 0);
		return (comp == null) ? MIN_COLUMN_WIDTH : comp.getPreferredSize().width;
	} 

	private int widestCellInColumn(TableColumn col) {
		
		// Renderers are looked up by view column, so the model index is converted first. With no
		// rows the result is 0, which leaves the header width to decide.
		int c = convertColumnIndexToView(col.getModelIndex());
		int width = 0;
		int maxw = 0;
		for (int r = 0; r < getRowCount(); r++) {
			TableCellRenderer renderer = getCellRenderer(r, c);
			// Rows without a renderer are printed and skipped.
			if (renderer == null) {
				System.out.println("null renderer in column: " + c + "row:"+ r);
			} else {
				Component comp = renderer.getTableCellRendererComponent(this,
						getValueAt(r, c), false, false, r, c);
				 width = comp.getPreferredSize().width;
				 
				 
				 
				 maxw = (width > maxw) ? width : maxw;
			}
		}

		return maxw;
	}

	/**
	 * 调整表格每列宽度
	 */
	public void setPreferedColumnWidth() {

		// Adds 50 pixels after clamping, so final widths fall between 115 and 550.
		Enumeration columns = getColumnModel().getColumns();
		while (columns.hasMoreElements()) {
			TableColumn thisColumn = (TableColumn) columns.nextElement();
			thisColumn.setPreferredWidth(getPreferredWidthForColumn(thisColumn)+50);
		}
	}

	public SendFrame getFrame() {
		return frame;
	}

	public void setFrame(SendFrame frame) {
		this.frame = frame;
	}
}
