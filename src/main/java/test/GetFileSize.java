/*
 * Sums the byte size of a file or, recursively, of every file under a directory.
 */
package test;

import java.io.File;

public class GetFileSize
{
   private File file = null;

   public GetFileSize(File file)
   {
      this.file = file;
   }

   public static void main(String[] args)
   {
      File file = new File("D://test//1");
      new GetFileSize(file);
   }

   public long getSendingFileSize(File file)
   {
      if (file.exists())
      {
         if (file.isDirectory())
         {
            long size = 0;
            for (File f : file.listFiles())
            {
               // Directories add nothing of their own; only regular file lengths are summed.
               size += getSendingFileSize(f);
            }
            return size;
         }
         else
         {
            long size = file.length();
            return size;
         }
      }
      else
      {
         System.out.println("文件或者文件夹不存在，请检查路径是否正确！");
         // A missing path prints a message and counts as 0 bytes, so the sum continues.
         return 0;
      }
   }

   public int getSendingFileNumber()
   {
      return 0;
   }
}
