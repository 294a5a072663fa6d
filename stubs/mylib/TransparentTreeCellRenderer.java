// Stand-in for the maker's mylib library: a tree cell renderer without an opaque background.
package mylib;

import java.awt.Color;

import javax.swing.tree.DefaultTreeCellRenderer;

public class TransparentTreeCellRenderer extends DefaultTreeCellRenderer
{

	public TransparentTreeCellRenderer()
	{
		super();
		setOpaque(false);
		// 未选中的节点不画背景,让树的背景透出来
		setBackgroundNonSelectionColor(new Color(0, 0, 0, 0));
	}
}
