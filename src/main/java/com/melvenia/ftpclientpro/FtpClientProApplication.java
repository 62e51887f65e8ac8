/*
 * Application subclass that supplies this app's ClientApplication overrides: finding a site from a
 * shortcut URI, choosing the client class for a protocol, and hooks for the main and local-browser
 * screens. Several hooks are empty or return constants; the local-browser hooks start archive and
 * checksum actions.
 */
package com.melvenia.ftpclientpro;

import android.net.Uri;
import android.widget.Toast;

import com.melvenia.ftpclientlibrary.AboutActivity;
import com.melvenia.ftpclientlibrary.AppFragment;
import com.melvenia.ftpclientlibrary.ClientApplication;
import com.melvenia.ftpclientlibrary.FileUtils;
import com.melvenia.ftpclientlibrary.FtpEntry;
import com.melvenia.ftpclientlibrary.LocalBrowserFragment;
import com.melvenia.ftpclientlibrary.MainActivity;
import com.melvenia.ftpclientlibrary.RemoteClient;
import com.melvenia.ftpclientlibrary.Site;

public final class FtpClientProApplication extends ClientApplication {

    @Override
    public Site resolveFileSource(Uri uri) {
        String siteName = uri.getSchemeSpecificPart();
        Site result = ClientApplication.getInstance().getStore().getSite(siteName);

        if (result == null) {
            // Retries without the two leading slashes; the toast then reports the stripped name.
            if (siteName.startsWith("//")) {
                siteName = siteName.substring(2);
                result = ClientApplication.getInstance().getStore().getSite(siteName);
            }
            if (result == null) {
                FileUtils.showToast(FileUtils.getString2(R.string.unknown_site_s, siteName), Toast.LENGTH_LONG);
            }
        }
        // Null when no site matched; the toast has already been shown.
        return result;
    }

    @Override
    public Class<? extends RemoteClient> getProtocolActivity(final String protocol) {
        // Matching is exact and case-sensitive; any other protocol is passed to the superclass.
        if (protocol.equals("sftp")) {
            return SftpClient.class;
        }
        if (protocol.equals("smb")) {
            return SmbClient.class;
        }
        if (protocol.equals("webdav")) {
            return ConnectionUrlBuilder.class;
        }
        if (protocol.equals("webdavs")) {
            return DefaultDavFileClient.class;
        }
        return super.getProtocolActivity(protocol);
    }

    @Override
    public void bindAbout(AboutActivity aboutActivity) {
    }

    @Override
    public void bindAppFragment(AppFragment appFragment) {
    }

    @Override
    public void bindMain(MainActivity mainActivity) {
    }

    @Override
    public void bindScreen(LocalBrowserFragment localBrowserFragment) {
        ArchiveActions.compress(localBrowserFragment);
    }

    @Override
    public boolean canArchive(FtpEntry entry) {
        return true;
    }

    @Override
    public String getProductName() {
        return FileUtils.getResString(R.string.app_name);
    }

    @Override
    public void onMainResume(MainActivity mainActivity) {
    }

    @Override
    public void onScreenResume(LocalBrowserFragment localBrowserFragment) {
        // Opens the algorithm chooser each time the local browser resumes.
        ChecksumHelper.showChecksumDialog(localBrowserFragment);
    }

    @Override
    public boolean canExtract(FtpEntry entry) {
        // Only files whose name ArchiveActions.detectType recognizes can be extracted; directories
        // and directory links never can.
        return entry.isFile() && ArchiveActions.detectType(entry.getName()) != ArchiveActions.ArchiveType.UNKNOWN;
    }

    @Override
    public void onScreenStop(LocalBrowserFragment localBrowserFragment) {
        ArchiveActions.extract(localBrowserFragment);
    }

    @Override
    public boolean canOpenMain(MainActivity mainActivity) {
        return true;
    }

    @Override
    public long getBuildTime() {
        return 1478500418304L;
    }

    @Override
    public void onMainPause(MainActivity mainActivity) {
    }

    @Override
    public void onMainStop(MainActivity mainActivity) {
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public boolean isUnlocked() {
        return true;
    }
}
