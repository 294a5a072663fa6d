/*
 * Adds nothing to DefaultMutableTreeNode; the given path object becomes the user object.
 */
package stonewall.mmi;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 发送端树中任务节点下的链路(路径)节点
 */
public class PathTreeNode extends DefaultMutableTreeNode {
	public PathTreeNode(Object path) {
		super(path);
	}
}
