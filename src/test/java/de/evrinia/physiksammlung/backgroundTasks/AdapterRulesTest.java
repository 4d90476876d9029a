/*
 * Tests ExperimentAdapter's search and filter methods on three records, checking both the order of
 * the shared items list and the adapter's count. The adapter works on the very list it was given.
 * names reads that list, so sorting and filtering show up there, and its check against
 * getItemCount ties the two together. Each search or filter starts from the full set again rather
 * than narrowing the last result.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.evrinia.physiksammlung.AppTest;
import de.evrinia.physiksammlung.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ExperimentAdapter's filters, under the names ListAllFragment calls them by. */
public class AdapterRulesTest extends AppTest {

    /**
     * Handed to the adapter, which sorts and filters this same list in place.
     */
    private final List<ItemRecord> items = new ArrayList<>();
    private ExperimentAdapter adapter;
    private SearchView searchView;
    private AppCompatActivity activity;

    @Before
    public void adapter() {
        // Added unsorted; building the adapter reorders them by name.
        items.add(item("Zeppelin", "Optik", "Z-2", "G1"));
        items.add(item("anker", "Mechanik", "A-10", "G2"));
        items.add(item("Bank", "Optik", "A-9", "G3"));
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        adapter = new ExperimentAdapter(items, activity, "devices");
        searchView = new SearchView(activity);
    }

    @Test
    public void nameAndAliasSearchKeepTheirOrder() {
        // Name order is plain String order, so capitals sort first: Bank, Zeppelin, then anker.
        assertEquals("[Bank, Zeppelin, anker]", names());
        // a letter deleted from the query widens the list again
        adapter.searchByName("ANKE", searchView);
        assertEquals("[anker]", names());
        adapter.searchByName("AN", searchView);
        assertEquals("[Bank, anker]", names());
        adapter.searchByName("", searchView);
        // Number search sorts by number as text, so A-10 comes before A-9. a-1 matches only A-10,
        // and a- matches both A entries.
        adapter.searchByNumber("a-1", searchView);
        assertEquals("[anker]", names());
        adapter.searchByNumber("a-", searchView);
        assertEquals("[anker, Bank]", names());
        adapter.searchByNumber("", searchView);
        assertEquals("[anker, Bank, Zeppelin]", names());
        // Clearing the name search brings back name order.
        adapter.searchByName("", searchView);
        assertEquals("[Bank, Zeppelin, anker]", names());
    }

    @Test
    public void searchWithoutHitOffersTheFullList() {
        // The query is set on the view so that the dialog's OK can be seen to clear it.
        searchView.setQuery("Kran", false);
        adapter.searchByName("Kran", searchView);
        assertEquals("[]", names());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message repeats the query in lower case.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Es wurden keine Ergebnisse mit 'kran' gefunden."));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK and idling, the full list is back in name order and the search field is empty.
        ShadowLooper.idleMainLooper();
        assertEquals("[Bank, Zeppelin, anker]", names());
        assertEquals("", searchView.getQuery().toString());

        // With a pending scan, a search without hits opens no new dialog, so the latest dialog is
        // still the earlier one.
        prefs.edit().putString("lastScanNow", "G1").apply();
        adapter.searchByName("Kran", searchView);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void idCategoryAndFavouriteFilters() {
        // Id matching ignores case and the order of the ids: g2,G1 keeps Zeppelin and anker in
        // name order.
        adapter.filterByIds("g2,G1");
        assertEquals("[Zeppelin, anker]", names());
        // Category filtering starts from the full set, not from the id result, so OPTIK in upper
        // case brings Bank back.
        adapter.filterByCategory("");
        adapter.filterByCategory("OPTIK");
        assertEquals("[Bank, Zeppelin]", names());
        // The favourite flag's key is the id plus _isFavourite; only G1 has it set.
        prefs.edit().putBoolean("G1_isFavourite", true).apply();
        adapter.filterFavourites();
        assertEquals("[Zeppelin]", names());

        // A filter that leaves nothing shows a dialog saying no related entries exist.
        adapter.filterByIds("G9");
        assertEquals("[]", names());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Es existieren keine zugehörigen Einträge."));
    }

    @Test
    public void rowShowingAFailedPhotoShowsTheNextAsItIs() throws Exception {
        String photos = "https://collection-server.example/devices/photos/IMG_";
        // The constructor has already sorted the list, so item 0 is Bank and item 1 is Zeppelin.
        // Zeppelin therefore gets the photo that fails to load.
        items.get(0).setPictureURL(photos + "G1.jpg");
        items.get(1).setPictureURL(photos + "G9.jpg");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Without an item animator, removed rows leave at once, so child 0 is always the row of
        // the current single hit.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        activity.setContentView(list);

        adapter.searchByName("Zeppelin", searchView);
        // The failed photo leaves a colour filter on the row's image. The recycled row must drop
        // that filter once it shows Bank's loaded bitmap.
        awaitClock(() -> list.getChildCount() == 1 && photo(list).getColorFilter() != null);
        adapter.searchByName("Bank", searchView);
        awaitClock(() -> photo(list).getDrawable() instanceof BitmapDrawable);
        assertNull(photo(list).getColorFilter());
    }

    private static ImageView photo(RecyclerView list) {
        return list.getChildAt(0).findViewById(R.id.iconImg);
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (ItemRecord item : items) {
            names.add(item.getName());
        }
        // Proves that the adapter's count follows the shared list it reordered or filtered.
        assertEquals(items.size(), adapter.getItemCount());
        return names.toString();
    }

    private static ItemRecord item(String name, String category, String number, String id) {
        ItemRecord item = new ItemRecord();
        item.setName(name);
        item.setCategory(category);
        item.setNumber(number);
        item.setId(id);
        return item;
    }
}
