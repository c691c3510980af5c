/*
 * A tap target for quick seeking, forward by default or backward when leftSide is set. A double
 * tap fades in a circular background with an icon and an "n seconds" label, and each further tap
 * while it is shown adds 10 s. After SELECT_TIME ms without a tap, the view fades out and reports
 * the total through OnSeekComplete. The state is shared through viewVisible, seekSecondsCounter
 * and the single hideBtnRunnable, which each tap reposts to push the fade-out back.
 */
package com.zalverel.audiorecorder.uimodels;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.utils.OnDoubleClickListener;

public class QuickSeekView extends FrameLayout {

    private ImageView imageView;
    /**
     * Sizes the background image against a 100 px baseline; see the post in init.
     */
    final float radiusFactor = 1.3f;
    private boolean leftSide;
    private LinearLayout innerContainer;
    private TextView description;
    private ImageView icon;
    private static final int FADE_TIME = 200; //milliseconds
    private static final int SELECT_TIME = 500; //milliseconds
    private boolean viewVisible = false;
    /**
     * Starts at 10 and is reset to 10 after each report, so a lone double tap already counts as 10
     * s.
     */
    private int seekSecondsCounter = 10;
    private OnSeekComplete seekListener;

    public QuickSeekView(Context context) {
        super(context);
        init(null,0);
    }

    public QuickSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs,0);
    }

    public QuickSeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs,defStyleAttr);
    }

    /**
     * Exposes only the icon-and-label container, not the whole view.
     */
    public View getShowcaseView (){
        return innerContainer;
    }

    public void setOnSeekListener(OnSeekComplete listener){
        this.seekListener = listener;
    }


    private void init(AttributeSet attrs, int defStyleAttr){
        // Styled attributes must be recycled, hence the finally block. Without the attribute, the
        // view is the forward one.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.QuickSeekView, 0, 0);
        try {
            leftSide = a.getBoolean(R.styleable.QuickSeekView_leftSide, false);
        } finally {
            a.recycle();
        }
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.play_forward_rewind_background);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // Posted so it runs after layout, when the measured width is known. The scale is
        // width/100*1.3, so a 200 px image is scaled 2.6 times and its layout width becomes
        // 200*1.3*density, which is 520 px at density 2.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int measuredWidth = imageView.getMeasuredWidth();
                float widthMultiplier = (measuredWidth/100f)*radiusFactor;
                imageView.setScaleX(widthMultiplier);
                imageView.setScaleY(widthMultiplier);
                double width = (measuredWidth*radiusFactor)*getResources().getDisplayMetrics().density;
                LayoutParams params = (LayoutParams) imageView.getLayoutParams();
                params.width = (int) width;
                imageView.setLayoutParams(params);
            }
        });
        // The background is anchored right for the rewind side and left for the forward side. This
        // gravity matters once the post above narrows the width.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, leftSide ? Gravity.RIGHT : Gravity.LEFT);
        innerContainer = new LinearLayout(getContext());
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        innerContainer.setGravity(Gravity.CENTER);
        innerContainer.setOrientation(LinearLayout.VERTICAL);
        icon = new ImageView(getContext());
        icon.setImageResource(leftSide ? R.drawable.ic_action_rewind : R.drawable.ic_action_forward);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        description = new TextView(getContext());
        description.setText(String.format(getResources().getString(R.string.quick_seek_n_seconds),seekSecondsCounter));
        LayoutParams descriptionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        innerContainer.addView(icon, iconParams);
        innerContainer.addView(description, descriptionParams);
        addView(imageView,params);
        addView(innerContainer,containerParams);
        // Clicks go through OnDoubleClickListener, which splits them into single and double
        // clicks.
        setOnClickListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * setFillAfter keeps the view at alpha 0 after the fade. Only when the fade ends does the view
     * count as hidden, the listener receive the total, and the counter and label reset to 10.
     */
    private void hideBtn (final View v, int fadeTime){
       AlphaAnimation animationSet = new AlphaAnimation(1f,0f);
       animationSet.setDuration(fadeTime);
       animationSet.setFillAfter(true);
       v.startAnimation(animationSet);
       animationSet.setAnimationListener(new Animation.AnimationListener() {
           @Override
           public void onAnimationStart(Animation animation) {

           }

           @Override
           public void onAnimationEnd(Animation animation) {
               viewVisible = false;
               if(seekListener != null)
                seekListener.seekComplete(seekSecondsCounter);
               seekSecondsCounter = 10;
               description.setText(String.format(getResources().getString(R.string.quick_seek_n_seconds), seekSecondsCounter));
           }

           @Override
           public void onAnimationRepeat(Animation animation) {

           }
       });
    }

    /**
     * Each extra tap adds 10 and restarts the SELECT_TIME countdown. A double tap followed by two
     * taps gives 30 s, reported 500 ms after the last tap plus the 200 ms fade.
     */
    private void seek10Seconds (View v){
        seekSecondsCounter += 10;
        description.setText(String.format(getResources().getString(R.string.quick_seek_n_seconds),seekSecondsCounter));
        v.removeCallbacks(hideBtnRunnable);
        v.postDelayed(hideBtnRunnable, SELECT_TIME);
    }

    /**
     * A single shared instance, so removeCallbacks can find and cancel the pending fade-out.
     */
    final Runnable hideBtnRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("hideForward", "called");
            hideBtn(QuickSeekView.this, FADE_TIME);
        }
    };


    OnDoubleClickListener listener = new OnDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Single taps are ignored until a double tap has shown the view.
            if(viewVisible)
            seek10Seconds(v);
        }

        @Override
        public void onDoubleClick(View v) {
            Log.d("asd", "double click");
            // Since viewVisible has just been set true, the ternaries always yield a fade from 0
            // to 1.
            if(!viewVisible){
                viewVisible = true;
                v.setAlpha(1);
                AlphaAnimation animation = new AlphaAnimation((viewVisible ? 0 : 1), (viewVisible ? 1 : 0));
                animation.setDuration(FADE_TIME);
                animation.setFillAfter(true);
                v.startAnimation(animation);
                v.postDelayed(hideBtnRunnable, SELECT_TIME);
            }
            else {
                // A double tap while the view is already shown counts as one more 10 s step.
                seek10Seconds(v);
            }
        }
    };

    /**
     * Receives the accumulated seconds, a multiple of 10 that is at least 10, once per fade-out.
     */
    public interface OnSeekComplete {
        void seekComplete(int seconds);
    }

}
