/*
 * Renders each list entry with this one reused label, setting its text, font and colours on every
 * call.
 */
package stonewall.menu;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * CustomList的列表项渲染器
 */
public class MyCellRenderer extends JLabel implements ListCellRenderer {
	public MyCellRenderer() {
		// A JLabel paints no background unless it is opaque, so the colours set below would not
		// show without this.
		setOpaque(true);
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// A null value shows as an empty label instead of throwing.
		setText(value == null ? "" : value.toString());
		setFont(list.getFont());
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		return this;
	}
}
