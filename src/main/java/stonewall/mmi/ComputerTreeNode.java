/*
 * Marks computer entries in the tree by class, so the renderer can give them the computer icon.
 */
package stonewall.mmi;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 此文件下载内容计算机名树中的各节点
 */
public class ComputerTreeNode extends DefaultMutableTreeNode {
    public ComputerTreeNode(Object obj) {
        super(obj);
    }
}
