/*
 * Builds a lazily loaded tree of the local file system. A hidden root holds one FileNode per
 * filesystem root, and each FileNode lists its children only when it is first expanded. The
 * will-expand listener calls explore on an unexplored node, then tells the model that its
 * structure changed so the view shows the new children. The filter passed to the constructor is
 * handed down to every node and decides which files appear.
 */
package stonewall.mmi;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 本地磁盘文件树：根为各盘符，节点展开时才列出其下的文件
 */
@SuppressWarnings("serial")
public class JFileTree extends JTree {

	public JFileTree(FileFilter filter) {
		super(new DefaultTreeModel(createRoot(filter)));
		// The root is only a container, so hiding it shows the drive roots as the top-level
		// entries.
		setRootVisible(false);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				// An already explored node is not listed again, so each folder is read at most
				// once until its explored flag is cleared.
				if (node instanceof FileNode && !((FileNode) node).isExplored()) {
					((FileNode) node).explore();
					((DefaultTreeModel) getModel()).nodeStructureChanged((FileNode) node);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
	}

	/**
	 * 不显示的根节点，其下为File.listRoots()的各个盘符
	 */
	private static DefaultMutableTreeNode createRoot(FileFilter filter) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("我的电脑");
		File[] roots = File.listRoots();
		if (roots != null) {
			for (int i = 0; i < roots.length; i++) {
				root.add(new FileNode(roots[i], filter));
			}
		}
		return root;
	}

	/**
	 * 得到当前选中的文件，未选中文件时返回null
	 */
	public File getSelectFile() {
		TreePath path = getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof FileNode) {
			// The cast holds because each FileNode is built with a File.
			return (File) ((FileNode) path.getLastPathComponent()).getUserObject();
		}
		return null;
	}

	/**
	 * 文件节点，子节点在explore()时才建立
	 */
	public static class FileNode extends DefaultMutableTreeNode {
		private boolean explored = false;
		private FileFilter filter;

		public FileNode(File file, FileFilter filter) {
			super(file);
			this.filter = filter;
		}

		/**
		 * 文件夹在展开前也显示为可展开
		 */
		public boolean isLeaf() {
			// Deciding by isDirectory rather than by child count lets an unexplored folder, which
			// has no children yet, show an expand handle; an empty folder also shows one.
			return !((File) getUserObject()).isDirectory();
		}

		public boolean isExplored() {
			return explored;
		}

		public void setExplored(boolean explored) {
			this.explored = explored;
		}

		/**
		 * 按过滤器列出子文件，重新建立子节点
		 */
		public void explore() {
			if (explored) {
				return;
			}
			// If setExplored(false) was called, this drops the old children so a second listing
			// does not duplicate them.
			removeAllChildren();
			// listFiles returns null for an unreadable folder or an I/O error, which leaves the
			// node empty but marked as explored.
			File[] files = ((File) getUserObject()).listFiles(filter);
			if (files != null) {
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					add(new FileNode(files[i], filter));
				}
			}
			explored = true;
		}

		/**
		 * 显示文件名，盘符显示其路径
		 */
		public String toString() {
			File file = (File) getUserObject();
			// A filesystem root has no parent and an empty name, so its path is shown instead: C:\
			// shows as C:\, while C:\docs shows as docs.
			if (file.getParentFile() == null) {
				return file.getPath();
			}
			return file.getName();
		}
	}

	/**
	 * 接受所有文件
	 */
	public static class AllFileFilter implements FileFilter {
		public boolean accept(File file) {
			return true;
		}
	}
}
