/*
 * Adds nothing to DefaultMutableTreeNode; the given object becomes the node's user object.
 */
package stonewall.mmi;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 发送端树中的“待发送文件”节点
 */
public class NetTreeNode extends DefaultMutableTreeNode {
	public NetTreeNode(Object name) {
		super(name);
	}
}
