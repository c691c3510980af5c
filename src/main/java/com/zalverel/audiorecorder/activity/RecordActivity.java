/*
 * Hosts the recording screen: a RecordFragment inside a container that opens and closes with a
 * circular reveal, together with runtime permission handling for the microphone and external
 * storage. The fragment reports each finished recording through OnRecordingCompletedListener. The
 * activity sorts these into a list to return and a list to remove, keeps both lists across
 * recreation in the saved state, and writes them into the launching intent as the result when
 * finish() runs. Pressing Back or Up during a recording shows a confirmation dialog; confirming
 * asks RecordService to stop, and the next recordingCompleted callback then leaves the screen.
 * Permission outcomes go to the registered OnPermissionsResult listener, indexed 0 for the
 * microphone and 1 for storage in a shared boolean array.
 */
package com.zalverel.audiorecorder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.zalverel.audiorecorder.R;
import com.zalverel.audiorecorder.fragments.RecordFragment;
import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.services.RecordService;
import com.zalverel.audiorecorder.utils.Tools;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;

public class RecordActivity extends AppCompatActivity implements RecordFragment.OnRecordingCompletedListener {

    /**
     * Every permission request made here uses this code, and onRequestPermissionsResult handles
     * only this code itself.
     */
    public static final int REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY = 123;
    public static final int REQUEST_PERMISSIONS_CODE_RECORDINGS_ACTIVITY = 124;
    private static final String[] PERMISSIONS_MICROPHONE = {Manifest.permission.RECORD_AUDIO};
    public static final String[] PERMISSIONS_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final int MICROPHONE_PERMISSION_CODE = 0;
    public static final int EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    private static final int HAVE_MICROPHONE_INDEX = 0;
    private static final int HAVE_STORAGE_INDEX = 1;
    /**
     * Index 0 holds the microphone state and index 1 the storage state; the listener receives this
     * same array, so it sees both states on every callback.
     */
    private boolean[] havePermissions = new boolean[2];
    /**
     * These are the intent extra keys for the reveal centre, which is read as x and y on first
     * creation and derived from the margin after recreation.
     */
    public static final String CIRCULAR_REVEAL_CENTER_X = "reveal_cx";
    public static final String CIRCULAR_REVEAL_CENTER_Y = "reveal_cy";
    public static final String CIRCULAR_REVEAL_CENTER_MARGIN = "reveal_margin";
    public static final String NEW_TAGS_ADDED_FROM_ATTACH = "new_tags";
    /**
     * This is the centre of the reveal circle in container pixels, used for both the opening and
     * the closing animation.
     */
    private int circular_reveal_x, circular_reveal_y;
    private OnPermissionsResult permissionsResultsListener;
    private Intent intentRec;
    private LinearLayout recordRootContainer;
    /**
     * recToRtn holds recordings to hand back and recToRemoveFromList holds recordings the caller
     * should drop; both stay null until restored or until the first recordingCompleted.
     */
    private ArrayList<AudioRegistration> recToRtn, recToRemoveFromList;
    private AudioRegistration audioToPlay;
    private RecordFragment recordFragment;
    private AlertDialog stopRecordingAlert;
    /**
     * This flag is set by notifyTagsAdded and returned under NEW_TAGS_ADDED_FROM_ATTACH when the
     * activity finishes.
     */
    private boolean newTagsAdded = false;
    /**
     * This is set when the user confirms the exit dialog; recordingCompleted uses it to leave once
     * the stopped recording has been delivered, then clears it.
     */
    private boolean terminateRecordAndExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both transitions use do_not_move, so the window itself stays still and only the circular
        // reveal is visible.
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.activity_record);
        // RecordFragment is declared in the layout and looked up through the framework fragment
        // manager, not the support one.
        recordFragment = (RecordFragment) getFragmentManager().findFragmentById(R.id.rec_fragment);

        recordRootContainer = findViewById(R.id.record_container);

        // The check runs early, and any permission already granted is reported to
        // permissionsResultsListener right away.
        checkRequiredPermissions();



        // The launching intent is kept because recordingCompleted and finish() add result extras
        // to this same object.
        intentRec = getIntent();

        // Show the Up button in the action bar.
        if (findViewById(R.id.toolbar) != null) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If the extras are missing, the centre falls back to half the container's current width
        // and height.
        circular_reveal_x = getIntent().getIntExtra(CIRCULAR_REVEAL_CENTER_X, recordRootContainer.getWidth()/2);
        circular_reveal_y = getIntent().getIntExtra(CIRCULAR_REVEAL_CENTER_Y, recordRootContainer.getHeight()/2);

        if (savedInstanceState!=null){
            // After recreation the centre is recomputed once layout has measured the container, as
            // the measured size minus the margin extra; for example, a width of 1080 and a margin
            // of 100 give x = 980.
            recordRootContainer.post(new Runnable() {
                @Override
                public void run() {
                    circular_reveal_x = recordRootContainer.getMeasuredWidth() - getIntent().getIntExtra(CIRCULAR_REVEAL_CENTER_MARGIN, recordRootContainer.getMeasuredWidth()/2);
                    circular_reveal_y = recordRootContainer.getMeasuredHeight() - getIntent().getIntExtra(CIRCULAR_REVEAL_CENTER_MARGIN, recordRootContainer.getMeasuredHeight()/2);

                }
            });
        }
        if (savedInstanceState==null){
            // The container stays hidden until its first layout, so the opening reveal starts from
            // an empty circle instead of a fully drawn screen.
            recordRootContainer.setVisibility(View.INVISIBLE);

            ViewTreeObserver viewTreeObserver = recordRootContainer.getViewTreeObserver();
            if (viewTreeObserver.isAlive()){
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the reveal runs only after the first
                        // layout pass, not after later relayouts.
                        Tools.removeOnGlobalLayoutListener(recordRootContainer, this);
                        circularReveal(true, null);
                    }
                });
            }
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            recToRtn = savedInstanceState.getParcelableArrayList("tmpRecs");
            recToRemoveFromList = savedInstanceState.getParcelableArrayList("tmpRecsToRemove");
        }



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("tmpRecs", recToRtn);
        outState.putParcelableArrayList("tmpRecsToRemove", recToRemoveFromList);
    }

    /**
     * Animates the container between a zero-radius circle at (circular_reveal_x,
     * circular_reveal_y) and full coverage, opening when reveal is true and closing otherwise; the
     * optional listener receives the animation events.
     */
    private void circularReveal(boolean reveal, SupportAnimator.AnimatorListener animatorListener) {
        // The diagonal is used as the end radius, so from any centre, corners included, the
        // circle reaches the far corner of the container.
        float maxRadius = (float) Math.hypot(recordRootContainer.getWidth(), recordRootContainer.getHeight());
        SupportAnimator circularReveal = ViewAnimationUtils.createCircularReveal(recordRootContainer, circular_reveal_x, circular_reveal_y, 0, maxRadius);

        circularReveal.setDuration(300);

        if (!reveal){
            // reverse() returns a new animator that runs from maxRadius down to 0, so the listener
            // is attached after this swap in order to follow the animation that actually plays.
            circularReveal = circularReveal.reverse();
        }

        if (animatorListener!=null){
            circularReveal.addListener(animatorListener);
        }

        // The container is made visible because onCreate hid it before the first reveal.
        if (recordRootContainer!=null)
            recordRootContainer.setVisibility(View.VISIBLE);
        circularReveal.start();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        if (id==android.R.id.home){
            // Up goes through the same recording check as the Back key.
            this.onBackPressed(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        onBackPressed(true);
    }

    /**
     * Passing false skips the recording check and leaves at once; recordingCompleted does this
     * after the user has confirmed stopping.
     */
    public void onBackPressed(boolean checkRecording){

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button does anything: it asks RecordService to stop and waits
                // for recordingCompleted, while Cancel just closes the dialog and recording
                // continues.
                if (which == AlertDialog.BUTTON_POSITIVE){
                    terminateRecordAndExit = true;
                    Intent intent = new Intent(RecordActivity.this, RecordService.class);
                    intent.setAction(RecordService.ACTION_STOP);
                    startService(intent);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.stop_recording_on_exit_alert))
                .setPositiveButton(getResources().getString(android.R.string.yes), onClickListener)
                .setNegativeButton(getResources().getString(android.R.string.cancel), onClickListener);
        // The dialog is kept in a field so recordingCompleted can dismiss it if it is still
        // showing.
        stopRecordingAlert = builder.create();

        if (!checkRecording){
            super.onBackPressed();
        } else {
            if (recordFragment.isRecording()){
                stopRecordingAlert.show();
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void finish(){
        // The launching intent is returned with the two lists under rtnRec and rtnRecToRemove,
        // plus the tags flag.
        setResult(RESULT_OK, intentRec);
        intentRec.putParcelableArrayListExtra("rtnRec", recToRtn);
        intentRec.putParcelableArrayListExtra("rtnRecToRemove", recToRemoveFromList);
        intentRec.putExtra(NEW_TAGS_ADDED_FROM_ATTACH, newTagsAdded);

        // The real finish is deferred until the closing animation ends or is cancelled, so the
        // container shrinks away before the activity goes.
        circularReveal(false, new SupportAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {
                // The container is hidden first so that it stays invisible once the circle has
                // shrunk to nothing.
                recordRootContainer.setVisibility(View.GONE);
                RecordActivity.super.finish();
                RecordActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
            }

            @Override
            public void onAnimationCancel() {
                RecordActivity.super.finish();
                RecordActivity.this.overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
            }

            @Override
            public void onAnimationRepeat() {

            }
        });


        // If the fragment chose a recording to open, RecordingsActivity is brought forward with
        // CLEAR_TOP and SINGLE_TOP, carrying the recording under oap and the return list under
        // rtnRec. This starts while the closing animation is still running.
        if (audioToPlay!=null){
            Intent intent = new Intent(this, RecordingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("oap", audioToPlay);
            intent.putParcelableArrayListExtra("rtnRec", recToRtn);
            startActivity(intent);
        }
    }

    @Override
    public void recordingCompleted(AudioRegistration audioRegistration, boolean overwritten, boolean toBeUploaded) {
        // Both lists are created on first use, so a restored or fresh activity can accept results
        // in either case.
        if (recToRtn==null)
            recToRtn = new ArrayList<>();
        if (recToRemoveFromList==null)
            recToRemoveFromList = new ArrayList<>();

        // A new recording to be uploaded joins recToRtn, and an overwritten one to be uploaded
        // only sets overwrittenRec. A recording not to be uploaded sets overwrittenRec and also
        // joins recToRemoveFromList; for example, overwritten=false with toBeUploaded=false takes
        // this path.
        if (!overwritten && toBeUploaded){
            recToRtn.add(audioRegistration);
        } else {
            if (toBeUploaded) {
                intentRec.putExtra("overwrittenRec", true);
            } else {
                intentRec.putExtra("overwrittenRec", true);
                recToRemoveFromList.add(audioRegistration);
            }
        }

        // If the recording ended while the exit dialog was still open, the dialog is closed
        // because the question no longer applies.
        if (stopRecordingAlert!=null && stopRecordingAlert.isShowing())
            stopRecordingAlert.dismiss();

        // After a confirmed exit, this completion shows that the service has stopped, so the
        // activity leaves without asking again and resets the flag for any later exit.
        if (terminateRecordAndExit) {
            onBackPressed(false);
            terminateRecordAndExit = false;
        }
    }

    @Override
    public void recordingSelectedToOpen(AudioRegistration audioToPlay) {
        // The recording is only stored here; finish() opens it in RecordingsActivity.
        this.audioToPlay = audioToPlay;
    }

    public void checkRequiredPermissions(){
        // When both permissions are missing, one combined request is made. Otherwise each
        // permission is checked on its own: a granted one is reported to the listener immediately
        // and a missing one is requested separately. permissionsResultsListener is used without a
        // null check, so it must be registered before this runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            // The chained assignment marks both entries as not held.
            havePermissions[HAVE_MICROPHONE_INDEX] = havePermissions[HAVE_STORAGE_INDEX] = false;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY);

        } else {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                havePermissions[HAVE_MICROPHONE_INDEX] = false;
                requestMicrophonePermissions();
            } else {
                havePermissions[HAVE_MICROPHONE_INDEX] = true;
                permissionsResultsListener.granted(HAVE_MICROPHONE_INDEX, havePermissions);
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                havePermissions[HAVE_STORAGE_INDEX] = false;
                requestExternalStoragePermissions();
            } else {
                havePermissions[HAVE_STORAGE_INDEX] = true;
                permissionsResultsListener.granted(HAVE_STORAGE_INDEX, havePermissions);
            }

        }
    }

    private void requestExternalStoragePermissions(){
        // When a rationale is due, an indefinite Snackbar explains it and the request is made only
        // when the user taps OK; if the container is null, no request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

            if (recordRootContainer!=null){
                Snackbar.make(recordRootContainer, R.string.permission_external_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(RecordActivity.this, PERMISSIONS_EXTERNAL_STORAGE, REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY);
                            }
                        })
                        .show();
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_EXTERNAL_STORAGE, REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY);
        }
    }

    private void requestMicrophonePermissions(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)){

            if (recordRootContainer!=null){

                Snackbar.make(recordRootContainer, R.string.permission_microphone_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(RecordActivity.this, PERMISSIONS_MICROPHONE, REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY);
                            }
                        })
                        .show();
            }
        } else {
            Log.d("perm_record", "request it, no rationale!");
            ActivityCompat.requestPermissions(this, PERMISSIONS_MICROPHONE, REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are matched by permission name rather than by position, because the combined
        // request returns both permissions in one array.
        if (requestCode==REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY){
            for (int i=0; i<grantResults.length; i++) {

                if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {

                    // The array entry is updated before the listener is called, so the listener
                    // sees the new state in permitResults.
                    havePermissions[HAVE_MICROPHONE_INDEX] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (havePermissions[HAVE_MICROPHONE_INDEX]) {
                        permissionsResultsListener.granted(HAVE_MICROPHONE_INDEX, havePermissions);
                    } else {
                        permissionsResultsListener.denied(HAVE_MICROPHONE_INDEX, havePermissions);
                    }

                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    havePermissions[HAVE_STORAGE_INDEX] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (havePermissions[HAVE_STORAGE_INDEX]) {
                        permissionsResultsListener.granted(HAVE_STORAGE_INDEX, havePermissions);
                    } else {
                        permissionsResultsListener.denied(HAVE_STORAGE_INDEX, havePermissions);
                    }

                }
            }

        } else {
            // Request codes other than REQUEST_PERMISSIONS_CODE_RECORD_ACTIVITY go to the default
            // handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * typeOfResult is 0 for the microphone or 1 for storage, and permitResults is the activity's
     * own havePermissions array.
     */
    public interface OnPermissionsResult {
        void granted(int typeOfResult, boolean[] permitResults);
        void denied(int typeOfResult, boolean[] permitResults);
    }

    public void setPermissionsResultsListener(OnPermissionsResult permissionsResultsListener){
        // Only one listener is kept, so a later call replaces the earlier one.
        this.permissionsResultsListener = permissionsResultsListener;
    }

    public void notifyTagsAdded(){
        // This only sets the flag; finish() sends it back as the new_tags extra.
        newTagsAdded = true;
    }
}
