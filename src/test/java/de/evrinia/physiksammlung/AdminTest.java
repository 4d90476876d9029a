/*
 * Drives the administration screens under Robolectric against the lists and media files in
 * docroot, covering login, browsing and searching the lists, add, edit, delete, logout and
 * recovery of a lock left behind. The edit lock is a file's name: updateFile.txt means the lists
 * are free and currentlyUpdating.txt means someone holds them, so tests rename between the two to
 * set up each case. setUp snapshots both XML lists and every file under docroot, and restoreServer
 * puts them back after each test so no test sees another's entries, media or taken lock.
 * Background work is waited on with await, and dialogs are read through their second visible text
 * and answered with confirm.
 */
package de.evrinia.physiksammlung;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.activites.MainActivity;
import de.evrinia.physiksammlung.administration.AdministrationActivity;
import de.evrinia.physiksammlung.administration.EditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, the administration's lists, add, edit, delete, logout and recovery. */
public class AdminTest extends AppTest {

    /**
     * Bytes of each list XML as read before the test, keyed by its file, so restoreServer can
     * write them back.
     */
    private final Map<File, byte[]> savedLists = new HashMap<>();
    /**
     * Every regular file under docroot before the test; restoreServer deletes any file not in this
     * list, such as the E5 media that adminAdd uploads.
     */
    private List<File> savedFiles;

