/*
 * Tests MediaUtils, UrlDownloader and ServerSyncTask against files under docroot served at the
 * SERVER address. It covers id lookup in the cached list, downloads and their result codes,
 * recursive delete, battery readings from the sticky battery broadcast, and the upload, rename and
 * delete actions of a sync task. The sync actions run in order on one file, and each waits for the
 * served tree to change before the next starts.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import de.evrinia.physiksammlung.AppTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MediaUtils, UrlDownloader and ServerSyncTask against the stand-in servers. */
public class MediaRulesTest extends AppTest {

    private static final String SERVER = "https://collection-server.example/devices/";

    @Test
    public void findMatchingIdsNamesTheScannedEntry() throws Exception {
        // Only the device list is copied into the files directory, so an experiment id finds
        // nothing.
        Files.copy(new File(docroot, "devices/devices.xml").toPath(), new File(app.getFilesDir(), "devices.xml").toPath());
        // Ids match regardless of case, and the result is the entry's name followed by a newline;
        // an unknown id gives the empty string.
        assertEquals("Digitalmultimeter\n", MediaUtils.findMatchingIds("g2", app, "devices"));
        assertEquals("", MediaUtils.findMatchingIds("G9", app, "devices"));
        assertEquals("", MediaUtils.findMatchingIds("E1", app, "experiments"));
    }

    @Test
    public void downloadsWriteOnlyWhatTheServerSends() throws Exception {
        byte[] list = Files.readAllBytes(new File(docroot, "devices/devices.xml").toPath());
        File target = new File(app.getFilesDir(), "devices.xml");
        // The return value is the HTTP status, 200 here, and the target then holds exactly the
        // served bytes.
        assertEquals(200, MediaUtils.downloadFile(SERVER + "devices.xml", target, app));
        assertArrayEquals(list, Files.readAllBytes(target.toPath()));

        // A missing file returns 404 and an unreachable host returns -1. In both cases the earlier
        // download in target stays unchanged.
        assertEquals(404, MediaUtils.downloadFile(SERVER + "missing.xml", target, app));
        assertEquals(-1, MediaUtils.downloadFile("https://nowhere.example/devices.xml", target, app));
        assertArrayEquals(list, Files.readAllBytes(target.toPath()));
        // the empty file a caller made for a download that fails is no stored copy
        File empty = new File(app.getFilesDir(), "PDF_G9.pdf");
        // A target that is still empty when its download fails is deleted, whether the failure is
        // a 404 or no connection.
        assertTrue(empty.createNewFile());
        assertEquals(404, MediaUtils.downloadFile(SERVER + "details/PDF_G9.pdf", empty, app));
        assertFalse(empty.exists());
        assertTrue(empty.createNewFile());
        assertEquals(-1, MediaUtils.downloadFile("https://nowhere.example/PDF_G9.pdf", empty, app));
        assertFalse(empty.exists());

        File photo = new File(app.getFilesDir(), "photo.jpg");
        // downloadToStream copies the response body into the given stream unchanged.
        UrlDownloader.downloadToStream(SERVER + "photos/IMG_G1.jpg", new FileOutputStream(photo));
        assertArrayEquals(Files.readAllBytes(new File(docroot, "devices/photos/IMG_G1.jpg").toPath()), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void deleteRecursivelyEmptiesTheTree() throws Exception {
        File root = new File(app.getCacheDir(), "tree");
        // A nested directory plus files at two depths; the root itself must be gone afterwards.
        assertTrue(new File(root, "a/b").mkdirs());
        Files.write(new File(root, "a/b/c.txt").toPath(), "c".getBytes());
        Files.write(new File(root, "d.txt").toPath(), "d".getBytes());
        MediaUtils.deleteRecursively(root);
        assertFalse(root.exists());
    }

    @Test
    public void batteryComesFromTheStickyBroadcast() {
        // Before any battery broadcast, the level is 0 and the device does not count as charging.
        assertEquals(0, MediaUtils.getBatteryLevel(app));
        assertFalse(MediaUtils.isCharging(app));
        app.sendStickyBroadcast(battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The level is turned into a percentage of the scale: 30 out of 200 gives 30 * 100 / 200 =
        // 15.
        assertEquals(15, MediaUtils.getBatteryLevel(app));
        assertFalse(MediaUtils.isCharging(app));
        // A full battery counts as charging.
        app.sendStickyBroadcast(battery(30, BatteryManager.BATTERY_STATUS_FULL));
        assertTrue(MediaUtils.isCharging(app));
    }

    @Test
    public void serverSyncUploadsRenamesAndDeletes() throws Exception {
        File local = new File(app.getFilesDir(), "rules-sync.txt");
        Files.write(local.toPath(), "Bericht".getBytes());
        File uploaded = new File(docroot, "reports/rules-sync.txt");
        File renamed = new File(docroot, "reports/rules-synced.txt");

        // Upload takes the remote folder, the local path and the remote name. The await ends only
        // once the served copy holds the same bytes.
        new ServerSyncTask("/reports", local.getAbsolutePath(), "rules-sync.txt", ServerSyncTask.SyncAction.UPLOAD).execute();
        await(() -> uploaded.exists() && Arrays.equals("Bericht".getBytes(), read(uploaded)));
        // Rename takes an empty folder and two paths relative to the served root, old name first.
        new ServerSyncTask("", "reports/rules-sync.txt", "reports/rules-synced.txt", ServerSyncTask.SyncAction.RENAME).execute();
        await(() -> renamed.exists() && !uploaded.exists());
        // Delete needs no local path, only the folder and the name.
        new ServerSyncTask("/reports", "", "rules-synced.txt", ServerSyncTask.SyncAction.DELETE).execute();
        await(() -> !renamed.exists());
    }

    private static Intent battery(int level, int status) {
        // A scale of 200 instead of 100 makes the percentage step visible in the result.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Returns an empty array while the file cannot be read, so the upload's await condition stays
     * false instead of throwing.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
