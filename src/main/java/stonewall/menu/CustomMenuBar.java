/*
 * Builds a menu bar of three menus whose items all report to this bar as their one listener, and
 * routes each click by its label text to a modal dialog, an exit prompt, or backup and restore of
 * the config/ directory. Backup walks config/ recursively, collects each file as a two-element
 * Vector of relative path and bytes in the shared data field, then serializes that list to
 * backup.bak in a chosen directory. Restore deserializes such a file through a class filter and
 * writes each entry back after checking that its path lies inside config/. Both return numeric
 * codes that actionPerformed turns into messages.
 */
package stonewall.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import stonewall.mmi.ReceiveFileTree;
import stonewall.mmi.SendFrame;
import stonewall.sender.SystemLogThread;
import stonewall.util.ShowCustomDialog;

/**
 * This class acts as the item of menu
 */
public class CustomMenuBar extends JMenuBar implements ActionListener{
	/**
	 * Parent for every dialog and file chooser opened from this menu.
	 */
	private SendFrame sendFrame;
	
	/**
	 * Recreated on every backup or restore click, so no directory choice carries over between
	 * dialogs.
	 */
	private JFileChooser chooser;
	//备份文件及文件内容列表
	private Vector data = new Vector();
	
	public CustomMenuBar(SendFrame frame){
		sendFrame = frame;
		init();
	}
	
	/**
	 * create the items
	 *
	 */
	public void init(){
		/*******************管理*******************************************************/
		//管理主菜单
		JMenu mgr = new JMenu("管理");
		//用户管理
		JMenu userMGR = new JMenu("用户管理");
		//用户管理项
		JMenuItem userAdd = new JMenuItem("添加用户");
		JMenuItem userDel = new JMenuItem("删除用户");
		JMenuItem keyMod = new JMenuItem("修改密码");
		//任务管理
		JMenu missionMGR = new JMenu("任务管理");
		//任务管理项
		JMenuItem backupM = new JMenuItem("备份任务");
		JMenuItem resumeM = new JMenuItem("恢复任务");
		//密钥管理
		JMenu keyMGR = new JMenu("密钥管理");
		//密钥管理项
		JMenuItem setKey = new JMenuItem("配置密钥");
		JMenuItem outputKey = new JMenuItem("导出密钥");
		//退出
		JMenuItem exitItem = new JMenuItem("退出");
		//注册监听器
		userAdd.addActionListener(this);
		userDel.addActionListener(this);
		keyMod.addActionListener(this);
		backupM.addActionListener(this);
		resumeM.addActionListener(this);
		setKey.addActionListener(this);
		outputKey.addActionListener(this);
		exitItem.addActionListener(this);
		//组装菜单
		mgr.add(userMGR);
		userMGR.add(userAdd);
		userMGR.add(userDel);
		userMGR.add(keyMod);
		
		mgr.add(missionMGR);
		missionMGR.add(backupM);
		missionMGR.add(resumeM);
		
		mgr.add(keyMGR);
		keyMGR.add(setKey);
		keyMGR.add(outputKey);
		
		mgr.addSeparator();
		mgr.add(exitItem);
		this.add(mgr);
		
		/******************设定********************************************************/
		//设定主菜单
		JMenu opr = new JMenu("设定");
		//设定项目
		JMenuItem backup = new JMenuItem("定时备份");
		JMenuItem setKill = new JMenuItem("系统选项");
		JMenuItem configEnTunnel = new JMenuItem("配置加密隧道");
		JMenuItem configMultiCast = new JMenuItem("配置并联通信");
		JMenuItem configLink = new JMenuItem("配置链路信息");
		JMenuItem makeCertRequest = new JMenuItem("生成证书请求");
		
		
		//注册监听器
		backup.addActionListener(this);
		setKill.addActionListener(this);
		configEnTunnel.addActionListener(this);
		configLink.addActionListener(this);
		makeCertRequest.addActionListener(this);
		configMultiCast.addActionListener(this);
		
		//组装菜单
		opr.add(backup);
		opr.add(setKill);

		opr.addSeparator();
		opr.add(configEnTunnel);
		opr.add(configLink);
		opr.add(configMultiCast);
		this.add(opr);

		/*****************
		  帮助菜单（主菜单）
		******************/
		JMenu inf = new JMenu("帮助");
		
		JMenuItem about = new JMenuItem("版本信息");
		about.addActionListener(this);
		inf.add(about);
		this.add(inf);
	}
	
