/*
 * Shows recordings as cards in a RecyclerView, with a case-insensitive name filter,
 * multi-selection, favourite toggling and an empty-view switch. Two list references are kept:
 * mOriginalRegistrations is the full list given to the constructor, and mDataset is the list being
 * shown. They point to the same object until the filter publishes a narrower list. Binding reads
 * mDataset by position and passes card clicks, long clicks and favourite changes to listeners set
 * from outside. An observer registered in the constructor rechecks emptiness after full-change,
 * insert and remove notifications.
 */
package com.zalverel.audiorecorder.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.model.AudioRegistration;

import java.util.ArrayList;
import java.util.List;

public class RecordingsAdapterRecyclerView extends RecyclerView.Adapter<RecordingsAdapterRecyclerView.ViewHolder> implements Filterable {
    /**
     * The list being shown. It is the same object as mOriginalRegistrations until publishResults
     * swaps in a filtered list, and resetData points it back.
     */
    private ArrayList<AudioRegistration> mDataset;
    /**
     * The full list, held by reference rather than copied, so the caller's list and this adapter
     * share changes. Filtering always reads from it.
     */
    private ArrayList<AudioRegistration> mOriginalRegistrations;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onLongItemClickListener;
    private AudioRegistration.OnFavouriteChangedListener favouriteChangedListener;

    private final Context context;

    /**
     * Count of selected items as tallied by toggleSelection. It is not recomputed from the items,
     * so any value passed to setSelectedItemsCounter must match their selected flags.
     */
    private int selectedItemsCounter;

    private RegistrationFilter registrationFilter;

    private EmptyListener emptyListener;
    private View emptyView;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnLongItemClickListener(OnItemLongClickListener onLongItemClickListener) {
        this.onLongItemClickListener = onLongItemClickListener;
    }

    public void setSelectedItemsCounter(int selectedItemsCounter) {
        this.selectedItemsCounter = selectedItemsCounter;
    }

    public void setFavouriteChangedListener(AudioRegistration.OnFavouriteChangedListener favouriteChangedListener) {
        this.favouriteChangedListener = favouriteChangedListener;
    }

