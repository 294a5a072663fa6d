/*
 * Tree node whose user object is the File given at construction.
 */
package stonewall.mmi;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 树的文件节点，保存对应的文件
 */
public class FileTreeNode extends DefaultMutableTreeNode {
	public FileTreeNode(File file) {
		super(file);
	}
}
