/*
 * Builds a right-click menu whose items depend on the runtime type of the component it is opened
 * on: a ReceiveFileTree gets a delete item, a LocalFileTree gets a send item, and a DetailTable
 * gets delete, start/pause and modify items chosen by its column count. Item texts and enabled
 * states are fixed from the table's status column when the menu is built, so a new menu is needed
 * to see a changed status. Each handler casts the stored object back to the type that chose its
 * items, then calls RecordOperation, MissionOperation or LinkOperation. Most handlers finish by
 * refreshing DetailTable and ReceiveFileTree.
 */
package stonewall.mmi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import stonewall.datasource.SendMessage;
import stonewall.menu.ConfigLink;
import stonewall.runApps.Application;
import stonewall.sender.AddOnSend;
import stonewall.sender.LinkOperation;
import stonewall.sender.MissionOperation;
import stonewall.sender.RecordOperation;
import stonewall.util.ShowCustomDialog;

public class PopMenu extends JPopupMenu {
  public JMenuItem jMenuItem1 = new JMenuItem();
  public JMenuItem jMenuItem2 = new JMenuItem();
  public JMenuItem jMenuItem3 = new JMenuItem();
  public JMenuItem jMenuItem4 = new JMenuItem();
  public JMenuItem jMenuItem5 = new JMenuItem();
  public JMenuItem jMenuItem6 = new JMenuItem();
  public JMenuItem jMenuItem7 = new JMenuItem();
  public JMenuItem jMenuItem8 = new JMenuItem();
  /**
   * Component the menu was opened on; handlers cast it without checking, so each handler assumes
   * the type that caused its item to be added.
   */
  public Object object;
  public PopMenu(Object object) {
    this.object=object;
    jMenuItem1.setText("删除");
    jMenuItem2.setText("发送");
    jMenuItem3.setText("删除");
    jMenuItem8.setText("删除");
    if (object instanceof ReceiveFileTree) {
      this.add(jMenuItem1);
    }
    else if (object instanceof LocalFileTree) {
      this.add(jMenuItem2);
    }

    else if (object instanceof DetailTable) {
      // Nine columns mean the mission table and seven the link table; any other count prints a
      // message and leaves the menu empty.
      int ColumnCount=((DetailTable)object).getModel().getColumnCount();
     if (ColumnCount==9) { //任务分析表
      // Reads the status in column 8 of the first selected row, so a row must be selected or the
      // array access throws.
      String status=((DetailTable)object).getModel().getValueAt(((DetailTable)object).
          getSelectedRows()[0],8).toString();
       jMenuItem6.setText("修改");
       jMenuItem6.setToolTipText("任务状态为running时，不可修改");
       // Only the exact text "running" turns item 5 into pause and disables editing; any other
       // status offers start and allows editing.
       if (status.equals("running")) {
         jMenuItem5.setText("暂停");
         jMenuItem6.setEnabled(false);
       }
       else {
         jMenuItem5.setText("启动");
         jMenuItem6.setEnabled(true);
       }
       this.add(jMenuItem3);
       this.add(jMenuItem5);
       this.add(jMenuItem6);
     }
     else if (ColumnCount==7) { //链路分析表
       // Link status is read from row 0, column 5, whatever row is selected.
       String status=((DetailTable)object).getModel().getValueAt(0,5).toString();
       jMenuItem7.setText("修改");
       jMenuItem7.setToolTipText("链路状态为true时，不可修改");
       // Only the exact text "false" counts as stopped; every other value offers pause and
       // disables editing.
       if (status.equals("false")) {
         jMenuItem4.setText("启动");
         jMenuItem7.setEnabled(true);
       }
       else {
         jMenuItem4.setText("暂停");
         jMenuItem7.setEnabled(false);
       }
       this.add(jMenuItem8);
       this.add(jMenuItem4);
       this.add(jMenuItem7);
     }
     else System.out.println("error of DetailTable");

    }
    // Listeners are attached to all eight items, but only items added to this menu can be clicked.
    jMenuItem1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem1_actionPerformed(e);
      }
    });
    jMenuItem2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem2_actionPerformed(e);
      }
    });
    jMenuItem3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem3_actionPerformed(e);
      }
    });
    jMenuItem4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem4_actionPerformed(e);
      }
    });
    jMenuItem5.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem5_actionPerformed(e);
      }
    });
    jMenuItem6.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem6_actionPerformed(e);
      }
    });
    jMenuItem7.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem7_actionPerformed(e);
      }
    });
    jMenuItem8.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItem8_actionPerformed(e);
      }
    });
  }

  /**
   * Deletes the selected tree node, its matching node in the files branch, and the backing record
   * or mission, chosen by the node's ancestor type.
   */
  void jMenuItem1_actionPerformed(ActionEvent e) {
    TreeSelectionModel selemodel=((JTree)object).getSelectionModel();
    if (!selemodel.isSelectionEmpty()) {
      TreePath path = selemodel.getSelectionPath();
      Object theNode=null;
      if(path != null) theNode = path.getLastPathComponent();
      if(theNode != null){ //*将被选中的的节点删除
        DefaultTreeModel model = (DefaultTreeModel)((ReceiveFileTree)object).getModel();
        if(theNode instanceof ComputerTreeNode){//*对电脑节点来说
          // The matching node is looked up by the computer node's user-object text, which is also
          // used as the IP below.
          DefaultMutableTreeNode connect = ReceiveFileTree.findCompNodeInFiles(((ComputerTreeNode)theNode).getUserObject().toString());
          if(connect != null){
            connect.removeAllChildren();
            model.removeNodeFromParent(connect);
            // The computer node's parent decides the store: under FilesTreeNode the record is
            // removed with a null path, under NetTreeNode the mission is deleted.
            TreeNode grand=((DefaultMutableTreeNode)theNode).getParent(); //删除节点要用到
            if (grand instanceof FilesTreeNode) {
              String ip = ((ComputerTreeNode)theNode).getUserObject().toString();
              RecordOperation.removeRecord(ip,null);
            }
            else if (grand instanceof NetTreeNode) {
              String ip = ((ComputerTreeNode)theNode).getUserObject().toString();
              MissionOperation.deleteMission(ip);
            }
          }
        }
        else if(theNode instanceof PathTreeNode){//*对路径节点
          // A path node's parent is cast to ComputerTreeNode, so path nodes must sit directly
          // under computer nodes.
          ComputerTreeNode parent = (ComputerTreeNode)((PathTreeNode)theNode).getParent();
          DefaultMutableTreeNode connect = ReceiveFileTree.findPathNodeInFiles(parent.
              getUserObject().toString(),((PathTreeNode)theNode).getUserObject().toString());
          if(connect != null){
            connect.removeAllChildren();
            model.removeNodeFromParent(connect);
            TreeNode grand=((DefaultMutableTreeNode)theNode).getParent().getParent();
            //将查阅数据的链表及任务（/平台）一起删了
            if (grand instanceof FilesTreeNode) {
              ComputerTreeNode p=(ComputerTreeNode)((DefaultMutableTreeNode)theNode).getParent();
              String ip = p.getUserObject().toString();
              String path1=((PathTreeNode)theNode).getUserObject().toString();
              RecordOperation.removeRecord(ip,path1);
            }
            else if (grand instanceof NetTreeNode) {
              ComputerTreeNode p=(ComputerTreeNode)((DefaultMutableTreeNode)theNode).getParent();
              String destIP = p.getUserObject().toString();
              String destPath=((PathTreeNode)theNode).getUserObject().toString();
              MissionOperation.deleteLink(destPath,destIP);
            }
          }
          ((PathTreeNode)theNode).removeAllChildren();
          model.removeNodeFromParent((PathTreeNode)theNode);
        }
        // The table is cleared because it may still show rows for the deleted node.
        DetailTable.clearTable();
        ReceiveFileTree.freshTree();
      }
    }
  }

  void jMenuItem2_actionPerformed(ActionEvent e) { //*发送操作
    ((LocalFileTree)object).send();
  }

  /**
   * Toggles the link in row 0: a link whose status is "false" is set to "true"; any other link is
   * set to "false".
   */
  void jMenuItem4_actionPerformed(ActionEvent e) { //*新增链路启动/暂停
    String linkName = ((DetailTable)object).getModel().getValueAt(0, 0).toString();
    String status = ((DetailTable)object).getModel().getValueAt(0, 5).toString();
    String mission=((DetailTable)object).getModel().getValueAt(0, 6).toString();
    if (status.equals("false")) {
      LinkOperation.updateLinkStatus(linkName, "true");
    }
    else {
      // Pausing is checked against every path node in the nets branch that uses this link name,
      // since one link can serve several missions.
      Vector<PathTreeNode> nodes = ReceiveFileTree.findPathNodesInNets(linkName);
      if (nodes.size() > 1) {
        // Builds a list such as ": A B" when the link sits under missions A and B, naming each
        // path node's parent.
        String missionList=":";
        for(int i=0;i<nodes.size();i++)
          missionList+=" "+(nodes.elementAt(i)).getParent();
        int result = ShowCustomDialog.showConfirmDialog(this,"链路"+linkName+"正被任务"+missionList+"公用,如果暂停，可能导致其他任务中断，是否要继续操作?");
        // Only an explicit No cancels; any other dialog result goes on to pause the link.
        if(result==JOptionPane.NO_OPTION) return;
      }
      LinkOperation.updateLinkStatus(linkName, "false");
    }
    // Reloads the link view using the mission name from column 6.
    DetailTable.refreshTable(mission,linkName,"links");
    ReceiveFileTree.freshTree();
  }

  void jMenuItem5_actionPerformed(ActionEvent e) { //*新建任务表——启动/暂停
    String missionName = ((DetailTable)object).getModel().getValueAt(0, 0).toString();
    String status = ((DetailTable)object).getModel().getValueAt(0, 8).toString();
    System.out.println(status+"           ><<><><><><><><"+missionName);
    // Mission status toggles between "running" and "stop"; any status other than "running" is set
    // to "running".
    if (status.equals("running")) {
      MissionOperation.updateMissionStatus(missionName, "stop");
    }
    else {
      MissionOperation.updateMissionStatus(missionName, "running");
    }
    DetailTable.refreshTable(missionName,"","files");
    ReceiveFileTree.freshTree();
  }

   void jMenuItem3_actionPerformed(ActionEvent e) { //*新建任务表——删除本行
     int []num = ((DetailTable)this.object).getSelectedRows();
     int numLen = num.length;
     // Walks the selected rows from last to first so removing a row does not shift the indices
     // still to be handled, e.g. with rows 2 and 5 selected, row 5 goes first and row 2 stays
     // valid.
     for(int i = numLen-1;i >=0;i--){
       String missionName = ((DetailTable)this.object).getModel().getValueAt(num[i],0).toString();
       // A sender thread registered under the mission name is stopped before the mission is
       // deleted.
       AddOnSend tempThread = (AddOnSend)Application.threadGroup.get(missionName);

       if(tempThread != null){
         tempThread.stopThread();
       }
       MissionOperation.deleteMission(missionName);

       ((DetailTable)this.object).removeRow(num[i]--);
     }
     ReceiveFileTree.freshTree();
   }

   void jMenuItem6_actionPerformed(ActionEvent e) { //*新建任务表——【UDP】修改
     // Edits the mission in row 0 by loading its saved properties into a SendMessage for the UDP
     // config dialog.
     String missionName = ((DetailTable)object).getModel().getValueAt(0, 0).toString();
     SendFrame frame=((DetailTable)object).getFrame();
     Properties p=MissionOperation.loadMission(missionName);
     SendMessage message=new SendMessage(p);
     // The file must be set from "LocalPath" before the dialog is built, because directory
     // missions need it.
     message.setFile(new File(p.getProperty("LocalPath"))); //对于目录操作，先要根据"LocalPath"得到file
     MissionConfigUDP conf=new MissionConfigUDP(frame,"任务修改UDP",true,message);
     conf.setVisible(true);
   }

   void jMenuItem7_actionPerformed(ActionEvent e) { //*新建链路表—【自定义链路】修改
     SendFrame frame=((DetailTable)object).getFrame();
     ConfigLink conf=new ConfigLink(frame,"修改链路信息",true);
   }

   void jMenuItem8_actionPerformed(ActionEvent e) { //*新建链路表——删除本行
     // Only the single selected row is deleted; its column 6 gives the owning mission.
     int num=((DetailTable)this.object).getSelectedRow();
     String linkName=((DetailTable)this.object).getModel().getValueAt(num,0).toString();
     String mission=((DetailTable)this.object).getModel().getValueAt(num,6).toString();
     boolean jx=MissionOperation.deleteLink(linkName, mission);
     // When deleteLink returns false, a warning is shown and the row is kept, so the table stays
     // in step with the stored links.
     if(jx==false){
       ShowCustomDialog.showWarningMessage(this,
                                            "链路信息不能为空，如需调整链路信息，请直接修改任务");
       return;
     }

     ((DetailTable)this.object).removeRow(num);
     ReceiveFileTree.freshTree();
   }
}
