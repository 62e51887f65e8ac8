/*
 * Lets an implementer supply an optional View, or null when none exists.
 */
package com.melvenia.ftpclientlibrary;

import android.support.annotation.Nullable;
import android.view.View;

public interface ShowcaseTarget {
    @Nullable
    View getView();
}
