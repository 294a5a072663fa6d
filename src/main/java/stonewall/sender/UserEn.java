/*
 * Stores login users and their password digests in a serialized Properties map at config/user.dat,
 * and checks entered passwords against that map. Every public operation reloads the whole map
 * through loadInformation, changes it in memory, and writes it back in full through
 * saveInformation, so no state is kept between calls. New passwords are stored as a salted PBKDF2
 * string built by digest(String, byte[]), while verifyPassword still accepts older unsalted MD5
 * entries. A separate pair of methods wraps and unwraps a string with TriDES and an 8-byte header.
 */
package stonewall.sender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import myca.TriDES;

/*
   将用户登陆口令数据保存到本地. 
 */
public class UserEn
{

    /**
     * Relative path, resolved against the working directory; loadInformation creates its parent
     * folder when the file cannot be read.
     */
    private static final String USER_FILE = "config/user.dat";
    
    /**
     * Load Properties from File, and then return it.
     */
    public static Properties loadInformation()
    {
        // Stays null when the file is missing, unreadable or corrupt, and callers treat null as an
        // empty or unusable store.
        Properties info = null;
        File file = new File(USER_FILE);

        if(file.canRead())
        {
            FileInputStream fileStream = null;
            try
            {
                ObjectInputStream objectInputStream = null;
                try
                {
                    fileStream = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(fileStream);
                    // The cast throws ClassCastException, which is not caught here, if the file
                    // holds some other serialized object.
                    info = (Properties)objectInputStream.readObject();
                    objectInputStream.close();
                    fileStream.close();
                } 
                catch(IOException ioe) 
                {
                    // A corrupt or truncated file gives null just like a missing one; addItem
                    // tells the two apart by checking whether the file exists.
                    return null;
                }
                catch(ClassNotFoundException e) 
                {
                    return null;
                }
                finally
                {
                    // Closing again after the close in the try does no harm; these finally blocks
                    // matter when reading fails midway.
                    if(objectInputStream != null){ try{objectInputStream.close();} catch(IOException ignored){} }
                }
            }
            finally
            {
                if(fileStream != null){ try{fileStream.close();} catch(IOException ignored){} }
            }
        }
        else
        {
            // Only the folder is prepared here; the file itself is first written by
            // saveInformation.
            File path = new File("config/");
            if(!path.exists())
            {
                path.mkdirs();
            }
        }

        return info;        
    }

    /**
     * Save Properties to File.
     */
    private static boolean saveInformation(Properties info)
    {
        File file = new File(USER_FILE);
        FileOutputStream fileStream = null;
        try
        {
            ObjectOutputStream objectOutputStream = null;
            try
            {
                // Opening the stream truncates any existing file, so the whole map is replaced
                // rather than appended to.
                fileStream = new FileOutputStream(file);
                objectOutputStream = new ObjectOutputStream(fileStream);
                objectOutputStream.writeObject(info);
                objectOutputStream.close();
                fileStream.close();
            }
            catch(IOException ex)
            {
                System.out.println("IOException:" +ex.toString());
                // The error is printed and reported as false, and the file may be left partly
                // written.
                return false;
            }
            finally
            {
                if(objectOutputStream != null){ try{objectOutputStream.close();} catch(IOException ignored){} }
            }
        }
        finally
        {
            if(fileStream != null){ try{fileStream.close();} catch(IOException ignored){} }
        }
        return true;
    }

    public static boolean addItem(String userName, String password)
    {
        Properties info = loadInformation();
        if(info == null)
        {
            if(new File(USER_FILE).exists()) return false;     //用户文件读不出, 不能覆盖其中的用户
            info = new Properties();
        }
        // Each call gets a new 16-byte salt from TriDES.getRandom, and the entry is stored as
        // 'salt$digest'; an existing entry under the same name is overwritten without checking its
        // old password.
        String result = UserEn.digest(password, TriDES.getRandom(16));
        info.put(userName, result);
        return saveInformation(info);
    }

    public static boolean delete(String userName, String password)
    {
        Properties info = loadInformation();
        if(info != null)
        {
            // verifyPassword reloads the file itself; an absent name gives 1 and a wrong password
            // gives 2, and both end in false without rewriting the file.
            if(verifyPassword(userName, password.toCharArray()) == 0)
            {
                info.remove(userName);
            }
            else return false;      //用户名/口令错误
            return saveInformation(info);
        }
        else
        {
            return false;
        }
    }

    public static Vector getUsers()
    {
        // An empty Vector, never null, is returned when the file cannot be loaded.
        Vector result = new Vector();
        Properties info = loadInformation();
        if(info != null)
        {
            Enumeration en = info.keys();
            while(en.hasMoreElements())
            {
                // Names come in Hashtable enumeration order, which is neither sorted nor insertion
                // order.
                result.addElement(en.nextElement().toString());     
            }
            return result;
        }
        else return result;        
    }

