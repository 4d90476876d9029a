/*
 * Shows one entry of the collection: its instructions or warnings PDF page by page, a thumbnail
 * photo, and a popup list of related entries. The entry to show comes from SharedPreferences keys,
 * written either by the screen that started this one or by bindItemClicks, which starts a fresh
 * DetailsActivity on the same keys. loadDocument either downloads the PDF into external app
 * storage under type/folder or, when offline, uses a copy already there. openRenderer and showPage
 * then render pageIndex into pdfImageView, and updatePageButtons enables the page buttons to
 * match. Opening the related-entries popup copies the current entry's keys to tmp_ keys, because a
 * click in that list overwrites the shared keys, and restoreExtras copies them back when the popup
 * is dismissed.
 */
package de.evrinia.physiksammlung.activites;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.backgroundTasks.ExperimentAdapter;
import de.evrinia.physiksammlung.backgroundTasks.ItemRecord;
import de.evrinia.physiksammlung.backgroundTasks.ItemXmlParser;
import de.evrinia.physiksammlung.backgroundTasks.MediaUtils;
import de.evrinia.physiksammlung.backgroundTasks.PreLoadingLinearLayoutManager;
import de.evrinia.physiksammlung.backgroundTasks.UrlDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener twice over: onClick serves the previous and next page buttons,
 * and onCheckedChanged serves the radio buttons of the PDF resolution dialog.
 */