    @Before
    public void setUp() throws IOException {
        // Marks the intro and hints as seen and the user as verified, so no first-run dialog comes
        // between a test and the screens it drives; commit writes synchronously, so the values are
        // in place before any activity reads them.
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false)
                .putBoolean("hintsMainShown", true).putBoolean("hintsAdministrationShown", true).commit();
        // Starts every test at 80% and discharging, above the low-battery refusal that
        // loginIsRefused brings about at 10%.
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // With camera and storage granted, the administration asks for nothing;
        // deniedStorageIsExplained takes storage away again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String type : new String[]{"devices", "experiments"}) {
            File list = new File(docroot, type + "/" + type + ".xml");
            savedLists.put(list, Files.readAllBytes(list.toPath()));
        }
        // Taken after the lists are read and before the test touches docroot, so the walk holds
        // only the files that were already there.
        savedFiles = files();
    }

    // Puts back the lists, the edit lock and the media files as they were before the test.
    @After
    public void restoreServer() throws IOException {
        // A test that leaves the lists taken gets the lock renamed back; assertTrue turns a failed
        // rename into a failure here instead of a next test that starts locked.
        File taken = new File(docroot, "currentlyUpdating.txt");
        if (taken.exists()) {
            assertTrue(taken.renameTo(lock()));
        }
        // Writes the saved bytes back unconditionally, so edits, deletions and added entries all
        // vanish, whether or not the test changed the list.
        for (Map.Entry<File, byte[]> list : savedLists.entrySet()) {
            Files.write(list.getKey().toPath(), list.getValue());
        }
        // Only files that appeared during the test are removed; a file that already existed keeps
        // whatever content the test left in it.
        for (File file : files()) {
            if (!savedFiles.contains(file)) {
                assertTrue(file.delete());
            }
        }
    }

    @Test
    public void deniedStorageIsExplained() throws Exception {
        // Storage was granted in setUp, so denying it here makes the administration ask for it,
        // and denyNextRequest answers as a one-time denial with the rationale flag set.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdministrationActivity admin = openAdministration();
        denyNextRequest(admin);
        assertEquals("Speicherzugriff ist für die Funktionsweise der App nötig!", dialogMessage());
    }

    @Test
    public void adminLogin() throws Exception {
        // login presses the administration menu item, types the password into the dialog and
        // presses its button.
        MainActivity main = launch(MainActivity.class, new Intent());
        login(main, "ADMIN_PASSWORD");
        // The activity is started only after the password has been checked in the background, so
        // the test waits for an intent to be queued before reading it.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AdministrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A successful login takes the lock: updateFile.txt has been renamed to
        // currentlyUpdating.txt.
        assertTrue(new File(docroot, "currentlyUpdating.txt").exists());
        assertFalse(lock().exists());
    }

    // Low battery, a wrong password, the lists locked by another editor, no network.
    @Test
    public void loginIsRefused() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // The battery is set after launch; the sticky broadcast replaces the 80% from setUp for
        // whatever reads the level next.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_administration, 0);
        // At 10% and discharging, the menu item shows the battery warning instead of the login
        // dialog.
        assertTrue(dialogMessage().startsWith("Ihr Akkustand liegt bei 10%."));

        // Charging at the same 10% lets the login dialog open, so the level alone does not refuse.
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        Dialog loginDialog = login(main, "admin");
        // A wrong password leaves the dialog open and puts the error on the password layout, not
        // in a new dialog.
        assertTrue(loginDialog.isShowing());
        assertEquals("Das Passwort ist falsch. Versuchen Sie es noch einmal.",
                ((TextInputLayout) loginDialog.findViewById(R.id.passwordEditTextLayout)).getError().toString());

        // With the lock taken, the same dialog is tried again with the right password and must
        // report the lists as busy.
        takeLock();
        ((EditText) loginDialog.findViewById(R.id.passwordEditText)).setText("ADMIN_PASSWORD");
        loginDialog.findViewById(R.id.button).performClick();
        await(() -> dialogMessage().startsWith("Zurzeit werden die Listen von einer anderen Person bearbeitet."));
        // A refused login starts no activity and leaves the lock under the taken name, as takeLock
        // set it.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(new File(docroot, "currentlyUpdating.txt").exists());

        // the lists are free, but taking them fails
        File taken = new File(docroot, "currentlyUpdating.txt");
        // Frees the lists by renaming the lock back, then puts a directory under the taken name,
        // so the rename the login needs to take the lists cannot succeed.
        assertTrue(taken.renameTo(lock()) && taken.mkdir());
        try {
            login(main, "ADMIN_PASSWORD");
            await(() -> dialogMessage().equals("Das Anmelden ist fehlgeschlagen. Bitte versuchen Sie es erneut."));
            // After the failure no showing dialog still carries the progress text, so the progress
            // dialog has been dismissed.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()
                    && texts(dialog.getWindow().getDecorView()).contains("Sie werden angemeldet.")));
        } finally {
            // Runs even when an assertion fails; a directory left under the taken name would make
            // restoreServer try to rename it onto the lock file.
            taken.delete();
        }

        // With no active network the menu item shows the no_internet text in the activity's own
        // window, before any password is asked for.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_administration, 0);
        await(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_internet)));
    }

    @Test
    public void adminLists() throws Exception {
        // Kept as a controller so the test can drive the lifecycle, as returning from the details
        // screen does.
        ActivityController<AdministrationActivity> controller = Robolectric.buildActivity(AdministrationActivity.class).setup();
        AdministrationActivity admin = controller.get();
        // Dismisses the dialog the administration shows on every start, the one openAdministration
        // checks by its text.
        confirm();
        // All four experiments are listed before the search.
        RecyclerView experiments = rows(admin, R.id.recycler_view_administration_experiments, 4);
        // "gesetz" leaves two rows; texts gives each row's name and category in order, so four
        // strings for two rows.
        search(admin, "gesetz");
        await(() -> experiments.getChildCount() == 2);
        assertEquals(Arrays.asList("Hookesches Gesetz", "Mechanik", "Ohmsches Gesetz", "Elektrizitätslehre"), texts(experiments));
        // The second row is Ohmsches Gesetz, whose id E1 and type go into the preferences for
        // DetailsActivity.
        experiments.getChildAt(1).performClick();
        assertEquals(DetailsActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
        assertEquals("E1", prefs.getString("passedID", ""));
        assertEquals("experiments", prefs.getString("type", ""));

        // Back from the details, to the devices searched by alias.
        controller.pause().stop().restart().resume();
        ((ViewPager) admin.findViewById(R.id.container)).setCurrentItem(1);
        // After the restart, page 1 of the pager holds the devices, which are awaited before the
        // search-by dialog is opened.
        rows(admin, R.id.recycler_view_administration_devices, 4);
        shadowOf(admin).clickMenuItem(R.id.action_search_by);
        Dialog searchBy = ShadowDialog.getLatestDialog();
        // Choosing the number radio button and confirming switches the search field, so "mg-" then
        // matches by number.
        searchBy.findViewById(R.id.numberRadioButton).performClick();
        searchBy.findViewById(R.id.button).performClick();
        // Switching the search mode reloads the list, so the four rows are awaited again before
        // searching.
        RecyclerView devices = rows(admin, R.id.recycler_view_administration_devices, 4);
        search(admin, "mg-");
        await(() -> devices.getChildCount() == 1);
        devices.getChildAt(0).performClick();
        assertEquals(DetailsActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
        // The single match is G2, stored together with its type just as a row click on the
        // experiments page does.
        assertEquals("G2", prefs.getString("passedID", ""));
        assertEquals("devices", prefs.getString("type", ""));
    }

    // The devices searched by alias are reloaded, and the screen is left before they arrive.
    @Test
    public void devicesLeftWhileLoading() throws Exception {
        // Setting searchBy beforehand opens the devices page in that mode without going through
        // the search-by dialog.
        prefs.edit().putString("searchBy", "Spezifische Kennung").commit();
        ActivityController<AdministrationActivity> controller = Robolectric.buildActivity(AdministrationActivity.class).setup();
        AdministrationActivity admin = controller.get();
        confirm();
        ((ViewPager) admin.findViewById(R.id.container)).setCurrentItem(1);
        RecyclerView devices = rows(admin, R.id.recycler_view_administration_devices, 4);
        search(admin, "mg-");
        await(() -> devices.getChildCount() == 1);
        // Loading work queued from here on waits behind the held task, so the activity is paused,
        // stopped and destroyed before its devices arrive; release then runs that work and
        // delivers its results to the destroyed activity, and the test passes if nothing throws.
        CountDownLatch hold = holdBackgroundTasks();
        controller.pause().resume().pause().stop().destroy();
        release(hold);
    }

    @Test
    @Config(qualifiers = "h800dp") // room for the rows of the other list below the form
    public void adminAdd() throws Exception {
        // openAdministration has already dismissed the start dialog, so the menu is free to use.
        AdministrationActivity admin = openAdministration();
        // The add menu is used only once the list has loaded.
        rows(admin, R.id.recycler_view_administration_experiments, 4);
        shadowOf(admin).clickMenuItem(R.id.action_add);
        // editActivity waits for the queued intent and builds EditActivity from it, because
        // Robolectric records the start without creating the activity.
        EditActivity edit = editActivity(admin);
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Freier Fall");
        ((Spinner) edit.findViewById(R.id.categorySpinner)).setSelection(6);
        // This list holds the devices, from which the new experiment's belongings are picked.
        RecyclerView others = edit.findViewById(R.id.otherListRecyclerView);
        // More than two rows must be laid out, because rows 0 and 2 are clicked next.
        await(() -> others.getChildCount() > 2);
        // The two picked devices end up in the saved list as belonging G2,G1.
        others.getChildAt(0).performClick();
        others.getChildAt(2).performClick();

        // The camera writes the photo where it is told; the file picker hands back the chosen PDFs.
        edit.findViewById(R.id.photoButton).performClick();
        // The camera intent carries the output URI; its last segment must be the file name the
        // activity stored in mCurrentPhotoPath.
        Uri output = shadowOf(edit).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(prefs.getString("mCurrentPhotoPath", ""));
        assertEquals(photo.getName(), output.getLastPathSegment());
        // Copying a real JPEG to that path does the camera's part, and receiveResult then reports
        // the capture as successful.
        Files.copy(new File(docroot, "experiments/photos/IMG_E1.jpg").toPath(), photo.toPath());
        shadowOf(edit).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        // Both PDF pickers are answered with the same PDF from the devices, handed back as a file
        // URI in the result's data.
        for (int button : new int[]{R.id.detailsButton, R.id.warningsButton}) {
            edit.findViewById(button).performClick();
            shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(docroot, "devices/details/PDF_G1.pdf"))));
        }
        // Saving uploads the entry and its files; the activity finishes only after the upload has
        // gone through.
        edit.findViewById(R.id.saveButton).performClick();
        await(edit::isFinishing);

        String list = read("experiments/experiments.xml");
        assertTrue(list, list.contains("<name>Freier Fall</name>"));
        assertTrue(list, list.contains("<category>Mechanik</category>"));
        assertTrue(list, list.contains("<belonging>G2,G1</belonging>"));
        // The new entry gets id E5, and its photo URL and every media file name follow that id.
        assertTrue(list, list.contains("<picture>https://collection-server.example/experiments/photos/IMG_E5.jpg</picture>"));
        assertTrue(list, list.contains("<id>E5</id>"));
        // Each uploaded file must exist and be non-empty, including the thumbnail made from the
        // photo.
        for (String file : new String[]{"photos/IMG_E5.jpg", "thumbnails/IMG_E5.jpg", "details/PDF_E5.pdf", "warnings/PDF_E5.pdf"}) {
            assertTrue(file, new File(docroot, "experiments/" + file).length() > 0);
        }
    }

    @Test
    public void adminEdit() throws Exception {
        AdministrationActivity admin = openAdministration();
        ((ViewPager) admin.findViewById(R.id.container)).setCurrentItem(1);
        // Page 1 of the pager holds the devices, which must be loaded before the edit mode is
        // chosen.
        RecyclerView devices = rows(admin, R.id.recycler_view_administration_devices, 4);
        // The edit menu first shows an instruction dialog; only after it is confirmed does a long
        // click pick the entry.
        shadowOf(admin).clickMenuItem(R.id.action_edit);
        await(() -> dialogMessage().startsWith("Bitte klicken Sie lange auf den Eintrag, der bearbeitet werden soll."));
        confirm();
        // The fourth device row is Optische Bank, whose number OB-2 the form must show.
        devices.getChildAt(3).performLongClick();
        assertEquals("Möchten Sie Optische Bank wirklich bearbeiten?", dialogMessage());
        confirm();
        // The confirmation sets operation to Bearbeiten before EditActivity is started.
        assertEquals("Bearbeiten", prefs.getString("operation", ""));
        EditActivity edit = editActivity(admin);
        EditText number = edit.findViewById(R.id.numberEditText);
        assertEquals("OB-2", number.getText().toString());
        number.setText("OB-3");
        // the server takes no list at first
        File served = new File(docroot, "devices/devices.xml");
        // devices.xml becomes a directory with a file inside, so writing the list fails and the
        // save error must appear while the form stays open.
        assertTrue(served.delete() && new File(served, "in-the-way").mkdirs());
        edit.findViewById(R.id.saveButton).performClick();
        await(() -> texts(edit.getWindow().getDecorView()).contains("Es trat ein Fehler bei der Speicherung auf."));
        assertFalse(edit.isFinishing());
        // Removing the directory frees the path, so the second save can write the list.
        assertTrue(new File(served, "in-the-way").delete() && served.delete());
        edit.findViewById(R.id.saveButton).performClick();
        await(edit::isFinishing);

        String list = read("devices/devices.xml");
        assertTrue(list, list.contains("<number>OB-3</number>"));
        assertFalse(list, list.contains("OB-2"));
        // Splitting on the tag gives one more part than there are tags, so "a<device>b<device>c"
        // counts 2; four devices means the entry was changed in place rather than added.
        assertEquals(4, list.split("<device>").length - 1);
    }

    @Test
    public void adminDelete() throws Exception {
        // An entry of this test's own, with its files, and named by G1 among its belongings.
        replace("experiments/experiments.xml", "</experiments>", "<experiment><name>Fadenpendel</name><picture/><warnings/>"
                + "<details/><category>Mechanik</category><belonging>G1</belonging><number>0</number><id>E9</id></experiment></experiments>");
        // E9 goes in the middle of G1's belongings, so the deletion must remove it from inside the
        // list and leave E1,E2.
        replace("devices/devices.xml", "<belonging>E1,E2</belonging>", "<belonging>E1,E9,E2</belonging>");
        // One byte per file is enough, since the test only checks that the deletion removes them.
        List<File> media = Stream.of("photos/IMG_E9.jpg", "thumbnails/IMG_E9.jpg", "details/PDF_E9.pdf", "warnings/PDF_E9.pdf")
                .map(file -> new File(docroot, "experiments/" + file)).collect(Collectors.toList());
        for (File file : media) {
            Files.write(file.toPath(), new byte[]{1});
        }
        AdministrationActivity admin = openAdministration();
        // Five experiments are listed now that Fadenpendel has been added.
        RecyclerView experiments = rows(admin, R.id.recycler_view_administration_experiments, 5);
        shadowOf(admin).clickMenuItem(R.id.action_delete);
        await(() -> dialogMessage().startsWith("Bitte klicken Sie lange auf den Eintrag, der gelöscht werden soll."));
        confirm();
        // The second row is Fadenpendel; its name appears in the confirmation.
        experiments.getChildAt(1).performLongClick();
        assertEquals("Möchten Sie Fadenpendel wirklich löschen?", dialogMessage());
        confirm();
        // The entry leaves experiments.xml and all four of its files are deleted before the
        // devices are updated.
        await(() -> !read("experiments/experiments.xml").contains("E9") && media.stream().noneMatch(File::exists));
        // Runs the main looper with ten seconds of clock, so work posted with a delay runs and the
        // update of the devices can start.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> read("devices/devices.xml").contains("<belonging>E1,E2</belonging>"));
        // More clock after the devices update, then another second, gives the list reload time
        // before four rows are awaited.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> experiments.getChildCount() == 4);
        // The list on the server holds four experiments again, counted as in adminEdit.
        assertEquals(4, read("experiments/experiments.xml").split("<experiment>").length - 1);
    }

    @Test
    public void logout() throws Exception {
        // The lists are held as they would be after this editor's own login.
        takeLock();
        // Edit state that logout must remove from the preferences.
        prefs.edit().putBoolean("edit", true).putString("passedId", "G4").commit();
        // A photo in the app's pictures directory named after G4, the entry in passedId; logout
        // must delete it.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_G4.jpg");
        assertTrue(photo.createNewFile());
        AdministrationActivity admin = openAdministration();
        rows(admin, R.id.recycler_view_administration_experiments, 4);
        // The home button asks for confirmation before leaving the administration.
        shadowOf(admin).clickMenuItem(android.R.id.home);
        assertEquals("Möchten Sie die Verwaltung wirklich verlassen?", dialogMessage());
        confirm();
        await(admin::isFinishing);
        // Logout hands the lists back: the lock is under its free name again and the taken name is
        // gone.
        assertTrue(lock().exists());
        assertFalse(new File(docroot, "currentlyUpdating.txt").exists());
        assertFalse(prefs.contains("edit") || prefs.contains("passedId") || prefs.contains("renameOnLogout"));
        assertFalse(photo.exists());
    }

    @Test
    public void failedLogoutOffersRetry() throws Exception {
        // Neither lock file is there, so the server cannot answer the logout.
        File away = new File(docroot, "lock.away");
        // With the lock renamed away neither name exists, so the logout has nothing to rename.
        assertTrue(lock().renameTo(away));
        AdministrationActivity admin = openAdministration();
        // The back button asks the same confirmation as the home button.
        admin.onBackPressed();
        confirm();
        // The failure dialog leaves the administration open; confirming it tries the logout again.
        await(() -> dialogMessage().equals("Das Abmelden ist fehlgeschlagen. Bitte versuchen Sie es erneut."));
        assertFalse(admin.isFinishing());

        // Putting the file back under the taken name lets the retry rename it to the free one.
        assertTrue(away.renameTo(new File(docroot, "currentlyUpdating.txt")));
        confirm();
        await(admin::isFinishing);
        assertTrue(lock().exists());
    }

    @Test
    public void leftoverLockIsReleasedOnNextStart() throws Exception {
        // The lists are left taken and renameOnLogout is set, as if the last session ended without
        // a logout.
        takeLock();
        prefs.edit().putBoolean("renameOnLogout", true).commit();
        MainActivity main = launch(MainActivity.class, new Intent());
        // Five seconds of main-looper clock let the delayed release after start run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> lock().exists());
        // Once the lock is back, the flag is removed so the release doesn't run again on the next
        // start.
        assertFalse(prefs.contains("renameOnLogout"));
        assertTrue(texts(main.getWindow().getDecorView()).contains(
                "Sie haben die Verwaltung letztes Mal nicht korrekt verlassen. Der Zugang für Andere wird wiederhergestellt."));
    }

    /**
     * The lock's name while the lists are free; takeLock, restoreServer and the tests rename to
     * and from it.
     */
    private File lock() {
        return new File(docroot, "updateFile.txt");
    }

    /**
     * Asserting the rename makes a test fail at once when the lock is not under its free name.
     */
    private void takeLock() {
        assertTrue(lock().renameTo(new File(docroot, "currentlyUpdating.txt")));
    }

    /**
     * Walks docroot recursively and keeps regular files only; the try closes the stream, which
     * Files.walk needs.
     */
    private List<File> files() throws IOException {
        try (Stream<java.nio.file.Path> paths = Files.walk(docroot.toPath())) {
            return paths.map(java.nio.file.Path::toFile).filter(File::isFile).collect(Collectors.toList());
        }
    }

    /**
     * Gives "" on any IOException, so await conditions on a missing file, or on a path that is a
     * directory, keep polling instead of throwing.
     */
    private String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(docroot, path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Replaces every occurrence; when from is absent, the file is rewritten unchanged and nothing
     * signals it.
     */
    private void replace(String path, String from, String to) throws IOException {
        Files.write(new File(docroot, path).toPath(), read(path).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Scale 100 makes level a percentage; a sticky broadcast stays in effect for receivers
     * registered later.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /**
     * The second visible text of the latest dialog, after its title; it is "" when no dialog is
     * showing or the dialog has fewer than two texts.
     */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : Arrays.asList("", "");
        return texts.size() > 1 ? texts.get(1) : "";
    }

    /**
     * The positive button of the latest dialog; idling the main looper then runs the work the
     * click posted before the test goes on.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The administration always opens with a dialog; its text is checked and the dialog dismissed
     * before the activity is returned.
     */
    private AdministrationActivity openAdministration() {
        AdministrationActivity admin = launch(AdministrationActivity.class, new Intent());
        assertTrue(dialogMessage().startsWith("Sie dürfen die Verwaltung nur schließen"));
        confirm();
        return admin;
    }

    /**
     * peek waits without consuming the intent; get then takes it, so a later get sees only newer
     * starts.
     */
    private EditActivity editActivity(AdministrationActivity admin) throws InterruptedException {
        await(() -> shadowOf(admin).peekNextStartedActivity() != null);
        Intent next = shadowOf(admin).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EditActivity.class, next).setup().get();
    }

    /**
     * Waits for the adapter and an exact number of laid-out children; that number depends on the
     * screen height, which is why adminAdd asks for h800dp.
     */
    private RecyclerView rows(Activity activity, int listId, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        await(() -> list.getAdapter() != null && list.getChildCount() == count);
        return list;
    }

    /**
     * The search item is expanded before the query is set, and the query is submitted at once.
     */
    private void search(AdministrationActivity admin, String query) {
        MenuItem item = ((Toolbar) admin.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /**
     * Returns whatever dialog is latest after the menu press, which is the login dialog only when
     * the press wasn't refused.
     */
    private Dialog login(MainActivity main, String password) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_administration, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
        dialog.findViewById(R.id.button).performClick();
        return dialog;
    }
}
