/*
 * Lets the user attach and detach tags on one recording, on a group of recordings, or on a tag
 * list with no recordings, and then writes or reports the changes. The initialize methods fill an
 * original set of fully attached tags and, for a group, an original set of tags on only some
 * recordings; each original set is copied into a final set. Checkbox clicks change only the final
 * sets, which are kept in the saved state. On OK the final and original sets are turned into added
 * and removed tags in place; these are written to each recording and passed to the listener.
 */
package com.zalverel.audiorecorder.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.activity.RecordActivity;
import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.adapters.TagsManagerAdapterRecyclerView;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.model.RecordTag;
import com.zalverel.audiorecorder.uimodels.CheckBoxTriStates;

import java.util.ArrayList;
import java.util.HashSet;

public class TagsAttacherDialog extends DialogFragment {
    private TagsAdderListener tagsAdderListener;
    private TagsManagerAdapterRecyclerView mAdapterRV;
    private RecyclerView tagList;
    private View emptyView;
    private Cursor allTags;


    //the initial set of tags attached to the record/records
    private HashSet<RecordTag> attachedTagsIDOriginal=new HashSet<>();
    //the ongoing set of tags attached (changed, by adding or removing tags)
    private HashSet<RecordTag> attachedTagsIDFinal=new HashSet<>();

    //tags attached to some of the records but not to all of them, 3 state treatments
    private HashSet<RecordTag> attachedTagsIDIndeterminateOriginal=new HashSet<>();
    private HashSet<RecordTag> attachedTagsIDIndeterminateFinal=new HashSet<>();

    /**
     * Null when the dialog was set up from a plain tag list; OK then only tells the listener and
     * writes nothing to the database.
     */
    private ArrayList<AudioRegistration> recordsToAttach;

    /**
     * One recording has no partial tags, so the two indeterminate sets stay empty and each tag
     * starts checked or unchecked.
     */
    public void initialize(AudioRegistration recordToAttachTo) {
    recordsToAttach =new ArrayList<>();
    recordsToAttach.add(recordToAttachTo);
        loadAttachedTagsToRecord(recordToAttachTo);

    }

    /**
     * Takes tags picked earlier as the starting state; the copy keeps later edits out of the
     * caller's list.
     */
    public void initialize( ArrayList<RecordTag> previousTagSet){
        recordsToAttach=null;
        attachedTagsIDOriginal=new HashSet<>(previousTagSet);
        attachedTagsIDFinal.addAll(attachedTagsIDOriginal);

    }