public class DetailsActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Toolbar toolbar;
    private ImageView thumbnailImage;
    private PhotoView pdfImageView;
    private ProgressBar progressBar;
    private FloatingActionButton belongingsFab;
    private SharedPreferences prefs;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ExperimentAdapter itemAdapter;
    /**
     * Backs the related-entries list. It is replaced on every parse, and the position passed to
     * onItemClick indexes into the current list.
     */
    private List<ItemRecord> items = new ArrayList<>();
    /**
     * The passed* fields mirror preference keys of the same names, filled in onCreate and again by
     * restoreExtras. passedId is stored under the key passedID.
     */
    private String passedDetailsURL;
    private String passedWarningsURL;
    private String passedName;
    private String passedId;
    private String passedCategory;
    private String passedNumber;
    /**
     * belongingsTitle and otherType are set only by updateBelongingsIcon, and only for the types
     * devices and experiments; otherType is the type whose XML feeds the related list.
     */
    private String belongingsTitle;
    private String otherType;
    private String passedPictureURL;
    private String passedBelonging;
    /**
     * Holds the choice made in the resolution dialog. It reaches the showPDF preference only when
     * the dialog's button is pressed.
     */
    private String pdfDisplayMode;
    /**
     * type and folder are the two path segments under files/ on external storage where both the
     * downloaded PDF and its offline copy live, for example files/devices/details/name.pdf.
     */
    private String type;
    private String folder;
    /**
     * Tells which of the two URLs is on screen. action_swap flips it, and the share and
     * external-view actions pick their file by it.
     */
    private boolean showingDetails;
    private Button previousButton, nextButton;
    /**
     * The buttons' own text colors, captured in onCreate before updatePageButtons first changes
     * them, so that a disabled button can go back to its original look.
     */
    private ColorStateList previousTextColors, nextTextColors;

    // Index of the page currently shown
    private int pageIndex;

    /**
     * The renderer, the open page and the file descriptor are opened by openRenderer and showPage
     * and closed together by closeRenderer. At most one page is kept open at a time.
     */
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor pdfFileDescriptor;

    /**
     * The method to create a high-quality {@link Bitmap} for the {@link android.graphics.pdf.PdfRenderer.Page}.
     *
     * @param bitmap The {@link Bitmap} returned if the high-quality one can't be created.
     * @return the high-quality {@link Bitmap}
     */
    private Bitmap createHighQualityBitmap(Bitmap bitmap) {
        // The size is the page size in PDF points times densityDpi / 72 in integer division. For
        // example, densityDpi 480 gives 480 / 72 = 6, so a page 595 points wide becomes 3570
        // pixels.
        try {
            final int currentMemory = (int) (Runtime.getRuntime().totalMemory() / (1024 * 1024));
            final int availableMemory = (int) (Runtime.getRuntime().freeMemory() / (1024 * 1024));
            final int destWidth = (getResources().getDisplayMetrics().densityDpi / 72 * currentPage.getWidth());
            final int destHeight = (getResources().getDisplayMetrics().densityDpi / 72 * currentPage.getHeight());
            // An OutOfMemoryError is an Error, not an Exception, so it passes this catch and
            // reaches the handler in showPage. There the page-sized bitmap is kept and a message
            // is shown.
            bitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If anything else fails, the bitmap passed in is returned, so the caller always gets a
        // usable bitmap.
        return bitmap;
    }

    private void showPage(int index) {
        // If pdfRenderer is null because opening failed, the NullPointerException lands in the
        // outer catch, which hides the progress bar and asks the user to reopen the view.
        try {
            // An index at or beyond the page count does nothing at all, and the previous page
            // stays on screen.
            if (pdfRenderer.getPageCount() > index) {
                // Close the current page before opening another one.
                if (currentPage != null) {
                    currentPage.close();
                }

                // Use `openPage` to open a specific page in PDF.
                pageIndex = index;
                // pageIndex is updated before the page opens, so onDestroy saves the page that was
                // requested.
                currentPage = pdfRenderer.openPage(index);

                // Important: the destination bitmap must be ARGB (not RGB).
                Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

                // Screen mode uses the display size minus the toolbar. For example, 1080 x 1920
                // with a 168-pixel toolbar gives 1080 x 1752, and the two values are swapped when
                // the rotation is 90 or 270 degrees.
                if (prefs.getString("showPDF", "").contentEquals("screen")) {
                    int width = getResources().getDisplayMetrics().widthPixels;
                    int height = getResources().getDisplayMetrics().heightPixels - toolbar.getHeight();
                    if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90
                            || getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }
                    // Only the still-blank bitmap is scaled here. Because render below is given no
                    // clip and no transform, it stretches the page to fill the whole bitmap, so in
                    // this mode the aspect ratio follows the screen, not the page.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                } else if (prefs.getString("showPDF", "").contentEquals("hq")) {
                    try {
                        // The OutOfMemoryError catch has to sit here because
                        // createHighQualityBitmap does not catch it. When it fires, bitmap keeps
                        // the page-sized one made above.
                        bitmap = createHighQualityBitmap(bitmap);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        outOfMemoryError.printStackTrace();
                        Snackbar.make(pdfImageView, "Es ist nicht genügend Arbeitsspeicher vorhanden, " +
                                "um das PDF in hoher Qualität anzuzeigen.", Snackbar.LENGTH_LONG).show();
                    }
                }

                // Pass `bitmap`, `null` for rendering the page to bitmap.
                // Specify `render mode` when rendering the page.
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // Set the render bitmap to ImageView to display PDF.
                pdfImageView.setImageBitmap(bitmap);

                // Besides setting the buttons, this call is what hides the progress bar and makes
                // the image visible again.
                updatePageButtons();
            }
        } catch (Exception e) {
            progressBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
            Snackbar.make(pdfImageView, "Es trat ein Fehler bei der Anzeige auf. Bitte öffnen Sie die Ansicht erneut.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the {@link PdfRenderer} for the specified {@link String}.
     *
     * @param name The name of the file that should be opened.
     */
    private void openRenderer(String name) throws IOException {
        // The document shown before is closed first, with its page and file.
        closeRenderer();
        // The fields are cleared so that, if opening the file below throws, no closed renderer or
        // page stays referenced. showPage then fails on the null renderer and reports it.
        currentPage = null;
        pdfRenderer = null;
        File file = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/" + folder + "/" + name);
        // Throws FileNotFoundException if the file is not there. Callers catch it and show the
        // renderer error.
        pdfFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(pdfFileDescriptor);
    }

    /**
     * Loads the document from the given URL. Uses the local copy of this document if available when no network is available.
     * Shows a dialog to activate internet otherwise.
     *
     * @param url The URL to load the document from.
     */
    private void loadDocument(String url) {
        // Don't show loading indicator for images.
        if (!url.contentEquals(passedPictureURL)) {
            // The indicator is skipped only when the URL equals the picture URL exactly. In every
            // other case the image is hidden until updatePageButtons shows it again.
            pdfImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        if (MediaUtils.isNetworkAvailable(this)) {
            // The second argument is the text after the last slash, used as the local file name.
            // For example, .../docs/pump.pdf gives pump.pdf, and a URL with no slash is used
            // whole, since lastIndexOf returns -1.
            new PdfDownloadTask().execute(url, url.substring(url.lastIndexOf("/") + 1, url.length()));
        } else {
            // Offline, the copy is looked up at the same path that PdfDownloadTask writes to.
            if (new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/" + folder + "/" + url.substring(url.lastIndexOf("/") + 1, url.length())).exists()) {
                Snackbar.make(pdfImageView, "Die lokal gespeicherte Kopie wird geladen.", Snackbar.LENGTH_LONG).show();
                try {
                    openRenderer(url.substring(url.lastIndexOf("/") + 1, url.length()));
                } catch (Exception e) {
                    Snackbar.make(pdfImageView, "Der PDF-Renderer konnte nicht geladen werden.", Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // showPage runs even when openRenderer failed, so a second message about the
                // display error follows the renderer one.
                showPage(pageIndex);
            } else {
                // With no copy on disk, the indicator is hidden and a dialog is shown instead of a
                // document.
                progressBar.setVisibility(View.INVISIBLE);
                new com.github.a.b.a_2.a_3(this)
                        .a("Achtung")
                        .a(false)
                        .b("Es ist keine lokal gespeicherte Kopie verfügbar. Bitte verbinden Sie ihr Gerät mit dem Internet.")
                        .c(android.R.string.ok)
                        .a(ContextCompat.getColor(this, R.color.colorAccent))
                        .a(dialog -> finishAfterTransition())
                        .b();
            }
        }
    }

    /**
     * Used by the background task to download a PDF file.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * url and name are set on the background thread in doInBackground and read on the UI
         * thread in onPostExecute.
         */
        private String url;
        private String name;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground.
            super.onPreExecute();
            // Create storage directories
            MediaUtils.createStorageDirectories();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            this.url = params[0];
            this.name = params[1];
            // The target is the type/folder directory that openRenderer reads from, and it takes
            // the name loadDocument derived from the URL.
            File outputFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/" + folder, name);
            try {
                // A failure to create the file is only logged, and the download is still
                // attempted.
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Download the file
            return MediaUtils.downloadFile(url, outputFile, DetailsActivity.this) == HttpURLConnection.HTTP_OK;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                try {
                    // Opens the freshly written file. pageIndex may come from the preferences, so
                    // an entry that is opened again resumes on its saved page.
                    openRenderer(name);
                } catch (Exception e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Snackbar.make(pdfImageView, "Der PDF-Renderer konnte nicht geladen werden.", Snackbar.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                // Called whether or not opening succeeded. After a failure, showPage's own catch
                // shows a second message.
                showPage(pageIndex);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                Snackbar.make(pdfImageView, "Das PDF konnte nicht heruntergeladen werden.", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restores extras from the {@link SharedPreferences}.
     */
    private void restoreExtras() {
        // This undoes the tmp_ save that the FAB listener made. Each value goes back into its
        // field and its working key, and then the tmp_ key is removed. A missing tmp_ key restores
        // "" or page 0.
        type = prefs.getString("tmp_type", "");
        // The working keys have to be rewritten because a click in the related list overwrote them
        // for the child activity, and this activity reads them again whenever it is recreated.
        prefs.edit().putString("type", type).apply();
        passedName = prefs.getString("tmp_passedName", "");
        passedDetailsURL = prefs.getString("tmp_passedDetailsURL", "");
        passedWarningsURL = prefs.getString("tmp_passedWarningsURL", "");
        passedBelonging = prefs.getString("tmp_passedBelonging", "");
        passedPictureURL = prefs.getString("tmp_passedPictureURL", "");
        passedCategory = prefs.getString("tmp_passedCategory", "");
        passedId = prefs.getString("tmp_passedID", "");
        passedNumber = prefs.getString("tmp_passedNumber", "");
        folder = prefs.getString("tmp_folder", "");
        pageIndex = prefs.getInt("tmp_current_page_index", 0);
        prefs.edit().putString("passedName", passedName).apply();
        prefs.edit().putString("passedDetailsURL", passedDetailsURL).apply();
        prefs.edit().putString("passedWarningsURL", passedWarningsURL).apply();
        prefs.edit().putString("passedBelonging", passedBelonging).apply();
        prefs.edit().putString("passedPictureURL", passedPictureURL).apply();
        prefs.edit().putString("passedCategory", passedCategory).apply();
        prefs.edit().putString("passedID", passedId).apply();
        prefs.edit().putString("passedNumber", passedNumber).apply();
        prefs.edit().putString("folder", folder).apply();
        prefs.edit().putInt("current_page_index", pageIndex).apply();
        prefs.edit().remove("tmp_type").apply();
        prefs.edit().remove("tmp_passedName").apply();
        prefs.edit().remove("tmp_passedDetailsURL").apply();
        prefs.edit().remove("tmp_passedWarningsURL").apply();
        prefs.edit().remove("tmp_passedBelonging").apply();
        prefs.edit().remove("tmp_passedPictureURL").apply();
        prefs.edit().remove("tmp_passedCategory").apply();
        prefs.edit().remove("tmp_passedID").apply();
        prefs.edit().remove("tmp_passedNumber").apply();
        prefs.edit().remove("tmp_folder").apply();
        prefs.edit().remove("tmp_current_page_index").apply();
        // onItemClick stored false for the child. Removing the key makes the default true apply
        // again, so this screen keeps its FAB when it is recreated.
        prefs.edit().remove("enableBelongings").apply();
        // otherType and the popup title are derived from type, so they are recomputed for the
        // restored type.
        updateBelongingsIcon();
    }

    /**
     * Binds the {@link ExperimentAdapter.ActionListener} of the belongings list.
     */
    private void bindItemClicks() {
        itemAdapter.setActionListener(new ExperimentAdapter.ActionListener() {
            @Override
            public void onItemClick(int position, View v) {
                try {
                    // Writes the clicked entry into the same keys that onCreate reads, and the
                    // DetailsActivity started below shows that entry.
                    prefs.edit().putString("passedName", items.get(position).getName()).apply();
                    prefs.edit().putString("passedDetailsURL", items.get(position).getDetails()).apply();
                    prefs.edit().putString("passedWarningsURL", items.get(position).getWarnings()).apply();
                    prefs.edit().putString("passedBelonging", items.get(position).getBelonging()).apply();
                    prefs.edit().putString("passedPictureURL", items.get(position).getPictureURL()).apply();
                    prefs.edit().putString("passedCategory", items.get(position).getCategory()).apply();
                    prefs.edit().putString("passedID", items.get(position).getId()).apply();
                    prefs.edit().putString("passedNumber", items.get(position).getNumber()).apply();
                    // The child's type is this screen's otherType. For example, a device's list
                    // holds experiments, so the child shows an experiment.
                    prefs.edit().putString("type", otherType).apply();
                    // False hides the FAB in the child, so the related-list screens do not nest
                    // further.
                    prefs.edit().putBoolean("enableBelongings", false).apply();
                    // The child starts on the instructions document, on the first page.
                    prefs.edit().putString("folder", "details").apply();
                    prefs.edit().putInt("current_page_index", 0).apply();
                    startActivity(new Intent(DetailsActivity.this, DetailsActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception is logged and the listener is bound again to the current
                    // adapter.
                    bindItemClicks();
                }
            }

            @Override
            public void onItemLongClick(int position, View view) {
            }
        });
    }

    /**
     * Updates the {@link FloatingActionButton#setImageResource(int)} from the {@link #belongingsFab} depending on the current type.
     */
    private void updateBelongingsIcon() {
        // devices and experiments point at each other: each type's related list is loaded from the
        // other type's XML.
        if (type.contentEquals("devices")) {
            belongingsFab.setImageResource(R.drawable.flask);
            otherType = "experiments";
            belongingsTitle = "Zugehörige Experimente";
        } else if (type.contentEquals("experiments")) {
            belongingsFab.setImageResource(R.drawable.memory);
            otherType = "devices";
            belongingsTitle = "Zugehörige Geräte";
        } else {
            // For any other type, only the icon changes, and otherType and belongingsTitle keep
            // their earlier values.
            belongingsFab.setImageResource(R.drawable.help);
        }
    }

    /**
     * Used by the background task to download a XML file.
     */
    private class XmlDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts, so the wheel spins while the XML
            // loads.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The app-private file named after otherType is replaced, and dropped when it
                // didn't arrive whole. A FileNotFoundException is only logged, and the parse in
                // onPostExecute still runs.
                if (!UrlDownloader.downloadToStream("https://collection-server.example/" + otherType + "/" + otherType + ".xml", openFileOutput(otherType + ".xml", MODE_PRIVATE)))
                    deleteFile(otherType + ".xml");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Update data
            items = ItemXmlParser.parseItems(DetailsActivity.this, otherType.substring(0, otherType.length() - 1), otherType + ".xml", true, false);
            // A new adapter is built on every load, so bindItemClicks must come after it or clicks
            // would go to the old adapter.
            itemAdapter = new ExperimentAdapter(items, DetailsActivity.this, otherType);
            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(DetailsActivity.this));
            recyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen rows bound, which avoids rebinding them while the user
            // scrolls.
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(itemAdapter);
            refreshLayout.setRefreshing(false);
            // Narrows the parsed list using this entry's passedBelonging value.
            itemAdapter.filterByIds(passedBelonging);
            bindItemClicks();
        }
    }

    /**
     * Loads the {@link #recyclerView}.
     */
    private void loadBelongings() {
        // Try to download the XML if network is available
        if (MediaUtils.isNetworkAvailable(this)) {
            // The local XML and the whole cache directory are removed before the download. If the
            // download then fails, the task also deletes the partial file, so no local XML is
            // left.
            File xml = new File(getFilesDir().getAbsolutePath() + "/" + otherType + ".xml");
            xml.delete();
            MediaUtils.deleteRecursively(getCacheDir());
            // Detaching the adapter empties the list while the new XML loads.
            recyclerView.setAdapter(null);
            new XmlDownloadTask().execute();
        } else {
            // Else load the local copy
            items = ItemXmlParser.parseItems(this, otherType.substring(0, otherType.length() - 1), otherType + ".xml", true, false);
            itemAdapter = new ExperimentAdapter(items, this, otherType);
            recyclerView.setLayoutManager(new PreLoadingLinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setAdapter(itemAdapter);
            itemAdapter.filterByIds(passedBelonging);
            refreshLayout.setRefreshing(false);
            bindItemClicks();

            // Show no internet message
            Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the {@link PdfRenderer}.
     */
    private void closeRenderer() throws IOException {
        // The order is page, then renderer, then descriptor, because a PdfRenderer is not to be
        // closed while one of its pages is open.
        if (null != currentPage) {
            currentPage.close();
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
        }
        if (null != pdfFileDescriptor) {
            pdfFileDescriptor.close();
        }
    }

    /**
     * Updates next and back buttons after page load.
     */
    private void updatePageButtons() {
        // Reads the index from the open page rather than from pageIndex, so this works only after
        // showPage has opened a page.
        int index = currentPage.getIndex();
        final int pageCount = getPageCount();

        previousButton.setEnabled(false);
        nextButton.setEnabled(false);

        // Previous is enabled on every page except the first.
        if (index != 0) {
            previousButton.setEnabled(true);
            // Enabled buttons take the accent color, and disabled ones return to the colors saved
            // in onCreate.
            previousButton.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent));
        } else {
            previousButton.setEnabled(false);
            previousButton.setTextColor(previousTextColors);
        }

        // Next is enabled while a following page exists. For example, with 3 pages, index 2 gives
        // 3 < 3, which is false, so next is disabled.
        if (index + 1 < pageCount) {
            nextButton.setEnabled(true);
            nextButton.setTextColor(ContextCompat.getColorStateList(this, R.color.colorAccent));
        } else {
            nextButton.setEnabled(false);
            nextButton.setTextColor(nextTextColors);
        }

        // Reset zoom
        pdfImageView.getAttacher().g();
        // Hide indicator
        progressBar.setVisibility(View.INVISIBLE);
        // This undoes what loadDocument did when it hid the image and showed the progress bar.
        pdfImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Gets the number of pages in the PDF.
     *
     * @return the pageCount
     */
    private int getPageCount() {
        // Throws NullPointerException when no renderer is open. Its only caller runs inside
        // showPage's try block.
        return pdfRenderer.getPageCount();
    }

    /**
     * Recycles the bitmap currently shown in the {@link #pdfImageView}.
     */
    @SuppressWarnings("ConstantConditions")
    private void recycleBitmap() {
        // The cast holds because the view's content is only ever set through setImageBitmap. A
        // null drawable, as before the first page, is skipped.
        Drawable drawable = pdfImageView.getDrawable();
        if (drawable != null)
            ((BitmapDrawable) drawable).getBitmap().recycle();
    }

    @Override
    public void onClick(View view) {
        // Both cases check the bounds again, because the fling handler calls these buttons
        // directly. Exceptions such as no page being open are only logged.
        switch (view.getId()) {
            case R.id.previous:
                try {
                    if (currentPage.getIndex() != 0) {
                        // The old bitmap is recycled before showPage replaces it.
                        recycleBitmap();
                        showPage(currentPage.getIndex() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.next:
                try {
                    // Next is acted on only when the next index is below the page count.
                    if (pdfRenderer.getPageCount() > currentPage.getIndex() + 1) {
                        recycleBitmap();
                        showPage(currentPage.getIndex() + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views have to be inflated before the fields below look them up.
        setContentView(R.layout.activity_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        thumbnailImage = findViewById(R.id.photoImageView);
        pdfImageView = findViewById(R.id.detailsAndWarningsImageView);
        progressBar = findViewById(R.id.progress);
        belongingsFab = findViewById(R.id.fab);
        // Preferences, not intent extras, carry the item to show; see bindItemClicks.
        prefs = getSharedPreferences("Physiksammlung", MODE_PRIVATE);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // Captured before the offset listener changes the status bar color, so the listener can
        // put it back when the bar collapses.
        final int color = getWindow().getStatusBarColor();

        // Get extras
        type = prefs.getString("type", "");
        passedName = prefs.getString("passedName", "");
        passedDetailsURL = prefs.getString("passedDetailsURL", "");
        passedWarningsURL = prefs.getString("passedWarningsURL", "");
        passedBelonging = prefs.getString("passedBelonging", "");
        passedPictureURL = prefs.getString("passedPictureURL", "");
        passedCategory = prefs.getString("passedCategory", "");
        passedId = prefs.getString("passedID", "");
        passedNumber = prefs.getString("passedNumber", "");
        // Without a saved folder, the instructions document is shown.
        folder = prefs.getString("folder", "details");
        pageIndex = prefs.getInt("current_page_index", 0);

        previousButton = findViewById(R.id.previous);
        nextButton = findViewById(R.id.next);
        // Saved before any page load, because updatePageButtons replaces these colors.
        previousTextColors = previousButton.getTextColors();
        nextTextColors = nextButton.getTextColors();
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // A folder other than details or warnings loads no document at all.
        if (folder.contentEquals("details")) {
            showingDetails = true;
            loadDocument(passedDetailsURL);
        } else if (folder.contentEquals("warnings")) {
            showingDetails = false;
            loadDocument(passedWarningsURL);
        }

        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
            // The bar counts as collapsed only when the offset's absolute value equals the full
            // scroll range. Any other position makes the status bar transparent.
            if (Math.abs(verticalOffset) == appBarLayout1.getTotalScrollRange()) {
                // Collapsed
                getWindow().setStatusBarColor(color);
            } else {
                // Expanded
                getWindow().setStatusBarColor(ContextCompat.getColor(DetailsActivity.this, android.R.color.transparent));
            }
        });

        // Update FAB icon
        updateBelongingsIcon();

        // Set title
        if (!passedName.isEmpty()) {
            setTitle(passedName);
        }

        // Load image
        if (!passedPictureURL.isEmpty()) {
            // Online, Picasso loads the URL. Offline, the photo is decoded from type/photos/ under
            // the file name after the last slash, and nothing is shown if that file is missing.
            if (MediaUtils.isNetworkAvailable(this)) {
                Picasso.get()
                        .load(passedPictureURL)
                        .into(thumbnailImage);
            } else {
                if (new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/photos/" + passedPictureURL.substring(passedPictureURL.lastIndexOf("/") + 1, passedPictureURL.length())).exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/photos/" + passedPictureURL.substring(passedPictureURL.lastIndexOf("/") + 1, passedPictureURL.length()));
                    thumbnailImage.setImageBitmap(myBitmap);
                }
            }
            // The click listener exists only when a picture URL is set. The started activity gets
            // no extras, and the thumbnail is shared under the transition name iconTransition.
            thumbnailImage.setOnClickListener(view -> {
                Intent transitionIntent = new Intent(DetailsActivity.this, DetailPhotoActivity.class);
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(DetailsActivity.this, thumbnailImage, "iconTransition");
                startActivity(transitionIntent, options.toBundle());
            });
        }

        // Fling left/right
        pdfImageView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            try {
                final float distanceY = e2.getY() - e1.getY();
                final float distanceX = e2.getX() - e1.getX();
                // A fling counts only when it is more horizontal than vertical, and both the
                // distance and the horizontal velocity exceed 100. For example, dx -250, dy 40 and
                // velocityX -900 turn the page forward.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                    // A rightward swipe goes back, and the first-page check avoids a call that
                    // onClick would ignore anyway.
                    if (distanceX > 0) {
                        if (currentPage.getIndex() != 0) {
                            previousButton.callOnClick();
                        }
                    } else {
                        // A leftward swipe goes forward. onClick's bounds check stops it on the
                        // last page.
                        nextButton.callOnClick();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // True if the event is consumed, false otherwise.
            return false;
        });

        // Defaults to true. bindItemClicks stores false for the child screens it starts.
        if (prefs.getBoolean("enableBelongings", true)) {
            // Show belongings dialog
            belongingsFab.setOnClickListener(view -> {
                prefs.edit().putBoolean("shouldUpdate", true).apply();

                // Show popup window to find belongings
                View belongingsView = View.inflate(DetailsActivity.this, R.layout.belonging_popup, null);
                // Show popup
                new AlertDialog.Builder(DetailsActivity.this)
                        .setTitle(belongingsTitle)
                        .setView(belongingsView)
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                            dialog1.dismiss();
                        })
                        .setOnDismissListener(dialog1 -> {
                            // Dismissing the popup, by OK or otherwise, restores this entry's
                            // keys, which a click in the list may have overwritten in the
                            // meantime.
                            restoreExtras();
                        })
                        .create()
                        .show();

                // Save extras
                prefs.edit().putString("tmp_type", type).apply();
                prefs.edit().putString("tmp_passedName", passedName).apply();
                prefs.edit().putString("tmp_passedDetailsURL", passedDetailsURL).apply();
                prefs.edit().putString("tmp_passedWarningsURL", passedWarningsURL).apply();
                prefs.edit().putString("tmp_passedBelonging", passedBelonging).apply();
                prefs.edit().putString("tmp_passedPictureURL", passedPictureURL).apply();
                prefs.edit().putString("tmp_passedCategory", passedCategory).apply();
                prefs.edit().putString("tmp_passedID", passedId).apply();
                prefs.edit().putString("tmp_passedNumber", passedNumber).apply();
                prefs.edit().putString("tmp_folder", folder).apply();
                prefs.edit().putInt("tmp_current_page_index", pageIndex).apply();

                // Init list and load the XML
                recyclerView = belongingsView.findViewById(R.id.belongingRecyclerView);
                refreshLayout = belongingsView.findViewById(R.id.belongingSwipeRefresh);
                // Set the colors of the pull to refresh progress wheel
                refreshLayout.setColorSchemeColors(
                        ContextCompat.getColor(this, R.color.material_blued),
                        ContextCompat.getColor(this, R.color.material_redd),
                        ContextCompat.getColor(this, R.color.material_yellowd),
                        ContextCompat.getColor(this, R.color.material_greend));
                // Pulling down repeats the whole load, including deleting the local XML when
                // online.
                refreshLayout.setOnRefreshListener(this::loadBelongings);
                loadBelongings();
            });
        } else {
            // Hide button if launched from a list of belongings
            belongingsFab.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        // Show tutorial hints
        Handler handler = new Handler();
        // Posting defers the lookups until after this method returns and the menu has been
        // attached to the toolbar.
        handler.post(() -> {
            // The hints appear once. The flag is written right after the sequence starts.
            if (!prefs.getBoolean("hintsDetailsShown", false)) {
                // A toolbar action gets a hint only if its view is found in the toolbar. Items
                // moved into the overflow menu have no such view there and are skipped.
                List<com.b.a.c> targets = new ArrayList<>();
                // Swap action
                if (toolbar.findViewById(R.id.action_swap) != null) {
                    targets.add(com.b.a.c.a(toolbar, R.id.action_swap,
                            "Ansicht wechseln", "Klicken Sie auf die Pfeile, um zwischen der "
                                    + "Gebrauchsanleitung und den Gefahrenhinweisen zu wechseln.")
                            .a(R.color.colorAccent)
                            .a(0.96f)
                            .b(android.R.color.white)
                            .d(android.R.color.white)
                            .f(15)
                            .e(android.R.color.white)
                            .c(android.R.color.white)
                            .g(android.R.color.black)
                            .b(true)
                            .c(false)
                            .d(true)
                            .a(false)
                            .h(60)
                    );
                }
                // External viewer action
                if (toolbar.findViewById(R.id.action_external_view) != null) {
                    targets.add(com.b.a.c.a(toolbar, R.id.action_external_view,
                            "Externer PDF-Viewer", "Klicken Sie auf das PDF-Symbol, um das " +
                                    "derzeit angezeigte PDF in einem externen PDF-Viewer zu öffnen.")
                            .a(R.color.colorAccent)
                            .a(0.96f)
                            .b(android.R.color.white)
                            .d(android.R.color.white)
                            .f(15)
                            .e(android.R.color.white)
                            .c(android.R.color.white)
                            .g(android.R.color.black)
                            .b(true)
                            .c(false)
                            .d(true)
                            .a(false)
                            .h(60)
                    );
                }
                // Share action
                if (toolbar.findViewById(R.id.action_share) != null) {
                    targets.add(com.b.a.c.a(toolbar, R.id.action_share,
                            "Teilen", "Klicken Sie auf das Teilen-Symbol, um das derzeit" +
                                    " angezeigte PDF mit anderen zu teilen.")
                            .a(R.color.colorAccent)
                            .a(0.96f)
                            .b(android.R.color.white)
                            .d(android.R.color.white)
                            .f(15)
                            .e(android.R.color.white)
                            .c(android.R.color.white)
                            .g(android.R.color.black)
                            .b(true)
                            .c(false)
                            .d(true)
                            .a(false)
                            .h(60)
                    );
                }
                // PDF resolution action
                if (toolbar.findViewById(R.id.action_showPDF) != null) {
                    targets.add(com.b.a.c.a(toolbar, R.id.action_showPDF,
                            "PDF Auflösung", "Klicken Sie auf das HQ-Symbol, um die Auflösung, " +
                                    "in der das PDF angezeigt werden soll, zu ändern.")
                            .a(R.color.colorAccent)
                            .a(0.96f)
                            .b(android.R.color.white)
                            .d(android.R.color.white)
                            .f(15)
                            .e(android.R.color.white)
                            .c(android.R.color.white)
                            .g(android.R.color.black)
                            .b(true)
                            .c(false)
                            .d(true)
                            .a(false)
                            .h(60)
                    );
                }
                // The overflow menu, if visible
                if (MediaUtils.findOverflowButton(this) != null) {
                    // This extra hint is added when MediaUtils.findOverflowButton finds a button.
                    targets.add(com.b.a.c.a(toolbar, "Menu",
                            "Klicken Sie auf das Menu, um das PDF zu teilen oder die PDF-Auflösung zu ändern.")
                            .a(R.color.colorAccent)
                            .a(0.96f)
                            .b(android.R.color.white)
                            .d(android.R.color.white)
                            .f(15)
                            .e(android.R.color.white)
                            .c(android.R.color.white)
                            .g(android.R.color.black)
                            .b(true)
                            .c(false)
                            .d(true)
                            .a(false)
                            .h(60)
                    );
                }
                // Thumbnail
                targets.add(com.b.a.c.a(thumbnailImage,
                        "Vollbild", "Das ist die Miniaturansicht. Wenn Sie darauf klicken, wird das Bild vergrößert dargestellt.")
                        .a(R.color.colorAccent)
                        .a(0.96f)
                        .b(android.R.color.white)
                        .d(android.R.color.white)
                        .f(15)
                        .e(android.R.color.white)
                        .c(android.R.color.white)
                        .g(android.R.color.black)
                        .b(true)
                        .c(false)
                        .d(false)
                        .a(false)
                        .h(250)
                );
                // Belongings button
                targets.add(com.b.a.c.a(belongingsFab,
                        "Zugehörige Einträge", "Klicken Sie auf diesen Button, um die zugehörigen Einträge anzeigen zu lassen.")
                        .a(R.color.colorAccent)
                        .a(0.96f)
                        .b(android.R.color.white)
                        .d(android.R.color.white)
                        .f(15)
                        .e(android.R.color.white)
                        .c(android.R.color.white)
                        .g(android.R.color.black)
                        .b(true)
                        .c(false)
                        .d(false)
                        .a(false)
                        .h(60)
                );
                // Show tutorial
                new com.b.a.d(this).a(targets).a();
                // Disable future tutorials
                prefs.edit().putBoolean("hintsDetailsShown", true).apply();
            }
        });
        // Returning true shows the menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Closing failures are only logged, so the rest of the cleanup still runs.
            closeRenderer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (prefs != null) {
            // Saves the page so that the next DetailsActivity created on the same keys starts
            // there. The prefs null check covers a destroy before onCreate assigned it.
            prefs.edit().putInt("current_page_index", pageIndex).apply();
        }
        // Recycle
        recycleBitmap();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home ends the activity with its exit transition.
                finishAfterTransition();
                break;
            case R.id.action_swap:
                // A swap always starts on the first page of the other document.
                pageIndex = 0;
                if (showingDetails) {
                    // If the other document has no URL, nothing changes and the current document
                    // stays.
                    if (!passedWarningsURL.isEmpty()) {
                        folder = "warnings";
                        // The folder is saved so that a recreated activity opens the same
                        // document.
                        prefs.edit().putString("folder", folder).apply();
                        loadDocument(passedWarningsURL);
                        showingDetails = false;
                    }
                } else {
                    if (!passedDetailsURL.isEmpty()) {
                        folder = "details";
                        prefs.edit().putString("folder", folder).apply();
                        loadDocument(passedDetailsURL);
                        showingDetails = true;
                    }
                }
                return true;
            case R.id.action_external_view:
                String fileName;
                String dialogTitle;
                if (showingDetails) {
                    // The file name is cut from the URL of the document on screen and looked for
                    // in that document's local folder.
                    fileName = passedDetailsURL.substring(passedDetailsURL.lastIndexOf("/"), passedDetailsURL.length());
                    dialogTitle = "Gebrauchsanleitung öffnen mit";
                } else {
                    fileName = passedWarningsURL.substring(passedWarningsURL.lastIndexOf("/"), passedWarningsURL.length());
                    dialogTitle = "Gefahrenhinweise öffnen mit";
                }

                if (new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/" + folder + "/" + fileName).exists()) {
                    try {
                        Intent intent = new Intent();
                        // The file is handed out through FileProvider, with the authority being
                        // the package name plus .provider. The read grant added below lets the
                        // chosen viewer open it.
                        Uri uri = FileProvider.getUriForFile(DetailsActivity.this,
                                getApplicationContext()
                                        .getPackageName() + ".provider", new File(
                                Environment.getExternalStorageDirectory()
                                        + "/Android/data/de.evrinia.physiksammlung/files/"
                                        + type + "/" + folder + "/" + fileName));
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, dialogTitle));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    new com.github.a.b.a_2.a_3(this)
                            .a("Achtung")
                            .a(false)
                            .b("Es ist keine lokal gespeicherte Kopie verfügbar. Bitte verbinden Sie ihr Gerät mit dem Internet.")
                            .c(android.R.string.ok)
                            .a(ContextCompat.getColor(this, R.color.colorAccent))
                            .a(dialog -> finishAfterTransition())
                            .b();
                }
                // Returning true here means super is not called for this action.
                return true;
            case R.id.action_share:
                String detailsOrWarnings;
                if (showingDetails) {
                    // Here the name starts after the last slash, as in loadDocument.
                    fileName = passedDetailsURL.substring(passedDetailsURL.lastIndexOf("/") + 1, passedDetailsURL.length());
                    detailsOrWarnings = "Gebrauchsanleitung";
                } else {
                    fileName = passedWarningsURL.substring(passedWarningsURL.lastIndexOf("/") + 1, passedWarningsURL.length());
                    detailsOrWarnings = "Gefahrenhinweise";
                }
                if (new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + type + "/" + folder + "/" + fileName).exists()) {
                    try {
                        Intent intent = new Intent();
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                                getPackageName() + ".provider", new File(
                                Environment.getExternalStorageDirectory()
                                        + "/Android/data/de.evrinia.physiksammlung/files/"
                                        + type + "/" + folder + "/" + fileName));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, detailsOrWarnings + " teilen über"));
                        // True is returned only after the chooser has started. A missing file or
                        // an exception falls through to break and then to super.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    new com.github.a.b.a_2.a_3(this)
                            .a("Achtung")
                            .a(false)
                            .b("Es ist keine lokal gespeicherte Kopie verfügbar. Bitte verbinden Sie ihr Gerät mit dem Internet.")
                            .c(android.R.string.ok)
                            .a(ContextCompat.getColor(this, R.color.colorAccent))
                            .a(dialog -> finishAfterTransition())
                            .b();
                }
                break;
            case R.id.action_showPDF:
                // A one-off dialog for picking how showPage sizes its bitmap.
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.show_pdf_dialog);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(DialogInterface::dismiss);
                final RadioButton keepOriginalRadioButton = dialog.findViewById(R.id.keepOriginalRadioButton);
                final RadioButton screenSizeRadioButton = dialog.findViewById(R.id.screenSizeRadioButton);
                final RadioButton highQualityRadioButton = dialog.findViewById(R.id.highQualityRadioButton);
                Button dialogButton = dialog.findViewById(R.id.button);
                // Set checked change listener
                keepOriginalRadioButton.setOnCheckedChangeListener(this);
                screenSizeRadioButton.setOnCheckedChangeListener(this);
                highQualityRadioButton.setOnCheckedChangeListener(this);
                // Set last state
                if (prefs.getString("showPDF", "").contentEquals("original")) {
                    // The listener is removed while the saved mode is preselected, so the preset
                    // does not call onCheckedChanged. The same is done in each branch.
                    keepOriginalRadioButton.setOnCheckedChangeListener(null);
                    keepOriginalRadioButton.setChecked(true);
                    keepOriginalRadioButton.setOnCheckedChangeListener(this);
                } else if (prefs.getString("showPDF", "").contentEquals("screen")) {
                    screenSizeRadioButton.setOnCheckedChangeListener(null);
                    screenSizeRadioButton.setChecked(true);
                    screenSizeRadioButton.setOnCheckedChangeListener(this);
                } else if (prefs.getString("showPDF", "").contentEquals("hq")) {
                    highQualityRadioButton.setOnCheckedChangeListener(null);
                    highQualityRadioButton.setChecked(true);
                    highQualityRadioButton.setOnCheckedChangeListener(this);
                } else {
                    // An empty or unknown saved value marks the original option, although
                    // pdfDisplayMode keeps that value until another button is checked.
                    keepOriginalRadioButton.setOnCheckedChangeListener(null);
                    keepOriginalRadioButton.setChecked(true);
                    keepOriginalRadioButton.setOnCheckedChangeListener(this);
                }
                // Starts from the saved value, so pressing the button without changing anything
                // saves the same mode again. An empty value is saved as "", which showPage renders
                // at page size.
                pdfDisplayMode = prefs.getString("showPDF", "");
                dialogButton.setOnClickListener(view -> {
                    // Save preferred PDF resolution
                    prefs.edit().putString("showPDF", pdfDisplayMode).apply();
                    try {
                        showPage(currentPage.getIndex());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                });
                dialog.show();
                break;
        }

        // Handled actions that do not return early also reach the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the newly checked button sets the mode. The button being unchecked also fires, with
        // isChecked false.
        if (isChecked) {
            // The three ids map to the showPDF values original, screen and hq that showPage and
            // the dialog preset compare against.
            if (compoundButton.getId() == R.id.keepOriginalRadioButton) {
                pdfDisplayMode = "original";
            }
            if (compoundButton.getId() == R.id.screenSizeRadioButton) {
                pdfDisplayMode = "screen";
            }
            if (compoundButton.getId() == R.id.highQualityRadioButton) {
                pdfDisplayMode = "hq";
            }
        }
    }
}
