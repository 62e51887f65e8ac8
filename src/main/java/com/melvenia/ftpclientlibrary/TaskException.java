/*
 * Checked exception whose message, when given, comes from a string resource id, either looked up
 * directly or formatted with arguments through Utils.
 */
package com.melvenia.ftpclientlibrary;

public class TaskException extends Exception {

  public TaskException() {
  }

  public TaskException(int resId) {
    super(Utils.getString(resId));
  }

  public TaskException(int resId, Object... args) {
    super(Utils.formatString(resId, args));
  }

}
