/*
 * Shows a five-page walkthrough in a swipeable pager, where each page is an image with a formatted
 * description, and lets the user move through it with Next and Previous buttons or the Up arrow.
 * SectionsPagerAdapter gives the pager one PlaceholderFragment per page and passes it a 1-based
 * section number as an argument. The fragment uses that number to pick the matching entry from the
 * description string array and from its own drawable array. A page-change listener keeps the
 * buttons in step with the pager: Previous is disabled on the first page, and Next reads as
 * finished on the last page, where pressing it closes the activity.
 */
package com.zalverel.audiorecorder.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;

public class GuideActivity extends AppCompatActivity {

    public ViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // The adapter is built on the support fragment manager, which owns the page fragments that
        // getItem creates.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());



        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        final Button nextBtn, prevBtn;

        nextBtn = findViewById(R.id.nextGuide);
        prevBtn = findViewById(R.id.prevGuide);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With getCount() returning 5, the last index is 4, so pressing Next on page 4
                // finishes the activity instead of advancing.
                if (mViewPager.getCurrentItem()==mSectionsPagerAdapter.getCount()-1){
                    finish();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous is disabled on page 0, so in practice this steps back from page 1 or
                // later.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        // The listener below only reacts to page changes, so the starting page 0 needs Previous
        // disabled here by hand.
        prevBtn.setEnabled(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getCurrentItem() equals the selected position at this point, so page 0 disables
                // Previous and every other page enables it.
                if (mViewPager.getCurrentItem()==0){
                    prevBtn.setEnabled(false);
                } else {
                    prevBtn.setEnabled(true);
                }

                // The button label depends only on whether the page is the last one, so moving
                // back from page 4 turns the label back to next.
                if (mViewPager.getCurrentItem()==mSectionsPagerAdapter.getCount()-1){
                    nextBtn.setText(getResources().getString(R.string.finished));
                } else {
                    nextBtn.setText(getResources().getString(R.string.next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the guide from any page, just as Next does on the last page.
        if (item.getItemId()==android.R.id.home){
            GuideActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager positions are 0-based but the fragment expects a 1-based section number, so
         * position 0 becomes section 1.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);

        }

        @Override
        public int getCount() {
            // The page count is fixed at 5, which matches the five drawables in
            // PlaceholderFragment.images; the guide_descriptions array needs at least five entries
            // as well.
            return 5;
        }
    }

    public static class PlaceholderFragment extends Fragment {

        /**
         * This is the Bundle key under which newInstance stores the section number and
         * onCreateView reads it back.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        // Images array
        int[] images = { R.drawable.guide_main, R.drawable.guide_quick, R.drawable.guide_custom, R.drawable.guide_registration, R.drawable.guide_play};


        public PlaceholderFragment() {
        }

        /**
         * The section number goes into the arguments Bundle rather than a field, so it is still
         * there when the framework recreates the fragment through the empty constructor.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
            // This reads the 1-based section number written by newInstance, which ranges from 1 to
            // 5.
            int position = getArguments().getInt(ARG_SECTION_NUMBER);
            TextView tv = rootView.findViewById(R.id.desc_guide);
            ImageView iv = rootView.findViewById(R.id.imageGuide);
            String[] descArray = getResources().getStringArray(R.array.guide_descriptions);
            // Subtracting 1 converts the number back to an array index; for example, section 3
            // selects descArray[2] and images[2] (guide_custom).
            final String desc = descArray[position-1];
            // Html.fromHtml turns markup inside the description strings into styled text.
            tv.setText(Html.fromHtml(desc));
            iv.setImageResource(images[position-1]);
            return rootView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
