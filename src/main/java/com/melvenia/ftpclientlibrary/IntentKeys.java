/*
 * Holds string constants and a no-op dialog listener shared across the library. The EXTRA_ and
 * ACTION_ names and the file provider authority are built by FileUtils.qualifyWithPackage. The
 * file-exists actions, default file type, default file actions and light theme value are read from
 * string resources through FileUtils.getResString. All are static fields set when the class is
 * first initialized, so the resource lookups run at that moment and FileUtils must already be able
 * to resolve resources.
 */
package com.melvenia.ftpclientlibrary;

import android.content.DialogInterface;

public final class IntentKeys {

    static final String extraName = FileUtils.qualifyWithPackage("EXTRA_NAME");
    static final String extraSite = FileUtils.qualifyWithPackage("EXTRA_SITE");
    static final String fileProviderAuthority = FileUtils.qualifyWithPackage("fileprovider");
    static final String extraTargetActivity = FileUtils.qualifyWithPackage("EXTRA_TARGET_ACTIVITY");
    static final String actionBroadcast = FileUtils.qualifyWithPackage("ACTION_BROADCAST");
    static final String extraClearLocalCache = FileUtils.qualifyWithPackage("EXTRA_CLEAR_LOCAL_CACHE");
    static final String extraClearRemoteCache = FileUtils.qualifyWithPackage("EXTRA_CLEAR_REMOTE_CACHE");
    static final String extraSwipeDownToRefresh = FileUtils.qualifyWithPackage("EXTRA_SWIPE_DOWN_TO_REFRESH");
    static final String extraTruncateLongPaths = FileUtils.qualifyWithPackage("EXTRA_TRUNCATE_LONG_PATHS");
    static final String extraNavModeChanged = FileUtils.qualifyWithPackage("EXTRA_NAV_MODE_CHANGED");
    static final String extraSecurityToken = FileUtils.qualifyWithPackage("EXTRA_SECURITY_TOKEN");
    static final String extraLanguageChanged = FileUtils.qualifyWithPackage("EXTRA_LANGUAGE_CHANGED");
    static final String actionResume = FileUtils.qualifyWithPackage("ACTION_RESUME");
    static final String actionPause = FileUtils.qualifyWithPackage("ACTION_PAUSE");
    static final String actionSiteEditor = FileUtils.qualifyWithPackage("ACTION_SITE_EDITOR");
    static final String extraConnected = FileUtils.qualifyWithPackage("EXTRA_CONNECTED");
    static final String extraBrowsersNeedRefresh = FileUtils.qualifyWithPackage("EXTRA_BROWSERS_NEED_REFRESH");
    static final String extraBrowsersNeedUpdate = FileUtils.qualifyWithPackage("EXTRA_BROWSERS_NEED_UPDATE");
    static final String extraUpButtonsNeedUpdate = FileUtils.qualifyWithPackage("EXTRA_UP_BUTTONS_NEED_UPDATE");
    /**
     * Resource-backed values are read once at class initialization and are not re-read if the
     * resources change later.
     */
    static final String fileExistsReplace = FileUtils.getResString(R.string.valueDefaultFileExistsActionReplace);
    static final String fileExistsResume = FileUtils.getResString(R.string.valueDefaultFileExistsActionResume);
    static final String fileExistsKeep = FileUtils.getResString(R.string.valueDefaultFileExistsActionKeep);
    static final String defaultFileType = FileUtils.getResString(R.string.default_default_file_type);
    static final String defaultFileActionView = FileUtils.getResString(R.string.value_default_file_action_view);
    static final String defaultFileActionEdit = FileUtils.getResString(R.string.value_default_file_action_edit);
    static final String defaultFileActionTransfer = FileUtils.getResString(R.string.value_default_file_action_transfer);
    static final String extraRestartNeeded = FileUtils.qualifyWithPackage("EXTRA_RESTART_NEEDED");

    /**
     * A public listener that does nothing, for dialog buttons whose only effect is the dialog
     * closing itself; CredentialsDialog uses it for Cancel.
     */
    public static final DialogInterface.OnClickListener noopClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    static final String actionFocus = FileUtils.qualifyWithPackage("ACTION_FOCUS");
    static final String actionSettings = FileUtils.qualifyWithPackage("ACTION_SETTINGS");
    static final String actionAdvancedSettings = FileUtils.qualifyWithPackage("ACTION_ADVANCED_SETTINGS");
    /**
     * Read from resources at class initialization, like the other resource-backed values above.
     */
    static final String themeLight = FileUtils.getResString(R.string.theme_light);

}
