/*
 * Shows destination missions as two mirrored branches, pending files and sent files, under a
 * hidden blank root; each branch holds computer nodes with path nodes beneath them. The static
 * freshTree rebuilds both branches from the mission property files through createNode and the find
 * helpers, and every instance shares the same static nodes and model. A mouse move completes a
 * drag from the local file tree: the frame's flags signal the drop, a SendMessage is stored on the
 * frame and a MissionConfigUDP dialog is shown. A mouse release on the selection opens a pop-up
 * menu or refreshes DetailTable.
 */
package stonewall.mmi;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import stonewall.datasource.SendMessage;
import stonewall.sender.MissionOperation;

/**
 * 接收端文件树：
 * 1.根据任务配置目录构造/刷新接收端文件树 2.拖放文件到树节点时弹出UDP任务设定对话框
 * 3.右键弹出菜单 4.左键点击时刷新状态数据表
 */

public class ReceiveFileTree extends JTree {
	/**
	 * Owning window: it holds the drag and release flags, the local file tree and the current
	 * SendMessage that the drop handler reads and writes.
	 */
	private SendFrame frame = null;
	// 保存当前选中的节点
	private Object selectNode = null;
	/**
	 * These branch roots are static, so every ReceiveFileTree instance and all static helpers
	 * share one set of nodes.
	 */
	private static NetTreeNode root1 = new NetTreeNode("待发送文件");
	private static FilesTreeNode root2 = new FilesTreeNode("已发送文件");
	private static DefaultMutableTreeNode root = new DefaultMutableTreeNode("");

	/**
	 * Created in the constructor; freshTree and createNode use it, so they must not run before a
	 * ReceiveFileTree has been built.
	 */
	private static DefaultTreeModel model = null;
	private int LEFTKEY = MouseEvent.BUTTON1;
	private int RIGHTKEY = MouseEvent.BUTTON3;
	/**
	 * The most recently constructed instance, which the static expandAll needs because it has no
	 * instance of its own.
	 */
	private static ReceiveFileTree tree = null;

	public ReceiveFileTree(JFrame frame) {
		this.frame = (SendFrame) frame;
		tree = this;
		// The two branch roots are inserted once here; freshTree then detaches and reinserts them
		// on every refresh.
		model = new DefaultTreeModel(root);
		model.insertNodeInto(root1, root, 0);
		model.insertNodeInto(root2, root, 1);
		freshTree();
		this.setModel(model);
		this.setRootVisible(false);
		this.setShowsRootHandles(true);
		this.setRowHeight(18);
		CustomTreeCellRenderer renderer = new CustomTreeCellRenderer();
		this.setCellRenderer(renderer);
		treeMouseMove();
		treeMouseListen();
	}

	/**
	 * Reads MissionName and the comma-separated LinkNames from each mission file under
	 * config/missions/; for example, LinkNames "a,b" gives path nodes a and b under that mission's
	 * computer node in both branches.
	 */
	public static void freshTree() {
		/* 根据任务配置目录下的属性文件内容刷新接收端文件树 */
		root1.removeAllChildren();
		// Detaching and reinserting the emptied roots makes the model fire remove and insert
		// events, which removeAllChildren on a node does not do by itself.
		model.removeNodeFromParent(root1);
		root2.removeAllChildren();
		model.removeNodeFromParent(root2);
		model.insertNodeInto(root1, root, 0);
		model.insertNodeInto(root2, root, 1);
		File path = new File("config/missions/");
		if (path.exists()) {
			File[] missions = path.listFiles();
			Properties p;
			String missionName;
			for (int i = 0; i < missions.length; i++) {
				p = MissionOperation.loadMission(missions[i]);
				missionName = p.getProperty("MissionName");
				String[] linkName = p.getProperty("LinkNames").split(",");
				for (int j = 0; j < linkName.length; j++) {
					createNode(missionName, linkName[j]);
				}
			}
			// Skipped when the directory is absent, which leaves both branches empty.
			expandAll();
		}
	}

	public static void expandAll() {
		TreePath treePath = new TreePath(root);
		tree.expandPath(treePath);
		expandAll(tree, treePath, true);
	}

