/*
 * Two view tests, each run in a bare Activity. The first checks that after updateHeightInAdvance,
 * ExpandableLinearLayout ends with its layout height set to the height in the given measure spec.
 * The second checks that RecordSpectrumVisualizer calls its audio-level setter at least once after
 * start.
 */
package com.zalverel.audiorecorder;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.audiorecorder.uimodels.ExpandableLinearLayout;
import com.zalverel.audiorecorder.uimodels.RecordSpectrumVisualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aLayoutUpdatedInAdvanceSlidesToTheHeightMeasuredWithTheSpec() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExpandableLinearLayout layout = new ExpandableLinearLayout(activity);
        // The layout starts at height 0, so the test can see the change to 120.
        activity.setContentView(layout, new ViewGroup.LayoutParams(100, 0));
        layout.updateHeightInAdvance(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        // The main looper's clock moves forward one second, and within that time the height must
        // reach the 120 from the exact spec.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(120, layout.getLayoutParams().height);
    }

    @Test
    public void theSpectrumSamplesOnceStarted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordSpectrumVisualizer spectrum = new RecordSpectrumVisualizer(activity);
        activity.setContentView(spectrum);
        // The method reference increments this counter. Being atomic, the count stays visible even
        // if the setter runs on another thread.
        AtomicInteger samples = new AtomicInteger();
        spectrum.setAudioLevelSetter(samples::incrementAndGet);
        spectrum.start();
        // The test waits until at least one sample has arrived. It stops the visualizer before
        // asserting.
        AppHost.waitFor(() -> samples.get() > 0);
        spectrum.stop();
        assertTrue(samples.get() > 0);
    }
}
