/*
 * CursorAdapter for choosing a tag from rows with _id, name and color columns. The drop-down rows
 * go through CursorAdapter's newView and bindView, inflating tag_chooser_model and showing the tag
 * name with its colour on an indicator image. The view shown in the closed state comes from
 * getView instead, and is a plain single-line white TextView with the name.
 */
package com.zalverel.audiorecorder.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.utils.Tools;

public class TagsSpinnerAdapter extends CursorAdapter {
    OnTagInteraction onTagInteraction;
    Context context;

    public interface OnTagInteraction {
        void selected(int id, String tagName, int tagColor);
    }

    public TagsSpinnerAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context = context;
    }

    public void setOnTagInteraction(OnTagInteraction onTagInteraction) {
        this.onTagInteraction = onTagInteraction;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.tag_chooser_model, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The value is not kept. The call still requires an _id column, because
        // getColumnIndexOrThrow throws IllegalArgumentException when one is missing.
        cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        // Color.parseColor throws IllegalArgumentException for colour strings it cannot parse.
        final int color = Color.parseColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));

        TextView _name = view.findViewById(R.id.tag_title);
        _name.setText(name);

        ImageView _image = view.findViewById(R.id.tag_color_indicator);
        Tools.changeColor(_image, color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new TextView each time, ignoring convertView; the name is read at position.
        TextView view = new TextView(context);
        // Moves the shared cursor, and the new position persists after this call.
        getCursor().moveToPosition(position);
        String name = getCursor().getString(getCursor().getColumnIndexOrThrow("name"));
        view.setText(name);
        view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // Set after setTextAppearance because the appearance style also sets a text colour, which
        // would otherwise replace the white.
        view.setTextColor(Color.WHITE);
        // Left padding is 16dp and bottom padding is 8dp, converted to pixels for the screen
        // density.
        view.setPadding(Tools.convertDip2Pixels(context, 16), 0, 0, Tools.convertDip2Pixels(context, 8));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    /**
     * Recolours the ImageView's background in place when it is a ShapeDrawable or
     * GradientDrawable. Any other background type is left unchanged.
     */
    private void changeColor(ImageView v, int color) {
        Drawable bg = v.getBackground();
        if (bg instanceof ShapeDrawable) {
            ((ShapeDrawable) bg).getPaint().setColor(color);
        } else if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(color);
        }
    }
}
