/*
 * Shows a fixed-layout modal dialog that asks for a password twice. When both entries match, it
 * generates a 1024-bit RSA key pair, builds an X.509 v3 certificate from it, and stores the
 * certificate and private key in config/stonewall.p12 under that password. The constructor builds
 * and shows the dialog in one step, so for a modal dialog it returns only after the dialog is
 * closed. The OK handler drives the whole flow. A failure leaves the dialog open with a warning so
 * the user can try again, and only a successful write disposes it.
 */
package stonewall.menu;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import myca.CryptoException;
import myca.KeyPairType;
import myca.KeyPairUtil;
import myca.P12FileUtil;

import org.bouncycastle.jce.X509Principal;

import stonewall.sender.SystemLog;
import stonewall.sender.SystemLogThread;
import stonewall.util.ShowCustomDialog;
import stonewall.util.myUtil;

public class CreateP12FileDialog extends JDialog {
	private JPanel jPanel_main = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel jPanel_center = new JPanel();
	private JPanel jPanel_south = new JPanel();
	private Border border1;
	private TitledBorder titledBorder1;
	private JButton jButton_ok = new JButton();
	private JButton jButton_cancel = new JButton();
	private JLabel jLabel_pic = new JLabel();
	private JLabel jLabel_show = new JLabel();
	private JLabel jLabel_show2 = new JLabel();
	private JLabel jLabel_show3 = new JLabel();
	private JLabel jLabel_show4 = new JLabel();
	private JLabel jLabel_pwd = new JLabel();
	/**
	 * Holds the password that protects the key store; jPasswordField_pwd2 holds the confirmation
	 * that must match it.
	 */
	private JPasswordField jPasswordField_pwd = new JPasswordField();
	private JLabel jLabel_pwd2 = new JLabel();
	private JPasswordField jPasswordField_pwd2 = new JPasswordField();

	/**
	 * Creates a new create_p12_file_dialog object. 
	 * @param frame the parent JFrame
	 * @param title the title of this Dialog
	 * @param modal whether this Dialog is modal
	 */
	public CreateP12FileDialog( JFrame frame, String title, boolean modal ){
		// Any exception from jbInit is only printed, so the constructor itself never throws it.
		super(frame,title,modal);
		try{
			jbInit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * do some initialization jobs.
	 *
	 */
	private void jbInit() throws Exception {
		// Sets the Titled Border.
		titledBorder1 = new TitledBorder(null,"生成系统密钥");
		border1 = BorderFactory.createCompoundBorder(titledBorder1,
				BorderFactory.createEmptyBorder(1,1,1,1));
		
		// init jPanel_main object
		jPanel_main.setLayout(borderLayout1);
		
		// init jPanel_center object
		jPanel_center.setBorder(border1);
		// Null layout, so every child of this panel is placed only by the absolute bounds set
		// below; this is why the window size is fixed and resizing is turned off.
		jPanel_center.setLayout(null);
		
		// init jButton_ok object
		jButton_ok.setText( "确定" );
		jButton_ok.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e){
				jButton_ok_actionPerformed(e);
			}
		});
		
