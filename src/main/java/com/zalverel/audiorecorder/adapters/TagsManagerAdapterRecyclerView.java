/*
 * RecyclerView adapter that hands view creation and binding to a wrapped CursorAdapter over tag
 * rows with _id, name and color columns. The first constructor counts recordings per tag once, up
 * front, by querying each tag's ID. Binding then shows that count and paints the card in the tag
 * colour, and clicks report the tag's ID, name and colour, or its ID and count for delete.
 * updateData swaps in a fresh tags cursor but does not recount, so the counts date from
 * construction.
 */
package com.zalverel.audiorecorder.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class TagsManagerAdapterRecyclerView extends RecyclerView.Adapter<TagsManagerAdapterRecyclerView.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View view;

        public ViewHolder(View v) {
            super(v);

            view = v;
        }
    }

    CursorAdapter mCursorAdapter;
    Context mContext;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onLongItemClickListener;
    /**
     * Recording count per tag ID, filled only by the first constructor. Tags added later have no
     * entry.
     */
    private Map<Integer, Integer> recsInTagCounts;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnLongItemClickListener(OnItemLongClickListener onLongItemClickListener) {
        this.onLongItemClickListener = onLongItemClickListener;
    }

    /**
     * CursorAdapter.changeCursor closes the previous cursor, so the returned cursor stays owned by
     * the adapter. Callers should not close it.
     */
    public Cursor updateData(Context context) {
        Cursor cursor = ARDatabaseHelper.getTags(context);
        mCursorAdapter.changeCursor(cursor);
        notifyDataSetChanged();
        return cursor;
    }

    public TagsManagerAdapterRecyclerView(Context context, Cursor c) {
        mContext = context;
        setHasStableIds(true);

        recsInTagCounts = new HashMap<>();
        // Moves the given cursor past its last row. onBindViewHolder positions it explicitly
        // before each bind, so this does not affect display.
        while (c.moveToNext()) {
            int ID = c.getInt(c.getColumnIndexOrThrow("_id"));
            Cursor records = ARDatabaseHelper.getRecordsByTag(context, ID);
            int assignedRecordings = records.getCount();
            // Each per-tag cursor is closed right after its count is read, so only the tag cursor
            // stays open.
            records.close();
            recsInTagCounts.put(ID, assignedRecordings);
        }

        mCursorAdapter = new CursorAdapter(mContext, c, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.tag_model, parent, false);
            }

            @Override
            public void bindView(View view, final Context context, Cursor cursor) {
                final int ID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // Color.parseColor throws IllegalArgumentException if the stored string is not a
                // colour it recognises, such as "#RRGGBB".
                final int color = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));

                TextView _name = view.findViewById(R.id.tag_name);
                _name.setText(name);

                Integer numberOfRec = recsInTagCounts.get(ID);
                // Tags with no entry in the map, such as ones created after construction, show a
                // count of 0.
                if (numberOfRec == null) numberOfRec = 0;

                ((TextView) view.findViewById(R.id.tag_record_assigned)).setText(context.getString(R.string.tag_assigned_rec_placeholder, numberOfRec));

                CardView cardView = view.findViewById(R.id.tag_main);
                cardView.setCardBackgroundColor(color);

                view.findViewById(R.id.tag_main).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemClick(ID, name, color);
                    }
                });

                // numberOfRec is reassigned above, so a final copy is needed for the anonymous
                // listener to capture it.
                final Integer finalNumberOfRec = numberOfRec;
                view.findViewById(R.id.delete_tag).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete taps also go through onItemClickListener, via its onDeleteClick
                        // method.
                        if (onItemClickListener != null) {
                            onItemClickListener.onDeleteClick(ID, finalNumberOfRec);
                        }
                    }
                });
            }
        };
    }

    /**
     * Uses a ready-made CursorAdapter. It leaves recsInTagCounts null and does not enable stable
     * ids.
     */
    public TagsManagerAdapterRecyclerView(Context mContext, CursorAdapter cursorAdapter) {
        this.mCursorAdapter = cursorAdapter;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return mCursorAdapter.getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bindView reads the cursor's current row, so the cursor must be moved to the position
        // first.
        mCursorAdapter.getCursor().moveToPosition(position);
        mCursorAdapter.bindView(holder.itemView, mContext, mCursorAdapter.getCursor());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent);
        return new ViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they stay stable only while rows do not shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder created for one position is never
        // reused for another.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(int ID, String tagName, int tagColor);
        void onDeleteClick(int ID, int recordCount);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int tagId);
    }
}
