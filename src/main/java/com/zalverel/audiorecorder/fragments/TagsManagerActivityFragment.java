/*
 * Shows the stored tags in a RecyclerView and lets the user edit, delete and create them. Edits
 * and creations go through two TagEditingDialog instances whose confirm callbacks write to
 * ARDatabaseHelper and then call updateTagList. updateTagList makes the adapter reload from the
 * database. Two flags record whether any edit, delete or insert happened and are exposed through
 * getters. Dialogs restored under the tags "tagEditor" and "tagCreation" get the matching callback
 * again when the view is rebuilt.
 */
package com.zalverel.audiorecorder.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.adapters.TagsManagerAdapterRecyclerView;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.TagEditingDialog;

public class TagsManagerActivityFragment extends Fragment {

    /**
     * Created in onCreateView, so updateTagList must not run before the view exists.
     */
    private TagsManagerAdapterRecyclerView mAdapter;
    private RecyclerView mRecyclerView;

    // Used to compare whether tags have been changed
    private boolean updatedTags, insertedTags;

    public TagsManagerActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tags_manager, container, false);

        // The host activity is cast to AppCompatActivity, so this fragment works only inside one;
        // the up arrow is enabled only when setting the toolbar produced an action bar.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if(((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = rootView.findViewById(R.id.tags_rv);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts with the tags read from the database at view creation; every later
        // change reaches the list through updateData in updateTagList.
        mAdapter = new TagsManagerAdapterRecyclerView(getActivity(), ARDatabaseHelper.getTags(getActivity()));
        // A single edit dialog in edit mode is reused for every row; its colour, name and ID are
        // overwritten before each show.
        final TagEditingDialog tagEditingDialog = new TagEditingDialog();
        tagEditingDialog.setEditMode(true);
        final TagEditingDialog.OnConfirmTag onTagEdited = new TagEditingDialog.OnConfirmTag() {
            @Override
            public void confirm(int tagID, int color, String tagName) {
                ARDatabaseHelper.editTag(getActivity(), tagID, tagName, color);
                updatedTags = true;
                updateTagList();
            }
        };
        tagEditingDialog.setOnConfirm(onTagEdited);
        mAdapter.setOnItemClickListener(new TagsManagerAdapterRecyclerView.OnItemClickListener() {

            @Override
            public void onItemClick(int tagID, String name, int color) {
                tagEditingDialog.setSelectedColor(color);
                tagEditingDialog.setTagName(name);
                tagEditingDialog.setTagID(tagID);
                tagEditingDialog.show(getActivity().getFragmentManager(), "tagEditor");
            }

            @Override
            public void onDeleteClick(int tagID, int recordsNumber) {
                if(recordsNumber > 0) askDeletionConfirm(tagID, recordsNumber);
                else {
                    ARDatabaseHelper.deleteTag(getActivity(), tagID);
                    updateTagList();
                }
                // The flag is set as soon as delete is pressed, whether or not the confirmation
                // dialog is later accepted.
                updatedTags = true;
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // The creation dialog is not put in edit mode, and its confirm callback ignores the tagID
        // it receives because insertTag assigns the ID.
        final TagEditingDialog tagNewDialog = new TagEditingDialog();
        final TagEditingDialog.OnConfirmTag onTagCreated = new TagEditingDialog.OnConfirmTag() {
            @Override
            public void confirm(int tagID, int color, String tagName) {
                ARDatabaseHelper.insertTag(getActivity().getApplicationContext(), tagName, color);
                updateTagList();
                insertedTags = true;
            }
        };
        tagNewDialog.setOnConfirm(onTagCreated);
        // A dialog still open when the screen was recreated gets its listener back.
        TagEditingDialog shown = (TagEditingDialog) getFragmentManager().findFragmentByTag("tagEditor");
        // The lookups use the same tags the dialogs are shown with, so a dialog still open after
        // recreation calls the callbacks of this new view.
        if (shown != null) shown.setOnConfirm(onTagEdited);
        shown = (TagEditingDialog) getFragmentManager().findFragmentByTag("tagCreation");
        if (shown != null) shown.setOnConfirm(onTagCreated);

        FloatingActionButton fab = rootView.findViewById(R.id.fab);

        // The button may be absent from the layout, hence the null check before adding the
        // listener.
        if (fab != null) fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagNewDialog.show(getFragmentManager(), "tagCreation");
            }
        });

        return rootView;
    }

    /**
     * tagID is the tag to delete and recordsNumber the count of recordings shown in the
     * warning.
     */
    private void askDeletionConfirm(final int tagID, int recordsNumber) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.tag_delete_title);
        // recordsNumber is formatted into the warning text; the dialog cannot be cancelled by back
        // or outside taps, so only the two buttons close it.
        alertDialog.setMessage(getString(R.string.tag_delete_warning, recordsNumber))
                .setCancelable(false)
                .setPositiveButton(R.string.delete_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes the tag and reloads the list; the
                        // negative button just cancels the dialog.
                        ARDatabaseHelper.deleteTag(getActivity(), tagID);
                        updateTagList();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The adapter reloads its data through the activity, which needs the fragment to be attached
     * and onCreateView to have run.
     */
    public void updateTagList() {
        mAdapter.updateData(getActivity());
    }

    /**
     * Becomes true after the first edit or delete press and is never reset in this class.
     */
    public boolean isUpdatedTags() {
        return updatedTags;
    }

    /**
     * Becomes true after the first tag creation and is never reset in this class.
     */
    public boolean isInsertedTags() {
        return insertedTags;
    }
}