	/*
	 * 动作响应
	 * @param e ActionEvent事件对象
	 */
	public void actionPerformed(ActionEvent e){
		// For a JMenuItem the action command defaults to its label text, so each branch must use
		// exactly the label given in init; renaming an item without changing its branch makes the
		// click do nothing.
		String str = e.getActionCommand();
		if(str.equals("添加用户")){
			new UserManager_AddUser(sendFrame,"添加用户",true);
		}else if(str.equals("删除用户")){
			new UserManager_DelUser(sendFrame,"删除用户",true);
		}else if(str.equals("修改密码")){
			new UserManager_ModKey(sendFrame,"修改密码",true);
		}else if(str.equals("备份任务")){
			//备份的任务目录
			chooser = new JFileChooser();
			chooser.setDialogTitle("备份任务");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int result = chooser.showSaveDialog(sendFrame);
			if(result == JFileChooser.APPROVE_OPTION){
				//产生的备份文件目录
				File destFile = chooser.getSelectedFile();
				//备份目录
				File srcFile = new File("config/");
				// backup appends to this field across its recursive calls, so it must be cleared
				// here or entries from an earlier backup would be written again.
				data.removeAllElements();
				// Codes: 0 success, 1 source directory missing, 2 a file could not be read, 3
				// backup.bak could not be written.
				result = backup(srcFile,destFile);
				switch(result){
					case 0:
						ShowCustomDialog.showMessageDialog(sendFrame,"操作成功！");
						break;
					case 1:
						ShowCustomDialog.showWarningMessage(sendFrame,"操作失败，备份目录不存在！");
						break;
					case 2:
						ShowCustomDialog.showWarningMessage(sendFrame,"操作失败，提取数据出错！");
						break;
					case 3:
						ShowCustomDialog.showWarningMessage(sendFrame,"操作失败，备份数据出错！");
						break;
					default: 
						break;
				};
			}else{
				//用户取消操作
			}
		}else if(str.equals("恢复任务")){
			chooser = new JFileChooser();
			chooser.setDialogTitle("恢复任务");
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int result = chooser.showOpenDialog(sendFrame);
			if(result == JFileChooser.APPROVE_OPTION){
				File selectFile = chooser.getSelectedFile();
				// Codes: 0 success, 1 backup file unreadable or holding a disallowed class, 2 an
				// entry lies outside config/ or could not be written; files restored before a
				// failure stay written.
				result = resume(selectFile);
				switch(result){
					case 0:
						ShowCustomDialog.showMessageDialog(sendFrame,"操作成功！");
						ReceiveFileTree.freshTree();
						break;
					case 1:
						ShowCustomDialog.showWarningMessage(sendFrame,"操作失败，提取数据出错！");
						break;
					case 2:
						ShowCustomDialog.showWarningMessage(sendFrame,"操作失败，恢复数据出错！");
						break;
					default:
						break;
				}
			}else{
				//用户取消操作
			}
		}else if(str.equals("配置密钥")){
			new CreateP12FileDialog(sendFrame,"配置密钥",true);
		}else if(str.equals("导出密钥")){
			new OutputP12FileDialog(sendFrame,"导出公钥证书",true);
		}else if(str.equals("退出")){
			//退出系统前提示
			int result = ShowCustomDialog.showConfirmDialog(sendFrame,"您确认要退出吗?");
			// Only an explicit OK logs the exit and ends the JVM; any other answer leaves the
			// application running.
			if(result == JOptionPane.OK_OPTION){
				SystemLogThread.addLog( String.valueOf(0), "程序合法退出。**************************" );
				System.exit(0);
			}else{
				//用户取消,不做操作
			}
		}else if(str.equals("配置加密隧道")){
			new ConfigEncryptTunnel(sendFrame,"配置加密隧道",true);
		}else if(str.equals("配置并联通信")){
			new Dialog_MultiCast(sendFrame,"配置并联通信",true);
		}else if(str.equals("定时备份")){
			new Backup(sendFrame,"定时备份",true);
		}else if(str.equals("系统选项")){
			new Option(sendFrame,"系统选项",true);
		}else if(str.equals("版本信息")){
			new About(sendFrame,"版本信息",true);
		}else if(str.equals("配置链路信息")){
			new ConfigLink(sendFrame,"配置链路信息",true);
		}
	}
	
