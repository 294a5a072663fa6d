/*
 * Negotiates a transport key for one tunnel with a remote device over UDP and stores it on that
 * tunnel's TunnelData. createTunnel draws a local port from a shared counter and sends a request
 * from getRequestPackage. That request holds a 16-byte random encrypted under the device
 * certificate's public key and signed with the tunnel's private key. analyseResponsePackage checks
 * the reply and recovers the device's random, the two randoms are XORed into the key, and
 * getConfirmPackage sends the key's MD5. Each exit from createTunnel closes the socket and hands
 * the port back through freeLocalPort, so the static counter can fall again.
 */
package tunnel;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;

import myca.HexConversion;
import myca.P12FileUtil;
import myca.RandomGenerator;

import stonewall.datasource.TunnelData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.SystemLog;
import stonewall.sender.SystemLogThread;

public class CreateTunnelThread {

    /**
     * Looked up by tunnel name in the constructor; it supplies the device IP, port, certificate
     * path and private key, and receives the negotiated key through setKey.
     */
    private TunnelData td = null;
    private String missionName = null;
    /**
     * Holds ports that were released while a higher-numbered port was still in use. They stay here
     * until every port above them is freed, so the shared counter can step back down past them.
     */
    private static HashSet<Integer> freedPorts = new HashSet<Integer>();   //已归还但其上仍有端口在用

    public CreateTunnelThread(String tunnelName, String missionName) {
        td = Application.tunnels.get(tunnelName);
        this.missionName = missionName;
    }
    
    /**
     * Post-increments the shared counter; being static synchronized, two tunnels created at once
     * never get the same number from here.
     */
    private static synchronized int getLocalPort(){
        int localPort = Application.TunnelLocalPort++;
        return localPort;
    }
    
    private static synchronized void freeLocalPort(int localPort){
        freedPorts.add(localPort);
        // Pops freed ports off the top of the range. With the counter at 5003 and 5000-5002 in
        // use, freeing 5001 leaves the counter at 5003. Freeing 5002 then removes 5002 (counter
        // 5002) and 5001 (counter 5001), and stops because 5000 is still held.
        while (freedPorts.remove(Application.TunnelLocalPort - 1)) {
            Application.TunnelLocalPort--;
        }
    }

