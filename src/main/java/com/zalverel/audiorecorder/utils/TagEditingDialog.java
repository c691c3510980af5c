/*
 * Shows a dialog for creating or editing a tag with a name field and a sixteen-colour palette,
 * then reports the tag ID, chosen colour and trimmed name to a listener when OK is pressed. The
 * host sets the ID, colour, name, edit mode and listener before showing it; onCreateDialog reads
 * them to fill the view and pick the title, and onSaveInstanceState keeps the ID, colour and mode
 * across recreation. The OK button stays disabled while the trimmed name is empty, and the text
 * watcher and the Enter or Done key both respect that state.
 */
package com.zalverel.audiorecorder.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.fourmob.colorpicker.ColorPickerPalette;
import com.fourmob.colorpicker.ColorPickerSwatch;

public class TagEditingDialog extends DialogFragment {

    public interface OnConfirmTag{
        void confirm(int id, int color, String name);
    }

    private OnConfirmTag mListener;
    private EditText mEditText;
    private ColorPickerPalette mPickerPalette;
    private boolean editMode;
    private String tagName;

    /**
     * Sixteen colours, filling the four-by-four grid set up by the palette init call below.
     */
    private int[] colors = {
            Color.parseColor("#F44336"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#AB47BC"),
            Color.parseColor("#B39DDB"),
            Color.parseColor("#7986CB"),
            Color.parseColor("#42A5F5"),
            Color.parseColor("#29B6F6"),
            Color.parseColor("#26C6DA"),
            Color.parseColor("#64FFDA"),
            Color.parseColor("#00E676"),
            Color.parseColor("#4CAF50"),
            Color.parseColor("#EEFF41"),
            Color.parseColor("#FFEA00"),
            Color.parseColor("#90A4AE"),
            Color.parseColor("#EEEEEE"),
            Color.parseColor("#A1887F")
    };

    /**
     * Remains -1 unless setTagID is called, and is reported unchanged to the listener.
     */
    private int tagID = -1;
    /**
     * The default matches the first palette colour, so a new tag starts with that swatch selected.
     */
    private int selectedColor = Color.parseColor("#F44336");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a recreation the values set before the first show come back from the saved state;
        // the name comes back with the text field's own state, and the host sets the listener.
        if (savedInstanceState != null) {
            tagID = savedInstanceState.getInt("tagID");
            selectedColor = savedInstanceState.getInt("selectedColor");
            editMode = savedInstanceState.getBoolean("editMode");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null){
                    // The name is trimmed, so leading or trailing spaces typed in the field never
                    // reach the listener.
                    mListener.confirm(tagID, selectedColor, mEditText.getText().toString().trim());
                }
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.fragment_edit_tag, null);

        builder.setView(view);

        mEditText = view.findViewById(R.id.tag_name);
        // The text is set before the text watcher is attached below, so this initial value does
        // not trigger it; the posted task sets the button state for it instead.
        mEditText.setText(tagName);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // AlertDialog creates its buttons only when it is shown, so the initial enabled state is
        // applied in a task posted to run after the dialog exists. For example, editing a tag
        // named "Work" leaves OK enabled, while a new tag with no name starts with it disabled.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(mEditText.getText() != null
                                && !mEditText.getText().toString().trim().equals(""));
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done submits through the OK button, only while it is enabled, so an
                // empty name is still blocked.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE)
                        && ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()){
                    ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                // Returning false leaves the key event to the field's default handling as well.
                return false;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text can change while no dialog is attached, and there is then no button to
                // update.
                if (getDialog() == null){
                    return;
                }
                ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(mEditText.getText() != null
                        && !mEditText.getText().toString().trim().equals(""));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPickerPalette = view.findViewById(R.id.color_palette);
        mPickerPalette.init(4, 4, new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // Picking the already selected colour is ignored; any other choice redraws the
                // palette so the selection mark moves to the new swatch.
                if (color != selectedColor){
                    selectedColor = color;
                    mPickerPalette.drawPalette(colors, selectedColor);
                }
            }
        });
        // Draws the palette once with the selection coming from the setter, the saved state or the
        // default.
        mPickerPalette.drawPalette(colors, selectedColor);

        if (editMode){
            builder.setTitle(getActivity().getString(R.string.tag_edit_title));
        }else {
            builder.setTitle(getActivity().getString(R.string.tag_new_title));
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tagID", tagID);
        outState.putInt("selectedColor", selectedColor);
        outState.putBoolean("editMode", editMode);
    }

    public void setOnConfirm(OnConfirmTag mListener) {
        this.mListener = mListener;
    }

    /**
     * The colour is compared with palette entries when drawn, so a value outside the sixteen
     * colours leaves no swatch marked as selected.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setTagID(int tagID) {
        this.tagID = tagID;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
