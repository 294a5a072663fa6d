/*
 * Local file tree of the sending window that turns mouse gestures on file nodes into SendFrame
 * state. Dragging sets a copy cursor and the frame's dragged flag, releasing resets the cursor and
 * sets the released flag, and a right click opens PopMenu. send builds a SendMessage for the file
 * selected in the frame's send tree and opens the mission dialog, while refreshTreeNode re-reads a
 * parent folder so new subfolders appear. The frame passed in must be a SendFrame, because the
 * constructor casts it.
 */
package stonewall.mmi;

import java.awt.Cursor;
import java.awt.Robot;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import stonewall.datasource.SendMessage;
import stonewall.runApps.Application;
import stonewall.util.ShowCustomDialog;

/**
 * 树的子类，主要实现右击和拖动事件。发送端的本地文件树
 *
 */
@SuppressWarnings("serial")
public class LocalFileTree extends JFileTree {
	private final int RIGHTKEY = MouseEvent.BUTTON3;
	private SendFrame frame;

	/**
	 * JFileTree子类构造函数
	 * 
	 * @param frame
	 */
	public LocalFileTree(JFrame frame) {
		// Selection is limited to one node, which the listeners below rely on when they read
		// getSelectionPath.
		super(new AllFileFilter());
		this.frame = (SendFrame) frame;
		setShowsRootHandles(true);
		TreeSelectionModel seleModel = getSelectionModel();
		seleModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeMouseListen();
		treeMouseMove();
	}

	/**
	 * 说明：本地树右键点击事件，提供外放菜单 参数：无
	 * 
	 * @return 无
	 */
	public void treeMouseListen() {
		this.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				frame.setReleased(true);
				
				Robot ro;
				try {
					ro = new Robot();
					// The screen position of the release is the tree's screen origin plus the
					// event offset. The pointer is moved one pixel right and back, which produces
					// motion at that point. Robot failures such as AWTException are printed and
					// ignored.
					int x = (int) ((JTree)e.getSource()).getLocationOnScreen().getX()+e.getX();
					int y = (int) ((JTree)e.getSource()).getLocationOnScreen().getY()+e.getY();
					ro.mouseMove(x+1, y);
					ro.mouseMove(x, y);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == RIGHTKEY) {
					TreeSelectionModel selemodel = getSelectionModel();

					// The menu appears only when the selected node is a JFileTree.FileNode,
					// whatever node the click lands on.
					if (!selemodel.isSelectionEmpty()) {
						TreePath path = selemodel.getSelectionPath();
						Object theNode = path != null ? path
								.getLastPathComponent() : null;
						if (theNode != null
								&& theNode instanceof JFileTree.FileNode) {	
							PopMenu menu1 = new PopMenu(e.getSource());
							menu1.show((JTree) e.getSource(), e.getX(), e
									.getY());
						}
					}
				}
			}
		});
	}

	/**
	 * 说明：本地树拖动事件，设置拖动图标 参数：无
	 * 
	 * @return 无
	 */
	public void treeMouseMove() {
		
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				
				TreeSelectionModel selemodel = getSelectionModel();
				
				// Each drag event with a FileNode selected sets the copy-drop cursor and the
				// dragged flag again.
				if (!selemodel.isSelectionEmpty()) {
					TreePath path = selemodel.getSelectionPath();
					Object theNode = path != null ? path
							.getLastPathComponent() : null;
					if (theNode != null
							&& theNode instanceof JFileTree.FileNode) {			

							frame.setCursor(DragSource.DefaultCopyDrop);
							frame.setDraged(true);
						
					}
				}
			}
		});
	}

	/**
	 * 说明：本地树右击菜单调用,在已安装链路的情况下弹出发送任务配置对话框 参数：无
	 * 
	 * @return 无
	 */
	public void send() {
		File file = frame.getSendTree().getSelectFile();

		// With no links configured only a message is shown. Otherwise the file goes into a
		// SendMessage with three empty strings, is stored on the frame, and MissionConfigUDP is
		// shown.
		if (Application.links.isEmpty()) {
			ShowCustomDialog.showMessageDialog(new JFrame(), "请在配置链路后，在配置任务！");
		} else {

			SendMessage message = new SendMessage("", "", "", file);
			frame.setMessage(message);
			MissionConfigUDP conf = new MissionConfigUDP(frame,
					"任务设定UDP", true, message);
			conf.setVisible(true);
		}
	}

	/**
	 * 刷新本地树节点，防止新建子文件夹后不能显示
	 * */
	public void refreshTreeNode() {
		TreeSelectionModel selemodel = getSelectionModel();
		if (!selemodel.isSelectionEmpty()) {
			TreePath path = selemodel.getSelectionPath();
			Object theNode = path != null ? path.getLastPathComponent() : null;
			if (theNode != null && theNode instanceof JFileTree.FileNode) {
				// The parent, not the selected node, is re-read. Only a parent that was already
				// explored is reset and explored again, then reported through nodeStructureChanged
				// so the tree redraws its children.
				Object node = ((FileNode) theNode).getParent();
				if (node instanceof FileNode
						&& ((JFileTree.FileNode) node).isExplored()) {
					((FileNode) node).setExplored(false);
					DefaultTreeModel model = (DefaultTreeModel) getModel();
					((FileNode) node).explore();
					model.nodeStructureChanged((FileNode) node);
				}
			}
		}
	}
}
