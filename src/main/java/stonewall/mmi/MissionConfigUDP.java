/*
 * Builds a dialog for setting up a file-sending mission over the links held in Application.links.
 * When the dialog is built, setConfig fills the fields from the SendMessage passed in and from the
 * mission and link registries. On OK, doOK checks the fields and writes the link list, mission
 * name and destination path back into that same SendMessage. Only when doOK has set isOK does the
 * OK handler build a Properties record, save it through MissionOperation, start an AddOnSend on
 * it, refresh DetailTable and ReceiveFileTree, and close. The link combo's renderer copies the
 * selected link's IP and port into two read-only fields.
 */
package stonewall.mmi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import mylib.JIntTextField;

import stonewall.datasource.SendMessage;
import stonewall.runApps.Application;
import stonewall.sender.AddOnSend;
import stonewall.sender.MissionOperation;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

public class MissionConfigUDP extends JDialog
{
	private JPanel mainPane = new JPanel();
	private JLabel jLabel_ip = new JLabel();
	private JTextField jTextField_ip = new JTextField(); 
	private JLabel jLabel_port = new JLabel();
	private JIntTextField jTextField_port =new JIntTextField(6);
	private JLabel jLabel_path = new JLabel();
	private JTextField jTextField_path = new JTextField();
	private JButton jButton_add = new JButton();
	private JButton jButton_del=new JButton();
	private JButton jButton_clear=new JButton();
	private JButton jButton_ok = new JButton();
	private JButton jButton_cancel = new JButton();
	private JPanel jPanel_sendModel=new JPanel();
	private ButtonGroup buttonGroup1 = new ButtonGroup();

	private JPanel jPanel_more=new JPanel();
	private boolean flag=false;

	/**
	 * Set only by doOK and the cancel handler, and read through isOK(); it stays false until every
	 * check in doOK passes.
	 */
	private boolean isOK=false;//标志是否是OK
	/**
	 * Shared with the caller: doOK writes into this same object, and getMessage hands it back to
	 * the OK handler.
	 */
	private SendMessage message;//任务会话对象
	private SendFrame frame;

	private JLabel jLabel_mName = new JLabel();
	private JTextField jTextField_mName = new JTextField();
	private JRadioButton jRadioButton_zhu = new JRadioButton();
	private JRadioButton jRadioButton_bei = new JRadioButton();
	private ButtonGroup buttonGroup2 = new ButtonGroup();
	private JComboBox jComboBox_mission=new JComboBox();
	private JLabel jLabel_mission=new JLabel();

	private JLabel jLabel_link=new JLabel();
	private JLabel jLabel_links=new JLabel();
	private JTextField jTextField_links=new JTextField();
	private JComboBox jComboBox_link=new JComboBox();
	private JCheckBox jCheckBox_backup = new JCheckBox();
	private JTextField jTextField_backup = new JTextField();
	private JButton jButton_backup = new JButton();
	private JLabel JLabel_notSend=new JLabel();
	private JTextField jTextField_notSend=new JTextField();
	private JButton jButton_notSend = new JButton();
	/**
	 * Rebuilt on each browse click, so the two browse handlers never share chooser state.
	 */
	private JFileChooser chooser = null;
	private JLabel jLabel_localPath = new JLabel();
	private JTextField jTextField_localPath = new JTextField();

