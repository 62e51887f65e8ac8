/*
 * Runs one unit of work on a new background thread, with onPreExecute called on the calling thread
 * and onPostExecute posted back through a Handler created there, so execute must be called on a
 * thread with a Looper. A TaskException from onExecute is kept for getTaskException.
 */
package com.melvenia.ftpclientlibrary;

import android.os.Handler;
import android.support.annotation.Nullable;

public abstract class Task {

  private Handler handler;
  private TaskException exception;

  public void execute() {
    // A non-null handler marks a run in progress, so calling execute again before that run clears
    // it throws.
    if (handler != null) {
      throw new RuntimeException();
    }
    handler = new Handler();
    exception = null;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          onExecute();
        } catch (TaskException e) {
          exception = e;
        }
        handler.post(new Runnable() {
          @Override
          public void run() {
            onPostExecute();
          }
        });
        handler = null;
      }
    });
    onPreExecute();
    thread.start();
  }

  protected abstract void onPreExecute();

  protected abstract void onExecute() throws TaskException;

  protected abstract void onPostExecute();

  @Nullable
  public TaskException getTaskException() {
    return exception;
  }

}
