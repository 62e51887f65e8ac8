/*
 * Lets a caller get one View from whatever implements this interface.
 */
package com.melvenia.ftpclientlibrary;

import android.view.View;

interface ViewProvider {

	View getView();

}
