/*
 * Static helpers for Swing windows and calendar values: centring a component on screen, counting
 * days in a month, shared icons, and reading the current date and its parts from the system clock.
 * The field getters format the clock with one pattern and split that text on hyphens.
 */
package stonewall.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

public class myUtil
{

   /**
    * Centres using the component's current size, so call it after the size is set; the size is
    * clamped to the screen so the offsets never go negative, e.g. an 800x600 window on a 1920x1080
    * screen lands at (560, 240).
    */
   public static void setCenter(Component component)
   {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = component.getSize();

      if (frameSize.height > screenSize.height)
      {
         frameSize.height = screenSize.height;
      }
      if (frameSize.width > screenSize.width)
      {
         frameSize.width = screenSize.width;
      }
      component.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
   }

   /**
    * month必须在[1,12]之间
    * 返回给定的year,month一月内的天数
    */
   public static int dayInMonth(int year, int month)
   {
      switch (month)
      {
         case 1:
         case 3:
         case 5:
         case 7:
         case 8:
         case 10:
         case 12:
            return 31;
         case 4:
         case 6:
         case 9:
         case 11:
            return 30;
         // Every month not listed above, out-of-range values included, falls here: 1900 gives 28
         // (divisible by 100, not by 400), 2000 gives 29, 2024 gives 29.
         default: //2月情况:闰年判断
            return (year % 400 != 0 && (year % 100 == 0 || year % 4 != 0)) ? 28 : 29;
      }
   }

   /**
    * Icons are loaded once at class initialisation from resources in the same package as this
    * class.
    */
   public final static ImageIcon kdIcon = new ImageIcon(myUtil.class.getResource("kd.gif"));
   public final static ImageIcon computerIcon = new ImageIcon(myUtil.class.getResource("comp.gif"));
   public final static ImageIcon filesIcon = new ImageIcon(myUtil.class.getResource("files.GIF"));
   public final static ImageIcon netIcon = new ImageIcon(myUtil.class.getResource("net.GIF"));
   public final static ImageIcon pathIcon = new ImageIcon(myUtil.class.getResource("path.GIF"));

   /**
    * <pre>
    * 得到当前日期(样式为:"yyyy-MM-dd-HH-mm-ss")
    * </pre>
    */
   public static String getCurDate()
   {
      java.util.Date date = new java.util.Date(System.currentTimeMillis());
      // HH is the 24-hour field and every field is fixed width, so results sort in time order as
      // text.
      DateFormat dateFomat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

      return dateFomat.format(date);
   }

   /**
    * 得到当前年份(0000)
    */
   public static int getCurYear()
   {
      java.util.Date date = new java.util.Date(System.currentTimeMillis());
      DateFormat dateFomat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

      // Tokens come in pattern order, so index 0 is the year, 1 the month and 2 the day; parseInt
      // drops leading zeros, turning "03" into 3.
      StringTokenizer toke = new StringTokenizer(dateFomat.format(date), "-");
      Vector vtp = new Vector(6);
      while (toke.hasMoreTokens())
      {
         vtp.add(toke.nextToken());
      }

      return Integer.parseInt(vtp.get(0).toString());

   }

   /**
    * 得到当前月份(00)
    */
   public static int getCurMonth()
   {
      // Each getter reads the clock on its own, so separate calls near midnight can come from
      // different days.
      java.util.Date date = new java.util.Date(System.currentTimeMillis());
      DateFormat dateFomat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

      StringTokenizer toke = new StringTokenizer(dateFomat.format(date), "-");
      Vector vtp = new Vector(6);
      while (toke.hasMoreTokens())
      {
         vtp.add(toke.nextToken());
      }

      return Integer.parseInt(vtp.get(1).toString());
   }

   /**
    * 得到当前日(00)
    */
   public static int getCurDay()
   {
      java.util.Date date = new java.util.Date(System.currentTimeMillis());
      DateFormat dateFomat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

      StringTokenizer toke = new StringTokenizer(dateFomat.format(date), "-");
      Vector vtp = new Vector(6);
      while (toke.hasMoreTokens())
      {
         vtp.add(toke.nextToken());
      }

      return Integer.parseInt(vtp.get(2).toString());
   }
}
