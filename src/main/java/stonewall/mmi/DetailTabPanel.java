/*
 * Bottom tabbed panel with a status log tab and a file content tab. Status lines arrive through
 * static methods, newest first, each stored as a coloured JLabel that the inner renderer turns
 * into list text and colour. Selecting the content tab asks for confirmation and then shows the
 * file selected in the send tree, either as text lines or as a hex dump of 16 bytes per row with
 * an offset header. The model, list and frame are static, so every instance shares them, and the
 * frame from the last constructor call serves both the tab listener and the static refresh.
 */
package stonewall.mmi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import stonewall.sender.FileSend_UDP;
import stonewall.sender.SystemLog;
import stonewall.util.ShowCustomDialog;

/**
 * 此文件下载内容：页面下方TabPanel
 */
public class DetailTabPanel extends JTabbedPane {
    /**
     * Static so that the static refreshTable can reach the send tree; it stays null until a panel
     * has been constructed.
     */
    private static SendFrame frame;

    private static JScrollPane status = new JScrollPane();
    private JScrollPane content = new JScrollPane();

    /**
     * Shared model; appendStatus inserts at index 0, so the newest entry is on top.
     */
    private static DefaultListModel model1 = new DefaultListModel();
    private MyListCellRenderer render = new MyListCellRenderer();
    private static JList listStatus = new JList(model1);

    private JTextArea listContent = new JTextArea();