    /**
     * Runs request, response, confirm and the optional acknowledgement strictly in order, on one
     * socket. It returns true only after every step succeeds. On any failure it logs, releases the
     * socket and port, returns false, and leaves the stored key untouched.
     */
    public boolean createTunnel() {
        String tunnelName = td.getTunnelName();
        String ip = td.getDevIP();
        // Integer.parseInt throws NumberFormatException for a non-numeric port string; it is not
        // caught here.
        int port = Integer.parseInt(td.getDevPort());
        String certPath = td.getDevCertPath();

        String message = "开始建立加密隧道[" + tunnelName + "]...";
        if (Application.hasWin) SendFrame.appendStatus(missionName, message, 1);
        SystemLogThread.addLog(message, missionName);
        InetSocketAddress sa = new InetSocketAddress(ip, port);
        DatagramSocket ds = null;
        // The port is taken before the socket is bound, so even the bind failure below must return
        // it through freeLocalPort.
        int localPort = getLocalPort();
        try {
            ds = new DatagramSocket(localPort);
            // With a 5000 ms timeout, a silent device makes each receive throw
            // SocketTimeoutException, an IOException, which lands in the matching catch block and
            // ends the attempt.
            ds.setSoTimeout(5000);
        } catch (SocketException ex) {
            message = "无法启动密钥协商的UDP监听！";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, missionName);
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, missionName);
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }

        message = "发送密钥协商的请求包！";
        if (Application.hasWin) SendFrame.appendStatus(missionName, message, 1);
        SystemLogThread.addLog(message, missionName);
        // R1 is this side's half of the key; it is sent encrypted in the request and XORed with
        // the device's half later.
        byte[] R1 = RandomGenerator.generateRandom(16);
        byte[] request = getRequestPackage(R1, certPath);
        if (request == null) {
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }
        try {
            DatagramPacket sendDP = new DatagramPacket(request, request.length, sa);
            ds.send(sendDP);
        } catch (IOException ex) {
            message = "发送密钥协商的请求包出错！";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, missionName);
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, missionName);
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }

        message = "接收密钥协商的应答包！";
        if (Application.hasWin) SendFrame.appendStatus(missionName, message, 1);
        SystemLogThread.addLog(message, missionName);
        // Datagrams longer than 1024 bytes are truncated; analyseResponsePackage needs at least
        // 264 bytes.
        byte[] response = new byte[1024];
        DatagramPacket receiveDP = new DatagramPacket(response, response.length);
        try {
            ds.receive(receiveDP);
        } catch (IOException ex) {
            message = "接收密钥协商的应答包出错！";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, missionName);
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, missionName);
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }
        // Trims the buffer to the bytes actually received, so the length check in
        // analyseResponsePackage sees the real datagram size.
        response = Arrays.copyOf(receiveDP.getData(), receiveDP.getLength());
        byte[] R2 = analyseResponsePackage(response, certPath);
        if (R2 == null) {
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }
        if (Application.DEBUG) {
            System.out.println("R1:" + HexConversion.hexify_haveSpace(R1));
            System.out.println("R2:" + HexConversion.hexify_haveSpace(R2));
        }
        // BigInteger reads each 16-byte array as two's complement, and toByteArray returns the
        // shortest form of the XOR. The key is therefore 16 bytes or fewer. For example, if R1 and
        // R2 share their first byte and the next XOR byte is below 0x80, the key has 15 bytes.
        BigInteger BigR1 = new BigInteger(R1);
        BigInteger BigR2 = new BigInteger(R2);
        BigInteger BigKey = BigR1.xor(BigR2);
        byte[] key = BigKey.toByteArray();

        message = "发送密钥协商的确认包！";
        if (Application.hasWin) SendFrame.appendStatus(missionName, message, 1);
        SystemLogThread.addLog(message, missionName);
        // Only the MD5 of the key is sent, so the device can check that it derived the same key
        // without the key crossing the wire.
        byte[] confirm = getConfirmPackage(key);
        if (confirm == null) {
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }
        try {
            DatagramPacket confirmDP = new DatagramPacket(confirm, confirm.length, sa);
            ds.send(confirmDP);
        } catch (IOException ex) {
            message = "发送密钥协商的确认包出错！";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, missionName);
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, missionName);
            if (ds != null) {
                ds.close();
            }
            freeLocalPort(localPort);
            return false;
        }

        // The property defaults to "true" when absent, so the extra acknowledgement is expected
        // unless it is explicitly turned off.
        if (Application.p.getProperty("TunnelFlag", "true").equalsIgnoreCase("true")) {
            response = new byte[20];
            receiveDP = new DatagramPacket(response, response.length);
            try {
                ds.receive(receiveDP);
            } catch (IOException ex) {
                message = "接收隔离设备返回的密钥协商的确认包出错！";
                if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
                SystemLogThread.addLog(message, missionName);
                SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, missionName);
                if (ds != null) {
                    ds.close();
                }
                freeLocalPort(localPort);
                return false;
            }
            // getData returns the whole 20-byte buffer, not trimmed to the received length; only
            // the first byte is tested, and 4 is the accepted code.
            response = receiveDP.getData();
            if (response[0] != 4) {
                message = "接收隔离设备返回的密钥协商的确认包不正确！";
                if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
                SystemLogThread.addLog(message, missionName);
                SystemLog.addSecurityLog(message, null, missionName);
                if (ds != null) {
                    ds.close();
                }
                freeLocalPort(localPort);
                return false;
            }
        }

        message = "生成隧道[" + tunnelName + "]的传输加密密钥！";
        if (Application.hasWin) SendFrame.appendStatus(missionName, message, 1);
        SystemLogThread.addLog(message, String.valueOf(0));
        // The key is stored only after every exchange step has passed.
        td.setKey(key);
        
        ds.close();
        freeLocalPort(localPort);
        return true;
    }

    /**
     * The parameter named key receives R1 from createTunnel. The packet is header 1,0,0,1, then
     * the public-key ciphertext, then the private-key signature over header plus ciphertext, then
     * four version bytes.
     */
    private byte[] getRequestPackage(byte[] key, String certPath) {
        if (Application.DEBUG) {
            System.out.println("****************协商请求包***************");
        }
        String message = "";
        byte[] head = new byte[4];
        head[0] = 1;
        head[1] = 0;
        head[2] = 0;
        head[3] = 1;

        // The 128-byte block has zeros at 0-107, the random at 108-123, and the big-endian length
        // 16 at 124-127.
        byte[] R = new byte[128];
        for (int j = 0; j < 108; j++) {
            R[j] = 0;
        }
        System.arraycopy(key, 0, R, 108, 16);
        byte[] length = new byte[4];
        length[0] = 0;
        length[1] = 0;
        length[2] = 0;
        length[3] = 16;
        System.arraycopy(length, 0, R, 124, 4);

        PublicKey puk = null;
        File certFile = new File(certPath);
        // If the certificate file is missing or unreadable, puk stays null and the check below
        // reports the failure.
        if (certFile.exists() && certFile.canRead()) {
            X509Certificate cert = null;
            try {
                cert = P12FileUtil.loadCertificate(certFile);
            } catch (Exception ex) {
                message = "读取证书文件出错！";
                SystemLogThread.addLog(message, String.valueOf(0));
                SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
                return null;
            }
            if (cert == null) {
                message = "读取的证书文件不可用！";
                SystemLogThread.addLog(message, String.valueOf(0));
                SystemLog.addSecurityLog(message, null, String.valueOf(0));
                return null;
            }
            puk = cert.getPublicKey();
        }

        if (puk == null) {
            message = "无法从证书文件中提取公钥！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }

        byte[] pukEnText = null;
        try {
            // Raw RSA through the BC provider needs the input, as an integer, to be below the
            // modulus. The 108 leading zero bytes keep the block far under any 1024-bit modulus.
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, puk);
            pukEnText = cipher.doFinal(R);
        } catch (Exception ex) {
            message = "公钥加密操作失败！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return null;
        }
        if (pukEnText == null) {
            message = "公钥加密结果为空！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }
        if (Application.DEBUG) {
            System.out.println("公钥加密长度:" + pukEnText.length);
            System.out.println("公钥加密结果:" + HexConversion.hexify_haveSpace(pukEnText));
        }

        byte[] plain = new byte[132];
        System.arraycopy(head, 0, plain, 0, 4);
        // Exactly 128 ciphertext bytes are copied. This, and the fixed offsets in setVersion,
        // assume a 128-byte (1024-bit) RSA output.
        System.arraycopy(pukEnText, 0, plain, 4, 128);

        byte[] MD5Digest = null;
        MD5Digest = getMessageDigest(plain, "MD5");
        if (MD5Digest == null) {
            message = "协商请求包的数据压缩为空！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }
        if (Application.DEBUG) {
            System.out.println("MD5Digest长度:" + MD5Digest.length);
            System.out.println("MD5Digest结果:" + HexConversion.hexify_haveSpace(MD5Digest));
        }
        byte[] PrkEnText = null;
        try {
            // Encrypting the 16-byte digest with the private key serves as the signature.
            // analyseResponsePackage checks the device's signature the same way in reverse, with
            // the certificate's public key.
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, td.getPrivateKey());
            PrkEnText = cipher.doFinal(MD5Digest);
        } catch (Exception ex) {
            message = "私钥签名操作失败！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return null;
        }
        if (Application.DEBUG) {
            System.out.println("私钥签名长度：" + PrkEnText.length);
            System.out.println("私钥签名结果：" + HexConversion.hexify_haveSpace(PrkEnText));
        }
        if (PrkEnText == null) {
            message = "私钥签名结果为空！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }

        int pukEnLen = pukEnText.length;
        int prkEnLen = PrkEnText.length;
        // The trailing four bytes are left zero here and then filled by setVersion; with 128-byte
        // RSA outputs the packet is 264 bytes.
        byte[] data = new byte[4 + pukEnLen + prkEnLen + 4];
        System.arraycopy(head, 0, data, 0, 4);;
        System.arraycopy(pukEnText, 0, data, 4, pukEnLen);
        System.arraycopy(PrkEnText, 0, data, 4 + pukEnLen, prkEnLen);
        setVersion(data, 0x4, 1, 0, 0);

        if (Application.DEBUG) {
            System.out.println("协商请求包长度：" + data.length);
            System.out.println("协商请求包内容：" + HexConversion.hexify_haveSpace(data));
            System.out.println("****************协商请求包***************");
        }
        return data;
    }

    /**
     * Writes the four version bytes at fixed offsets 260-263, directly after 4 + 128 + 128 bytes
     * of header, ciphertext and signature; data must be at least 264 bytes.
     */
    private void setVersion(byte[] data, int v1, int v2, int v3, int v4) {
        data[260] = (byte) v1;
        data[261] = (byte) v2;
        data[262] = (byte) v3;
        data[263] = (byte) v4;
    }

    /**
     * Accepts only major 4 and minor 1; the last two bytes are ignored, so 4.1.x.y from any device
     * passes.
     */
    private boolean compareVersion(byte[] version) {
        if (version.length == 4) {
            if (version[0] == 0x4 && version[1] == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads a reply laid out like the request: header 2,0,0,2 at 0-3, encrypted random at 4-131,
     * signature at 132-259, version at 260-263. The signature is checked before the random is
     * decrypted, and null is returned on any failure, which makes createTunnel abort.
     */
    private byte[] analyseResponsePackage(byte[] response, String certPath) {
        if (Application.DEBUG) {
            System.out.println("---------------协商应答包---------------");
            System.out.println("协商应答包长度：" + response.length);
            System.out.println("协商应答包数据：" + HexConversion.hexify_haveSpace(response));
        }
        String message = "";
        // A reply shorter than 264 bytes has no version field, so it is reported as coming from an
        // older device version.
        if (response.length < 264) {
            message = "发送端版本与隔离设备版本不匹配！隔离设备版本过低";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }

        byte[] head = new byte[4];
        System.arraycopy(response, 0, head, 0, 4);
        if (Application.DEBUG) {
            System.out.println("报文头：" + HexConversion.hexify_haveSpace(head));
        }
        // Only the first and last header bytes are checked; a mismatch returns null without any
        // log entry.
        if (head[0] != 0x2) {
            return null;
        }
        if (head[3] != 0x2) {
            return null;
        }

        byte[] version = new byte[4];
        System.arraycopy(response, 260, version, 0, 4);
        if (!compareVersion(version)) {
            message = "发送端版本与隔离设备版本不匹配！隔离设备版本为:v" + version[0] + "." + version[1] + "  ";
            if (Application.hasWin) SendFrame.appendStatus(missionName, message, 3);
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }

        byte[] pukEnText = new byte[128];
        System.arraycopy(response, 4, pukEnText, 0, 128);
        if (Application.DEBUG) {
            System.out.println("公钥加密长度：" + pukEnText.length);
            System.out.println("公钥加密数据：" + HexConversion.hexify_haveSpace(pukEnText));
        }

        byte[] prkEnText = new byte[128];
        System.arraycopy(response, 132, prkEnText, 0, 128);
        if (Application.DEBUG) {
            System.out.println("签名长度：" + prkEnText.length);
            System.out.println("签名数据：" + HexConversion.hexify_haveSpace(prkEnText));
        }

        PublicKey puk = null;
        File certFile = new File(certPath);
        if (certFile.exists() && certFile.canRead()) {
            X509Certificate cert = null;
            try {
                cert = P12FileUtil.loadCertificate(certFile);
            } catch (Exception ex) {
                message = "读取证书文件出错！";
                SystemLogThread.addLog(message, String.valueOf(0));
                SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
                return null;
            }
            if (cert == null) {
                message = "读取的证书文件不可用！";
                SystemLogThread.addLog(message, String.valueOf(0));
                SystemLog.addSecurityLog(message, null, String.valueOf(0));
                return null;
            }
            puk = cert.getPublicKey();
        }

        if (puk == null) {
            message = "无法从证书文件中提取公钥！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }

        // Decrypting the signature with the device's public key yields the digest the device
        // signed, which is compared with a locally computed MD5 below.
        byte[] DepukText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, puk);
            DepukText = cipher.doFinal(prkEnText);
        } catch (Exception ex) {
            message = "公钥解密操作失败！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return null;
        }
        if (DepukText == null) {
            message = "公钥解密结果为空！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }
        if (Application.DEBUG) {
            System.out.println("脱签长度：" + DepukText.length);
            System.out.println("脱签数据：" + HexConversion.hexify_haveSpace(DepukText));
        }

        // The digest covers the same 132 bytes the device signed: the reply header plus the
        // encrypted random, not the version bytes.
        byte[] plain = new byte[132];
        System.arraycopy(head, 0, plain, 0, 4);
        System.arraycopy(pukEnText, 0, plain, 4, 128);
        byte[] MD5Digest = getMessageDigest(plain, "MD5");
        if (Application.DEBUG) {
            System.out.println("MD5Digest长度：" + MD5Digest.length);
            System.out.println("MD5Digest结果：" + HexConversion.hexify_haveSpace(MD5Digest));
        }

        if (!Arrays.equals(DepukText, MD5Digest)) {
            message = "协商应答包的数据签名不一致！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }
        byte[] prkDeText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, td.getPrivateKey());;
            prkDeText = cipher.doFinal(pukEnText);
        } catch (Exception ex) {
            message = "私钥解密操作失败！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message + "(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return null;
        }
        if (prkDeText == null) {
            message = "私钥解密结果为空！";
            SystemLogThread.addLog(message, String.valueOf(0));
            SystemLog.addSecurityLog(message, null, String.valueOf(0));
            return null;
        }
        if (Application.DEBUG) {
            System.out.println("私钥解密长度：" + prkDeText.length);
            System.out.println("私钥解密数据：" + HexConversion.hexify_haveSpace(prkDeText));
        }

        // Leading zero bytes may be stripped from the decrypted block; re-pad to recover the 16-byte random
        byte[] R = new byte[16];
        // This mirrors the request layout: 16 random bytes followed by a 4-byte length make 20
        // significant bytes. If the decrypted output is 19 bytes, temp is 1, R[0] becomes 0 and
        // R[1..15] takes prkDeText[0..14]. Output of 20 bytes or more yields its first 16 bytes.
        if (prkDeText.length < 20) {
            int temp = 20 - prkDeText.length;
            for (int i = 0; i < temp; i++) {
                R[i] = 0;
            }
            for (int i = temp; i < 16; i++) {
                R[i] = prkDeText[i - temp];
            }
        } else {
            System.arraycopy(prkDeText, 0, R, 0, 16);
        }

        if (Application.DEBUG) {
            System.out.println("---------------协商应答包---------------");
        }
        return R;
    }

    /**
     * Builds a 20-byte packet: header 3,0,0,3 followed by the 16-byte MD5 of the negotiated key.
     */
    private byte[] getConfirmPackage(byte[] key) {
        if (Application.DEBUG) {
            System.out.println("++++++++++++++协商确认包++++++++++++++");
            System.out.println("协商密钥长度:" + key.length);
            System.out.println("协商密钥数据:" + HexConversion.hexify_haveSpace(key));
        }
        byte[] result = null;
        byte[] head = new byte[4];
        head[0] = 3;
        head[1] = 0;
        head[2] = 0;
        head[3] = 3;
        byte[] keyDigest = getMessageDigest(key, "MD5");
        if (Application.DEBUG) {
            System.out.println("协商密钥MD5长度:" + keyDigest.length);
            System.out.println("协商密钥MD5数据:" + HexConversion.hexify_haveSpace(keyDigest));
        }
        result = new byte[4 + keyDigest.length];
        System.arraycopy(head, 0, result, 0, 4);
        System.arraycopy(keyDigest, 0, result, 4, keyDigest.length);
        if (Application.DEBUG) {
            System.out.println("协商确认包长度：" + result.length);
            System.out.println("协商确认包数据：" + HexConversion.hexify_haveSpace(result));
            System.out.println("++++++++++++++协商确认包++++++++++++++");
        }
        return result;
    }

    /**
     * Looks the digest up in the provider registered as "BC". Any failure, such as the provider or
     * algorithm being unavailable, is logged and turned into a null result, which callers must
     * check.
     */
    private byte[] getMessageDigest(byte[] plain, String digestType) {//MD5
        byte[] result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestType, "BC");
            messageDigest.update(plain);
            result = messageDigest.digest();
        } catch (Exception ex) {
            SystemLog.addSecurityLog("MD5数据压缩出错！(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return null;
        }
        return result;
    }
}