    public static boolean isExist(String user)
    {
        Properties info = loadInformation();
        if(info != null)
        {
            Enumeration en = info.keys();
            while(en.hasMoreElements())
            {
                if(en.nextElement().toString().equals(user))
                    return true;
            }
            return false;
        }
        else return false;
    }
    
    /**
	 * Verifies the operator's password
     *          0-ok, 1-error usrName, 2-error passWord
	 */
	public static int verifyPassword(String operatorID, char[] operatorKey)
	{
        Properties info = loadInformation();
        // An unreadable file also yields 1, so a caller cannot tell it apart from an unknown name.
        if(info != null)
        {
            if(!info.containsKey(operatorID))
            {
                return 1;
            }
            String password = info.getProperty(operatorID);
            int saltEnd = password.indexOf('$');   //无'$'的为旧的不加盐MD5摘要
            // For a stored 'S$D', the text before the first '$' is decoded as the salt and the
            // entered password is hashed again with it; the new 'S$D2' is compared as a whole
            // string, so both salt and hash must match.
            String digest = saltEnd < 0 ? UserEn.digest(new String(operatorKey))
                    : UserEn.digest(new String(operatorKey), Base64.altBase64ToByteArray(password.substring(0, saltEnd)));
            // If digest returned null because the algorithm is unavailable, equals is false and
            // the result is 2.
            if(password.equals(digest))
            {
                return 0;
            }
            else
            {
                return 2;
            }
        }
        else return 1;              
    }

	//MessageDigest: 旧的不加盐MD5摘要, 校验已有的用户用
	public static String digest(String message)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		} 
		catch(NoSuchAlgorithmException ex)
        {
			System.out.println("NoSuchAlgorithmException:" +ex.toString());
			return null;
		}

		if(md != null)
		{
			// getBytes uses the platform default charset, so a non-ASCII password can give
			// different MD5 values on different systems.
			md.update(message.getBytes());

			byte[] result = md.digest();
            return Base64.byteArrayToAltBase64(result);
		}
		return null;
	}

	//加盐的口令摘要(PBKDF2), 保存为 盐$摘要
	public static String digest(String message, byte[] salt)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// 100000 iterations with a 256-bit key length give a 32-byte hash, and the salt is
			// kept in front of it so verifyPassword can recompute the hash.
			byte[] result = factory.generateSecret(new PBEKeySpec(message.toCharArray(), salt, 100000, 256)).getEncoded();
			return Base64.byteArrayToAltBase64(salt) + "$" + Base64.byteArrayToAltBase64(result);
		}
		catch(GeneralSecurityException ex)
		{
			System.out.println("GeneralSecurityException:" +ex.toString());
			return null;
		}
	}

    ////////////////////////// TriDES 加密/解密////////////////////////////
    /**
     * 加密 字符串(用户口令)
     * @param pwd 字符串
     * @return 加密后的字符串
     */
    public static String encrypt_TriDES(String pwd)
    {
        byte[] plain = pwd.getBytes();
        byte[] random = TriDES.getRandom(8);    //8字节随机口令
        // For a 3-byte input the buffer is 11 bytes, 8 header bytes followed by the text, so equal
        // inputs encrypt to different output.
        byte[] temp = new byte[plain.length + random.length];
        //随机文件头和原文组成新的原文
        System.arraycopy(random, 0, temp, 0, random.length);
        System.arraycopy(plain, 0, temp, random.length, plain.length);
        // decrypt_TriDES must use the same TriDES.demoKey to recover the text.
        byte[] encryptedByte = TriDES.getTriDES_Encrypt16(temp, TriDES.demoKey);
        return Base64.byteArrayToAltBase64(encryptedByte);
    }

    /**
     * 解密 字符串(去表头)
     * @param pwd 加密后的字符串
     * @return 原字符串
     */
    public static String decrypt_TriDES(String pwd)
    {
        byte[] encryptedByte = Base64.altBase64ToByteArray(pwd);
        byte[] decryptedByte = TriDES.getTriDES_Decrypt16(encryptedByte, TriDES.demoKey);
        // Drops the 8-byte header added by encrypt_TriDES; a decrypted result shorter than 8 bytes
        // makes the length negative and throws.
        byte[] result = new byte[decryptedByte.length-8];
        System.arraycopy(decryptedByte, 8, result, 0, result.length);
        // Both directions use the default charset, so encryption and decryption must run with the
        // same one.
        return new String(result);
    }



    /**
     * Test
     */
    public static void main(String[] args) throws Exception
    {
        File file = new File(USER_FILE);
        // Starting from an empty store means the printout shows only the entry added below.
        file.delete();
        
        String user = "administrator";
        String pass = "12345678";
        addItem(user, pass);
        Properties info = loadInformation();
        Enumeration en = info.keys();
        while(en.hasMoreElements())
        {
            String key = en.nextElement().toString();
            System.out.println(key + " == " + info.getProperty(key));
        }
    }
    

}