    public DetailTabPanel(SendFrame frame1) {
        frame = frame1;
        //初始化各组件
        listStatus.setCellRenderer(render);
        status.setViewportView(listStatus);
        content.setViewportView(listContent);
        add(status, "文件传输状态");
        add(content, "文件内容显示");

        addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                packge_stateChanged(e);
            }
        });
    }

    /**
     * TabPanel状态改变时触发此事件
     */
    public void packge_stateChanged(ChangeEvent e) {
        // Index 1 is the content tab; switching to tab 0 loads nothing.
        if (((DetailTabPanel) e.getSource()).getSelectedIndex() == 1) {
            setContent(frame.getSendTree().getSelectFile());
        }
    }

    /**
     * The type picks the foreground colour, 1 to 5 as marked below; any other type leaves the
     * colour null.
     */
    public static void appendStatus(String name, String cont, int type) {
        String date = FileSend_UDP.getCurrentDate();
        JLabel label = new JLabel("[" + date + "] " + "[任务 " + name + "] " + cont);
        Color foregroudColor = null;
        switch (type) {
            case 1: {
                //--正常状体
                foregroudColor = new Color(0, 0, 0);
                break;
            }
            case 2: {
                //--处理成功
                foregroudColor = new Color(0, 147, 0);
                break;
            }
            case 3: {
                //--处理异常
                foregroudColor = new Color(139, 0, 0);
                break;
            }
            case 4: {
                //--完成状态
                foregroudColor = new Color(128, 0, 255);
                break;
            }
            case 5: {
                //--等待状态
                foregroudColor = new Color(255, 112, 16);
                break;
            }

        }

        label.setForeground(foregroudColor);
        // Nothing here caps the list size; only clearStatus trims it, and only when called.
        model1.insertElementAt(label, 0);
    }

    /**
     * 清空状态列表的内容
     */
    public static synchronized void clearStatus() {
        int count = model1.size();

        //超过500条记录时自动清空
        if (count >= 500) {
            model1.clear();
        }
    }

    /**
     * 设置文件内容：可显示文本文件内容和+十六进制文件内容
     */
    public void setContent(File file) {
        // Loads only while the content tab is selected; on the status tab the call does nothing.
        if (this.getSelectedIndex() == 0) {
            return;
        }

        if (file == null || !file.isFile() || !file.exists()) {
            ShowCustomDialog.showWarningMessage(this, "对不起，您所选择的文件不存在或者无法打开！");
            // Switching back to tab 0 fires stateChanged again, which does nothing for index 0, so
            // no loop starts.
            setSelectedIndex(0);
            return;
        }

        int result = ShowCustomDialog.showConfirmDialog(this, "此项操作可能需要很长时间，您确认要进行此项操作吗？");
        if (result != JOptionPane.YES_OPTION) {
            setSelectedIndex(0);
            return;
        }

        // Every exit after this point puts the default cursor back, including both read-error
        // returns.
        frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        listContent.setText("");

        // isTxt reads the whole file once to decide, and the hex branch then reads it a second
        // time.
        if (isTxt(file)) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));

                String rowSingle = null;
                while ((rowSingle = in.readLine()) != null) {
                    // readLine drops line terminators, so each line gets one \n back whatever its
                    // original ending was.
                    listContent.append(rowSingle + "\n");
                }
            } catch (Exception ex) {
                SystemLog.addSecurityLog("读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
                frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex1) {
                    }

                    in = null;
                }
            }
        } else {
            // The whole file is held in one array sized from its length cast to int.
            int fileSize = (int) file.length();
            byte oldByte[] = new byte[fileSize];

            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                in.read(oldByte);
            } catch (Exception ex) {
                SystemLog.addSecurityLog("读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
                frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex1) {
                    }

                    in = null;
                }
            }

            for (int i = 0; i < oldByte.length; i++) {
                //在此将byte中为负数的数转化为整数
                String hex = Integer.toHexString((int) oldByte[i]);
                hex = hex.toUpperCase();
                if (hex.length() > 2) {
                    hex = hex.substring(6);
                } else if (hex.length() < 2) {
                    hex = 0 + hex;
                }

                // Each row of 16 bytes starts with a header built from the byte index, so i = 32
                // gives 00000020h:, and the row's 16th byte ends with a newline instead of a
                // space.
                if (i % 16 == 0) {
                    listContent.append(getFileContentHead(i));
                }

                if ((i + 1) % 16 == 0) {
                    listContent.append(hex + "\n");
                } else {
                    listContent.append(hex + " ");
                }
            }
        }

        frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * 读文件作为二进制字节
     */
    public byte[] readFromFile(File file) {
        // Sized from the file length; on an IO error the array is still returned after logging,
        // not null.
        int len = (int) file.length();
        byte[] fileContext = new byte[len];

        FileInputStream reader = null;
        try {
            reader = new FileInputStream(file);
            reader.read(fileContext, 0, len);
        } catch (IOException ex) {
            SystemLog.addSecurityLog("读取文件[" + file.getName() + "]出错!(" + ex.getMessage() + ")", ex, String.valueOf(0));
            return fileContext;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex1) {
                }

                reader = null;
            }
        }

        return fileContext;
    }

    /**
     * 根据文件内容判断文件编码看是否是文本文件
     */
    public boolean isTxt(File file) {
        // A file counts as text unless some byte equals 1, so an empty file counts as text.
        boolean result = true;
        byte[] fileContext = readFromFile(file);

        //非文本文件的fileContext[i]中可能 为1
        for (int i = 0; i < fileContext.length; i++) {
            if (fileContext[i] == 1) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * 获取文件内容的显示头，如：00000000h:
     */
    private static String getFileContentHead(int rowCount) {
        // Integer.toHexString yields 1 to 8 digits, each padded to eight: 496 is 1f0, three
        // digits, giving 000001f0h:.
        String singleRowHead = Integer.toHexString(rowCount).toLowerCase();

        switch (singleRowHead.length()) {
            case 1:
                singleRowHead = "0000000" + singleRowHead + "h:";
                break;
            case 2:
                singleRowHead = "000000" + singleRowHead + "h:";
                break;
            case 3:
                singleRowHead = "00000" + singleRowHead + "h:";
                break;
            case 4:
                singleRowHead = "0000" + singleRowHead + "h:";
                break;
            case 5:
                singleRowHead = "000" + singleRowHead + "h:";
                break;
            case 6:
                singleRowHead = "00" + singleRowHead + "h:";
                break;
            case 7:
                singleRowHead = "0" + singleRowHead + "h:";
                break;
            case 8:
                singleRowHead = singleRowHead + "h:";
                break;
            default:
                break;
        }

        return singleRowHead;
    }

    /**
     * 刷新任务列表，以体现选中任务的状态的变化
     *
     * @param ip   IP
     * @param path 路径
     * @param node 计算机名
     */
    public static void refreshTable(String ip, String path, String node) {
        //刷新列表
        DetailTable.refreshTable(ip, path, node);
        // The table is refreshed first, then the send tree of the stored frame, which a
        // constructor must already have set.
        frame.getSendTree().refreshTreeNode();
    }

    /**
     * Shows the status list's JLabel entries with their own text and colour, applied after the
     * default rendering so the label colour replaces the selection foreground; values that are not
     * JLabels keep the default rendering.
     */
    class MyListCellRenderer extends DefaultListCellRenderer {
        public MyListCellRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            Component retValue = super.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
            String text = "";

            if (value instanceof JLabel) {
                text = ((JLabel) value).getText();
                setText(text);
                Color foregroudColor = ((JLabel) value).getForeground();
                setForeground(foregroudColor);
            }

            return retValue;
        }
    }
}
