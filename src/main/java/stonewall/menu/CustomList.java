/*
 * A JList that, when constructed, installs a MyCellRenderer and an empty DefaultListModel, both
 * kept in fields so callers can add entries.
 */
package stonewall.menu;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public class CustomList extends JList{
	MyCellRenderer render;
	DefaultListModel listModel;
	
	public CustomList(){
	    try{
			init();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void init(){
		render = new MyCellRenderer();
		listModel = new DefaultListModel();
		this.setCellRenderer(render);
		this.setModel(listModel);
	}
}
