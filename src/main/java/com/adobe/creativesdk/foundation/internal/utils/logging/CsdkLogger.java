/*
 * Sends SDK log messages to the Android log and, optionally, to a log.txt file in the app cache
 * directory. Each public log overload maps a LogLevel to an Android priority, checks
 * Log.isLoggable for the tag, then calls one level-specific helper. That helper writes to
 * android.util.Log and repeats the line through writeToFile. All state is static: two flags read
 * at class load and on each call, and a shared PrintWriter that exists only if file logging was on
 * when the class was initialised.
 */
package com.adobe.creativesdk.foundation.internal.utils.logging;

import android.util.Log;

import com.adobe.creativesdk.foundation.internal.core.SdkInstance;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class CsdkLogger
{
  private static boolean fileLoggingEnabled = false;
  private static boolean loggingEnabled = false;
  private static PrintWriter logWriter;
  
  static
  {
    // Runs once when the class loads. The file is opened only if fileLoggingEnabled is already
    // true at that moment; otherwise logWriter stays null and writeToFile does nothing.
    if (true == fileLoggingEnabled)
    {
      // Needs the shared SdkInstance to hold an application context at class-load time, because
      // the file is placed in its cache directory.
      File logFile = new File(SdkInstance.getSharedInstance().getApplicationContext().getCacheDir(), "log.txt");
      try
      {
        OutputStreamWriter streamWriter = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
        // Autoflush makes each println push its line to the file, so lines reach the file without
        // an explicit flush or close.
        logWriter = new PrintWriter(streamWriter, true);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /* Maps a level to the matching android.util.Log priority. */
  private static int toAndroidLevel(LogLevel level)
  {
    switch (level)
    {
    case INFO: 
      return Log.INFO;
    case ERROR: 
      return Log.ERROR;
    case WARN: 
      return Log.WARN;
    // DEBUG and any unlisted level fall back to Log.DEBUG.
    default: 
      return Log.DEBUG;
    }
  }
  
  private static void writeToFile(String tag, String message, Throwable throwable)
  {
    if (logWriter != null)
    {
      // Each entry is written as tag:message, followed by the throwable's stack trace when there
      // is one.
      logWriter.println(tag + ":" + message);
      if (throwable != null) {
        throwable.printStackTrace(logWriter);
      }
    }
  }
  
  public static void log(LogLevel level, String tag, String message)
  {
    if (true == loggingEnabled) {
      // The Exception cast selects the Throwable overload, so this call also goes through the tag
      // shortening there.
      log(level, tag, message, (Exception)null);
    }
  }
  
  public static void log(LogLevel level, String tag, String message, AdobeCSDKException exception)
  {
    // Unlike the Throwable overload, this one does not check loggingEnabled and uses the tag
    // exactly as given, without shortening it.
    int priority = toAndroidLevel(level);
    try
    {
      // Android's default threshold for a tag is INFO, so DEBUG output normally appears only after
      // that tag's level is lowered.
      if (Log.isLoggable(tag, priority)) {
        switch (level)
        {
        case DEBUG: 
          logDebug(tag, message, null);
          // Each level writes two entries: the message, then exception.toString(). A null
          // exception makes this second call throw after the message has been logged, and the
          // catch below absorbs it.
          logDebug(tag, exception.toString(), null);
          return;
        case INFO: 
          logInfo(tag, message, null);
          logInfo(tag, exception.toString(), null);
          return;
        case ERROR: 
          logError(tag, message, null);
          logError(tag, exception.toString(), null);
          return;
        case WARN: 
          logWarn(tag, message, null);
          logWarn(tag, exception.toString(), null);
          return;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static void logWarn(String tag, String message, Throwable throwable)
  {
    Log.w(tag, message, throwable);
    writeToFile(tag, message, throwable);
  }
  
  private static void logError(String tag, String message, Throwable throwable)
  {
    Log.e(tag, message, throwable);
    writeToFile(tag, message, throwable);
  }
  
  private static void logInfo(String tag, String message, Throwable throwable)
  {
    Log.i(tag, message, throwable);
    writeToFile(tag, message, throwable);
  }
  
  private static void logDebug(String tag, String message, Throwable throwable)
  {
    Log.d(tag, message, throwable);
    writeToFile(tag, message, throwable);
  }
  
  public static void log(LogLevel level, String className, String message, Throwable throwable)
  {
    if (true == loggingEnabled)
    {
      int priority = toAndroidLevel(level);
      try
      {
        /* Android log tags are limited to 23 characters. */
        String tag = className.substring(1 + className.lastIndexOf("."));
        // A 30-character simple name is cut to its first 23 characters.
        if (tag.length() > 23) {
          tag = tag.substring(0, 23);
        }
        if (Log.isLoggable(tag, priority)) {
          switch (level)
          {
          case DEBUG: 
            logDebug(tag, message, throwable);
            return;
          case INFO: 
            logInfo(tag, message, throwable);
            return;
          case ERROR: 
            logError(tag, message, throwable);
            return;
          case WARN: 
            logWarn(tag, message, throwable);
            return;
          }
        }
      }
      catch (Exception e)
      {
        // Exceptions from tag handling or the Log calls, such as a null className, are printed and
        // the message is dropped.
        e.printStackTrace();
        return;
      }
    }
  }
}
