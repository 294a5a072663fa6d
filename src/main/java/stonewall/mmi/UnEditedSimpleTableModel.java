/*
 * Table model whose cells all report as not editable by the user.
 */
package stonewall.mmi;

import javax.swing.table.DefaultTableModel;

/**
 * 不可编辑的表格Model
 */

public class UnEditedSimpleTableModel extends DefaultTableModel {
	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
