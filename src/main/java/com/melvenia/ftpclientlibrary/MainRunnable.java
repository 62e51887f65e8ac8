/*
 * Callback for work that needs the hosting MainActivity as its argument.
 */
package com.melvenia.ftpclientlibrary;

public interface MainRunnable {

    void run(MainActivity mainActivity);
}
