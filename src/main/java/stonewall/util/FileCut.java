/*
 * Splits one file into numbered part files of a configured byte length, then deletes the original.
 * Cut waits in a loop until the file can be renamed onto itself, then streams it chunk by chunk
 * into new files beside it. It returns true only once every part is written and the source stream
 * is closed.
 */
package stonewall.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import stonewall.runApps.Application;

/**
 * 工具类，用于切割文件
 */
public class FileCut
{
    public static boolean Cut(File file, String missionName)
    {
        boolean state;

        // Part size comes from the LengthForCut property; a missing or non-numeric value throws
        // NumberFormatException here, and zero makes the division below throw ArithmeticException.
        int part_length = Integer.parseInt(Application.p.getProperty("LengthForCut"));

        while (true)
        {
            int read = 0;
            byte[] part_byte = new byte[part_length];
            FileInputStream fis = null;

            try
            {
                fis = new FileInputStream(file);
            }

            catch (FileNotFoundException e)
            {
                System.out.println("文件" + file.getName() + "不存在" + e.getMessage());
                return false;
            }
            if (!file.renameTo(file))
            {
                //说明此时文件正被其他进程使用，暂时无法对文件进行切割
                System.out.println("文件正在被其他进程使用，暂时无法切割");
                try
                {
                    fis.close();
                    // The stream is closed before the 100 ms pause because the outer loop reopens
                    // the file on every retry.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    System.out.println(e.getMessage());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                long part_nunber;
                // Ceiling division: a 250-byte file with parts of 100 gives 2 remainder 50, so 3
                // parts; an empty file gives 0 parts, nothing is written and the original is still
                // deleted.
                if ((file.length() % part_length) != 0)
                {
                    part_nunber = (file.length() / part_length) + 1;
                }
                else
                {
                    part_nunber = (file.length() / part_length);
                }
                //进入循环读取单个文件写入小文件中
                for (int i = 1; i <= part_nunber; i++)
                {
                    try
                    {
                        read = fis.read(part_byte);
                        // Part names append a marker, the mission name, the part index and the
                        // total, e.g. a.txt`@^m_3_3 for the last of three.
                        File partfile = new File(file.getAbsolutePath() + "`@^" + missionName + "_" + i + "_" + part_nunber);
                        FileOutputStream fos = new FileOutputStream(partfile);

                        // Only the bytes actually read are written, so the last part in the
                        // 250-byte example holds 50 bytes.
                        fos.write(part_byte, 0, read);
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e2)
                        {
                        }
                        // Parts already written stay on disk when a later part fails.
                        return false;
                    }
                }
                try
                {
                    fis.close();
                    file.delete();
                    state = true;
                    break;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return state;
    }
}
