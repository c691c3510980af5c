/*
 * Steps through GuideActivity with its next and previous buttons, checking each page's text and
 * image, the state of both buttons, and that the last button finishes the activity. After every
 * click it runs the main looper so the pager can settle before the next check.
 */
package com.zalverel.audiorecorder;

import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.activity.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void theGuidePagesThroughFivePagesAndFinishes() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Lets the posted layout pass populate the pager before its children are read.
        AppHost.idle();
        ViewPager pager = guide.findViewById(R.id.pager);
        Button prev = guide.findViewById(R.id.prevGuide), next = guide.findViewById(R.id.nextGuide);
        String[] descriptions = guide.getResources().getStringArray(R.array.guide_descriptions);
        assertFalse(prev.isEnabled());
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            // The pager keeps neighbouring pages as children. On the first page the current page
            // is child 0; from then on the previous page sits before it, so the current one is
            // child 1.
            TextView text = pager.getChildAt(page == 0 ? 0 : 1).findViewById(R.id.desc_guide);
            // The view shows the description rendered from HTML, so the raw string is converted
            // the same way before comparing.
            assertEquals(Html.fromHtml(descriptions[page]).toString(), text.getText().toString());
            assertNotNull(((ImageView) pager.getChildAt(page == 0 ? 0 : 1).findViewById(R.id.imageGuide)).getDrawable());
            // No click on the last page, because there the button finishes the guide.
            if (page < 4) {
                next.performClick();
                AppHost.idle();
            }
        }
        assertTrue(prev.isEnabled());
        assertEquals(guide.getString(R.string.finished), next.getText().toString());
        prev.performClick();
        AppHost.idle();
        // Going back from page 4 lands on page 3.
        assertEquals(3, pager.getCurrentItem());
        next.performClick();
        AppHost.idle();
        next.performClick();
        // From page 3, one click returns to the last page and a second click on the finished
        // button ends the activity.
        assertTrue(guide.isFinishing());
    }
}
