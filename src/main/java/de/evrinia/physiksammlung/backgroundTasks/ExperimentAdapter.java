/*
 * Binds a list of ItemRecord entries to RecyclerView rows and narrows that list by category,
 * favourite status, an id list, a name query or an alias query. RecyclerView drives the rows
 * through onCreateViewHolder, which calls inflateRow, and through onBindViewHolder, which calls
 * bindItem; bindItem fills the texts and icons, loads the picture and wires the share and
 * favourite buttons. Row and image clicks are passed to the ActionListener, so setActionListener
 * must be called before rows can be clicked. The "Physiksammlung" preferences are shared by
 * binding and filtering: they hold each favourite under "<id>_isFavourite" and also the "usefit"
 * and "lastScanNow" values. The filters all rewrite items in place, and the first filter or search
 * call copies items into the allItems snapshot that later searches start from.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.evrinia.physiksammlung.R;
import de.evrinia.physiksammlung.activites.DetailsActivity;
import de.evrinia.physiksammlung.administration.AdministrationActivity;
import de.evrinia.physiksammlung.administration.EditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that's both the regular expiment adapter and custom tailored for administration activity if nessesary
 */
@SuppressWarnings({"rawtypes", "CanBeFinal"})
public class ExperimentAdapter extends RecyclerView.Adapter {

    // Each adapter keeps the listener of the screen that set it.
    private ActionListener actionListener;
    // The caller's list itself, not a copy, so the constructor's sort and every filter's
    // clear-and-refill change the caller's list too.
    private final List<ItemRecord> items;
    private final String collectionName;
    private final Activity activity;
    // Snapshot of items taken by the first call to filterByCategory, filterByIds, searchByName or
    // searchByNumber; the searches filter from it and empty queries restore from it, while
    // filterFavourites neither fills nor reads it.
    private final List<ItemRecord> allItems = new ArrayList<>();
    // Stays null when the adapter is built with a null activity; preferences is only read when
    // this is set, so both are null in that case.
    private Context appContext;
    private SharedPreferences preferences;
    // Ensures the snapshot is filled only once; without it each filter call would append the shown
    // list again and duplicate entries.
    private boolean listBackedUp;
    // False until setEditable(true), which filterFavourites calls, so un-favouriting removes the
    // row only in the favourites view.
    private boolean editable;


    public ExperimentAdapter(List<ItemRecord> entries, Activity act, String collectionName) {
        items = entries;
        activity = act;
        if (act != null)
            appContext = act.getApplicationContext();
        this.collectionName = collectionName;
        if (appContext != null)
            preferences = act.getSharedPreferences("Physiksammlung", Context.MODE_PRIVATE);

        // String.compareTo orders by character code and is case-sensitive, so "Zange" sorts before
        // "apfel"; the sort happens in place on the caller's list.
        Collections.sort(items, (in, other) -> in.getName().compareTo(other.getName()));
    }

    /**
     * Remove the item at the given position from the list of entries.
     *
     * @param position position of the item to remove
     * @return whether the remove was successful
     */
    private boolean removeItemAt(int position) {
        boolean removed = false;
        // Accepts only positions from 0 to below the size; with 3 items, position 3 returns false
        // and nothing is removed, as does -1, the position of a row that is being rebound.
        if (position >= 0 && items.size() >= position + 1) {
            items.remove(position);
            removed = true;
        }
        return removed;
    }

