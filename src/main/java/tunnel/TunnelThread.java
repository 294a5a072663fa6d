/*
 * Background thread that keeps every encrypted tunnel in the shared Application.tunnels table
 * established. After a 5 s start delay it walks all tunnel names each pass: established tunnels
 * are skipped, a tunnel already flagged as being created is reported and left alone, and otherwise
 * this thread flags it, builds it through CreateTunnelThread.createTunnel and records the outcome.
 * Problems go to the system log and, when a window exists, to the send frame's status area.
 */
package tunnel;

import java.util.Enumeration;

import stonewall.datasource.TunnelData;
import stonewall.mmi.SendFrame;
import stonewall.runApps.Application;
import stonewall.sender.SystemLogThread;

/**
 * 循环检查各加密隧道，对尚未建立的隧道尝试建立
 */
public class TunnelThread extends Thread
{
   private boolean isRunning = true;

   public TunnelThread(String name)
   {
      super(name);
   }

   public void run()
   {
      try
      {
         Thread.sleep(5000);
      }
      catch (InterruptedException e)
      {
         System.out.println(e);
      }

      String status = "";

      while (isRunning)
      {   
         TunnelData td;
         // Each pass enumerates the keys afresh, so tunnels added to the table between passes are
         // picked up.
         Enumeration en = Application.tunnels.keys();

         while (en.hasMoreElements())
         {
            String tunnelName = (String) en.nextElement();

            td = Application.tunnels.get(tunnelName);

            // td is null when the name maps to no entry at lookup time; that is reported and the
            // pass moves on after 1 s.
            if (td == null)
            {
               status = "加密隧道[" + tunnelName + "]不存在！";
               if (Application.hasWin)
               {
                  SendFrame.appendStatus(tunnelName, status, 3);
               }
               SystemLogThread.addLog(status, tunnelName);
               try
               {
                  Thread.sleep(1000);
               }
               catch (InterruptedException e)
               {
                  System.out.println(e.getMessage());
               }

            }
            else
            {
               //上次是否已经被建立
               boolean tunnelStatus = td.getTunnelStatus();

               // Established tunnels cost no pause, so a pass where all are up only waits the 1 s
               // at its end.
               if (tunnelStatus)
               {
                  //如果建立成功，则continue进行下一个隧道的验证和建立工作
                  continue;
               }
               else
               {
                  //如果此标志为true，说明已经有线程正在建立这个隧道，所以只能继续尝试下一个
                  if (td.getCreateStatus())
                  {
                     status = "加密隧道[" + tunnelName + "]正在被使用，暂时无法发送！";

                     if (Application.hasWin)
                     {
                        SendFrame.appendStatus(tunnelName, status, 3);
                     }
                     SystemLogThread.addLog(status, tunnelName);
                     try
                     {
                        Thread.sleep(1000);
                     }
                     catch (InterruptedException e)
                     {
                        System.out.println(e.getMessage());
                     }
                  }
                  else
                  {
                     // createStatus is set before building so other code that checks it treats the
                     // tunnel as busy; both outcomes below clear it again.
                     td.setCreateStatus(true);

                     // createTunnel runs on this thread, so the pass waits for its result; the
                     // same name is passed for both constructor arguments.
                     CreateTunnelThread ctt = new CreateTunnelThread(tunnelName, tunnelName);
                     boolean isSuccess = ctt.createTunnel();

                     if (isSuccess)
                     {
                        // Marking the tunnel up makes later passes skip it at the tunnelStatus
                        // check.
                        td.setTunnelStatus(true);
                        td.setCreateStatus(false);

                        try
                        {
                           Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                           System.out.println(e);
                        }
                     }
                     else
                     {
                        //如果建立失败，则在信道上显示错误信息
                        status = "加密隧道[" + tunnelName + "]建立失败，暂时无法发送！";
                        if (Application.hasWin)
                        {
                           SendFrame.appendStatus(tunnelName, status, 3);
                        }
                        SystemLogThread.addLog(status, tunnelName);
                        td.setCreateStatus(false);

                        try
                        {
                           Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                           System.out.println(e.getMessage());
                        }
                     }
                  }
               }
            }
         }

         try
         {
            //每次验证隧道结束后，休眠1秒之后继续
            Thread.sleep(1000);
         }
         catch (InterruptedException e)
         {
            System.out.println(e);
         }
      }
   }
}
