/*
 * Static helpers used across the app. They check the network and the battery, download a URL into
 * a file, create and delete the offline storage folders, look up names by a scanned id, and find
 * the toolbar's overflow button. None of them keeps state; each takes the Context or Activity it
 * needs.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.evrinia.physiksammlung.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false, and so does a network that exists but is not connected
        // yet.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    // Returns the HTTP status code, or -1 if the server could not be reached. The target is only
    // written on 200, so a failed download keeps an earlier copy; an empty target (the callers
    // create it beforehand) is removed then, so that it is not taken for a stored copy.
    public static int downloadFile(String url, File target, Context context) {
        HttpURLConnection connection = null;
        int statusCode = -1;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // Any other status, for example 404, is returned without touching the target.
                FileOutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                out.close();
                in.close();
            }
            return statusCode;
        } catch (IOException e) {
            e.printStackTrace();
            // A copy broken off after the 200 is no stored copy either.
            if (statusCode == HttpURLConnection.HTTP_OK) target.delete();
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
            // Runs after both the return and the catch. A 404 with an empty pre-created target
            // deletes it, while a 404 with an older non-empty copy keeps it.
            if (statusCode != HttpURLConnection.HTTP_OK && target.length() == 0) target.delete();
        }
    }

    public static void createStorageDirectories() {
        // The same files root that InfoFragment deletes, with photos, details and warnings folders
        // for both lists.
        String path = Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/";
        for (String type : new String[]{"devices", "experiments"}) {
            for (String folder : new String[]{"photos", "details", "warnings"}) {
                // mkdirs creates missing parents and does nothing for folders that already exist.
                // Its result is ignored.
                new File(path + type + "/" + folder).mkdirs();
            }
        }
    }

    /**
     * Works depth first, children before their parent, because File.delete removes only empty
     * directories. listFiles returns null for plain files and missing paths, which ends the
     * recursion.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }

    // Battery level in percent
    public static int getBatteryLevel(Context context) {
        // With a null receiver, registerReceiver only returns the last sticky battery intent and
        // registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return 0;
        // The level is scaled to percent with integer division, e.g. level 45 of scale 50 gives
        // 90.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return false;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as charging, so a plugged-in device at 100% returns true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    // Names of the entries in <listName>.xml whose id is the scanned id, each followed by a line break
    public static String findMatchingIds(String scannedId, Context context, String listName) {
        StringBuilder result = new StringBuilder();
        // listName is plural, e.g. "devices" gives "device" for the parser and the file
        // "devices.xml".
        for (ItemRecord item : ItemXmlParser.parseItems(context, listName.substring(0, listName.length() - 1), listName + ".xml", false, false)) {
            // The match ignores case, so a scanned "g7" matches "G7". Entries without an id are
            // skipped, and an empty result means no match.
            if (item.getId() != null && item.getId().equalsIgnoreCase(scannedId))
                result.append(item.getName()).append("\n");
        }
        return result.toString();
    }

    // The overflow ("three dots") button of the toolbar, or null if the toolbar shows none
    public static View findOverflowButton(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar == null) return null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Only the ActionMenuView child can hold the overflow button, and the cast of its
            // children's LayoutParams relies on that.
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView menuView = (ActionMenuView) toolbar.getChildAt(i);
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View child = menuView.getChildAt(j);
                    if (((ActionMenuView.LayoutParams) child.getLayoutParams()).isOverflowButton)
                        return child;
                }
            }
        }
        return null;
    }
}
