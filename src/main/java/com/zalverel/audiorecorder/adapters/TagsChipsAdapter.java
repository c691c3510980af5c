/*
 * Shows each RecordTag as a chip, with its name in a text view and its colour applied to an
 * indicator image through Tools.changeColor. Row views are reused through convertView, and a
 * ViewHolder stored in the view's tag saves repeating the findViewById lookups.
 */
package com.zalverel.audiorecorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.model.RecordTag;
import com.zalverel.audiorecorder.utils.Tools;

import java.util.List;

/**
 * This adapter is used to show a list of tags as chips
 */
public class TagsChipsAdapter extends ArrayAdapter<RecordTag> {
    /**
     * Overwritten on each getView call, so it holds only the holder for the row most recently
     * built. It is not shared state between rows.
     */
    private ViewHolder viewHolder;

    public TagsChipsAdapter(Context context, List<RecordTag> recordTags) {
        super(context, R.layout.tag_chips_model, recordTags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is inflated with a null parent, so layout parameters declared on the
            // layout's root are not applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tag_chips_model, null);
            viewHolder = new ViewHolder();
            viewHolder.tagName = convertView.findViewById(R.id.tag_title);
            viewHolder.tagColor = convertView.findViewById(R.id.tag_color_indicator);
            convertView.setTag(viewHolder);
        } else {
            // A reused row already carries its holder in its tag, set when the row was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        RecordTag tag = getItem(position);

        viewHolder.tagName.setText(tag.getName());

        Tools.changeColor(viewHolder.tagColor, tag.getColor());

        return convertView;
    }

    static class ViewHolder {
        TextView tagName;
        ImageView tagColor;
    }
}