    /**
     * Inserts only into the shown list, so while a filter is active the full list does not get the
     * item. Position must be within 0..size or ArrayList throws IndexOutOfBoundsException.
     */
    public void add(int position, AudioRegistration item) {
        mDataset.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(AudioRegistration item) {
        // If the item is not in the shown list, indexOf returns -1 and remove throws. While a
        // filter shows part of the list, the item also leaves the full list.
        int position = mDataset.indexOf(item);
        mDataset.remove(position);
        // Reference comparison. When no filter is active both fields hold one list, so the item is
        // already gone, and a second remove would drop another equal entry if one exists.
        if (mDataset != mOriginalRegistrations)
            mOriginalRegistrations.remove(item);
        // Notifying after both removals lets the observer's checkIfEmpty see the final count.
        notifyItemRemoved(position);
    }

    public RecordingsAdapterRecyclerView(ArrayList<AudioRegistration> myDataset, Context context) {
        mDataset = myDataset;
        this.mOriginalRegistrations = myDataset;
        selectedItemsCounter = 0;
        this.context = context;
        // Item ids come from getItemId, which uses the item's hashCode, so ids follow the item and
        // not its position when a filter reorders what is shown.
        this.setHasStableIds(true);
        // Java runs field initializers before the constructor body, so observer is already
        // assigned here even though it is declared further down.
        this.registerAdapterDataObserver(observer);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.registration_model, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The click listeners below ask the holder for its current position, which follows
        // insertions and removals made since this bind.
        final AudioRegistration record = mDataset.get(position);

        holder.txtTitle.setText(record.getName());
        holder.txtDate.setText(record.getDateString());
        holder.txtDuration.setText(record.getDurationString());

        holder.favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both this line and the next read the old favourite value, so the icon takes the
                // new state before the record is updated. Swapping them would show the old state.
                holder.favIcon.setSelected(!record.isFavourite());
                // The new flag is passed the private "FAVOURITES_REGISTRATION" preferences so the
                // record can persist it.
                record.setFavourite(!record.isFavourite(), context.getSharedPreferences("FAVOURITES_REGISTRATION", Context.MODE_PRIVATE));

                if (favouriteChangedListener != null)
                    favouriteChangedListener.favouriteChanged();
            }
        });

        // Set on every bind because recycled holders keep the icon state of the item they showed
        // before.
        holder.favIcon.setSelected(record.isFavourite());

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the holder's current place, or
                    // RecyclerView.NO_POSITION (-1) if the item has been removed but not yet laid
                    // out.
                    onItemClickListener.onItemClick(record, holder.getAdapterPosition());
                }
            }
        });

        holder.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongItemClickListener != null) {
                    onLongItemClickListener.onItemLongClick(record, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the card's click listener does not
                // also fire when the finger lifts.
                return true;
            }
        });

        // The background is set in both cases because a recycled card would otherwise keep the
        // selection colour of its previous item.
        int selectedColor = (record.isSelected()) ? ContextCompat.getColor(context, R.color.selection_color) : Color.WHITE;
        holder.card.setCardBackgroundColor(selectedColor);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public int getSelectedItemsCounter() {
        return selectedItemsCounter;
    }

    // Holds the views of one recording card
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtDate, txtDuration;
        public ImageView favIcon;
        public CardView card;

        public ViewHolder(View v) {
            super(v);
            txtTitle = v.findViewById(R.id.recorded_registration_model_name);
            txtDate = v.findViewById(R.id.recorded_registration_model_date);
            txtDuration = v.findViewById(R.id.recorded_registration_model_duration);
            favIcon = v.findViewById(R.id.recorded_registration_model_image);
            card = v.findViewById(R.id.registration_model_main);
        }
    }

    /**
     * Created lazily once and reused, so successive filter requests share one Filter instance.
     */
    @Override
    public Filter getFilter() {
        if (registrationFilter == null) {
            registrationFilter = new RegistrationFilter();
        }
        return registrationFilter;
    }

    /**
     * Only switches the reference back to the full list. No notify call is made, so the caller
     * must notify for the change to appear.
     */
    public void resetData() {
        mDataset = mOriginalRegistrations;
    }

    /**
     * Position indexes the shown list. Example: selecting two items and then deselecting one
     * leaves the counter at 1. notifyDataSetChanged rebinds every card, so colours update and the
     * observer rechecks emptiness.
     */
    public void toggleSelection(int position) {
        boolean select = !mDataset.get(position).isSelected();
        mDataset.get(position).setSelected(select);

        if (select) {
            selectedItemsCounter++;
        } else {
            selectedItemsCounter--;
        }

        notifyDataSetChanged();
    }

    public void removeSelection() {
        // Goes through the full list, so items that a filter hides are cleared too.
        for (AudioRegistration itm : mOriginalRegistrations) {
            if (itm.isSelected()) {
                itm.setSelected(false);
            }
        }

        selectedItemsCounter = 0;

        notifyDataSetChanged();
    }

    /**
     * Scans only the shown list. While a filter hides some selected items, they are left out here
     * even though selectedItemsCounter still counts them.
     */
    public ArrayList<AudioRegistration> getSelectedRecordings() {
        ArrayList<AudioRegistration> selected = new ArrayList<>();
        for (AudioRegistration itm : mDataset) {
            if (itm.isSelected()) {
                selected.add(itm);
            }
        }
        return selected;
    }

    @Override
    public long getItemId(int position) {
        return mDataset.get(position).hashCode();
    }

    public interface OnItemClickListener {
        void onItemClick(AudioRegistration item, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(AudioRegistration item, int position);
    }

    public interface EmptyListener {
        void empty(boolean checkEmptiness);
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so mDataset is replaced only on the UI thread.
     */
    private class RegistrationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // An empty or null query returns the full list object itself. After publishing,
            // mDataset and mOriginalRegistrations are the same reference again, which remove and
            // resetData rely on.
            if (charSequence == null || charSequence.length() == 0) {
                results.values = mOriginalRegistrations;
                results.count = mOriginalRegistrations.size();
            } else {
                List<AudioRegistration> nRegistrationList = new ArrayList<AudioRegistration>();
                for (AudioRegistration r : mOriginalRegistrations) {
                    // This is a case-insensitive substring match. Example: the query "rec" becomes
                    // "REC" and matches "Meeting Record" via "MEETING RECORD".
                    if (r.getName().toUpperCase().contains(charSequence.toString().toUpperCase())) {
                        nRegistrationList.add(r);
                    }
                }
                results.values = nRegistrationList;
                results.count = nRegistrationList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Both branches of performFiltering put an ArrayList in values, which makes this cast
            // hold.
            mDataset = (ArrayList<AudioRegistration>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    /**
     * Does nothing until setEmptyView is called. The listener is called only when the list is
     * empty, and always with true.
     */
    private void checkIfEmpty() {
        if (emptyView != null) {
            final boolean emptyViewVisible = getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
            if (emptyViewVisible && emptyListener != null)
                emptyListener.empty(true);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Checking at once makes the empty view match the current count without waiting for the
        // next data change.
        checkIfEmpty();
    }

    public void setEmptyListener(EmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }
}
