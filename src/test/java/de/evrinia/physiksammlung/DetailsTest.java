/*
 * Tests the details screen, the full-size photo screen and the belongings dialog against the
 * server's files. An entry is opened either by clicking its list row or, through details, by
 * writing the passed* preferences the screens read. Downloads are checked by comparing the copies
 * under the app's external files directory with the server's bytes, after release has let the
 * background writes finish. The offline tests clear the active network and seed stored copies
 * first.
 */
package de.evrinia.physiksammlung;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import de.evrinia.physiksammlung.activites.DetailPhotoActivity;
import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.activites.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Details with the PDFs, the photo view and the belongings. The host has no PDF
 * renderer (Robolectric stubs PdfRenderer's pdfium natives), so the pages themselves aren't shown.
 */
public class DetailsTest extends AppTest {

    @Before
    public void quietStart() {
        // Hides every first-run dialog; apply is enough because the activities read the same
        // in-memory preferences.
        prefs.edit().putBoolean("introShown", true).putBoolean("userIsNotVerified", false)
                .putBoolean("hintsMainShown", true).putBoolean("hintsCategoriesShown", true)
                .putBoolean("hintsListShown", true).putBoolean("hintsDetailsShown", true).apply();
    }

    @Test
    public void details() throws Exception {
        // These indexes open the main screen on the list that holds Netzgerät 0-30 V.
        prefs.edit().putInt("index", 2).putInt("subIndex", 1).apply();
        MainActivity main = launch(MainActivity.class, new Intent());
        await(() -> row(main.getWindow().getDecorView(), "Netzgerät 0-30 V") != null);
        row(main.getWindow().getDecorView(), "Netzgerät 0-30 V").performClick();
        // The recorded intent is launched by hand, as Robolectric doesn't start activities itself.
        DetailsActivity details = launch(DetailsActivity.class, shadowOf(main).getNextStartedActivity());

        assertEquals("Netzgerät 0-30 V", details.getTitle().toString());
        ImageView header = details.findViewById(R.id.photoImageView);
        await(() -> header.getDrawable() instanceof BitmapDrawable);
        // A decoded bitmap of the server photo's width must be shown.
        assertEquals(48, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        File manual = store("devices/details/PDF_G1.pdf");
        // The file can be non-empty while it is still being written, so release waits for the
        // download task before the bytes are compared.
        await(() -> manual.length() > 0);
        release(holdBackgroundTasks());
        assertArrayEquals(server("devices/details/PDF_G1.pdf"), Files.readAllBytes(manual.toPath()));

        // Swapping switches to the warnings PDF, which is downloaded to a file of its own.
        shadowOf(details).clickMenuItem(R.id.action_swap);
        File warnings = store("devices/warnings/PDF_G1.pdf");
        await(() -> warnings.length() > 0);
        release(holdBackgroundTasks());
        assertArrayEquals(server("devices/warnings/PDF_G1.pdf"), Files.readAllBytes(warnings.toPath()));

        shadowOf(details).clickMenuItem(R.id.action_share);
        // The started intent is a chooser; the share intent it carries is in EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must be the stored warnings copy, compared by the name and size its
        // provider reports.
        assertEquals("PDF_G1.pdf " + warnings.length(), served(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        shadowOf(details).clickMenuItem(R.id.action_swap);
        // Swapping back downloads the manual again, into the same file
        release(holdBackgroundTasks());
        // Opening outside the app must hand over the manual, not the warnings that were shown
        // before.
        shadowOf(details).clickMenuItem(R.id.action_external_view);
        Intent view = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("PDF_G1.pdf " + manual.length(), served(view.getData()));

        // The quality dialog stores the choice in showPDF when confirmed.
        shadowOf(details).clickMenuItem(R.id.action_showPDF);
        Dialog quality = ShadowDialog.getLatestDialog();
        quality.findViewById(R.id.highQualityRadioButton).performClick();
        quality.findViewById(R.id.button).performClick();
        assertEquals("hq", prefs.getString("showPDF", ""));
    }

    @Test
    public void detailsOfflineUseTheStoredCopyOrClose() throws Exception {
        // Offline with the manual already stored, the screen opens from that copy.
        offline();
        File manual = store("devices/details/PDF_G1.pdf");
        manual.getParentFile().mkdirs();
        Files.copy(new File(docroot, "devices/details/PDF_G1.pdf").toPath(), manual.toPath());
        DetailsActivity details = details("devices", "G1", "Netzgerät 0-30 V", "E1,E2");
        // The stored copy is opened: no dialog, the screen stays
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(details.isFinishing());

        // No warnings copy is stored, so the swap alerts, and confirming the alert closes the
        // screen.
        shadowOf(details).clickMenuItem(R.id.action_swap);
        AlertDialog noCopy = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> texts(noCopy.getWindow().getDecorView()).contains("Es ist keine lokal gespeicherte Kopie verfügbar. Bitte verbinden Sie ihr Gerät mit dem Internet."));
        noCopy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(details::isFinishing);
    }

    @Test
    public void photoView() throws Exception {
        // Opened through the preferences, so the photo URL is the one details builds for G1.
        DetailsActivity details = details("devices", "G1", "Netzgerät 0-30 V", "E1,E2");
        details.findViewById(R.id.photoImageView).performClick();
        DetailPhotoActivity photo = launch(DetailPhotoActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals("Netzgerät 0-30 V", photo.getTitle().toString());
        ImageView photoView = photo.findViewById(R.id.icon);
        File copy = store("devices/photos/IMG_G1.jpg");
        // The bitmap and the stored copy are awaited together, because either can come first.
        await(() -> photoView.getDrawable() instanceof BitmapDrawable && copy.length() > 0);
        release(holdBackgroundTasks());
        assertEquals(48, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth());
        assertArrayEquals(server("devices/photos/IMG_G1.jpg"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void photoViewOfflineShowsTheSavedCopyOrTheAlert() throws Exception {
        offline();
        File copy = store("experiments/photos/IMG_E1.jpg");
        copy.getParentFile().mkdirs();
        Files.copy(new File(docroot, "experiments/photos/IMG_E1.jpg").toPath(), copy.toPath());
        // The photo screen reads the type and the picture URL from the preferences; the URL's file
        // name selects the stored copy.
        prefs.edit().putString("type", "experiments").putString("passedPictureURL", "https://collection-server.example/experiments/photos/IMG_E1.jpg").apply();
        DetailPhotoActivity saved = launch(DetailPhotoActivity.class, new Intent(app, DetailPhotoActivity.class));
        assertEquals(48, ((BitmapDrawable) ((ImageView) saved.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());

        // Only IMG_E1 was stored, so E2 offline shows the alert drawable and the no_internet text.
        prefs.edit().putString("passedPictureURL", "https://collection-server.example/experiments/photos/IMG_E2.jpg").apply();
        DetailPhotoActivity none = launch(DetailPhotoActivity.class, new Intent(app, DetailPhotoActivity.class));
        ImageView alert = none.findViewById(R.id.icon);
        assertEquals(R.drawable.alert, shadowOf(alert.getDrawable()).getCreatedFromResId());
        await(() -> texts(none.getWindow().getDecorView()).contains(none.getString(R.string.no_internet)));
    }

    @Test
    public void belongings() throws Exception {
        DetailsActivity details = details("devices", "G1", "Netzgerät 0-30 V", "E1,E2");
        details.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View list = dialog.getWindow().getDecorView();
        await(() -> row(list, "Ohmsches Gesetz") != null && row(list, "Wärmeausdehnung eines Drahtes") != null);
        // The dialog title, Zugehörige Experimente, shows that the belongings of a device are
        // experiments.
        assertTrue(texts(list).contains("Zugehörige Experimente"));
        row(list, "Ohmsches Gesetz").performClick();
        DetailsActivity belonging = launch(DetailsActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals("Ohmsches Gesetz", belonging.getTitle().toString());
        // The details opened from a belonging hide the button, so belongings don't open further
        // belongings.
        assertEquals(View.INVISIBLE, belonging.findViewById(R.id.fab).getVisibility());
        File manual = store("experiments/details/PDF_E1.pdf");
        await(() -> manual.length() > 0);

        // Opening the belonging overwrote the passed entry; closing the dialog must bring back G1
        // and its type.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("G1", prefs.getString("passedID", ""));
        assertEquals("devices", prefs.getString("type", ""));
    }

    @Test
    public void belongingsNoneFound() throws Exception {
        // G9 matches no device, so the dialog reports that no belongings exist.
        DetailsActivity details = details("experiments", "E7", "Schiefe Ebene", "G9");
        details.findViewById(R.id.fab).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Es existieren keine zugehörigen Einträge."));
    }

    // Opens the details as a list row click does: the entry's fields go into the preferences
    private DetailsActivity details(String type, String id, String name, String belonging) {
        // Builds the URLs as the list rows do; for G1 the photo is photos/IMG_G1.jpg under the
        // devices.
        String base = "https://collection-server.example/" + type + "/";
        prefs.edit().putString("type", type).putString("passedID", id).putString("passedName", name)
                .putString("passedBelonging", belonging).putString("passedPictureURL", base + "photos/IMG_" + id + ".jpg")
                .putString("passedDetailsURL", base + "details/PDF_" + id + ".pdf")
                .putString("passedWarningsURL", base + "warnings/PDF_" + id + ".pdf").apply();
        return launch(DetailsActivity.class, new Intent(app, DetailsActivity.class));
    }

    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static File store(String path) {
        // The app's external files directory, where the downloads are stored and where the offline
        // tests put their copies.
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + path);
    }

    private byte[] server(String path) throws Exception {
        return Files.readAllBytes(new File(docroot, path).toPath());
    }

    // Name and size of the file behind a content URI, as a receiving app reads them
    private String served(Uri uri) {
        // A null projection returns all columns; only the first row is read.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    // The list row showing the text, or null
    private static View row(View view, String text) {
        // From the matching TextView it climbs to the direct child of a RecyclerView, the whole
        // row, so a click goes to the row.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first in child order, so the first matching row in layout order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
