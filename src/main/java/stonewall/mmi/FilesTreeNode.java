/*
 * DefaultMutableTreeNode subtype whose user object is the given name; no added behavior.
 */
package stonewall.mmi;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 用于发送端树的一级节点，如任务名节点，已发送文件节点,等待发送文件节点等
 *
 */
public class FilesTreeNode extends DefaultMutableTreeNode {
	public FilesTreeNode(Object name){
		super(name);
	}
}
