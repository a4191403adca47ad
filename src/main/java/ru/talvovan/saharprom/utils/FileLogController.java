/*
 * Writes the app's log lines to a rotating text file in a "logs" folder under the app cache
 * directory, using a java.util.logging FileHandler. Each public log method posts a Runnable to the
 * background log Handler. That Runnable gets the lazily built singleton, wraps "tag: message" (and
 * any Throwable) in a LogRecord, and publishes it. The handler's formatter writes "date LEVEL/tag:
 * message" lines. getCustomLogFiles lists the rotated files on disk so other code can read or send
 * them.
 */
package ru.talvovan.saharprom.utils;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.ustr.StringEx;

public class FileLogController
{
  private static final String LOG_FILE_DEF_NAME = "app_log";
  /**
   * Each file is capped at 1024*1024*2 = 2,097,152 bytes, and FileHandler keeps LOG_FILE_COUNT
   * generations, rotating once the current one is full.
   */
  private static final int LOG_FILE_SIZE_BYTES = 1024*1024*2;
  private static final int LOG_FILE_COUNT = 2;
  
  private static FileLogController instance;
  private FileHandler ownFileHandler = null;
  private Logger ownLogger = null;
  
  private FileLogController() { }
  
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
  }
  
  /**
   * The first call builds and initialises the instance; later calls reuse it. init runs only once,
   * so if opening the file fails, ownFileHandler stays null and every later write is dropped for
   * the rest of the process.
   */
  public static FileLogController getInstance()
  {
    if( instance == null )
    {
      instance = new FileLogController();
      instance.init();
    }
    
    return instance;
  }
  
  
  /**
   * Returns the absolute paths of the log files, or null rather than an empty list when the folder
   * is missing or nothing matches. Subdirectories are skipped, and so are FileHandler's ".lck"
   * lock files, which also start with LOG_FILE_DEF_NAME.
   */
  public static ArrayList<String> getCustomLogFiles()
  {
    ArrayList<String> lf_ar = null;
    try
    {
      File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
      if( cacheDir != null )
      {
        File logsCacheDir = new File(cacheDir, "logs");
        if( logsCacheDir.exists() )
        {
          File[] logFiles = logsCacheDir.listFiles();
          for( File filePtr : logFiles )
          {
            if( filePtr.isDirectory() ) {continue;}
            String fileName = filePtr.getName();
            if( (fileName != null) && (fileName.startsWith(FileLogController.LOG_FILE_DEF_NAME)) && (!fileName.endsWith(".lck")) )
            {
              if( lf_ar == null ) {lf_ar = new ArrayList<String>();}
              lf_ar.add(filePtr.getAbsolutePath());
            }
          }//for logFiles
        }//if( logsCacheDir.exists() )
      }//if( cacheDir != null )
    }
    catch (Exception ex){RVSLog.logExceptStackTrace(ex);}
    
    return lf_ar;
  }
  
  /**
   * Builds "<cache>/logs/app_log.txt" and creates the folder first so FileHandler can open the
   * file there. Returns null on any exception, and init then leaves logging off.
   */
  private static String getCustomFileName()
  {
    try
    {
      File cacheDir = ApplicationCustom.getAppContext().getCacheDir();
      File logsCacheDir = new File(cacheDir, "logs");
      
      logsCacheDir.mkdirs();
      // The pattern has no %g and LOG_FILE_COUNT is above 1, so FileHandler adds the generation as
      // a suffix: app_log.txt.0 and app_log.txt.1. Both still match the prefix filter in
      // getCustomLogFiles.
      return String.format("%s%s%s%s", logsCacheDir.getAbsolutePath(), File.separator, LOG_FILE_DEF_NAME, ".txt");
    }
    catch (Exception ex)
    {
    }
    
    return null;
  }
  
  private void init()
  {
    try
    {
      String fileFullName = getCustomFileName();
      if( fileFullName == null ) {return;}
      
      try
      {
        // With append set to true, a restart keeps adding to the existing file instead of
        // truncating it.
        ownFileHandler = new FileHandler(fileFullName, LOG_FILE_SIZE_BYTES, LOG_FILE_COUNT, true);
        // Example output: "<date> W/NET: timeout", followed by the stack trace on the next lines
        // when a Throwable is attached. If formatting throws, the formatter returns "", so that
        // record writes nothing.
        ownFileHandler.setFormatter(new Formatter()
        {
          @Override
          public String format(LogRecord logRecord)
          {
            try
            {
              if(logRecord == null) {return "";}
              
              StringBuilder sb = new StringBuilder();
              sb.append( StringEx.getFullDateAndTimeFromMillisAsStr(logRecord.getMillis()) );
              sb.append( " " + getLogLevelAsStr(logRecord.getLevel()) + "/" );
              sb.append( formatMessage(logRecord) );
              
              Throwable thr = logRecord.getThrown();
              if( thr != null)
              {
                sb.append(StringEx.getLineSeparator());
                sb.append(RVSLog.getExceptionStackTrace(thr));
              }
              
              sb.append(StringEx.getLineSeparator());
              return sb.toString();
            }
            catch (Exception ex) {}
            return "";
          }
        });
      }
      catch(Exception ex)
      {
        ownLogger = null;
        ownFileHandler = null;
      }
    }
    catch (Exception ex)
    {
      ownLogger = null;
      ownFileHandler = null;
    }
  }
  
  private static void writeToLog(final Level level, final String tag, final String message, final Throwable exception)
  {
    // The file write happens on the background log thread, not the caller's thread. When no
    // background handler exists, the message is dropped silently.
    Handler handler = BackgroundLogThreadHandler.getBackgroundLogHandler();
    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            FileLogController customLog = FileLogController.getInstance();
            if((customLog != null) && (customLog.ownFileHandler == null) ) {return;}
            // A null tag becomes "(NULL)" and a null message becomes "(empty)", so the line always
            // has both parts, e.g. "(NULL): started".
            LogRecord rec = new LogRecord(level, String.format("%s: %s", StringEx.strDef(tag, "(NULL)"), StringEx.strDef(message, "(empty)")) );
            rec.setThrown(exception);
            customLog.ownFileHandler.publish(rec);
          }
          catch (Exception ex) {}
        }
      });
    }//if(handler != null)
  }
  
  /**
   * Same as the four-argument overload, except no Throwable is attached to the record.
   */
  private static void writeToLog(final Level level, final String tag, final String message)
  {
    Handler handler = BackgroundLogThreadHandler.getBackgroundLogHandler();
    if(handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            FileLogController customLog = FileLogController.getInstance();
            if((customLog != null) && (customLog.ownFileHandler == null) ) {return;}
            LogRecord rec = new LogRecord(level, String.format("%s: %s", StringEx.strDef(tag, "(NULL)"), StringEx.strDef(message, "(empty)")) );
            customLog.ownFileHandler.publish(rec);
          }
          catch (Exception ex) {}
        }
      });
    }//if(handler != null)
  }
  
  /**
   * Maps the levels this class uses to Android-style letters: FINE→V, CONFIG→D, INFO→I, WARNING→W,
   * SEVERE→E. Any other level falls back to its own name, e.g. "FINEST", and null gives "UN".
   */
  public static String getLogLevelAsStr(Level level)
  {
    if( level == null) {return "UN";}
    
    final int lvl = level.intValue();
    
    if(lvl == Level.FINE.intValue())
      return "V";
    else if(lvl == Level.CONFIG.intValue())
      return "D";
    else if(lvl == Level.INFO.intValue())
      return "I";
    else if(lvl == Level.WARNING.intValue())
      return "W";
    else if(lvl == Level.SEVERE.intValue())
      return "E";
    
    return level.toString();
  }
  
  public static void logV(String tag, String message)
  {
    writeToLog(Level.FINE, tag, message);
  }
  
  public static void logD(String tag, String message)
  {
    writeToLog(Level.CONFIG, tag, message);
  }
  
  public static void logI(String tag, String message)
  {
    writeToLog(Level.INFO, tag, message);
  }
  
  private static volatile int needFlushCount;
  public static void customLogFlush()
  {
  }
  
  public static void logW(String tag, String message)
  {
    ++needFlushCount;
    writeToLog(Level.WARNING, tag, message);
  }
  
  public static void logW(String tag, String message, Throwable exception)
  {
    ++needFlushCount;
    writeToLog(Level.WARNING, tag, message, exception);
  }
  
  public static void logE(String tag, String message)
  {
    ++needFlushCount;
    writeToLog(Level.SEVERE, tag, message);
  }
  
  public static void logE(String tag, String message, Throwable exception)
  {
    ++needFlushCount;
    writeToLog(Level.SEVERE, tag, message, exception);
  }
  
  /**
   * Turns the stack trace into text and logs it as an error under the tag "EXCEPT".
   */
  public static void logEStackTrace(Throwable exception)
  {
    try
    {
      String stackTraceInfo = RVSLog.getExceptionStackTrace(exception);
      ++needFlushCount;
      logE("EXCEPT", stackTraceInfo);
    }
    catch (Exception ex){}
  }
  
}
