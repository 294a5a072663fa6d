/*
 * Shows a warning that a zero-byte file was deleted and backed up, on its own thread, with a
 * throwaway Frame as owner that is disposed once the dialog call returns.
 */
package stonewall.sender;

import java.awt.Frame;

import stonewall.util.ShowCustomDialog;

public class MessageBoxThread extends Thread {

    private String filePath;

    public MessageBoxThread(String path) {
        filePath = path;
    }

    @Override
    public void run() {
        try {
            Frame frame = new Frame();
            ShowCustomDialog.showWarningMessage(frame, "文件 " + filePath + " 为0字节，已经被删除并备份.");
            System.out.println("dialog finish");
            frame.dispose();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
