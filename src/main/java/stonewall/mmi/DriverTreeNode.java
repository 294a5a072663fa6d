/*
 * Tree node for a drive's root file, built exactly like a FileTreeNode.
 */
package stonewall.mmi;

import java.io.File;

/**
 * 树的盘符节点
 *
 */
public class DriverTreeNode extends FileTreeNode{
	public DriverTreeNode(File file){
		super(file);
	}
}