    /**
     * Remove an item from the current list if it is editable and update the view accordingly
     *
     * @param position position to remove
     */
    private void removeIfEditable(int position) {
        // Both checks must pass: with editable false, or with a position of -1 or one past the
        // end, nothing is removed and no change is reported.
        if (editable && removeItemAt(position)) {
            notifyItemRemoved(position);
            // After removing position 2 of 5, rows from 2 on are rebound, because their adapter
            // positions have each moved down by one.
            notifyItemRangeChanged(position, getItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // viewType is not used, so every row uses the same layout; attachToRoot is false because
    // RecyclerView adds the row to the parent itself.
    public ExperimentViewHolder inflateRow(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_row, parent, false);
        return new ExperimentViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ExperimentViewHolder) holder, position);
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void bindItem(ExperimentViewHolder holder, int position) {
        ItemRecord currentItem = items.get(holder.getAdapterPosition());

        holder.nameText.setText(currentItem.getName());
        holder.categoryText.setText(currentItem.getCategory());
        // An alias of "0" means the item has no alias, so the alias line is cleared; a recycled
        // row would keep the alias of the entry it showed before.
        if (!currentItem.getNumber().contentEquals("0"))
            holder.aliasText.setText("(Alias: " + currentItem.getNumber() + ")");
        else
            holder.aliasText.setText("");

        // A recycled row may still have a load pending for its previous item; cancelling it keeps
        // that late image off this row, and the red tint of a failed image goes with it.
        Picasso.get().cancelRequest(holder.iconImage);
        holder.iconImage.clearColorFilter();

        // Online, the image is fetched by Picasso; otherwise it is read from the collection's
        // local photos folder.
        if (MediaUtils.isNetworkAvailable(appContext)) {
            // With "usefit" set, the thumbnail URL is loaded and scaled by fit().centerCrop() to
            // the view's laid-out size; otherwise the full picture URL is loaded at its own size.
            if (preferences.getBoolean("usefit", false)) {
                Picasso.get().load(currentItem.getThumbnailsURL()).fit().centerCrop().into(holder.iconImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The progress bar is hidden and the image shown only when the
                        // asynchronous load finishes, whether it succeeds or fails.
                        holder.progressBar.setVisibility(View.GONE);
                        holder.iconImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        // A failed load shows the alert icon tinted red, and the next bind of this
                        // row clears that tint again.
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.alert));
                        holder.iconImage.setColorFilter(ContextCompat.getColor(appContext, R.color.material_red));
                        holder.progressBar.setVisibility(View.GONE);
                        holder.iconImage.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // With an empty picture URL no request is made, and the image and progress bar
                // keep whatever visibility the row already had.
                if (!currentItem.getPictureURL().isEmpty()) {
                    Picasso.get().load(currentItem.getPictureURL()).into(holder.iconImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.iconImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            holder.iconImage.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.alert));
                            holder.iconImage.setColorFilter(ContextCompat.getColor(appContext, R.color.material_red));
                            holder.progressBar.setVisibility(View.GONE);
                            holder.iconImage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        } else {
            // The file name is the part of the picture URL after its last '/', so
            // ".../img/pendel.jpg" in collection "hlg" maps to ".../files/hlg/photos/pendel.jpg";
            // with no '/', lastIndexOf gives -1 and the whole string is used.
            File imgFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + collectionName + "/photos/" + currentItem.getPictureURL().substring(currentItem.getPictureURL().lastIndexOf("/") + 1, currentItem.getPictureURL().length()));
            if (imgFile.exists()) {
                // Decodes the same path at full resolution, without any scaling to the view size.
                Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/de.evrinia.physiksammlung/files/" + collectionName + "/photos/" + currentItem.getPictureURL().substring(currentItem.getPictureURL().lastIndexOf("/") + 1, currentItem.getPictureURL().length()));
                holder.iconImage.setImageBitmap(myBitmap);
            } else {
                holder.iconImage.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.alert));
                holder.iconImage.setColorFilter(ContextCompat.getColor(appContext, R.color.material_red));
            }
            // No asynchronous load is involved offline, so the image is shown right away, even
            // when the alert icon replaced a missing file.
            holder.progressBar.setVisibility(View.GONE);
            holder.iconImage.setVisibility(View.VISIBLE);
        }
        // Categories are matched exactly and case-sensitively; each known one sets an icon, a tint
        // and a tag holding the tint colour as an int.
        if (currentItem.getCategory().contentEquals("Astrophysik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.meteor));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_red));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_red));
        } else if (currentItem.getCategory().contentEquals("Atomphysik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.react));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_pink));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_pink));
        } else if (currentItem.getCategory().contentEquals("Biophysik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.eye));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_purple));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_purple));
        } else if (currentItem.getCategory().contentEquals("Elektrizitätslehre")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.battery_charging_100));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_dpurple));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_dpurple));
        } else if (currentItem.getCategory().contentEquals("Fluid - und Gasmechanik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.gas_cylinder));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_indigo));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_indigo));
        } else if (currentItem.getCategory().contentEquals("Mechanik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.wrench));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_blue));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_blue));
        } else if (currentItem.getCategory().contentEquals("Messgeräte")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.television_guide));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_lblue));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_lblue));
        } else if (currentItem.getCategory().contentEquals("Netzgeräte")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.power_plug));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_cyan));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_cyan));
        } else if (currentItem.getCategory().contentEquals("Optik")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.spotlight_beam));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_teal));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_teal));
        } else if (currentItem.getCategory().contentEquals("Spielzeug")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.football));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_green));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_green));
        } else if (currentItem.getCategory().contentEquals("Wärmelehre")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.oil_temperature));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_lgreen));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_lgreen));
        } else if (currentItem.getCategory().contentEquals("Wellenlehre")) {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.pulse));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_lime));
            holder.categoryIcon.setTag(ContextCompat.getColor(appContext, R.color.material_lime));
        } else {
            holder.categoryIcon.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.help));
            holder.categoryIcon.setColorFilter(ContextCompat.getColor(appContext, R.color.material_bgrey));
            // Only the displayed text changes, not the record; this branch sets no tag on
            // categoryIcon.
            holder.categoryText.setText("Keine gültige Kategorie");
        }
        // The position is read when the click happens, not at bind time, so it follows rows that
        // have moved since they were bound.
        holder.iconImage.setOnClickListener(view -> actionListener.onItemClick(holder.getAdapterPosition(), view));
        // The long click returns true, which consumes the event so that no ordinary click follows
        // it.
        if (activity instanceof AdministrationActivity) {
            holder.iconImage.setOnLongClickListener(view -> {
                actionListener.onItemLongClick(holder.getAdapterPosition(), view);
                return true;
            });
        }

        /* Share action */
        holder.shareButton.setColorFilter(ContextCompat.getColor(appContext, R.color.material_grey));
        // Sends plain text made of the item's name and a web link built from collectionName and
        // the item's id, through a chooser titled with the name.
        holder.shareButton.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "Schau Dir \"" + currentItem.getName() + "\" in der HLG Physiksammlung an:\n\nhttps://collection-server.example/" + collectionName + "/" + currentItem.getId());
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, currentItem.getName() + " teilen über"));
        });

        /* Favourite action */
        if (preferences.getBoolean(currentItem.getId() + "_isFavourite", false))
            holder.favouriteButton.setColorFilter(ContextCompat.getColor(appContext, R.color.material_amber));
        else
            holder.favouriteButton.setColorFilter(ContextCompat.getColor(appContext, R.color.material_grey));

        // The preference is read again at click time, so the toggle follows the stored state even
        // if the row has not been rebound since.
        holder.favouriteButton.setOnClickListener(view -> {
            if (preferences.getBoolean(currentItem.getId() + "_isFavourite", false)) {
                // The key is removed rather than set to false; both read back as false, because
                // getBoolean defaults to false.
                preferences.edit().remove(currentItem.getId() + "_isFavourite").apply();
                // The Snackbar is skipped in DetailsActivity and EditActivity; every other host
                // activity needs a view with the id coordinatorLayout.
                if (!(activity instanceof DetailsActivity) && !(activity instanceof EditActivity)) {
                    Snackbar.make(activity.findViewById(R.id.coordinatorLayout), currentItem.getName() + " wurde von den Favoriten gelöscht.", Snackbar.LENGTH_LONG).show();
                }
                holder.favouriteButton.setColorFilter(ContextCompat.getColor(appContext, R.color.material_grey));
                // The row disappears only while editable is set, as it is in the favourites view;
                // elsewhere only the button tint changes.
                removeIfEditable(holder.getAdapterPosition());
            } else {
                // apply() writes to disk in the background, but the new value is visible to the
                // next getBoolean call at once.
                preferences.edit().putBoolean(currentItem.getId() + "_isFavourite", true).apply();
                if (!(activity instanceof DetailsActivity) && !(activity instanceof EditActivity)) {
                    Snackbar.make(activity.findViewById(R.id.coordinatorLayout), currentItem.getName() + " wurde als Favorit gespeichert.", Snackbar.LENGTH_LONG).show();
                }
                holder.favouriteButton.setColorFilter(ContextCompat.getColor(appContext, R.color.material_amber));
            }
        });
    }

    // Category filtration
    public void filterByCategory(String category) {
        if (!listBackedUp) {
            allItems.addAll(items);
            listBackedUp = true;
        }

        // An empty category shows the full snapshot again.
        if (category.isEmpty()) {
            items.clear();
            items.addAll(allItems);
        } else {
            List<ItemRecord> filtered = new ArrayList<>();
            // Equality on lower-cased text, so "optik" matches "Optik"; toLowerCase uses the
            // default locale.
            String lowerCase = category.toLowerCase();

            // Candidates come from the currently shown items, not from the snapshot.
            for (ItemRecord item : items) {
                if (item.getCategory().toLowerCase().contentEquals(lowerCase))
                    filtered.add(item);
            }
            items.clear();
            items.addAll(filtered);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    /**
     * Filter the adapters list to show only items that have been marked as favourites.
     */
    public void filterFavourites() {
        // Set first, so un-favouriting a row in this view removes it through removeIfEditable.
        setEditable(true);
        List<ItemRecord> favourites = new ArrayList<>();
        // Keeps each shown item whose "<id>_isFavourite" key is true; with no favourites the list
        // becomes empty.
        for (int i = 0; i < items.size(); i++) {
            if (preferences.getBoolean(items.get(i).getId() + "_isFavourite", false))
                favourites.add(items.get(i));
        }
        items.clear();
        items.addAll(favourites);
        notifyDataSetChanged();
    }

    /**
     * Filter the adapter by a comma-separated list of IDs.
     *
     * @param ids comma-separated list of experiment IDs.
     */
    @SuppressWarnings("Java8ListSort")
    public void filterByIds(String ids) {
        if (!listBackedUp) {
            allItems.addAll(items);
            listBackedUp = true;
        }
        List<ItemRecord> matches = new ArrayList<>();

        // "A7,b12" is split into "a7" and "b12"; parts are not trimmed, so " b12" does not match
        // "b12", and an id listed twice adds its item twice.
        for (String id : ids.split(",")) {
            String lowerCase = id.toLowerCase();
            for (ItemRecord item : items) {
                if (item.getId().toLowerCase().contentEquals(lowerCase)) {
                    matches.add(item);
                }
            }
        }
        // Matches are put back into name order, so the order of ids in the input is not kept.
        Collections.sort(matches, (in, other) -> in.getName().compareTo(other.getName()));
        items.clear();
        items.addAll(matches);
        // With no match the list stays empty, and the following line runs only when both
        // appContext and activity are set.
        if (matches.isEmpty()) {
            items.clear();
            if (appContext != null && activity != null)
                new com.github.a.b.a_2.a_3(activity).a("Hinweis").b("Es existieren keine zugehörigen Einträge.").a(ContextCompat.getColor(appContext, R.color.colorAccent)).c(android.R.string.ok).a(dialog -> {
                }).b();
        }
        notifyDataSetChanged();
    }

    /**
     * Filter the adapter based on the given query.
     * This is based on the name of a collection.
     *
     * @param query      search query.
     * @param searchView searchView
     */
    @SuppressWarnings("Java8ListSort")
    public void searchByName(String query, SearchView searchView) {
        if (!listBackedUp) {
            allItems.addAll(items);
            listBackedUp = true;
        }

        if (query.isEmpty()) {
            // Re-sorting the snapshot by name undoes any alias order left by searchByNumber before
            // it is shown again.
            Collections.sort(allItems, (in, other) -> in.getName().compareTo(other.getName()));
            items.clear();
            items.addAll(allItems);
        } else {
            List<ItemRecord> filteredList = new ArrayList<>();
            String lowerCaseQuery = query.toLowerCase();
            for (ItemRecord item : allItems) {
                String name = item.getName().toLowerCase();
                // Case-insensitive substring match on the name, applied to the full snapshot, so
                // a shorter query widens the list again.
                if (name.contains(lowerCaseQuery))
                    filteredList.add(item);
            }
            items.clear();
            items.addAll(filteredList);
            // Runs only when nothing matched, preferences exist and "lastScanNow" is missing or
            // empty; the passed lambda refills items from the snapshot and clears the query
            // without submitting it.
            if (filteredList.isEmpty() && preferences != null && preferences.getString("lastScanNow", "").isEmpty())
                new com.github.a.b.a_2.a_3(activity).a("Hinweis").b("Es wurden keine Ergebnisse mit '" + lowerCaseQuery + "' gefunden.").a(ContextCompat.getColor(appContext, R.color.colorAccent)).c(android.R.string.ok).a(dialog -> {
                    items.clear();
                    items.addAll(allItems);
                    searchView.setQuery("", false);
                }).b();
        }
        // Needed because the whole list may have been replaced, so per-item notifications cannot
        // describe the change.
        notifyDataSetChanged();
    }

    /**
     * Filter the adapter based on the given query.
     * This is based on the alias of a collection.
     *
     * @param query search query.
     */
    @SuppressWarnings("Java8ListSort")
    public void searchByNumber(String query, SearchView searchView) {
        if (!listBackedUp) {
            allItems.addAll(items);
            listBackedUp = true;
        }

        if (query.isEmpty()) {
            // Aliases compare as text, so "10" sorts before "9". The snapshot itself is reordered,
            // so later restores keep this alias order until an empty name query sorts it by name.
            Collections.sort(allItems, (in, other) -> in.getNumber().compareTo(other.getNumber()));
            items.clear();
            items.addAll(allItems);
        } else {
            List<ItemRecord> filteredList = new ArrayList<>();
            String lowerCaseQuery = query.toLowerCase();
            for (ItemRecord item : allItems) {
                // Substring match on the alias, so the query "1" matches "1", "10" and "21".
                String alias = item.getNumber().toLowerCase();
                if (alias.contains(lowerCaseQuery)) {
                    filteredList.add(item);
                }
            }
            // Textual sort, so the matches for "1" come out as "1", "10", "21".
            Collections.sort(filteredList, (in, other) -> in.getNumber().compareTo(other.getNumber()));
            items.clear();
            items.addAll(filteredList);
            // Unlike searchByName, this runs on an empty result whatever "lastScanNow" holds.
            if (filteredList.isEmpty())
                new com.github.a.b.a_2.a_3(activity).a("Hinweis").b("Es wurden keine Ergebnisse mit '" + lowerCaseQuery + "' gefunden.").a(ContextCompat.getColor(appContext, R.color.colorAccent)).c(android.R.string.ok).a(dialog -> {
                    items.clear();
                    items.addAll(allItems);
                    searchView.setQuery("", false);
                }).b();
        }
        notifyDataSetChanged();
    }

    /**
     * Change the flag indicating whether the list of collections can be edited or not.
     *
     * @param editable true if the list can be changed, false otherwise.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    // Receives adapter positions read at click time; RecyclerView reports -1 for a row that is
    // being removed or rebound.
    public interface ActionListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    // Owns the views of one row; its own click handlers forward to the same ActionListener as the
    // image listeners set in bindItem.
    public class ExperimentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView nameText;
        private final TextView categoryText;
        private final TextView aliasText;
        private final ImageView iconImage;
        private final ProgressBar progressBar;
        private final ImageView categoryIcon;
        private final ImageButton shareButton;
        private final ImageButton favouriteButton;

        private ExperimentViewHolder(View rootView) {
            super(rootView);
            // The long-click handler is attached only in AdministrationActivity, which matches the
            // image long-click in bindItem.
            rootView.setOnClickListener(this);
            if (activity instanceof AdministrationActivity)
                rootView.setOnLongClickListener(this);
            nameText = rootView.findViewById(R.id.nameTxt);
            categoryText = rootView.findViewById(R.id.categoryTxt);
            aliasText = rootView.findViewById(R.id.aliasTxt);
            iconImage = rootView.findViewById(R.id.iconImg);
            progressBar = rootView.findViewById(R.id.progress);
            categoryIcon = rootView.findViewById(R.id.categoryIcon);
            shareButton = rootView.findViewById(R.id.shareButton);
            favouriteButton = rootView.findViewById(R.id.favouriteButton);
        }

        @Override
        public void onClick(View view) {
            actionListener.onItemClick(getAdapterPosition(), view);
        }

        @Override
        public boolean onLongClick(View v) {
            actionListener.onItemLongClick(getAdapterPosition(), v);
            // Haptic feedback follows the listener call, and returning true consumes the event so
            // that no click is delivered after it.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            return true;
        }
    }
}
