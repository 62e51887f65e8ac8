/*
 * Work run against the hosting MainActivity, scheduled by BaseMainFragment.runOnMainActivity.
 */
package com.melvenia.ftpclientlibrary;

interface MainActivityCallback {

	void onMainActivity(MainActivity activity);
}
