// Stand-in for the app updater library, which no registry serves in a fitting release.
// A small stand-in written from this app's calls only. It reads an XML file of its own plain
// format:
//   <update><latestVersion>1.2</latestVersion><url>https://…</url><releaseNotes>…</releaseNotes></update>
// and shows a dialog when latestVersion is newer than the installed versionName. Failures are silent.
package com.github.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Xml;

import com.github.a.a.a.b_2;
import com.github.a.a.a.d;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;

public class a_2 {
    private final Context context;
    private String updateUrl;

    public a_2(Context context) {
        this.context = context;
    }

    /** Format of the update file; XML is the only one. */
    public a_2 a(d format) {
        // The argument is ignored and the file is always read as XML, whereas the library picks
        // its source from this value.
        return this;
    }

    /** URL of the update file. */
    public a_2 a(String updateUrl) {
        this.updateUrl = updateUrl;
        return this;
    }

    /** How an update is shown; a dialog is the only way. */
    public a_2 a(b_2 display) {
        // The argument is ignored and a dialog is always used, whereas the library can also show a
        // snackbar or a notification.
        return this;
    }

    /** Downloads the update file off the main thread and shows the dialog if it names a newer version. */
    public void a() {
        if (updateUrl == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String[] update = download(updateUrl);
                String installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                if (update[0] != null && installed != null && isNewer(update[0], installed)) {
                    mainHandler.post(() -> show(update[0], update[1], update[2]));
                }
            } catch (Exception e) {
                // Silent: no update dialog.
            }
        }).start();
    }

    /** Returns latestVersion, url and releaseNotes of the update file. */
    private static String[] download(String updateUrl) throws Exception {
        String[] update = new String[3];
        try (InputStream in = new URL(updateUrl).openConnection().getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "latestVersion":
                        update[0] = parser.nextText().trim();
                        break;
                    case "url":
                        update[1] = parser.nextText().trim();
                        break;
                    case "releaseNotes":
                        update[2] = parser.nextText().trim();
                        break;
                }
            }
        }
        return update;
    }

    /** Compares dotted versions part by part, e.g. 1.10 is newer than 1.9. */
    static boolean isNewer(String latest, String installed) {
        String[] l = latest.split("\\.");
        String[] i = installed.split("\\.");
        for (int n = 0; n < Math.max(l.length, i.length); n++) {
            int a = n < l.length ? leadingNumber(l[n]) : 0;
            int b = n < i.length ? leadingNumber(i[n]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /**
     * The dialog has only a later and a download button, with nothing remembered between runs,
     * whereas the library also offers a button that stops further update prompts and stores that
     * choice.
     */
    private void show(String version, String url, String releaseNotes) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        String message = "Version " + version + " ist verfügbar.";
        if (releaseNotes != null && !releaseNotes.isEmpty()) {
            message += "\n\n" + releaseNotes;
        }
        if (url != null && !url.isEmpty()) {
            message += "\n\n" + url;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle("Update verfügbar")
                    .setMessage(message)
                    .setNegativeButton("Später", null);
            if (url != null && !url.isEmpty()) {
                builder.setPositiveButton("Herunterladen", (dialog, which) -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (RuntimeException e) {
                        // Silent: no app opens the link.
                    }
                });
            }
            builder.show();
        } catch (RuntimeException e) {
            // Silent: the screen is gone or cannot show a dialog.
        }
    }
}
