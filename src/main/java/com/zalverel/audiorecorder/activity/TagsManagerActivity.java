package com.zalverel.audiorecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.fragments.TagsManagerActivityFragment;

/**
 * Hosts TagsManagerActivityFragment and reports whether tags were changed or added.
 */
public class TagsManagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_manager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        TagsManagerActivityFragment fragment = (TagsManagerActivityFragment) getFragmentManager().findFragmentById(R.id.tags_manager_fragment);
        setResult(RESULT_OK, new Intent()
                .putExtra(RecordingsActivity.EXTRA_UPDATED_TAGS, fragment.isUpdatedTags())
                .putExtra(RecordingsActivity.EXTRA_INSERTED_TAGS, fragment.isInsertedTags()));
        super.finish();
    }
}
