/*
 * Wraps a native document engine: the class loads the native library when first used, and each
 * instance's native state is created by onCreate in the constructor and released by destroy. The
 * static start and finish calls bracket the native runtime, and start records the resource folder
 * dataDir/hnc first. needAppDataUpdate compares a bundled timestamp with the one stored under hnc,
 * and installAppData unpacks a zip stream into hnc and then stores the new timestamp. The
 * remaining native methods open a document, lay it out, draw, scroll, zoom and search it, mostly
 * returning int results.
 */
package com.lordedor.office;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LordedorOfficeEngine {
  /**
   * open returns one of these codes, and the view reads the page count only when it gets
   * E_NO_ERROR (0).
   */
  public static final int E_NO_ERROR = 0;
  public static final int E_UNKNOWN = 1;
  public static final int E_FILE_NOT_FOUND = 2;
  public static final int E_FILE_IO = 3;
  public static final int E_UNKNOWN_FORMAT = 4;
  public static final int E_UNSUPPORTED_FORMAT = 5;
  public static final int E_WRONG_PASSWORD = 6;
  public static final int E_HIGHER_VERSION_ENCRYPTION = 7;
  public static final int E_HAS_DIGITAL_SIGNATURE = 8;
  public static final int E_HAS_DRM = 9;
  public static final int E_HAS_CERT_DRM = 10;
  public static final int E_NEED_PASSWORD = 11;
  public static final int E_HWPML_IS_NOT_SUPPORTED = 12;
  /**
   * Option identifiers passed as the first argument of setOption.
   */
  public static final int HWP_OPTION_SHOW_PAGE_LAYOUT = 0;
  public static final int HWP_OPTION_SHOW_PARAGRAPH_MARKS = 1;
  public static final int HWP_OPTION_SHOW_CONTROL_MARKS = 2;
  public static final int HWP_OPTION_SHOW_IMAGES = 3;
  public static final int HWP_OPTION_SHOW_TRANSPARENT_LINES = 4;
  public static final int HWP_OPTION_SHOW_MEMO = 5;
  public static final int HWP_OPTION_SHOW_MEMO_GUIDELINES = 6;
  /**
   * Absolute path of dataDir/hnc, assigned by both start and installAppData.
   */
  private static String resourcePath = ""; 
  
  static {
    // Runs once, when the class is first used, so the library is loaded before any native method
    // here can be called.
    System.loadLibrary("hancomofficeengine");
  }
  
  public static native void loadJni();
  
  /**
   * Java code only initialises this handle to 0 and never writes it again.
   */
  private long mNativeEngine = 0;

  private static final String TIMESTAMP_FILENAME = "timestamp";

  // open - close
  public native int open(String filename, String password);
  public native int close();
  private native void onCreate();
  private native void onDestroy();
  
  public LordedorOfficeEngine() {
    // Native state is created per instance here and must be released with destroy.
    onCreate();
  }

  public void destroy() {
    onDestroy();
  }

  public static boolean start(File dataDir) throws IOException {
    File lordedorDir = new File(dataDir, "hnc");
    // The path is stored before onStart is called; the method returns true whenever onStart
    // returns.
    resourcePath = lordedorDir.getAbsolutePath();
    onStart();
    return true;
  }
  
  private static native void onStart();
  
  public static boolean finish() {
    onFinish();
    return true;
  }

  private static native void onFinish();

  public static boolean needAppDataUpdate(
      InputStream timestampStream, File dataDir) {
    // Each value is read in a single read call of at most 64 bytes, then trimmed and parsed as a
    // long.
    byte[] newTimestampBuffer = new byte[64];
    byte[] oldTimestampBuffer = new byte[64];

    long newTimestamp, oldTimestamp;
    try {
      timestampStream.read(newTimestampBuffer);
      // trim also removes the zero bytes left in the unfilled part of the buffer, so a stream
      // holding "42\n" parses to 42.
      newTimestamp = Long.valueOf(new String(newTimestampBuffer).trim());

      File timestampFile = new File(dataDir, "hnc/" + TIMESTAMP_FILENAME);
      FileInputStream input = new FileInputStream(timestampFile);
      try {
        input.read(oldTimestampBuffer);
        oldTimestamp = Long.valueOf(new String(oldTimestampBuffer).trim());
      } finally {
        input.close();
      }
    } catch (FileNotFoundException e) {
      newTimestamp = 1;
      oldTimestamp = -1;
    } catch (NumberFormatException e) {
      newTimestamp = 1;
      oldTimestamp = -2;
    } catch (IOException e) {
      newTimestamp = 1;
      oldTimestamp = -3;
    } catch (SecurityException e) {
      newTimestamp = 1;
      oldTimestamp = -4;
    }

    return newTimestamp > oldTimestamp;
  }

  /**
   * The output file is closed even when copying fails, while the input stream stays open for the
   * caller, which lets installAppData keep reading the same zip stream.
   */
  private static void copyToFile(File targetFile, InputStream inputStream, byte[] buffer) throws IOException {
    FileOutputStream outputStream = new FileOutputStream(targetFile);
    try {
      copyToStream(outputStream, inputStream, buffer);
    } finally {
      outputStream.close();
    }
  }

  private static void copyToStream(OutputStream outputStream, InputStream inputStream, byte[] buffer) throws IOException {
    // Copies until read returns -1 at end of stream (or 0), reusing the caller's buffer.
    for (int bytes = inputStream.read(buffer); 0 < bytes; bytes = inputStream.read(buffer)) {
      outputStream.write(buffer, 0, bytes);
    }
  }

  /**
   * Unpacks every zip entry into dataDir/hnc and returns false only when that folder cannot be
   * created.
   */
  public static boolean installAppData(
      InputStream inputStream, InputStream timestampStream, File dataDir) throws IOException {
    File destDir = new File(dataDir, "hnc");
    resourcePath = destDir.getAbsolutePath(); 
    if (!destDir.isDirectory()) {
      // A plain file sitting at the hnc path is deleted so the folder can be made in its place.
      if (destDir.exists()) {
        destDir.delete();
      }
      if (!destDir.mkdir()) {
        return false;
      }
    }

    byte[] buffer = new byte[8192];

    ZipInputStream zipin = new ZipInputStream(inputStream);
    try {
      ZipEntry entry = zipin.getNextEntry();
      while (null != entry) {
        String name = entry.getName();
        if (entry.isDirectory()) {
          File newDir = new File(destDir, name);
          // mkdir creates only one level and its result is not checked.
          newDir.mkdir();
        } else {
          File outputFile = new File(destDir, name);
          // ZipInputStream.read returns -1 at the end of the current entry, so copyToFile writes
          // only this entry's bytes.
          copyToFile(outputFile, zipin, buffer);
        }
        zipin.closeEntry();
        entry = zipin.getNextEntry();
      }
      zipin.closeEntry();
    } finally {
      zipin.close();
    }

    // The timestamp is written after all entries, so a failed unpack leaves no new timestamp and
    // needAppDataUpdate asks for the update again.
    File outputFile = new File(destDir, TIMESTAMP_FILENAME);
    copyToFile(outputFile, timestampStream, buffer);
    return true;
  }

  public native int getNumberOfPages();
  public native int getCurrentPage();
  public native int setCurrentPage(int page);
  
  public native int getPageWidth(int pageNum);
  public native int getPageHeight(int pageNum);
  
  public native int setOption(int option, int value);
  
  public native int setGeometry(int x, int y, int width, int height);
  /**
   * The canvas is passed as Object; the view passes an android.graphics.Canvas.
   */
  public native int draw(Object canvas, int x, int y, int width, int height);

  public native int drawPreviewPage(Object canvas, int pageNum, int x, int y, int width, int height);

  public native int zoom(float factor, int pivotX, int pivotY);
  public native int scroll(int distanceX, int distanceY);
  
  public native float getScale();
  public native float getPosition();
  public native int setPosition(float position);

  public native int getScrollX();
  public native int getScrollY();
  public native int getScrollWidth();
  public native int getScrollHeight();

  public native boolean find(String query, boolean backward, boolean matchCase);
  public native boolean findCancel();
}
