/*
 * The whole start-up runs as a single test. It seeds the recordings folder, launches the list,
 * prints each card by binding it into a new view holder, and draws the decor view into a bitmap.
 * There are no assertions, so the test fails only when a step throws.
 */
package com.zalverel.audiorecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalverel.audiorecorder.activity.RecordingsActivity;
import com.zalverel.audiorecorder.model.AudioRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: Android would launch RecordingsActivity; here Robolectric does, after the audio files
 * of the folder named by -Dstart.dir are copied into the recordings folder. It prints every card of
 * the list and saves the screen as target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.install();
        File recordings = AudioRegistration.getAudioRegistrationDirectory();
        recordings.mkdirs();
        // Without -Dstart.dir the current directory is used. listFiles gives null when the path is
        // not a directory it can read, and that null becomes an empty array, so the app then
        // starts with nothing copied.
        File[] files = new File(System.getProperty("start.dir", ".")).listFiles();
        // Only regular files are copied, and subdirectories are skipped. A file with the same name
        // already in the recordings folder is overwritten.
        for (File file : files == null ? new File[0] : files)
            if (file.isFile())
                Files.copy(file.toPath(), new File(recordings, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        AppHost.idle();

        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println("Recordings: " + adapter.getItemCount());
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets its own new holder instead of a view taken from the RecyclerView.
            // That way cards that would be off screen are printed as well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println(text(holder.itemView, R.id.recorded_registration_model_name) + " | "
                    + text(holder.itemView, R.id.recorded_registration_model_date) + " | "
                    + text(holder.itemView, R.id.recorded_registration_model_duration));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If the target folder does not
        // exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static CharSequence text(View card, int id) {
        // The cast assumes each id names a TextView inside the card. A missing id gives a
        // NullPointerException.
        return ((TextView) card.findViewById(id)).getText();
    }
}
