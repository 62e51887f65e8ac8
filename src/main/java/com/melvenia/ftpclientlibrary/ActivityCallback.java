/*
 * Callback that is handed a BaseActivity through its single onActivity method.
 */
package com.melvenia.ftpclientlibrary;

interface ActivityCallback {

	void onActivity(BaseActivity activity);

}
