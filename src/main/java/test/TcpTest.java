/*
 * Standalone probe that connects to port 1290 on the local machine, sends one fixed 11-byte
 * packet, waits for a reply and prints its first byte.
 */
package test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpTest
{
   public TcpTest()
   {
   }

   public static void main(String[] agrs)
   {
      byte[] sendPacket = new byte[11];

      // Values above 0x7f need a byte cast because Java bytes are signed.
      sendPacket[0] = (byte) 0xdc;
      sendPacket[1] = (byte) 0xba;
      sendPacket[2] = 0x01;
      sendPacket[3] = 0x05;
      sendPacket[4] = 0x53;
      sendPacket[5] = 0x43;
      sendPacket[6] = 0x4f;
      sendPacket[7] = 0x55;
      sendPacket[8] = 0x54;
      sendPacket[9] = 0x2b;
      sendPacket[10] = (byte) 0xa7;

      Socket socket = null;
      String ip = "127.0.0.1";
      String portStr = "1290";
      int port = Integer.parseInt(portStr);

      try
      {
         socket = new Socket(ip, port);

         /**
          * 无延时传输
          */
         socket.setTcpNoDelay(true);
         //socket超时时间10秒
         socket.setSoTimeout(10000);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
         return;
      }

      byte[] retPacket = new byte[10240];
      int ret = 0;
      BufferedInputStream reader = null;
      BufferedOutputStream writer = null;

      try
      {
         reader = new BufferedInputStream(socket.getInputStream());
         writer = new BufferedOutputStream(socket.getOutputStream());

         writer.write(sendPacket, 0, sendPacket.length);
         writer.flush();

         // One read takes whatever has arrived, up to 10240 bytes, and the count is discarded;
         // past the timeout it throws SocketTimeoutException, handled by the catch below. The byte
         // prints signed, so 0xdc would show as -36.
         reader.read(retPacket, 0, retPacket.length);
         System.out.println(retPacket[0]);
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            // Closing the buffered wrappers closes the socket's streams and with them the socket.
            if (reader != null && writer != null)
            {
               reader.close();
               writer.close();
            }
         }
         catch (IOException ex1)
         {
            ex1.printStackTrace();
         }
      }
   }
}
