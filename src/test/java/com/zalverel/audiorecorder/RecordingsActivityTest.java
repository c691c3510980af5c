package com.zalverel.audiorecorder;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalverel.audiorecorder.activity.RecordingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    @Test
    public void startListsTheRecordingsOfTheFolder() throws Exception {
        AppHost.writeWav("first.wav", 2000, (short) 100);
        AppHost.writeWav("second.wav", 65000, (short) 100);
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView duration = list.getChildAt(0).findViewById(R.id.recorded_registration_model_duration);
        System.out.println(duration.getText());
    }
}