		// init jButton_cancel object
		jButton_cancel.setText( "取消" );
		jButton_cancel.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e){
				jButton_cancel_actionPerformed(e);
			}
		});
		
		// init jLabel_pic object
		jLabel_pic.setText("");
		jLabel_pic.setBounds( new Rectangle(20,25,114,200) );
		// The image is resolved on the classpath from its root, not from the file system.
		jLabel_pic.setIcon( new ImageIcon(CreateP12FileDialog.class.getResource("/stonewall/util/csr.jpg")));
		
		// init jLabel_show object
		jLabel_show.setText("本系统需要一个密钥，用来建立安全隧");
		jLabel_show.setBounds( new Rectangle(185,30,235,17) );
		
		// init jLable_show2
		jLabel_show2.setText("道，进行加密传输。在此，系统会自生成一");
		jLabel_show2.setBounds( new Rectangle(160,55,260,17) );
		
		// init jLable_show3
		jLabel_show3.setText("个密钥，您只需输入保护口令即可（此口令");
		jLabel_show3.setBounds( new Rectangle(160,80,260,17) );
		
		// init jLable_show4
		jLabel_show4.setText("将用于系统登录）。");
		jLabel_show4.setBounds( new Rectangle(160,105,260,17) );
		
		// init jLabel_pwd object
		jLabel_pwd.setText("保护口令：");
		jLabel_pwd.setBounds( new Rectangle(160,150,80,17) );
		
		// init jPasswordField_pwd object
		jPasswordField_pwd.setText("");
		jPasswordField_pwd.setBounds( new Rectangle(240,147,150,23) );
		
		// init jLabel_pwd2 object
		jLabel_pwd2.setText("确认口令：");
		jLabel_pwd2.setBounds( new Rectangle(160,180,80,17) );
		
		// init jPasswordField_pwd2 object
		jPasswordField_pwd2.setText("");
		jPasswordField_pwd2.setBounds( new Rectangle(240,177,150,23));
		
		// init jPanel_south object
		jPanel_south.add(jButton_ok,null);
		jPanel_south.add(jButton_cancel,null);
		
		this.getContentPane().add( jPanel_main, BorderLayout.CENTER );
		jPanel_main.add(jPanel_center,BorderLayout.CENTER);
		jPanel_center.add(jLabel_pic,null);
		jPanel_center.add(jLabel_show,null);
		jPanel_center.add(jLabel_show2,null);
		jPanel_center.add(jLabel_show3,null);
		jPanel_center.add(jLabel_show4,null);
		jPanel_center.add(jLabel_pwd,null);
		jPanel_center.add(jPasswordField_pwd,null);
		jPanel_main.add(jPanel_south,BorderLayout.SOUTH);
		jPanel_center.add( jLabel_pwd2, null );
		jPanel_center.add( jPasswordField_pwd2, null );
		
		// Closing the window disposes the dialog just as Cancel does, so nothing is generated or
		// written.
		this.addWindowListener( new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				dispose();
			}
		});
		
		this.setResizable( false );
		this.setSize( new Dimension(450,300) );
		// Centred after the size is fixed. setVisible(true) must stay last, because on a modal
		// dialog it blocks until the dialog is closed.
		myUtil.setCenter(this);
		setVisible(true);
	}
	
	/**
	 * act when pushed jbutton_ok
	 * @param e the ActionEvent object 
	 */
	void jButton_ok_actionPerformed( ActionEvent e ){
		// getPassword returns char arrays rather than a String; p itself is later handed on as the
		// key store password.
		char p[] = jPasswordField_pwd.getPassword();
		char  p2[] = jPasswordField_pwd2.getPassword();
		// Both fields must match exactly, and two empty fields also count as equal.
		if( this.isEqual( p, p2 )){
			KeyPair kp ;
			try{
				// On failure the error is written to both logs, the user is warned, and the method
				// returns, leaving the dialog open for another try.
				kp = KeyPairUtil.generateKeyPair( KeyPairType.RSA, 1024 );
			}catch( CryptoException ce ){
				SystemLog.addSecurityLog( "生成系统密钥出错!(" + ce.getMessage() + ")", ce, String.valueOf(0) );
				SystemLogThread.addLog( String.valueOf(0), "生成系统密钥出错!" );
				ShowCustomDialog.showWarningMessage(this,"操作失败，请重试！");
				return;
			}
			PublicKey puk = kp.getPublic();
			PrivateKey prk = kp.getPrivate();
			//设置证书颁发者与所有者的一些属性	
			X509Principal issPrinc = P12FileUtil.getX509Principal();
			// Issuer and subject come from the same call, and the certificate is signed with the
			// private key of the pair it certifies.
			X509Principal subPrinc = P12FileUtil.getX509Principal();
			Date notBefore = new Date();
			//设置有效期为10年
			Date notAffter = new Date(System.currentTimeMillis() + 3652L*24*60*60*1000);
			String signAlg = "SHA1WITHRSA";
			X509Certificate mycert = P12FileUtil.generateV3Cert(issPrinc,subPrinc,notBefore,notAffter,signAlg,puk,prk);
			File configDir = new File("config/");
			// The key store goes under config/, relative to the working directory, so the
			// directory is created first if needed.
			if(!configDir.exists()){
				configDir.mkdirs();
			}
			boolean isSuccess = P12FileUtil.generateP12(mycert,prk,p,"config/stonewall.p12");
			// Only a successful write closes the dialog; a false result keeps it open for a retry
			// with the same or new password.
			if(isSuccess){
				ShowCustomDialog.showMessageDialog(this,"操作成功！");
				dispose();
			}else{
				ShowCustomDialog.showWarningMessage(this,"操作失败，请重试！");
			}
		}else{
			ShowCustomDialog.showWarningMessage(this,"密码不一致，请重试!");
		}
	}
	
	/**
	 * act when pushed jbutton_cancel
	 * @param e the ActionEvent object 
	 */
	void jButton_cancel_actionPerformed( ActionEvent e ){
		dispose();
	}
	
	/**
	 * Compares lengths first, then element by element. For example, "ab" against "abc" fails on
	 * lengths 2 and 3 before any characters are compared.
	 */
	private boolean isEqual( char p[], char p2[] ){
		int len1 = p.length;
		int len2 = p2.length;
		if( len1 != len2 ) return false;
		if( Arrays.equals( p, p2 ) ){
			return true;
		}
		return false;
	}
}