	/**
	 * The owner must be a SendFrame, because the cast below throws ClassCastException for any
	 * other Frame before the components are built.
	 */
	public MissionConfigUDP(Frame frame, String title, boolean modal, SendMessage message)
	{
		super(frame, title, modal);
		this.message=message;
		this.frame=(SendFrame)frame;
		// Any failure during building is printed and swallowed, so the dialog can still appear
		// with only some components set up.
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		// With a null layout, each component shows only where its setBounds places it, so a new
		// control needs explicit bounds.
		mainPane.setLayout(null);
		jPanel_sendModel.setBorder(BorderFactory.createTitledBorder(
		"\u53d1\u9001\u6a21\u5f0f"));
		jPanel_more.setBorder(BorderFactory.createTitledBorder(
		"\u94fe\u8def\u914d\u7f6e\u4fe1\u606f"));

		jLabel_mName.setText("\u4efb\u52a1\u540d\u79f0");
		jLabel_mName.setBounds(new Rectangle(20, 25, 80, 17));
		jTextField_mName.setText("");
		jTextField_mName.setBounds(new Rectangle(100, 22, 80, 23));
		jRadioButton_zhu.setText("\u4e3b\u4efb\u52a1");
		jRadioButton_zhu.setBounds(new Rectangle(190, 22, 70, 23));
		jRadioButton_zhu.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jRadioButton_zhu_actionPerformed(e);
			}
		});
		jRadioButton_bei.setText("\u5907\u4efb\u52a1,\u4f5c\u4e3a\u4efb\u52a1");
		jRadioButton_bei
		.setBounds(new Rectangle(260, 22, 140, 23));
		jRadioButton_bei.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jRadioButton_bei_actionPerformed(e);
			}
		});
		jComboBox_mission.setBounds(new Rectangle(400, 22, 80, 23));
		// The backup-mission combo starts disabled and is enabled only by the second role radio
		// button's handler.
		jComboBox_mission.setEnabled(false);//设置此默认值为不可编辑
		jLabel_mission.setText("\u7684\u5907\u7528\u4efb\u52a1");
		jLabel_mission.setBounds(new Rectangle(490, 25, 80, 17));
		jCheckBox_backup.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jCheckBox_backup_actionPerformed(e);
			}
		});
		jButton_backup.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_backup_actionPerformed(e);
			}
		});
		// Grouping the two role buttons makes them mutually exclusive; the first is preselected,
		// which matches the combo starting disabled.
		buttonGroup2.add(jRadioButton_zhu);
		buttonGroup2.add(jRadioButton_bei);
		jRadioButton_zhu.setSelected(true);

		jLabel_path.setText("\u76ee\u7684\u6587\u4ef6\u5939");
		jLabel_path.setBounds(new Rectangle(20, 55, 80, 17));

		jTextField_path.setText("");
		jTextField_path.setBounds(new Rectangle(100, 52, 450, 23));

		jLabel_localPath.setText("\u672c\u5730\u6587\u4ef6\u5939");
		jLabel_localPath.setBounds(new Rectangle(20, 85, 80, 17));

		jTextField_localPath.setText("");
		jTextField_localPath.setBounds(new Rectangle(100, 82, 450, 23));

		jLabel_links.setText("\u5df2\u7ecf\u9009\u62e9\u4f7f\u7528\u94fe\u8def\u660e\u7ec6\uff0c\u4ee5\",\"\u5206\u9694");
		jLabel_links.setBounds(new Rectangle(10, 25, 205, 17));
		jTextField_links.setText("");
		jTextField_links.setBounds(new Rectangle(215, 23, 306, 23));
		// The chosen-links list is read-only, so it changes only through the add, delete and clear
		// buttons.
		jTextField_links.setEditable(false);
		
		jLabel_ip.setText("\u76ee\u7684IP\u5730\u5740");
		jLabel_ip.setBounds(new Rectangle(10, 55, 85, 17));
	
		jTextField_ip.setBounds(new Rectangle(85, 53, 120, 23));
		// IP and port are display-only and are filled from the selected link, either in setConfig
		// or by the combo renderer.
		jTextField_ip.setEditable(false);

		jLabel_port.setText("\u76ee\u7684\u7aef\u53e3\u53f7");
		jLabel_port.setBounds(new Rectangle(215, 55, 80, 17));
		
		jTextField_port.setBounds(new Rectangle(295, 53, 80, 23));
		jTextField_port.setEditable(false);
		
		jLabel_link.setText("\u9009\u62e9\u94fe\u8def");
		jLabel_link.setBounds(new Rectangle(385, 55, 70, 18));

		jComboBox_link.setBounds(new Rectangle(440, 53, 80, 23));
		// The renderer gets the combo and both fields, so drawing the selected entry also updates
		// the IP and port shown.
		jComboBox_link.setRenderer(new MyComboBoxRenderer(jComboBox_link,jTextField_ip,jTextField_port));
		
		jButton_add.setBounds(new Rectangle(295, 85, 60, 23));
		jButton_add.setText("\u6dfb\u52a0");
		jButton_add.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_add_actionPerformed(e);
			}
		});

		jButton_del.setBounds(new Rectangle(367, 85, 60, 23));
		jButton_del.setText("\u5220\u9664");
		jButton_del.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_del_actionPerformed(e);
			}
		});
		jButton_clear.setBounds(new Rectangle(439, 85, 80, 23));
		jButton_clear.setText("\u6e05\u7a7a\u94fe\u8def");
		jButton_clear.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_clear_actionPerformed(e);
			}
		});
		jButton_ok.setBounds(new Rectangle(315, 300, 110, 25));
		jButton_ok.setText("\u786e\u5b9a");
		jButton_ok.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_ok_actionPerformed(e);
			}
		});
		jButton_cancel.setBounds(new Rectangle(430, 300, 110, 25));
		jButton_cancel.setText("\u53d6\u6d88");
		jButton_cancel
		.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_cancel_actionPerformed(e);
			}
		});
		JLabel_notSend.setText("\u4e0d\u7b26\u5408\u53d1\u9001\u6761\u4ef6\u7684\u6587\u4ef6\u5907\u4efd\u81f3");
		JLabel_notSend.setBounds(new Rectangle(20, 240, 180, 23));
		jTextField_notSend.setText("");
		jTextField_notSend.setBounds(new Rectangle(180, 240, 245, 23));
		jButton_notSend.setBounds(new Rectangle(430, 240, 110, 25));
		jButton_notSend.setText("\u6d4f\u89c8");
		jButton_notSend
		.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				jButton_notSend_actionPerformed(e);
			}
		});
		jCheckBox_backup.setText("\u53d1\u9001\u8fc7\u7684\u6587\u4ef6\u662f\u5426\u5907\u4efd");
		jCheckBox_backup.setBounds(new Rectangle(20, 270, 160, 23));
		jTextField_backup.setText("");
		jTextField_backup.setBounds(new Rectangle(180, 270, 245, 23));
		jTextField_backup.setEditable(false);
		jButton_backup.setBounds(new Rectangle(430, 270, 110, 25));
		jButton_backup.setText("\u6d4f\u89c8");
		jButton_backup.setEnabled(false);

		jPanel_sendModel.setBounds(new Rectangle(20, 240, 180, 100));
		jPanel_sendModel.setLayout(null);
		jPanel_more.setBounds(new Rectangle(20, 115, 530, 115));
		jPanel_more.setLayout(null);
		mainPane.add(jTextField_path, null);
		mainPane.add(jLabel_path, null);

		mainPane.add(jLabel_mName, null);
		mainPane.add(jTextField_mName, null);
		mainPane.add(jButton_ok, null);
		mainPane.add(jButton_cancel, null);
		mainPane.add(jPanel_more, null);
		jPanel_more.add(jLabel_ip, null);
		jPanel_more.add(jTextField_ip, null);
		jPanel_more.add(jTextField_port, null);
		jPanel_more.add(jLabel_link, null);
		jPanel_more.add(jComboBox_link, null);
		jPanel_more.add(jLabel_port, null);
		jPanel_more.add(jLabel_links, null);
		jPanel_more.add(jTextField_links, null);
		jPanel_more.add(jButton_add, null);
		jPanel_more.add(jButton_del, null);
		jPanel_more.add(jButton_clear,null);
		// Panels and fields are added to the content pane before setConfig runs, so every field
		// exists when it is filled.
		this.getContentPane().add(mainPane, BorderLayout.CENTER);
		mainPane.add(JLabel_notSend, null);
		mainPane.add(jTextField_notSend, null);
		mainPane.add(jButton_notSend, null);
		mainPane.add(jCheckBox_backup, null);
		mainPane.add(jTextField_backup, null);
		mainPane.add(jButton_backup, null);
		mainPane.add(jLabel_localPath, null);
		mainPane.add(jTextField_localPath, null);
		// setConfig runs after all components are placed, and centering runs after setSize, so it
		// works from the final 580x370 size.
		setSize(new Dimension(580, 370));
		//获取配置文件中的值并设置
		setConfig();
		//置中
		myUtil.setCenter(this);
	}

	/**
	 * 获取配置文件中的值并设置
	 */
	private void setConfig()
	{
		//增加主备任务项
		Iterator it = MissionOperation.getHPMissionNames();
		// A null iterator means there are no missions to offer, and the backup-mission combo is
		// then left empty.
		if (it != null)
		{
			while (it.hasNext())
			{
				jComboBox_mission.addItem(it.next().toString());
			}
		}
		
		// The link combo lists every key of Application.links, in the map's enumeration order.
		Enumeration en= Application.links.keys();
		while (en.hasMoreElements()){
			jComboBox_link.addItem(en.nextElement().toString());
			}
		// With at least one link, the combo's default selection is the first added key, so IP and
		// port show that link until the user picks another.
		if (Application.links.size()!=0){
			jTextField_ip.setText(Application.links.get(jComboBox_link.getSelectedItem()).getDestIP());
			jTextField_port.setText(Application.links.get(jComboBox_link.getSelectedItem()).getDestPort());
			jTextField_links.setText(message.getLinks());
		}
		else
		{
			jTextField_links.setText("");
			ShowCustomDialog.showWarningMessage(this, "当前系统中，不存在链路，请检查链路配置");
		}

		// A non-empty name means an existing mission is being edited, so the name is shown and
		// locked.
		if (!message.getMissionName().equals(""))
		{
			jTextField_mName.setText(message.getMissionName());
			jTextField_mName.setEditable(false);
		}

		jTextField_path.setText(message.getPath());
		jTextField_localPath.setText(message.getLocalPath());
		//备份路径
		if (!message.getBackUp().replace('\\','/').equals(""))
		{
			jCheckBox_backup.setSelected(true);
			jCheckBox_backup.setText("\u53d1\u9001\u8fc7\u7684\u6587\u4ef6\u9700\u8981\u5907\u4efd");
			jTextField_backup.setEditable(true);
			jButton_backup.setEnabled(true);
			jTextField_backup.setText(message.getBackUp().replace('\\','/'));
		}
		jTextField_notSend.setText(message.getNotSend());
		jTextField_ip.requestFocus();
	}
	/**
	 * Adds the combo's selected link name to the comma-separated list, unless that exact name is
	 * already there.
	 */
	void jButton_add_actionPerformed(ActionEvent e)
	{
		String temp=jTextField_links.getText();
		String item=(String)jComboBox_link.getSelectedItem();
		// Wrapping both sides in commas matches whole names only. For example, with list "L10,L2"
		// and item "L1", ",L10,L2," does not contain ",L1,", so the list becomes "L10,L2,L1".
		if ((","+temp+",").contains(","+item+","))//只比较整个链路名
		{
			ShowCustomDialog.showWarningMessage(this, "无法重复添加链路");
		}
		else
		{
			// An empty list takes the bare name, so the stored list never starts with a comma.
			if (temp.equals("")||temp==null)
				jTextField_links.setText(item);
			else
				jTextField_links.setText(temp+","+item);			
		}

	}
	/**
	 * Removes the selected link name from the list. It uses the same comma wrapping as add, then
	 * trims the commas that wrapping leaves behind.
	 */
	void jButton_del_actionPerformed(ActionEvent e)
	{
		String temp=jTextField_links.getText();
		String selectItem=(String)jComboBox_link.getSelectedItem();
		// On an empty list only a warning is shown; the empty text then passes through the
		// trimming below unchanged.
		if (temp.equals("")||temp==null)
		{
			ShowCustomDialog.showWarningMessage(this,"您还没有link，故此时删除操作无效！");
		}
		else
		{
			// Example: list "L1,L10" and item "L1" give ",L1,L10,", which becomes ",L10,", and
			// trimming leaves "L10". A name that is not in the list leaves the list unchanged.
			if ((","+temp+",").contains(","+selectItem+","))
			{
				// 两端补','后去掉',link,'，只去掉整个链路名（L1不会误删L10的一部分）
				temp=(","+temp+",").replace(","+selectItem+",", ",");
			}
		}
		// These trims remove the leading and trailing commas added by the wrapping; an unwrapped
		// list that had none is left as it was.
		if (temp.startsWith(","))
		{
			temp=temp.substring(1);
		}
		if (temp.endsWith(","))
		{
			temp=temp.substring(0,temp.length()-1);
		}
		jTextField_links.setText(temp);
	}
	void jButton_clear_actionPerformed(ActionEvent e)
	{
		jTextField_links.setText("");
	}
	/**
	 * 确定按钮关联的方法
	 *
	 * @param e ActionEvent
	 */
	void jButton_ok_actionPerformed(ActionEvent e)
	{
		// Validation runs first. On any failed check doOK shows a warning and returns with isOK
		// false, so the dialog stays open for correction.
		doOK();
		if (isOK() != true)
			return;
		// This is the same SendMessage that doOK just filled, so links, name and path reflect the
		// current field values.
		SendMessage newMessage = getMessage();
		// The file's last-modified time and length are stored in the record, as LastModify and
		// FileSize.
		File newFile = newMessage.getFile();
		String LinkName = newMessage.getLinks();
		String missionName = newMessage.getMissionName();
		String destPath = newMessage.getPath().replace('\\','/');

		// The backup path is read straight from the field, not from the SendMessage, which doOK
		// does not update with it.
		String backupPath = jTextField_backup.getText();
		/***
		 * 向任务配置文件中添写任务属性
		 */

		//获取最新修改文件的时间
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String lastModify = dataFormat.format(new Date(newFile.lastModified()));
		Properties p = new Properties();
		p.setProperty("MissionName", missionName);
		p.setProperty("LinkNames", LinkName);
		p.setProperty("LocalPath", jTextField_localPath.getText());
		p.setProperty("DestPath", destPath);
		// When unticked, an empty BackupPath is stored even if the field still holds text.
		if (jCheckBox_backup.isSelected())//表示勾选了备份
		{
			p.setProperty("BackupPath", backupPath);
		}
		else
		{
			p.setProperty("BackupPath", "");
		}
		p.setProperty("LastModify", lastModify);
		p.setProperty("FileSize", String.valueOf(newFile.length()));
		p.setProperty("NotSendPath", jTextField_notSend.getText());
		p.setProperty("SendingTime", "有新文件时");
		p.setProperty("Status", "running");
		// The record is saved before the sender starts, so the mission already exists in storage
		// while AddOnSend runs.
		MissionOperation.saveMission(p);
		AddOnSend send = new AddOnSend(p);//启动新构建的任务
		//开始发送
		send.start();
		//刷新浏览器
		/***
		 * 刷新属于当前链路和目的文件夹的文件列表表
		 */
		DetailTable.refreshTable(missionName, destPath,"files");
		ReceiveFileTree.freshTree();


		ShowCustomDialog.showMessageDialog(this, "操作成功！");
		this.dispose();
	}
	public boolean isOK()
	{
		return isOK;
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, moving focus to the field
	 * at fault. Only after every check passes does it commit links, name and path to the
	 * SendMessage.
	 */
	public void doOK()
	{
		String missionName = jTextField_mName.getText();
		if (missionName.equals(""))
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告!任务名不能为空,请填写!");
			jTextField_mName.requestFocus();
			return;
		}
		else if (MissionOperation.isMissionExist(missionName) &&
		!getTitle().contains("修改"))//任务存在，并不是修改操作
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告!任务名已经存在,请重新填写!");
			return;
		}
		String bName = null;
		try
		{
			// When the mission combo has no selection, getSelectedItem returns null; the resulting
			// exception is swallowed, leaving bName null.
			bName = jComboBox_mission.getSelectedItem().toString();//备份任务名字符串
		}
		catch (Exception ex3)
		{
		}

		String linkName=null;
		try
		{
			linkName = jTextField_links.getText();
			// Prints the chosen link list to standard output on every OK attempt.
			System.out.println(linkName);
		}
		catch (Exception ex3)
		{
		}
		if (linkName==null||linkName.equals("")){
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！当前没有可用的链路,请稍后再试！");
			return;
		}
		
		String ip = jTextField_ip.getText();
		String port = jTextField_port.getText();
		String path = jTextField_path.getText().replace('\\','/');
		String backupPath = jTextField_backup.getText();
		String notSendPath = jTextField_notSend.getText();
		
		// The IP and port checks only catch an empty field, which happens when no link was ever
		// shown.
		if (ip.equals(""))
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！目的IP地址为空会造成文件无法发送！");
			jTextField_ip.requestFocus();
			return;
		}
		else if (port.equals(""))
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！端口号为空会造成文件无法发送！");
			jTextField_port.requestFocus();
			return;
		}
		else if (path.equals(""))
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！目的文件夹为空会造成文件无法发送！");
			jTextField_path.requestFocus();
			return;
		}
		else if (backupPath.equals("") && jCheckBox_backup.isSelected())
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！备份文件夹为空，请填写！");
			jTextField_backup.requestFocus();
			return;
		}
		else if (notSendPath.equals(""))
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！不可发送文件保存路径为空，请填写！");
			jTextField_notSend.requestFocus();
			return;
		}
		// The port is checked last, for integer form only; no numeric range is tested here.
		try
		{
			Integer.parseInt(jTextField_port.getText());
		}
		catch (NumberFormatException ne)
		{
			isOK = false;
			ShowCustomDialog.showWarningMessage(this, "警告！端口号应该为整数！");
			jTextField_port.requestFocus();
			return;
		}
		//到这一步不出意外都是OK的了
		//确定当前任务的链路名
		isOK = true;
		// Only links, name and path are written back; IP, port and the backup and not-send folders
		// stay in the fields for the caller to read.
		message.setLinks(linkName);
		message.setMissionName(missionName);
			message.setPath(path);
	}

	/**
	 * 取消按钮关联的方法
	 *
	 * @param e ActionEvent
	 */
	void jButton_cancel_actionPerformed(ActionEvent e)
	{
		// Clears isOK before closing, so a caller checking isOK() after cancel sees false.
		isOK = false;
		this.dispose();
	}

	/**
	 * 获取任务会话对象
	 *
	 * @return SendMessage
	 */
	public SendMessage getMessage()
	{
		return message;
	}

	/**
	 * Returns the current local time as a 14-digit string, year through seconds, with no
	 * separators.
	 */
	public String getCurrentDate() //日期字符串
	{
		/**根据系统的时间获取当前的日期字符串*/
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = format.format(date);
		return dateStr;
	}


	/**
	 * Returns the number of days in a month, numbered 1 to 12. Any value outside that range falls
	 * to the default and gives 31.
	 */
	public int getDays(int year, int month)
	{
		int daysInMonth = 0;
		switch (month)
		{
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12: //大月
				daysInMonth = 31;
				break;
			case 2: //平月(这里包括闰月)
				// Gregorian leap rule: a year divisible by 400 gives 29; one divisible by 100 but
				// not by 400 gives 28; any other multiple of 4 gives 29.
				if ((year % 400) == 0 ||
					((year % 4 == 0) && (year % 100 != 0))
				)
					daysInMonth = 29;
				else
					daysInMonth = 28;
				break;
			case 4:
			case 6:
			case 9:
			case 11: //小月
				daysInMonth = 30;
				break;
			default:
				daysInMonth = 31;
				break;
		}
		return daysInMonth;
	}


	/**
	 * Choosing the first role disables the backup-mission combo, so its selection is not meant to
	 * be picked for this role.
	 */
	void jRadioButton_zhu_actionPerformed(ActionEvent e)
	{
		jComboBox_mission.setEnabled(false);
	}

	/**
	 * Choosing the backup role enables the combo, so the user can pick which mission this one
	 * backs up.
	 */
	void jRadioButton_bei_actionPerformed(ActionEvent e)
	{
		jComboBox_mission.setEnabled(true);
	}

	/**
	 * Locks both role buttons and the mission combo.
	 */
	void jRadioButton_sending_actionPerformed(ActionEvent e)
	{
		jRadioButton_zhu.setEnabled(false);
		jRadioButton_bei.setEnabled(false);
		jComboBox_mission.setEnabled(false);
	}

	/**
	 * Unlocks both role buttons but keeps the mission combo disabled until the backup role is
	 * chosen again.
	 */
	void jRadioButton_addon_actionPerformed(ActionEvent e)
	{
		jRadioButton_zhu.setEnabled(true);
		jRadioButton_bei.setEnabled(true);
		jComboBox_mission.setEnabled(false);
	}

	void jRadioButton_fixtime_actionPerformed(ActionEvent e)
	{
		jRadioButton_zhu.setEnabled(false);
		jRadioButton_bei.setEnabled(false);
		jComboBox_mission.setEnabled(false);
	}

	void jRadioButton_period_actionPerformed(ActionEvent e)
	{
		jRadioButton_zhu.setEnabled(true);
		jRadioButton_bei.setEnabled(true);
		jComboBox_mission.setEnabled(false);
	}
	
	/**
	 * Keeps the checkbox label, the field's editability and the browse button in step with the
	 * tick state, the same way setConfig does for a stored path.
	 */
	void jCheckBox_backup_actionPerformed(ActionEvent e)
	{
		if (jCheckBox_backup.isSelected())//被选中
		{
			jCheckBox_backup.setText("\u53d1\u9001\u8fc7\u7684\u6587\u4ef6\u9700\u8981\u5907\u4efd");
			jTextField_backup.setEditable(true);
			jButton_backup.setEnabled(true);
		}
		else
		{
			jCheckBox_backup.setText("\u53d1\u9001\u8fc7\u7684\u6587\u4ef6\u662f\u5426\u5907\u4efd");
			jTextField_backup.setEditable(false);
			jButton_backup.setEnabled(false);
		}
	}

	/**
	 * Lets the user pick a directory only, not a file. On approval, the path is stored with
	 * forward slashes, like the other stored paths.
	 */
	void jButton_backup_actionPerformed(ActionEvent e)
	{
		chooser = new JFileChooser();
		chooser.setDialogTitle("选择文件备份路径");
		chooser.
		setFileHidingEnabled(true); //设置文件隐藏
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = chooser.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = chooser.getSelectedFile();
			jTextField_backup.setText(selectedFile.getPath().replace('\\','/'));

		}
	}
	/**
	 * Same directory chooser as the backup browse handler, but the result goes into the not-send
	 * field.
	 */
	void jButton_notSend_actionPerformed(ActionEvent e)
	{
		chooser = new JFileChooser();
		chooser.setDialogTitle("选择文件备份路径");
		chooser.
		setFileHidingEnabled(true); //设置文件隐藏
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = chooser.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = chooser.getSelectedFile();
			jTextField_notSend.setText(selectedFile.getPath().replace('\\','/'));

		}
	}
	public void itemStateChanged(ItemEvent e)
	{
	}
	/**
	 * A single JLabel is reused to draw every row. It keeps references to the combo and the IP and
	 * port fields so that drawing a row can update them.
	 */
	class MyComboBoxRenderer extends JLabel
	implements ListCellRenderer {
		JComboBox com;
		JTextField jTextField_ip;JIntTextField jTextField_port;
		
		MyComboBoxRenderer(JComboBox combox,JTextField jTextField_ip,JIntTextField jTextField_port) {
		com = combox;
		this.jTextField_ip=jTextField_ip;
		this.jTextField_port=jTextField_port;
		setOpaque(true);

		}

		public Component getListCellRendererComponent(
		JList list,
		Object value,
		int index,
		boolean isSelected,
		boolean cellHasFocus)
		{
		Color background;
		Color foreground;
		// A null value, such as the empty display of an empty combo, is drawn as blank text.
		String item=(value==null?"":value.toString()) ;
		this.setText(item) ;
		// check to see if the cursor is over
		// this item in the drop down list
		if (isSelected) {
		//IP和端口显示已选中的链路，而不是鼠标经过的链路
		jTextField_port.setText(Application.links.get(com.getSelectedItem()).getDestPort());
		jTextField_ip.setText(Application.links.get(com.getSelectedItem()).getDestIP());
		
		background = Color.BLUE;
		foreground = Color.WHITE;

		// unselected
		} else {
		background = Color.WHITE;
		foreground = Color.BLACK;
		};

		this.setBackground(background);
		this.setForeground(foreground);

		return this;
		}
		}
}
