/*
 * Upgrades the app's web UI bundle across two launches, with the state kept in shared preferences.
 * reloadApp checks with a HEAD request that the zip exists for the requested version, stores its
 * file name, version and an ongoing flag, and restarts the activity. On the next start,
 * checkIfUiUpgradeRequested either starts NitroX directly or starts a DownloadManager download
 * into public Downloads, with a receiver registered for completion. That receiver unzips into a
 * temp folder, replaces the UI folder with one top-level directory of the archive, records
 * UIUpdated, clears the stored state and starts NitroX.
 */
package com.zenlarix.android.tv.cview.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.newteksavvy.R;
import com.zenlarix.android.tv.cview.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UiUpgrader {
    private static final String TAG = UiUpgrader.class.toString();
    /**
     * startUiDownload's DownloadManager destination and the receiver's zip lookup both resolve the
     * file name against this public Downloads directory.
     */
    private final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    private UpgradeReceiver downloadReceiver;
    private SharedPreferences preferences;
    private NitroActivity activity;
    /**
     * Set after registering the receiver in startUiDownload and cleared on unregister, so
     * unregisterDownloadReceiver does nothing when no download was started.
     */
    private boolean receiverRegistered;

    public UiUpgrader(NitroActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(activity.getString(R.string.SHARED_PREFERENCES_PACKAGE_NAME), Context.MODE_PRIVATE);
    }

    /**
     * Only an HTTP 200 counts as existing. Because redirects are turned off, a redirect response
     * counts as missing, and any exception also gives false. setFollowRedirects is static, so it
     * changes the default for every HttpURLConnection created afterwards in the process.
     */
    private static boolean remoteFileExists(String URLName){
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception e) {
            Log.e(TAG, "remoteFileExists(): Error occurred while checking remote file existence -> returning false.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * With the flag set and both stored values present, it starts the download and returns,
     * leaving startNitroX to the receiver. If either value is missing, it clears the flag so later
     * starts do not retry, then starts NitroX as in the no-upgrade case.
     */
    public void checkIfUiUpgradeRequested() {
        Log.w(TAG, "checkIfUIUpgradeRequested() entered");
        boolean isUpdateUIOngoing = preferences.getBoolean(activity.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), false);
        if (isUpdateUIOngoing) {
            String uiFileName = preferences.getString("UIFileName", null);
            String uiVersion = preferences.getString("UIVersion", null);
            if (uiFileName == null || uiVersion == null) {
                Log.e(TAG, "UI upgrade requested but source file or target version is not defined, starting NitroX without UI update");
                preferences.edit().putBoolean(activity.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), false).apply();
            }
            else {
                Log.d(TAG, "isUpdateUIOngoing = true -> starting UI upgrade with: " + uiFileName);
                startUiDownload(uiFileName, uiVersion);
                return;
            }
        } else {
            Log.w(TAG, "No upgrade requested -> starting NitroX");
        }
        activity.startNitroX();

    }

    protected void startUiDownload(String uiFileName, String uiVersion) {

        Log.w(TAG, "onUpdateRequested");

        // The URL is server/version/file; for example, version 2.1 and file ui.zip give the server
        // name joined with 2.1/ui.zip.
        String uiDownloadUrl = PathUtils.join(activity.getString(R.string.APK_SERVER_NAME), uiVersion, uiFileName);
        String uiStoragePath = PathUtils.join(downloadDir, uiFileName);
        Log.i(TAG, "uiDownloadUrl=" + uiDownloadUrl);
        Log.i(TAG, "uiStoragePath=" + uiStoragePath);

        // The stale copy is removed because the receiver later opens the zip by this exact name in
        // the same folder.
        File prev = new File(uiStoragePath);
        prev.delete();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered before the request is enqueued, so even a quick completion
        // broadcast reaches it.
        downloadReceiver = new UpgradeReceiver();
        activity.registerReceiver(downloadReceiver, filter);
        receiverRegistered = true;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uiDownloadUrl));
        request.allowScanningByMediaScanner();

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uiFileName);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }


    /**
     * An inner class, so it shares the outer preferences, downloadDir and activity.
     */
    protected class UpgradeReceiver extends BroadcastReceiver {
        private final String TAG = UpgradeReceiver.class.toString();

        /**
         * Extracts every entry under targetDirectory and throws SecurityException for an entry
         * such as ../x whose canonical path does not start with the target's canonical path.
         * getNextEntry positions the stream at each entry's data, so the copy below writes just
         * that entry.
         */
        private void unzip(File zipFile, File targetDirectory) throws IOException {
            try (ZipInputStream zis = new ZipInputStream(
                    new FileInputStream(zipFile))) {
                ZipEntry ze;
                String targetDirectoryCanonicalPath = targetDirectory.getCanonicalPath();
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(targetDirectory, ze.getName());

                    // Reject entries that would be written outside the target directory
                    String outPutFilePath = file.getCanonicalPath();
                    if (!outPutFilePath.startsWith(targetDirectoryCanonicalPath)) {
                        throw new SecurityException(
                                "Security voilation");
                    }

                    if (ze.isDirectory()) {
                        // A folder that an earlier file entry made is already there.
                        if (!file.mkdirs() && !file.isDirectory())
                            throw new RuntimeException("Failed to create directory while unzipping");
                    } else {
                        // An archive need not list a file's folders as entries of their own.
                        file.getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(file)) {
                            // The copy reads the zip stream only to the end of the current entry,
                            // and closing fout leaves zis open for the next getNextEntry.
                            org.apache.commons.io.IOUtils.copy(zis, fout);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                ////////////////////// extract zip file and un-zip it to www ////////////////////////////
                File tempDirectory =  new File(PathUtils.join(downloadDir, context.getString(R.string.DIRS_UI_TMP)));
                // Removes leftovers of an earlier run so that only this archive's contents end up
                // in the temp folder. A failed delete is only logged.
                if (tempDirectory.exists()) {
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(tempDirectory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                tempDirectory.mkdir();
                // The file name is read from preferences again, so it must still be stored when
                // the broadcast arrives; it is removed only at the end of this method.
                File zip = new File(PathUtils.join(downloadDir, preferences.getString("UIFileName", null)));
                // unzipped stays false after an IOException, and then nothing is moved and the
                // current UI directory is kept.
                boolean unzipped = false;
                try {
                    unzip(zip, tempDirectory);
                    unzipped = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //Set flag to indicate whether UI was updated
                Log.d(TAG, "Setting UIUpdated flag to " + unzipped);
                preferences.edit().putBoolean("UIUpdated", unzipped).apply();

                //Replace ui directory with tempDirectory (when unzipped, else the current UI stays) and cleanup
                String baseDir = PathUtils.joinWithTrailingSeparator(context.getFilesDir().getAbsolutePath(), context.getString(R.string.DIRS_BASE_DIR));
                File uiDirectory = new File(baseDir + context.getString(R.string.DIRS_UI_DIR)+File.separator);
                // The old UI is deleted only after a complete unzip, so a failed download or
                // unreadable archive leaves it in use.
                if (unzipped && uiDirectory.exists()) {
                    try {
                        Log.w(TAG, "www directory exists " + baseDir);
                        org.apache.commons.io.FileUtils.deleteDirectory(uiDirectory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The loop walks the temp folder's entries in reverse listFiles order and moves
                // only the first directory it meets to uiDirectory. Commons IO moveDirectory fails
                // if the destination still exists. Loose top-level files are not moved and are
                // deleted with the temp folder.
                File[] dirs = unzipped ? tempDirectory.listFiles() : new File[0];
                for (int i = dirs.length - 1; i >= 0; i--) {
                    if (dirs[i].isDirectory()) {
                        Log.d(TAG, "Directory " + dirs[i].getName());
                        try {
                            Log.d(TAG, "Moving " + dirs[i] + "to " + uiDirectory);
                            org.apache.commons.io.FileUtils.moveDirectory(dirs[i], uiDirectory);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                Log.d(TAG, "Cleanup after upgrade");
                // The temp folder and the downloaded zip are removed whether or not the upgrade
                // succeeded.
                if (tempDirectory.exists()) {
                    try {
                        Log.w(TAG, "Removing temp_www directory");
                        org.apache.commons.io.FileUtils.deleteDirectory(tempDirectory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.w(TAG, "Removing " + zip.getName());
                if (zip.exists()) {
                    zip.delete();
                }

                //Reset ongoing UI upgrade flag
                boolean isUpdateUIOngoing = preferences.getBoolean(context.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), false);
                // Clearing the flag and both stored values ends the upgrade, so the next
                // checkIfUiUpgradeRequested starts NitroX directly.
                if (isUpdateUIOngoing) {
                    Log.d(TAG, "Setting isUpdateUIOngoing flag to false");
                    preferences.edit()
                            .putBoolean(context.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), false)
                            .remove("UIFileName")
                            .remove("UIVersion")
                            .apply();
                }
                else {
                    Log.d(TAG, "This shouldn't happen: we are inside updateUI but isUpdateUIOngoing is set to false or was never set");
                }

                //Start NitroX
                activity.startNitroX();


            }
        }
    }

    /**
     * Returns NO_SUCH_FILE_ERROR when the HEAD check fails, ALREADY_ONGOING when the flag is
     * already set, and otherwise OK after storing the state and asking the activity to restart.
     * The remote check runs before the flag check and makes a network request on the calling
     * thread.
     */
    public String reloadApp(String uiFileName, String uiVersion){
        String uiDownloadFileUrl = PathUtils.join(activity.getString(R.string.APK_SERVER_NAME), uiVersion, uiFileName);
        if (remoteFileExists(uiDownloadFileUrl)) {
            Log.d(TAG, "reloadApp(): UI update package at " + uiDownloadFileUrl + " exists, proceeding");

            // Check if another ongoing update is running
            boolean isUpdateUIOngoing = preferences.getBoolean(activity.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), false);
            if(!isUpdateUIOngoing) {
                Log.d(TAG, "reloadApp(): No update ongoing, proceeding");

                // apply writes to disk asynchronously, but readers of the same SharedPreferences
                // instance see the new values at once.
                preferences.edit()
                        .putString("UIFileName", uiFileName)
                        .putString("UIVersion", uiVersion)
                        .putBoolean(activity.getString(R.string.CONFIG_ONGOING_UI_UPGRADE), true)
                        .apply();
                activity.restartApp(activity.getString(R.string.APP_RESTART));
                return "OK";
            }
            else {
                Log.d(TAG, "reloadApp(): Update ongoing, ignoring the request");
                return "ALREADY_ONGOING";
            }
        }
        else {
            Log.e(TAG, "reloadApp(): UI update package at " + uiDownloadFileUrl + " does not exist, cancelling UI upgrade");
            return "NO_SUCH_FILE_ERROR";
        }
    }

    /**
     * Does nothing unless startUiDownload registered the receiver, and resetting the flag makes a
     * second call a no-op.
     */
    public void unregisterDownloadReceiver() {
        if (receiverRegistered && downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
    }

}