	/**
	 * 将源目录中的文件备份到目的目录下的backup.bak文件中
	 * @param srcDir 源目录
	 * @param destDir 目的目录
	 * @return 正确备份返回0
	*/
	public int backup(File srcDir,File destDir){
		if(srcDir.exists()){
			File[] files = srcDir.listFiles();
			for(int i = 0;i < files.length;i++){
				if(files[i].isFile()){
					//如果为文件,将源文件内容读成二进制字节数据,并组成文件名及其对应的二进制数据信息
					String fileName = files[i].getName();
					// The stored path is relative and uses forward slashes: srcDir config/ with
					// file a.p12 gives config/a.p12, and a subdirectory sub gives config/sub/x.
					// resume relies on these relative paths resolving under config/.
					String name = srcDir.toString().replace('\\','/') + "/" + fileName;
					Vector temp = new Vector();
					temp.addElement(name);
					int length = (int)files[i].length();
					byte[] fileBytes = new byte[length];
					FileInputStream fis = null;
					try{
						fis = new FileInputStream(files[i]);
						fis.read(fileBytes);
					}catch(IOException ex){
						System.err.println( "IOException:" + ex.getMessage() );
						return 2;
					}finally{
						if(fis != null){
							try{
								fis.close();
							}catch(IOException ex){}
							fis = null;
						}
					}
					temp.addElement(fileBytes);
					data.addElement(temp);
				}else{
					File newDir = new File(srcDir, files[i].getName());
					// Subdirectories recurse with the same destination; the first nonzero code
					// stops the walk and is passed up unchanged.
					int subResult = backup(newDir,destDir);
					if(subResult != 0){
						return subResult;
					}
				}
			}
			//将数据输出到文件
			File dest = new File(destDir.getAbsolutePath().replace('\\','/') + "/" + "backup.bak");
			FileOutputStream fos = null;
			try{
				ObjectOutputStream oos = null;
				// oos is closed in the inner finally and fos again in the outer one, so the file
				// handle is released even if creating the ObjectOutputStream fails.
				try{
					fos = new FileOutputStream(dest);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(data);
					oos.flush();
				}catch(IOException ex){
					System.err.println( "IOException:" + ex.getMessage() );
					return 3;
				}finally{
					if(oos != null){
						try{
							oos.close();
						}catch(IOException ex){}
					}
				}
				return 0;
			}finally{
				if(fos != null){
					try{
						fos.close();
					}catch(IOException ex){}
				}
			}
		}else{
			return 1;
		}
	}
	
	/**
	 * 从备份文件中恢复文件
	 * @param backupFile 备份文件
	 * @return 正确恢复返回0
	*/
	public int resume(File backupFile){
		// A local list, separate from the data field that backup fills.
		Vector data = null;
		FileInputStream fis = null;
		try{
			ObjectInputStream ois = null;
			try{
				fis = new FileInputStream(backupFile);
				ois = new ObjectInputStream(fis){
					// Only the classes a Vector of path and bytes pairs needs may be resolved:
					// Vector, String, byte[] and Object[], the last being Vector's internal
					// element array. Any other name throws InvalidClassException, an IOException,
					// so the method returns 1 before an object of that class is built.
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
						String n = desc.getName();
						if(!n.equals("java.util.Vector") && !n.equals("java.lang.String")
								&& !n.equals("[B") && !n.equals("[Ljava.lang.Object;")){
							throw new InvalidClassException(n, "unexpected class in backup file");
						}
						return super.resolveClass(desc);
					}
				};
				data = (Vector)ois.readObject();
			}catch(IOException ex){
				System.err.println("IOException:" + ex.getMessage());
				return 1;
			}catch(ClassNotFoundException ex){
				System.err.println("ClassNotFoundException:" + ex.getMessage());
				return 1;
			}finally{
				if(ois != null){
					try{
						ois.close();
					}catch(IOException ex){}
					ois = null;
				}
			}
		}finally{
			if(fis != null){
				try{
					fis.close();
				}catch(IOException ex){}
				fis = null;
			}
		}
		for(int i = 0;i < data.size();i++){
			//先创建文件所在目录
			Vector temp = (Vector)data.elementAt(i);
			String name = temp.elementAt(0).toString();
			// Rejects an entry whose canonical path escapes config/ before anything is created or
			// written for it.
			if(!isInsideDir(new File("config/"), name)){
				return 2;
			}
			
			// The parent directory is the text before the last slash, e.g. config/sub/x.txt gives
			// config/sub.
			File dir = new File(name.substring(0,name.lastIndexOf("/")));
			if(!dir.exists()){
				dir.mkdirs();
			}
			//将文件内容写到创建的文件中
			byte[] fileBytes = (byte[])temp.elementAt(1);
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(name);
				fos.write(fileBytes);
				fos.flush();
			}catch(IOException ex){
				System.err.println( "IOException:" + ex.getMessage() );
				return 2;
			}finally{
				if(fos != null){
					try{
						fos.close();
					}catch(IOException ex){}
					fos = null;
				}
			}
		}
		return 0;
	}
	
	private boolean isInsideDir(File baseDir, String name){
		try{
			// Canonical paths resolve .. and symbolic links, and the trailing separator stops a
			// sibling such as config2 from passing as a prefix of config. For example, config/../x
			// resolves outside the base and fails, and config itself fails because it lacks the
			// trailing separator.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			String targetPath = new File(name).getCanonicalPath();
			return targetPath.startsWith(basePath);
		}catch(IOException ex){
			// Any error while resolving either path counts as outside.
			return false;
		}
	}
}
