/*
 * Shows the stored audio recordings in a grid-like RecyclerView, filtered by a tag spinner, sorted
 * by date, duration or name (optionally favourites first), searchable from the toolbar, and
 * multi-selectable through a contextual action mode for delete, share, rename and tagging. The
 * recordings list itself lives in RecordingsListHelper: LoadRegistrationListTask fills it off the
 * main thread, then the result is sorted in place and wrapped in a fresh adapter by
 * prepareAdapter. The sort choice is read from SharedPreferences in onAttach, overridden by the
 * saved bundle in onCreateView, and written back in onDestroy. The hosting activity must be a
 * RecordingsActivity implementing both listener interfaces, because onAttach casts to all three.
 */
package com.zalverel.audiorecorder.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.activity.Settings;
import com.zalverel.audiorecorder.adapters.RecordingsAdapterRecyclerView;
import com.zalverel.audiorecorder.adapters.RecordingsLayoutManagerRV;
import com.zalverel.audiorecorder.adapters.TagsSpinnerAdapter;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.OnRecordingEditedListener;
import com.zalverel.audiorecorder.utils.RecordingsListHelper;
import com.zalverel.audiorecorder.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsListFragment extends Fragment {

    /**
     * Keys for the saved-instance bundle; the two sorting keys are also reused as keys in the
     * "localPreferences" SharedPreferences file.
     */
    private static final String RESTORE_SELECTED_TAG = "cTag";
    private static final String RESTORE_SORTING = "sortID";
    private static final String RESTORE_SORTING_FAV_FIRST = "sortFavFirst";
    private static final String RESTORE_IC = "cab_ic";
    private static final String RESTORE_CAB_OPENED = "cab_o";
    private static final String RESTORE_SEARCH = "serchq";

    private RecyclerView recyclerView;
    private OnRecordingSelectedListener mRecordingSelectedListener;
    private OnRecordingEditedListener mRecordEditedListener;
    private RecordingsAdapterRecyclerView mAdapter;
    private Toolbar actionBar;
    private ProgressBar progress;
    /**
     * Holds a menu item id (sort_date, sort_duration or sort_name), so it can be passed straight
     * to menu.findItem and sortByItemID.
     */
    private int currentSortID = R.id.sort_date;
    private boolean favouriteFirst;
    private View emptyView;
    private ActionMode mActionMode;
    private ActionModeCallback actionModeCallback;
    private Spinner tagSelector;
    private int tagPositionToUpdate = 0;
    /**
     * While true, the next spinner selection callback is swallowed, so that giving the spinner an
     * adapter or restoring its position does not start a second list load.
     */
    private boolean tagSelectorFirstLoad = true;
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferences localSharedPreferences;
    /**
     * Latest search text typed by the user, saved so a rotation can restore it.
     */
    private String searchString;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Search text restored from the bundle, applied once after the list has loaded and the search
     * view exists, then cleared.
     */
    private String tmpFilterQuery;
    /**
     * Kept here because the adapter is recreated on every load; prepareAdapter hands it to each
     * new adapter.
     */
    private AudioRegistration.OnFavouriteChangedListener tmpFavouriteChangedListener;

    /**
     * Only reacts to an empty list, by showing the floating action button; a non-empty report
     * changes nothing.
     */
    RecordingsAdapterRecyclerView.EmptyListener emptyListener = new RecordingsAdapterRecyclerView.EmptyListener() {
        @Override
        public void empty(boolean b) {
            if (b) {
                fab.show();
            }
        }
    };

    /**
     * When the activity reports granted permissions, the spinner is reset to position 0 (the
     * synthetic "all" row) and, if no recordings are held yet, all recordings are loaded.
     */
    private RecordingsActivity.OnPermissionsResult permissionsResult = new RecordingsActivity.OnPermissionsResult() {
        @Override
        public void granted(int requestCode) {
            Log.d("RecordingsListFragment", "granted from fragment!");
            tagSelector.setSelection(0);
            if (RecordingsListHelper.getRecords() == null || RecordingsListHelper.getRecords().size() == 0) {
                // The tag id is set right after starting the task; this still precedes
                // onPostExecute, which runs later on the main thread and compares its tag id with
                // this value.
                loadAudioRecordingsListForTag(-1);
                RecordingsListHelper.setTagID(-1);
            }
        }

        @Override
        public void denied(int requestCode) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Paired with endSection at the end of this method so the view setup shows as one
            // named section in system traces on API 18+.
            Trace.beginSection("Recordings frag start");
        }
        View rootView = inflater.inflate(R.layout.fragment_registration_list, container, false);
        setHasOptionsMenu(true);
        emptyView = rootView.findViewById(R.id.emptyView);
        recyclerView = rootView.findViewById(R.id.my_recycler_view);
        progress = rootView.findViewById(R.id.registration_progress);
        fab = rootView.findViewById(R.id.button_floating_action);
        coordinatorLayout = rootView.findViewById(R.id.recordings_coordinator);

        tagSelector = rootView.findViewById(R.id.tag_select);
        tagSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Loading first and then recording the tag id lets onPostExecute discard stale
                // results: choosing tag 3 then tag 5 quickly leaves the tag-3 task finishing with
                // 3 != 5, so it skips its UI update.
                if (!tagSelectorFirstLoad) {
                    loadAudioRecordingsListForTag(id);
                    RecordingsListHelper.setTagID(id);
                }
                tagSelectorFirstLoad = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the spinner falls back to position 0, the "all" row.
                tagSelector.setSelection(0);
            }
        });
        // Fresh starts select position 0; after a rotation the saved spinner position is restored
        // once the tags cursor arrives.
        LoadTagSpinner loadTagSpinner = new LoadTagSpinner(getActivity(), tagSelector, savedInstanceState == null ? 0 : savedInstanceState.getInt(RESTORE_SELECTED_TAG));
        loadTagSpinner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Column count comes from an integer resource, so it can differ per screen configuration.
        recyclerView.setLayoutManager(new RecordingsLayoutManagerRV(getActivity(), getResources().getInteger(R.integer.registrations_columns)));

        // Find the toolbar view inside the fragment layout
        if (rootView.findViewById(R.id.toolbar) != null) {
            // Set the Toolbar to act as the ActionBar for this Activity window.
            actionBar = rootView.findViewById(R.id.toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(actionBar);
        }
        // After a rotation the records are still held by RecordingsListHelper, so the adapter is
        // rebuilt immediately instead of reloading; the bundle values override those read from
        // preferences in onAttach, which runs earlier.
        if (savedInstanceState != null) {

            tmpFilterQuery = savedInstanceState.getString(RESTORE_SEARCH);
            currentSortID = savedInstanceState.getInt(RESTORE_SORTING);
            favouriteFirst = savedInstanceState.getBoolean(RESTORE_SORTING_FAV_FIRST);
            List<AudioRegistration> files = RecordingsListHelper.getRecords();
            if (files != null) {
                prepareAdapter();
                progress.setVisibility(View.GONE);
                // mAdapter exists at this point, so the animated path also notifies it after
                // sorting.
                sortByItemID(currentSortID, true);

                // openActionMode must run before setTitle because it is what assigns mActionMode;
                // only the selection counter is restored here.
                if (savedInstanceState.getBoolean(RESTORE_CAB_OPENED)) {
                    openActionMode();
                    mAdapter.setSelectedItemsCounter(savedInstanceState.getInt(RESTORE_IC));
                    mActionMode.setTitle(String.valueOf(mAdapter.getSelectedItemsCounter()) + " " + getResources().getString(R.string.selected));
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
        return rootView;
    }

    /**
     * Any of the three casts failing is rethrown as one ClassCastException naming the required
     * interfaces.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mRecordingSelectedListener = (OnRecordingSelectedListener) activity;
            mRecordEditedListener = (OnRecordingEditedListener) activity;
            ((RecordingsActivity) activity).setPermissionsResultsListener(permissionsResult);
        } catch (ClassCastException exc) {
            throw new ClassCastException(activity.toString() + " must implement OnRecordingSelectedListener & OnRecordingEditedListener");
        }
        localSharedPreferences = getActivity().getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // Defaults apply on first run: date sorting, favourites not pinned.
        currentSortID = localSharedPreferences.getInt(RESTORE_SORTING, R.id.sort_date);
        favouriteFirst = localSharedPreferences.getBoolean(RESTORE_SORTING_FAV_FIRST, false);
    }

    private void sortByItemID(int itemID) {
        sortByItemID(itemID, true);
    }

    /**
     * Sorts the helper's list in place. favourite_first is not a sort key itself, so it re-applies
     * the current sort with the updated favouriteFirst flag; any other unknown id (such as the
     * search item) hits the default branch and neither sorts nor notifies.
     */
    private void sortByItemID(int itemID, boolean animate) {
        boolean needAnimate = false;
        if (itemID == R.id.favourite_first)
            itemID = currentSortID;

        switch (itemID) {
            case R.id.sort_date:
                if (RecordingsListHelper.getRecords() != null)
                    Collections.sort(RecordingsListHelper.getRecords(), new DateComparator(favouriteFirst));
                currentSortID = itemID;
                needAnimate = true;
                break;
            case R.id.sort_duration:
                if (RecordingsListHelper.getRecords() != null)
                    Collections.sort(RecordingsListHelper.getRecords(), new DurationComparator(favouriteFirst));
                currentSortID = itemID;
                needAnimate = true;
                break;
            case R.id.sort_name:
                if (RecordingsListHelper.getRecords() != null)
                    Collections.sort(RecordingsListHelper.getRecords(), new NameComparator(favouriteFirst));
                currentSortID = itemID;
                needAnimate = true;
                break;
            default:
                break;
        }
        // Callers pass animate=false when they rebuild the adapter right afterwards, making a
        // notify redundant.
        if (needAnimate && animate)
            animateChanges();
    }

    private void animateChanges() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The selection count is saved only once an adapter exists; mActionMode being non-null
        // records whether the action mode was open.
        if (mAdapter != null)
            bundle.putInt(RESTORE_IC, mAdapter.getSelectedItemsCounter());
        bundle.putBoolean(RESTORE_CAB_OPENED, mActionMode != null);
        bundle.putInt(RESTORE_SORTING, currentSortID);
        bundle.putBoolean(RESTORE_SORTING_FAV_FIRST, favouriteFirst);
        bundle.putInt(RESTORE_SELECTED_TAG, tagSelector.getSelectedItemPosition());
        bundle.putString(RESTORE_SEARCH, searchString);
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Only changes the list; the adapter is not notified here, notifyDataSetChanged does that
     * separately.
     */
    public void notifyRecordingRemoved(AudioRegistration audioRegistration) {
        if (RecordingsListHelper.getRecords() != null)
            RecordingsListHelper.getRecords().remove(audioRegistration);
    }

    /**
     * Appends each new recording and then re-sorts with animation, which also notifies the
     * adapter; with no list held the additions are dropped.
     */
    public void notifyRecordingsAdded(ArrayList<AudioRegistration> registrations) {
        for (AudioRegistration audioFile : registrations) {
            if (RecordingsListHelper.getRecords() != null)
                RecordingsListHelper.getRecords().add(audioFile);
        }
        sortByItemID(currentSortID);
    }

    public void setFavouriteChangedListener(AudioRegistration.OnFavouriteChangedListener favouriteChangedListener) {
        this.tmpFavouriteChangedListener = favouriteChangedListener;
    }

    /**
     * Called with a tapped recording when no selection is in progress.
     */
    public interface OnRecordingSelectedListener {
        void onRecordingSelected(AudioRegistration clickedItem);
    }

    /**
     * A new callback is created per action mode because selectItem uses it to toggle the rename
     * item.
     */
    private void openActionMode() {
        actionModeCallback = new ActionModeCallback();
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }

    public void closeActionMode() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips inflation when the fragment is no longer attached, as getResources below would
        // need an activity.
        if (!isAdded())
            return;
        inflater.inflate(R.menu.registrations_menu, menu);

        final MenuItem selectedItem = menu.findItem(R.id.action_search);
        searchMenuItem = selectedItem;
        searchView = (SearchView) MenuItemCompat.getActionView(selectedItem);

        // The search view stays expanded inside its item and only filters live; submitting does
        // nothing extra.
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters through the adapter's Filter and is remembered for
                // state saving.
                searchString = newText;
                if (mAdapter != null)
                    mAdapter.getFilter().filter(newText);
                return false;
            }
        });

        selectedItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the search item to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restores the unfiltered data when search closes and rebuilds the menu so the
                // other items return. No adapter exists before a list has loaded.
                if (mAdapter != null) {
                    mAdapter.resetData();
                    mAdapter.notifyDataSetChanged();
                }
                ((RecordingsActivity) getActivity()).checkSlidingPanel();
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });
        // Because currentSortID is a menu item id, the matching sort entry can be checked
        // directly.
        MenuItem menuItem = menu.findItem(currentSortID);
        if (menuItem != null)
            menuItem.setChecked(true);

        menuItem = menu.findItem(R.id.favourite_first);
        if (menuItem != null)
            menuItem.setChecked(favouriteFirst);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The favourites toggle flips its own check and drives favouriteFirst; other items keep
        // their current check state here.
        if (item.getItemId() == R.id.favourite_first) {
            item.setChecked(!item.isChecked());
            favouriteFirst = item.isChecked();
        } else
            item.setChecked(item.isChecked());

        // Every selected item is passed on; only the three sort ids and favourite_first cause a
        // re-sort.
        sortByItemID(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    public void closeSearchMode() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);

            // Clearing the query with submit=true also pushes the empty text through the listener,
            // and resetData restores the unfiltered list.
            searchView.setQuery("", true);
            if (mAdapter != null)
                mAdapter.resetData();
        }
    }

    /**
     * Drives the multi-select toolbar; the tag spinner is collapsed while it is open and expanded
     * again when it closes.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private MenuItem renameItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Tools.collapse(tagSelector);
            mode.getMenuInflater().inflate(R.menu.registration_selection_menu, menu);
            renameItem = menu.findItem(R.id.action_play_rename);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the action menu is never refreshed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_registration_selecting_delete:

                    // Each deleted recording is reported to the activity; once all are done the
                    // mode is finished, which clears the selection in onDestroyActionMode.
                    AudioRegistration.deleteRecordings(mAdapter.getSelectedRecordings(), new AudioRegistration.OnMultipleDeletedListener() {
                        @Override
                        public void deleted(AudioRegistration audioFile) {
                            mRecordEditedListener.onRecordingDeleted(audioFile);
                        }

                        @Override
                        public void finished() {
                            mode.finish();
                        }
                    }, getActivity());

                    break;
                case R.id.action_registration_selecting_send:
                    sendRegistration();
                    break;
                case R.id.action_play_rename:
                    // Rename is only visible when exactly one recording is selected, so index 0 is
                    // that recording.
                    mAdapter.getSelectedRecordings().get(0).renameRecording(new AudioRegistration.OnRenamedListener() {
                        @Override
                        public void renamed() {
                            notifyDataSetChanged();
                        }
                    }, getActivity());
                    break;
                case R.id.action_tag:
                    AudioRegistration.attachTagsToList(mAdapter.getSelectedRecordings(), getActivity());
                    break;
                default:
                    break;
            }
            // Returns false for every item.
            return false;
        }

        /**
         * Collects content URIs for every selected recording in the full list, using the
         * FileProvider authority "<package name>.provider". Two or more go out as
         * ACTION_SEND_MULTIPLE; otherwise a single ACTION_SEND uses the first URI, which relies on
         * at least one selection, as the action mode is only open while the count is above zero.
         */
        private void sendRegistration() {
            ArrayList<Uri> uris = new ArrayList<>();

            for (AudioRegistration registration : RecordingsListHelper.getRecords()) {
                if (registration.isSelected()) {
                    uris.add(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(registration.getPath())));
                }
            }

            if (uris.size() > 1) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.chooser_title_send_multiple));
                sendIntent.setType("audio/*");
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(shareIntent);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.chooser_title_send));

                sendIntent.setType("audio/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                startActivity(shareIntent);
            }

        }

        /**
         * Clears selection flags and nulls both fields so the next selection opens a fresh action
         * mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.removeSelection();
            mActionMode = null;
            actionModeCallback = null;
            Tools.expand(tagSelector);
        }

        /**
         * Relies on renameItem having been set in onCreateActionMode.
         */
        public void setActionForSingleSelection(boolean b) {
            renameItem.setVisible(b);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(RecordingsListFragment.class.getCanonicalName(), "onDestroy");
        // apply writes asynchronously; onAttach reads these values back on the next attach.
        localSharedPreferences
                .edit()
                .putInt(RESTORE_SORTING, currentSortID)
                .putBoolean(RESTORE_SORTING_FAV_FIRST, favouriteFirst)
                .apply();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(RecordingsListFragment.class.getCanonicalName(), "onConfigChanged");
        // Margins are re-read so the padding matches the resources of the new configuration.
        int hMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int vMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        recyclerView.setPadding(hMargin, vMargin, hMargin, vMargin);
    }

    public void loadAudioRecordingsListForTag(long tagID) {
        // Runs on the thread pool, so it can overlap with the tag spinner loader and with earlier
        // load tasks.
        new LoadRegistrationListTask(tagID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A tag id of -1 means all recordings; any other value restricts the list to that tag.
     */
    private class LoadRegistrationListTask extends AsyncTask<Void, Void, Void> {
        private long tagID;

        public LoadRegistrationListTask(long tagID) {
            this.tagID = tagID;
        }

        @Override
        protected void onPreExecute() {
            Log.d("asd", "onPreExecute");
            // The list and empty view stay hidden behind the progress bar until a matching result
            // arrives.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... args) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Trace.beginSection("Recordings loading");
            }
            Log.d("asd", "doInBackground");
            if (isCancelled())
                return null;

            // Both branches receive the "FAVOURITES_REGISTRATION" preferences; only the tagged
            // branch also needs the context for its lookup.
            ArrayList<AudioRegistration> objects = tagID == -1 ? AudioRegistration.getAudioRegistrationArray(getActivity().getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE)) :
                    AudioRegistration.getAudioRegistrationArrayForTag(getActivity(), getActivity().getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE), tagID);

            // Published to the shared helper from the background thread; the UI only reads it in
            // onPostExecute.
            RecordingsListHelper.setRecords(objects);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Trace.endSection();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("asd", "onPostExecute");
            // Results for a tag that is no longer selected leave the UI untouched.
            if (tagID == RecordingsListHelper.getTagID()) {
                if (progress != null)
                    progress.setVisibility(View.GONE);
                if (recyclerView != null)
                    recyclerView.setVisibility(View.VISIBLE);
                if (emptyView != null)
                    emptyView.setVisibility(View.VISIBLE);

                // Sorted without notifying, because prepareAdapter below builds a new adapter on
                // the sorted list.
                sortByItemID(currentSortID, false);
                if (recyclerView != null)
                    prepareAdapter();

                // Re-applies a search restored from the bundle only if the options menu has
                // already been created; the query is then cleared so it runs once.
                if (tmpFilterQuery != null && searchMenuItem != null && searchView != null) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                    searchView.setQuery(tmpFilterQuery, true);
                    tmpFilterQuery = null;
                }
            }
        }
    }

    /**
     * Builds a new adapter over the helper's current list and wires clicks: a plain tap opens the
     * recording when nothing is selected, otherwise it toggles selection, while a long press
     * always toggles and so starts selection mode.
     */
    private void prepareAdapter() {
        mAdapter = new RecordingsAdapterRecyclerView(RecordingsListHelper.getRecords(), getActivity());
        mAdapter.setEmptyView(emptyView);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new RecordingsAdapterRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(AudioRegistration o, int position) {
                Log.d("selected rec", o.getName());

                if (mAdapter.getSelectedItemsCounter() == 0)
                    mRecordingSelectedListener.onRecordingSelected(o);
                else
                    selectItem(position);
            }
        });

        mAdapter.setOnLongItemClickListener(new RecordingsAdapterRecyclerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(AudioRegistration o, int position) {
                selectItem(position);
            }
        });

        mAdapter.setFavouriteChangedListener(tmpFavouriteChangedListener);
        mAdapter.setEmptyListener(emptyListener);
    }

    /**
     * The selected count drives the action mode: the first selection opens it with title "1
     * selected" and rename visible; a second gives "2 selected" and hides rename; reaching 0
     * closes the mode.
     */
    private void selectItem(int position) {
        mAdapter.toggleSelection(position);
        int itemsCount = mAdapter.getSelectedItemsCounter();
        if (itemsCount > 0 && mActionMode == null)
            openActionMode();
        else if (itemsCount == 0 && mActionMode != null) {
            closeActionMode();
        }
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(itemsCount) + " " + getResources().getString(R.string.selected));
        if (actionModeCallback != null)
            actionModeCallback.setActionForSingleSelection(itemsCount == 1);
    }

    /**
     * Reloads the tag list and always returns the spinner to position 0. With keepTagSelection
     * false the resulting selection is swallowed; with true it is handled and loads recordings for
     * the row at position 0.
     */
    public void requeryTagsSpinner(boolean keepTagSelection) {
        if (!keepTagSelection)
            tagSelectorFirstLoad = true;
        LoadTagSpinner loadTagSpinner = new LoadTagSpinner(getActivity(), tagSelector, 0);
        loadTagSpinner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static, so it holds only the context and spinner it is given, not the fragment.
     */
    private static class LoadTagSpinner extends AsyncTask<Void, Void, Cursor> {
        private int positionToGo = 0;
        private Context context;
        private Spinner spinner;

        LoadTagSpinner(Context context, Spinner spinner, int positionToGo) {
            this.context = context;
            this.spinner = spinner;
            this.positionToGo = positionToGo;
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            // A one-row cursor with the same columns as the tags table is put first, giving
            // position 0 an id of -1, which LoadRegistrationListTask reads as all recordings.
            MatrixCursor allTagsRow = new MatrixCursor(new String[]{"_id", "name", "color"});
            allTagsRow.addRow(new Object[]{-1, context.getString(R.string.tag_all), "white"});
            // MergeCursor concatenates the rows, so database tags follow the "all" row.
            return new MergeCursor(new Cursor[]{allTagsRow, ARDatabaseHelper.getTags(context)});
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (spinner != null) {
                // The previous adapter's cursor is closed once the new adapter replaces it.
                SpinnerAdapter previous = spinner.getAdapter();
                // The new adapter is installed before the old cursor is closed, so the spinner
                // never holds a closed cursor.
                spinner.setAdapter(new TagsSpinnerAdapter(context, cursor));
                if (previous instanceof TagsSpinnerAdapter)
                    ((TagsSpinnerAdapter) previous).getCursor().close();
                // This selection is the callback that tagSelectorFirstLoad decides whether to
                // swallow.
                spinner.setSelection(positionToGo, true);
            }
        }
    }

    /**
     * Favourites first when enabled, then longest first.
     */
    private class DurationComparator implements Comparator<AudioRegistration> {
        private final boolean favouriteFirst;

        public DurationComparator(boolean favouriteFirst) {
            this.favouriteFirst = favouriteFirst;
        }

        @Override
        public int compare(AudioRegistration o1, AudioRegistration o2) {
            int i = 0;

            if (favouriteFirst)
                i = 0 - (o1.isFavourite() ? 1 : 0) + (o2.isFavourite() ? 1 : 0);
            if (i == 0) {
                // Subtracting o2 from o1 puts longer durations first, for example 90 and 30 give
                // -60, so 90 comes first.
                return o2.getDuration() - o1.getDuration();
            }
            return i;
        }
    }

    /**
     * Favourites first when enabled, then newest first by date.
     */
    private class DateComparator implements Comparator<AudioRegistration> {
        private final boolean favouriteFirst;

        public DateComparator(boolean favouriteFirst) {
            this.favouriteFirst = favouriteFirst;
        }

        @Override
        public int compare(AudioRegistration lhs, AudioRegistration rhs) {
            int i = 0;
            if (favouriteFirst)
                i = 0 - (lhs.isFavourite() ? 1 : 0) + (rhs.isFavourite() ? 1 : 0);
            if (i == 0) {
                // Compares explicitly instead of subtracting: an older lhs returns 1 so it moves
                // after rhs, and equal dates return 0.
                if (lhs.getDate() == rhs.getDate()) {
                    return 0;
                } else return lhs.getDate() < rhs.getDate() ? 1 : -1;
            } else {
                return i;
            }
        }
    }

    /**
     * Favourites first when enabled, then names in ascending order ignoring case.
     */
    private class NameComparator implements Comparator<AudioRegistration> {
        private final boolean favouriteFirst;

        public NameComparator(boolean favouriteFirst) {
            this.favouriteFirst = favouriteFirst;
        }

        @Override
        public int compare(AudioRegistration o1, AudioRegistration o2) {
            int i = 0;
            if (favouriteFirst)
                i = 0 - (o1.isFavourite() ? 1 : 0) + (o2.isFavourite() ? 1 : 0);
            if (i == 0) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return i;
        }
    }

    /**
     * The snackbar stays until dismissed or its Edit action is pressed, which opens the Settings
     * activity.
     */
    public void showMp3AsDefaultAdvice() {
        Snackbar.make(coordinatorLayout, R.string.mp3_use_ask, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Settings.class);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
