/*
 * Draws tree cells with the parent renderer's label, then swaps the icon according to the class of
 * the node shown at that row. Computer, files, network and path nodes each get their own icon from
 * the shared icon holder; any other node keeps the parent's icon. Every cell also gets its value
 * text as a tooltip and is left non-opaque.
 */
package stonewall.mmi;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import mylib.TransparentTreeCellRenderer;

import stonewall.util.myUtil;

/**
 * 此类为计算机名树和文件路径树制定自定义的渲染器
 */
public class CustomTreeCellRenderer extends TransparentTreeCellRenderer {

    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        JLabel renderer = (JLabel) super.getTreeCellRendererComponent(tree,
                value, sel, expanded, leaf, row, hasFocus);

        // The node is looked up from the row rather than taken from value; if the row has no path,
        // no icon is replaced.
        TreePath path = tree.getPathForRow(row);
        Object theNode = path != null ? path.getLastPathComponent() : null;
        if (theNode != null) {
            if (theNode instanceof ComputerTreeNode) {
                renderer.setIcon(myUtil.computerIcon);
            } else if (theNode instanceof FilesTreeNode) {
                renderer.setIcon(myUtil.filesIcon);
            } else if (theNode instanceof NetTreeNode) {
                renderer.setIcon(myUtil.netIcon);
            } else if (theNode instanceof PathTreeNode) {
                renderer.setIcon(myUtil.pathIcon);
            }
        }

        renderer.setToolTipText(value.toString());
        // Non-opaque so the label paints no background of its own.
        renderer.setOpaque(false);
        return renderer;
    }

}