	/**
	 * Recurses depth-first, handling each child path before its parent, so nodes are expanded from
	 * the leaves upward.
	 */
	private static void expandAll(JTree tree, TreePath parent, boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * A mouse move that arrives while the frame's drag and release flags are both set is treated
	 * as the end of a drop from the local tree. The flags are cleared first so the drop is handled
	 * only once.
	 */
	public void treeMouseMove() {
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				System.out.println("====================== mouseDragged!");

			}

			public void mouseMoved(MouseEvent e) {
				if (frame.isDraging() && frame.isReleasing()) {
					System.out.println("======================1");
					frame.setDraged(false);
					frame.setReleased(false);

					TreePath path2;
					// The drop target is the node under the pointer, not the selected node.
					path2 = ((JTree) e.getSource()).getPathForLocation(
							e.getX(), e.getY());
					if (path2 != null) {
						selectNode = path2.getLastPathComponent();
						if (selectNode != null) {
							if (selectNode instanceof NetTreeNode) {
								// 得到本地树上被选中的文件的路径
								File file = frame.getSendTree()
										.getSelectFile();
								// 得到对话框数据内容
								SendMessage message = new SendMessage("",
										"7777", "", file);
								frame.setMessage(message);
								MissionConfigUDP conf = new MissionConfigUDP(
										frame, "任务设定UDP", true, message);
								conf.setVisible(true);
							} else if (selectNode instanceof ComputerTreeNode) {
								// 得到本地树上被选中的文件的路径
								File file = frame.getSendTree()
										.getSelectFile();
								// 得到对话框数据内容
								SendMessage message = new SendMessage("",
										"7777", "", file);
								frame.setMessage(message);
								MissionConfigUDP conf = new MissionConfigUDP(
										frame, "任务设定UDP", true, message);
								conf.setVisible(true);
							} else if (selectNode instanceof PathTreeNode) {
								String path1 = ((PathTreeNode) selectNode)
										.getUserObject().toString();
								// 得到本地树上被选中的文件的路径
								File file = frame.getSendTree()
										.getSelectFile();

								// 新建对话框内容实例
								SendMessage message = new SendMessage("",
										"7777", path1, file);
								frame.setMessage(message);

								// 弹出对话框
								MissionConfigUDP conf = new MissionConfigUDP(
										frame, "任务设定UDP", true, message);
								conf.setVisible(true);
							}
						}
					}
					// The tree is rebuilt after every handled drop, including a drop over empty
					// space.
					freshTree();
				}

			}

		});
	}

	/**
	 * Acts on the selection when the mouse is released. The right button opens PopMenu only for
	 * nodes in the pending branch; the left button refreshes DetailTable with a mode string chosen
	 * by node type and branch.
	 */
	public void treeMouseListen() {
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				TreeSelectionModel selemodel = getSelectionModel();
				if (selemodel.isSelectionEmpty()) {
					// nothing to do
				} else {
					Object theNode;
					TreePath path1;
					path1 = selemodel.getSelectionPath();
					theNode = ((path1 != null) ? path1.getLastPathComponent()
							: null);
					if (theNode != null) {
						if (e.getButton() == RIGHTKEY) {
							if (theNode instanceof ComputerTreeNode) {
								TreeNode parent = ((ComputerTreeNode) theNode)
										.getParent();
								if (parent instanceof FilesTreeNode) {

								} else if (parent instanceof NetTreeNode) {
									// 在待发送目录中右键点击弹出菜单
									PopMenu menu1 = new PopMenu(e.getSource());
									menu1.show((JTree) e.getSource(),
											e.getX(), e.getY());
								}
							} else if (theNode instanceof PathTreeNode) {
								// A path node's grandparent is the branch root, because path nodes
								// sit one level under a computer node.
								TreeNode parent = ((PathTreeNode) theNode)
										.getParent().getParent();
								if (parent instanceof FilesTreeNode) {

								} else if (parent instanceof NetTreeNode) {
									// 在待发送目录中右键点击弹出菜单
									PopMenu menu1 = new PopMenu(e.getSource());
									menu1.show((JTree) e.getSource(),
											e.getX(), e.getY());
								}
							}
						} else if (e.getButton() == LEFTKEY) {
							if (theNode instanceof NetTreeNode) {
								String readyFile = ((NetTreeNode) theNode)
										.getUserObject().toString();
								// Clicking the pending root lists its own label with mode
								// readyFiles.
								DetailTable.refreshTable(readyFile, "",
										"readyFiles");
							}
							if (theNode instanceof ComputerTreeNode) {
								String mission = ((ComputerTreeNode) theNode)
										.getUserObject().toString();
								System.out.println(mission);
								TreeNode grand = ((ComputerTreeNode) theNode)
										.getParent();
								// A left click on a computer node in the sent branch does nothing.
								if (grand instanceof NetTreeNode) {
									DetailTable.refreshTable(mission, "",
											"files");
								}
							}
							if (theNode instanceof PathTreeNode) {
								ComputerTreeNode parent = (ComputerTreeNode) ((PathTreeNode) theNode)
										.getParent();
								TreeNode grand = ((PathTreeNode) theNode)
										.getParent().getParent();
								String mission = parent.getUserObject()
										.toString();
								String path = ((PathTreeNode) theNode)
										.getUserObject().toString();
								// The same path name gives mode sendfiles in the sent branch and
								// mode links in the pending branch.
								if (grand instanceof FilesTreeNode) {
									DetailTable.refreshTable(mission, path,
											"sendfiles");
								} else if (grand instanceof NetTreeNode) {
									DetailTable.refreshTable(mission, path,
											"links");
								}
							}
						}
					}
				}
			}
		});
	}

	public void setSelectNode(Object obj) {
		selectNode = obj;
	}

	/**
	 * Keeps both branches mirrored by creating each computer and path node twice, once under each
	 * root, always at index 0, so the latest added appears first. A path already present under
	 * that computer in the pending branch is skipped, which also keeps the duplicate out of the
	 * sent branch.
	 */
	private static void createNode(String compName, String pathName) {
		/*
		 * 遍历待传输列表树，如果包含当前的计算机名，则获得当前计算机节点，并为其添加子节点目录名
		 */
		ComputerTreeNode ctn = findCompNodeInNets(compName);
		if (ctn != null) {
			PathTreeNode ptn = findPathNodeInNets(compName, pathName);
			if (ptn != null) {// 相同路径任务重复
			} else {
				PathTreeNode node3 = new PathTreeNode(pathName);
				PathTreeNode node4 = new PathTreeNode(pathName);
				model.insertNodeInto(node3, findCompNodeInNets(compName), 0);
				// Relies on the sent branch already having the matching computer node; within this
				// class, computer nodes are added only in pairs.
				model.insertNodeInto(node4, findCompNodeInFiles(compName), 0);
			}
		}
		// 如果不包含当前的计算机名，添加计算机节点
		else {
			ComputerTreeNode node1 = new ComputerTreeNode(compName);
			ComputerTreeNode node2 = new ComputerTreeNode(compName);
			model.insertNodeInto(node1, root1, 0);
			model.insertNodeInto(node2, root2, 0);

			PathTreeNode node3 = new PathTreeNode(pathName);
			PathTreeNode node4 = new PathTreeNode(pathName);
			model.insertNodeInto(node3, node1, 0);
			model.insertNodeInto(node4, node2, 0);
		}
	}

	// 在待传输树中找到计算机节点，如果没有返回null
	private static ComputerTreeNode findCompNodeInNets(String compname) {
		ComputerTreeNode node = null;
		// Linear scan comparing each computer node's label; the cast assumes every child of the
		// pending root is a ComputerTreeNode.
		int num = root1.getChildCount(), i;
		for (i = 0; i < num; i++) {
			if (((ComputerTreeNode) root1.getChildAt(i)).getUserObject()
					.toString().equals(compname)) {
				node = (ComputerTreeNode) root1.getChildAt(i);
				break;
			}
		}
		return node;
	}

	// 在待传输树中找到目录节点，如果没有返回null
	private static PathTreeNode findPathNodeInNets(String compname,
			String pathname) {
		PathTreeNode node = null;
		ComputerTreeNode parent = findCompNodeInNets(compname);
		if (parent != null) {
			int num = parent.getChildCount(), i;
			for (i = 0; i < num; i++) {
				if (((PathTreeNode) parent.getChildAt(i)).getUserObject()
						.toString().equals(pathname)) {
					node = (PathTreeNode) parent.getChildAt(i);
					break;
				}
			}
			return node;
		} else {
			return node;
		}
	}

	// 在待传输树的各计算机节点下找到同名的目录节点
	public static Vector<PathTreeNode> findPathNodesInNets(String pathname) {
		Vector<PathTreeNode> nodes = new Vector<PathTreeNode>();
		int num = root1.getChildCount(), i;
		for (i = 0; i < num; i++) {
			String secondNode = ((ComputerTreeNode) root1.getChildAt(i))
					.getUserObject().toString();
			PathTreeNode node = findPathNodeInNets(secondNode, pathname);
			if (node != null) {
				nodes.addElement(node);
			}
		}
		return nodes;
	}

	// 在已传输树中找到计算机子节点
	public static ComputerTreeNode findCompNodeInFiles(String compname) {
		ComputerTreeNode node = null;
		int num = root2.getChildCount(), i;
		for (i = 0; i < num; i++) {
			if (((ComputerTreeNode) root2.getChildAt(i)).getUserObject()
					.toString().equals(compname)) {
				node = (ComputerTreeNode) root2.getChildAt(i);
				break;
			}
		}
		return node;
	}

	// 在已传输树中找到目录子节点，如果没有返回null
	public static PathTreeNode findPathNodeInFiles(String compname,
			String pathname) {
		PathTreeNode node = null;
		ComputerTreeNode parent = findCompNodeInFiles(compname);
		if (parent != null) {
			int num = parent.getChildCount(), i;
			for (i = 0; i < num; i++) {
				if (((PathTreeNode) parent.getChildAt(i)).getUserObject()
						.toString().equals(pathname)) {
					node = (PathTreeNode) parent.getChildAt(i);
					break;
				}
			}
			return node;
		}
		return null;
	}

}