    /**
     * The list is copied so later changes to the caller's list don't change which recordings OK
     * writes to.
     */
    public void initializeRecordsSet(ArrayList<AudioRegistration> recordsToAttach){
        this.recordsToAttach=new ArrayList<>();
        this.recordsToAttach.addAll(recordsToAttach);
        loadAttachedTagsToRecords(recordsToAttach);
    }
    /**
     * Reads every tag row for the recording by name into the original set, then copies it into the
     * final set. The query uses getActivity(), so it needs the host activity's context.
     */
    private void loadAttachedTagsToRecord(AudioRegistration recordToAttachTo){
        Cursor tagsCursor = ARDatabaseHelper.getTagsForRecord(getActivity(), recordToAttachTo.getName());
        tagsCursor.moveToFirst();
        attachedTagsIDOriginal =new HashSet<>();
        while(!tagsCursor.isAfterLast()) {
            attachedTagsIDOriginal.add(new RecordTag(tagsCursor));
            tagsCursor.moveToNext();
        }
        tagsCursor.close();
        attachedTagsIDFinal.addAll( attachedTagsIDOriginal);

    }
    /**
     * Each cursor row is one tag with a "count" column: the number of chosen recordings that carry
     * it.
     */
    private void loadAttachedTagsToRecords(ArrayList<AudioRegistration> recordsToAttach){
        Cursor tagsCursor = ARDatabaseHelper.getTagsForRecords(getActivity(), recordsToAttach);
        tagsCursor.moveToFirst();
        attachedTagsIDOriginal =new HashSet<>();
        attachedTagsIDIndeterminateOriginal=new HashSet<>();
        Log.d("Asd",DatabaseUtils.dumpCursorToString(tagsCursor));
        while(!tagsCursor.isAfterLast()) {
            int timesAttachedToSet=tagsCursor.getInt(tagsCursor.getColumnIndexOrThrow("count"));
            // With 3 recordings, a tag on all 3 goes to the fully attached set and starts checked.
            // A tag on 2 of them goes to the indeterminate set and starts in the third, mixed
            // state.
            if(timesAttachedToSet>=recordsToAttach.size())
                attachedTagsIDOriginal.add(new RecordTag(tagsCursor));
            else
                attachedTagsIDIndeterminateOriginal.add(new RecordTag(tagsCursor));
            tagsCursor.moveToNext();
        }
        tagsCursor.close();
        attachedTagsIDFinal.addAll( attachedTagsIDOriginal);
        attachedTagsIDIndeterminateFinal.addAll(attachedTagsIDIndeterminateOriginal);
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Restores the four tag sets and the recordings from the keys written in
        // onSaveInstanceState. Choices made before a rotation are kept, and the originals still
        // describe the database as it was at the start.
        if(savedInstanceState!=null){
            recordsToAttach= (ArrayList<AudioRegistration>) savedInstanceState.getSerializable("records");
            attachedTagsIDFinal=(HashSet<RecordTag>) savedInstanceState.getSerializable("atf");
            attachedTagsIDOriginal=(HashSet<RecordTag>) savedInstanceState.getSerializable("ato");
            attachedTagsIDIndeterminateFinal=(HashSet<RecordTag>) savedInstanceState.getSerializable("atif");
            attachedTagsIDIndeterminateOriginal=(HashSet<RecordTag>) savedInstanceState.getSerializable("atio");

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getDialog().cancel();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Builds a log line from the tag IDs in the four sets, separated by "; ".
                String trace="";
                for (RecordTag recTag: attachedTagsIDFinal
                        ) {
                     trace+=recTag.getId()+" ";
                }

                trace+="; ";
                for (RecordTag recTag: attachedTagsIDOriginal
                        ) {
                    trace+=recTag.getId()+" ";
                }

                trace+="; ";
                for (RecordTag recTag: attachedTagsIDIndeterminateOriginal
                        ) {
                    trace+=recTag.getId()+" ";
                }
                trace+="; ";
                for (RecordTag recTag: attachedTagsIDIndeterminateFinal
                        ) {
                    trace+=recTag.getId()+" ";
                }
                // Turns the sets into differences in place. A copy of the final set is needed
                // because the final set is already cut down when the original set is reduced.
                // Example: original {1,2}, final {2,3}: final becomes the added tags {3} and
                // original becomes the removed tags {1}. Without the copy, original minus {3}
                // would stay {1,2}, and tag 2 would be detached although it is still checked.
                ArrayList<RecordTag> temp=new ArrayList<>();
                temp.addAll( attachedTagsIDFinal);
                attachedTagsIDFinal.removeAll(attachedTagsIDOriginal);
                attachedTagsIDOriginal.removeAll(temp);
                // What is left is the mixed tags the user clicked (so they left the indeterminate
                // final set) and ended unchecked (so they are not in the final set). Mixed tags
                // that were never touched stay as they are on each recording.
                attachedTagsIDIndeterminateOriginal.removeAll(attachedTagsIDIndeterminateFinal);
                attachedTagsIDIndeterminateOriginal.removeAll(attachedTagsIDFinal);
                if (recordsToAttach!=null) {
                    // For a single recording the indeterminate sets are empty, so only added and
                    // removed tags are written.
                    if (recordsToAttach.size() == 1) {
                        trace+=" a";
                        for (RecordTag tag : attachedTagsIDFinal
                                ) {
                            trace+=tag.getId()+" ";
                            ARDatabaseHelper.attachTagTo(getActivity(), recordsToAttach.get(0).getName(), tag.getId());
                        }
                        trace+=" d";
                        for (RecordTag tag : attachedTagsIDOriginal
                                ) {
                            trace+=tag.getId()+" ";
                            ARDatabaseHelper.detachTagTo(getActivity(), recordsToAttach.get(0).getName(), tag.getId());
                        }
                        Log.d("TagsAttacher", trace);
                    } else {
                        // Each recording gets every added tag, and loses every removed tag and
                        // every cleared mixed tag.
                        for (AudioRegistration record : recordsToAttach) {
                            trace+=" a";
                            for (RecordTag tag : attachedTagsIDFinal
                                    ) {
                                trace+=tag.getId()+" ";
                                ARDatabaseHelper.attachTagTo(getActivity(), record.getName(), tag.getId());
                            }
                            trace+=" d";
                            for (RecordTag tag : attachedTagsIDOriginal
                                    ) {
                                trace+=tag.getId()+" ";
                                ARDatabaseHelper.detachTagTo(getActivity(), record.getName(), tag.getId());
                            }
                            for (RecordTag tag : attachedTagsIDIndeterminateOriginal
                                    ) {
                                trace+=tag.getId()+" ";
                                ARDatabaseHelper.detachTagTo(getActivity(), record.getName(), tag.getId());
                            }

                        }
                        Log.d("TagsAttacher", trace);
                        // Cleared mixed tags were detached from every record, so they are removed
                        // tags too.
                        attachedTagsIDOriginal.addAll(attachedTagsIDIndeterminateOriginal);
                    }
                }
                // The listener gets the fields themselves, now holding the added and removed tags
                // instead of the full tag states.
                if(  tagsAdderListener!=null)
                     tagsAdderListener.newAttachedTags( attachedTagsIDFinal);
                if(  tagsAdderListener!=null)
                     tagsAdderListener.deAttachedTags( attachedTagsIDOriginal);
            }
        });
        View view=getActivity().getLayoutInflater().inflate(R.layout.tag_attacher_layout,null);
        //Tag creation and Tag list
        Button createTagBtn=view.findViewById(R.id.tag_new);
        emptyView=view.findViewById(R.id.empty_view);
        // Stores the new tag, tells the host activity if it is one of the two known types so its
        // own tag views refresh, then reloads this list.
        final TagEditingDialog.OnConfirmTag onTagCreated = new TagEditingDialog.OnConfirmTag() {
            @Override
            public void confirm(int oldID, int newColor, String newName) {
                ARDatabaseHelper.insertTag(getActivity(),newName,newColor);
                if (getActivity() instanceof RecordingsActivity){
                    ((RecordingsActivity) getActivity()).requeryTagsSpinner(false);
                }
                else if(getActivity() instanceof RecordActivity)
                    ((RecordActivity)getActivity()).notifyTagsAdded();
                updateTagList();
            }
        };
        createTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagEditingDialog newTagFragment= new TagEditingDialog();
                newTagFragment.setOnConfirm(onTagCreated);
                newTagFragment.show(getFragmentManager(),"tagCreation");
            }
        });
        // A new-tag dialog still open when the screen was recreated gets its listener back.
        TagEditingDialog shown = (TagEditingDialog) getFragmentManager().findFragmentByTag("tagCreation");
        if (shown != null) shown.setOnConfirm(onTagCreated);

        // The list is loaded before the adapter is built so that allTags already holds a cursor
        // for the CursorAdapter. Because mAdapterRV is still null here, updateTagList queries the
        // database directly.
        tagList=view.findViewById(R.id.tags_rv);
        tagList.setHasFixedSize(true);
        tagList.setLayoutManager(new LinearLayoutManager(getActivity()));
        updateTagList();

        // The inner CursorAdapter only inflates and binds rows; getCount reads the adapter's
        // current cursor, so the count follows the cursor that updateData swaps in.
        mAdapterRV=new TagsManagerAdapterRecyclerView(getActivity(), new CursorAdapter(getActivity(),allTags,0) {
            @Override
            public View newView(final Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.tag_attacher_model, parent, false);
            }

            @Override
            public void bindView(final View view, final Context context, Cursor cursor) {
                // The contains checks below match this tag by RecordTag equality, since the sets
                // hold objects built from earlier cursors.
                final RecordTag tag=new RecordTag(cursor);
                TextView tagName=view.findViewById(R.id.tag_title);
                tagName.setText(tag.getName());
                //COLOR NEEDS TO BE CHANGED PROGRAMATICALLY
                Tools.changeColor(view.findViewById(R.id.tag_color_indicator),tag.getColor());
                final CheckBoxTriStates tagsCBX=view.findViewById(R.id.tag_cbx);
                // The checkbox uses the final indeterminate set, which starts as the original one,
                // so clicks the user made before a rebind or a rotation are kept.
                if (savedInstanceState==null){
                    if(attachedTagsIDIndeterminateFinal.contains(tag)){
                        tagsCBX.setIndeterminate();
                    }else
                        tagsCBX.setChecked(attachedTagsIDFinal.contains(tag));
                }else {
                    if (attachedTagsIDIndeterminateFinal.contains(tag)) {
                        tagsCBX.setIndeterminate();
                    } else
                        tagsCBX.setChecked(attachedTagsIDFinal.contains(tag));
                }


                // A click on a mixed tag first drops it from the indeterminate final set, so that
                // OK can treat it as decided. The checkbox state after the toggle then adds the
                // tag to the final set or removes it.
                view.findViewById(R.id.tag_main).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //an undetermined tag
                        if (tagsCBX.isIndeterminate())
                            attachedTagsIDIndeterminateFinal.remove(tag);
                        tagsCBX.setChecked(!tagsCBX.isChecked());

                        if(tagsCBX.isChecked()){
                            String trace="trying add: "+tag.getId();
                            Log.d("TagsAttacher checkbox",(attachedTagsIDFinal.add(tag)?(trace+" added"):(trace+"fail")));
                        }else{
                            String trace="trying remove: "+tag.getId();
                            Log.d("TagsAttacher checkbox",(attachedTagsIDFinal.remove(tag)?(trace+" removed"):(trace+"fail")));
                        }

                    }
                });
            }

            @Override
            public int getCount() {
                return getCursor().getCount();
            }
        });
        tagList.setAdapter(mAdapterRV);

        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.tag_attach));
        return builder.create();
    }

    /**
     * Needs tagList and emptyView to be set already. After the adapter exists, its updateData
     * supplies the new cursor; the empty view shows instead of the list when there are no tags.
     */
    private void updateTagList(){
        if(mAdapterRV!=null)
            allTags=mAdapterRV.updateData(getActivity());
        else {
        allTags= ARDatabaseHelper.getTags(getActivity());}

        if(allTags.getCount()==0) {
            tagList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            tagList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the fill color of a ShapeDrawable through its Paint, or of a GradientDrawable directly;
     * other background types are left unchanged.
     */
    private void changeColor(ImageView colorIndicator, int color){
        //change the ImageView color programmatically
        Drawable colorDrawable=colorIndicator.getBackground();

        if (colorDrawable instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) colorDrawable;
            shapeDrawable.getPaint().setColor(color);

        } else if (colorDrawable instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) colorDrawable;
            gradientDrawable.setColor(color);
        }


    }

    public void setTagsAdderListener(TagsAdderListener listener){
        tagsAdderListener=listener;
    }

    /**
     * Writes the state under the same keys that onCreateDialog reads back when the dialog is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("atf",attachedTagsIDFinal);
        outState.putSerializable("ato",attachedTagsIDOriginal);
        outState.putSerializable("atif",attachedTagsIDIndeterminateFinal);
        outState.putSerializable("atio",attachedTagsIDIndeterminateOriginal);
        outState.putSerializable("records", recordsToAttach);

    }

    /**
     * The first call gets the added tags and the second the removed ones; for a group, the removed
     * tags include cleared mixed tags.
     */
    public interface TagsAdderListener {
        void newAttachedTags(HashSet<RecordTag> attachedTags);
        void deAttachedTags(HashSet<RecordTag> attachedTags);
    }

}
