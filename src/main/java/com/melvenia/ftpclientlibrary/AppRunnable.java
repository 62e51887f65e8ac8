/*
 * Callback that receives the AppActivity to run its work against.
 */
package com.melvenia.ftpclientlibrary;

public interface AppRunnable {


	public void run(final AppActivity appActivity);
}
