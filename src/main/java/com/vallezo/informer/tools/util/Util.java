/*
 * Static helpers: file and stream copying, choosing the first non-null or non-"falsy" value, date
 * formatting and same-day or same-year tests, blank-string checks, small collection builders, one
 * shared screen wake lock, and extracting a catalog's root name. The date formatters are single
 * static SimpleDateFormat instances shared by every caller.
 */
package com.vallezo.informer.tools.util;

import android.content.Context;
import android.os.PowerManager;
import android.text.format.Time;

import com.vallezo.informer.model.Catalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Util 
{
  /**
   * timeFormat uses a fixed US locale; the other formats use the default locale in effect when the
   * class loads.
   */
  protected static final SimpleDateFormat
    timeFormat = new SimpleDateFormat("HH:mm", Locale.US),
    dayMonthFormat = new SimpleDateFormat("dd MMM"),
    monthYearFormat = new SimpleDateFormat("MMM yyyy"),
    shortDateFormat = new SimpleDateFormat("MM/dd/yyyy"),
    longDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");

  public static void 
  dumbCopy
  ( File sourceFile
  , File destFile
  , boolean append
  ) throws IOException
  {
    // Both streams are closed in finally whether the copy succeeds or fails; input is closed
    // before output.
    InputStream
      in = null;
    OutputStream
      out = null;
    try
    {
      in = new FileInputStream(sourceFile);
      out = new FileOutputStream(destFile, append);
      dumbCopy(in, out);
    }
    finally
    {
      if(null != in)
        in.close();
      
      if(null!=out)
        out.close();
    }
  } // dumbCopy(File, File, boolean)
  
  public static void
  dumbCopy
  ( InputStream input
  , OutputStream output
  ) throws IOException
  {
    // Copies in 1 KB chunks.
    byte[] buffer = new byte[1024*1];
    int bytesRead = 0;
    // Stops when read returns -1 at end of stream, or 0.
    while(0 < (bytesRead = input.read(buffer)))
      output.write(buffer, 0, bytesRead);
  } // dumbCopy(InputStream, OutputStream)
  
  
  public static <V> V
  thisElseThat(V thiz, V That)
  {
    // Falls back to That when thiz is null or its trimmed, lower-cased text is "null", "false",
    // "0" or empty; for example thisElseThat("0", 5) gives 5, thisElseThat(" NULL ", x) gives x,
    // thisElseThat("a", x) gives "a".
    if(null == thiz ) return That;
    // The same reference is returned before toString is called.
    if ( thiz == That ) return thiz;
    // Values whose text reads as null, false, zero or empty fall back to That
    switch(thiz.toString().toLowerCase().trim())
    {
    case "null":
    case "false":
    case "0":
    case "":
        return That;
    }
    
    return thiz;
  } // thisElseThat(V,V)
  
  public static <V> V
  thisElse(V... items)
  {
    V v = null;
    if( null != items)
    {
      for(V item: items)
      {
        // With a null fallback every "falsy" item becomes null and is skipped, so thisElse(null,
        // "", "false", "a") returns "a"; if all items are falsy the result is null.
        v = Util.<V>thisElseThat( item, null);
        if( null != v )
          return v;
      }
    }
    
    return null;
  } // thisElse(V...)

  /**
   * Unlike thisElse, only null is skipped, so firstNonNull("", "a") returns "".
   */
  public static <V> V firstNonNull( V... items)
  {
    if( items != null)
    	for( V item : items)
    		if(item != null)
    			return item;

    return null;
  }

  public static String formatCompactDate(Date date)
  {
    if( date != null)
    {
      Date today = new Date();
      // A date from today prints "Today", an earlier date this year prints like "05 Mar", and one
      // from another year prints like "Mar 2019".
      if( isSameDay(date, today)) return "Today";
      if( isSameYear(date, today)) return dayMonthFormat.format(date);
      else return monthYearFormat.format(date);
    }
    return "";
  }

  public static String formatShortDate(Date date)
  {
    if( date != null)
    {
      return shortDateFormat.format(date);
    }
    return "";
  }

  public static String formatLongDate(Date date)
  {
    if( date != null)
    {
      return longDateFormat.format(date);
    }
    return "";
  }
  
  public static String formatTime(Date date)
  {
    if( date != null )
      return timeFormat.format(date);
    
    return "";
  }

public static boolean isSameDay(Date date1, Date date2)
{
    if (date1 == null || date2 == null) 
    {
        throw new IllegalArgumentException("The date must not be null");
    }
    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(date1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(date2);
    return isSameDay(cal1, cal2);
}

public static boolean isSameDay(Calendar cal1, Calendar cal2) 
{
    if (cal1 == null || cal2 == null) 
    {
        throw new IllegalArgumentException("The date must not be null");
    }
    // Compares era, year and day of year in the default time zone used by Calendar.getInstance.
    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                      cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                      cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
}
  
  public static boolean isSameYear(Date date1, Date date2)
  {
    if (date1 == null || date2 == null) 
    {
        throw new IllegalArgumentException("The date must not be null");
    }
    Calendar cal1 = Calendar.getInstance();
    cal1.setTime(date1);
    Calendar cal2 = Calendar.getInstance();
    cal2.setTime(date2);
    return isSameYear(cal1, cal2);
  }
  
  public static boolean isSameYear(Calendar cal1, Calendar cal2) 
  {
      if (cal1 == null || cal2 == null) 
      {
          throw new IllegalArgumentException("The date must not be null");
      }
      return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
  }
  
  public static boolean areEqual(Object lhs,
                                 Object rhs
  )
  {
      // Two nulls are equal, one null is unequal, otherwise lhs.equals decides.
      return (lhs == null && rhs == null) ? true :
        (lhs == null || rhs == null) ? false :
            lhs.equals(rhs);
  }
  

  public static boolean stringNotNullOrEmpty(String oil)
  {
    return !stringNullOrEmpty(oil);
  }
  
  public static boolean stringNullOrEmpty(String oil)
  {
    // Whitespace-only strings count as empty because of trim.
    return null == oil || 0 == oil.trim().length();
  }
  
  public static <T> Set<T> set(T... items)
  {
    // Duplicates collapse into one element.
    return new HashSet<T>(Arrays.asList(items));
  }
  
  public static <T> List<T> list(T... items)
  {
    // The list is backed by the argument array and has a fixed size.
    return Arrays.asList(items);
  }
  
  
  /**
   * One lock shared by the whole process.
   */
  private static PowerManager.WakeLock lock = null;
  
  public static void acquireWakeLock(Context context) {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      // Each call creates a new lock and replaces the field, so releaseWakeLock releases only the
      // most recently acquired one.
      lock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
              "Test App");
      lock.acquire();

  }

  public static void releaseWakeLock() {
      if (lock != null) {
          lock.release();
          lock = null;
      }
  }
  public static String dateLocaleFormat(Time time)
  {
	  // Passing false makes toMillis honor the Time's own daylight-saving flag.
	  Date date = new Date(time.toMillis(false));
	  return dateLocaleFormat(date);
  }
  public static String dateLocaleFormat(Date time)
  {
	  // Uses the default locale's default date style.
	  return DateFormat.getDateInstance().format(time);  
  }
  public static String identifyRootCatalogName(String catalogName)
  {
    int uscore = catalogName.indexOf('_');
    // "news_sports" gives "news"; a name starting with an underscore, such as "_x", has index 0
    // and is returned whole, as is a name without one.
    return uscore > 0 ? catalogName.substring(0, uscore) : catalogName;
  }
  
  static String identifyRootCatalogName(Catalog catalog)
  {
    // A null name, or one reading as "null", "false" or "0", becomes "" before the root is
    // extracted.
    return identifyRootCatalogName
      ( Util.thisElseThat
        ( catalog.getName()
        , ""
        )
      );
  }
}
