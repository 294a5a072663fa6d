/*
 * Runs an endless loop that, about every 500 ms, rereads a serialized Vector from
 * config/backup.dat. The Vector holds a source folder, a destination folder and an HHmmss time.
 * When the current time formatted as HHmmss equals that time, the loop copies the files of the
 * source tree into the destination folder. Because the file is reread on each pass, changed
 * settings apply without restarting the thread.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CopyThread extends Thread {
	
	private String BACKUP_FILE = "config/backup.dat";
	private String srcFold = "";
	private String desFold = "";
	private String date_everyday = "";
	
	
	private final SimpleDateFormat dateFormat= new SimpleDateFormat("HHmmss");
	
	/**
	 * Returns true only when a non-empty Vector was read. A missing or unreadable file, or a read
	 * or deserialization error, leaves vector null, so the method returns false and the fields
	 * keep their earlier values.
	 */
	private boolean init(){
		Vector vector = null;
		File file = new File( BACKUP_FILE );
		
		if( file.exists() && file.canRead() ) {
			FileInputStream fileinput = null;
			try {
				ObjectInputStream objectinput = null;

				try {
					fileinput = new FileInputStream( file );
					objectinput = new ObjectInputStream( fileinput );

					vector = ( Vector ) objectinput.readObject();

				} catch( Exception ex ) {
					SystemLog.addSecurityLog( "读取文件出错!(" + ex.getMessage() + ")",
							ex, String.valueOf( 0 ) );
				} finally {
					if( objectinput != null ) {
						try {
							objectinput.close();
						} catch( IOException ex ) {
						}
						objectinput = null;
					}
				}
			} finally {
				if( fileinput != null ) {
					try {
						fileinput.close();
					} catch( IOException ex ) {
					}
					fileinput = null;
				}
			}
		}
		//srcFold,desFold为空或未设置
		if( vector == null || vector.size() == 0  ) {
			return false;
	     }
		
		// The element order is fixed: source folder, destination folder, then a time such as
		// "020000" for 02:00:00, which must match dateFormat's output exactly.
		srcFold = vector.elementAt( 0 ).toString();
		desFold = vector.elementAt( 1 ).toString(); 
		date_everyday = vector.elementAt( 2 ).toString();
		return true;
	}

	@Override
	public void run() {
		
		while(true) {
			if( init() ) {
				//当前时间等于设定时间时，复制所有文件
	     		String date = dateFormat.format(new Date(System.currentTimeMillis()));
	     		if(date.equals(date_everyday)) {
	     			copyx(srcFold,desFold);
	             }
			}
			//休眠多少毫秒:
			try {
				sleep(500);
			} catch (InterruptedException ex) {
				System.out.println(ex.getMessage());
			}
		} //while
		
	}	//run()

		/**
		 * Every recursive call gets the same desPath, so files from all subfolders land flat in
		 * desPath and a file with the same name replaces an earlier one. A null from listFiles,
		 * when srcPath is not a readable directory, ends that branch.
		 */
		private void copyx( String srcPath, String desPath ) {
			File src = new File( srcPath );
			File[] files = src.listFiles();
			if( files == null ) {
				return;
			}
			
			for(int i = 0; i < files.length; i++ ) {
				
				// 如果为目录, 递归之
				if( files[i].isDirectory() ) {
					copyx( files[i].getAbsolutePath(), desPath );
				} else {
					File des = new File( desPath + "/" + files[i].getName() );	    //destSrc
					copy(files[i],des);	//(srcSrc,destSrc)
				}
			}			
			
		}
		
		/**
		 * Copies in 64 KiB chunks. An IOException is printed and ends only this file, and the
		 * finally block closes both streams whatever happened.
		 */
		private void copy( File src, File des ) {
			byte[] buffer = new byte[65536];			// 缓冲区
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			
			try {
				fis = new FileInputStream( src );
				fos = new FileOutputStream( des );

				while(true) {
					int rec = fis.read( buffer, 0, 65536 );

					if( rec == -1 ) {
						break;		// read完毕
					}
					//若磁盘已满会抛 IOException : No space left on device
					fos.write( buffer, 0, rec );
				}	// while
			} catch( IOException ex ) {
				System.out.println( "IOException:" + ex.getMessage() );
			} finally {
				if( fis != null ) {
					try {
						fis.close();
					} catch( IOException ex ) {
					}
					fis = null;
				}
				if( fos != null ) {
					try {
						fos.close();
					} catch( Exception ex ) {
					}
					fos = null;
				}
			}
		} 

} //public class CopyThread extends Thread
