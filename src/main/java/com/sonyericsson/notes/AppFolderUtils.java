/*
 * Builds fixed folder paths under the external storage root for the notes app's data and its
 * doodle, voice and xhtml subfolders. It can also create those folders on disk. Every public
 * getter goes through one helper, which either returns the path as is or creates the folder and
 * returns null when it still does not exist afterwards.
 */
package com.sonyericsson.notes;

import android.os.Environment;

import java.io.File;

public class AppFolderUtils {

  /**
   * Resolved once, when the class loads, from the external storage directory. The trailing slash
   * lets the subfolder constants below be built by plain concatenation.
   */
  private final static String APP_DATA_ROOT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.sonyericsson.notes/";
  private final static String DOODLE_FOLDER = APP_DATA_ROOT_FOLDER + "doodle/";
  private final static String VOICE_FOLDER = APP_DATA_ROOT_FOLDER + "voice/";
  private final static String HTML_FOLDER = APP_DATA_ROOT_FOLDER + "xhtml/";
  
  /**
   * Gets the folder for the application data.
   * @param pCreateIfNeeded if true and the folder dont exist, create it
   * @return the folder name
   */
  public static String getAppDataRootFolder(boolean pCreateIfNeeded) {
      return createAndGetSubFolderName(APP_DATA_ROOT_FOLDER, pCreateIfNeeded);
  }

  /**
   * Gets the folder for the doodle data
   * @param pCreateIfNeeded if true and the folder dont exist, create it
   * @return the folder name
   */
  public static String getDoodleFolder(boolean pCreateIfNeeded) {
      return createAndGetSubFolderName(DOODLE_FOLDER, pCreateIfNeeded);
  }
  
  /**
   * Gets the folder for the data used in the voice editor
   * @param pCreateIfNeeded if true and the folder dont exist, create it
   * @return the folder name
   */
  public static String getVoiceFolder(boolean pCreateIfNeeded) {
      return createAndGetSubFolderName(VOICE_FOLDER, pCreateIfNeeded);
  }

  public static String getXHtmlFolder(boolean pCreateIfNeeded) {
    return createAndGetSubFolderName(HTML_FOLDER, pCreateIfNeeded);
  }
  
  /**
   * Creates all folders needed in the app data folder.
   * @return true if created all folder(s)
   */
  public static boolean makeAppNeededFolders() {
      // Uses short-circuit evaluation, so it stops at the first folder that cannot be created. The
      // root comes first, then the subfolders.
      return (getAppDataRootFolder(true) != null) && (getDoodleFolder(true) != null)
         && (getVoiceFolder(true) != null) && (getXHtmlFolder(true) != null);
  }
  
  /**
   * Creates a folder with the given name. On error, null is returned
   * @param pFolderName the name of the folder to create
   * @param pCreateIfNeeded true if the folder should be created
   * @return null on error, otherwise the folder name
   */
  private static String createAndGetSubFolderName(String pFolderName, boolean pCreateIfNeeded) {
      // When creation is not requested, the path is returned without checking that it exists.
      if (pCreateIfNeeded) {
          File folder = new File(pFolderName);
          if (!folder.exists()) {
              // The return value of mkdirs is ignored. Success is judged by checking existence
              // again, which also counts a folder created concurrently as success.
              folder.mkdirs();
              if (!folder.exists()) {
                  pFolderName = null;
              }
          }
      }
      return pFolderName;
  }
}
