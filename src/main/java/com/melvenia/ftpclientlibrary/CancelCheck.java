/*
 * Single-method check that reports, through isCancelled, whether an operation should stop.
 */
package com.melvenia.ftpclientlibrary;

public interface CancelCheck {

	boolean isCancelled();

}
