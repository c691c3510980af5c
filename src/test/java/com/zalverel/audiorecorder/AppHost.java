package com.zalverel.audiorecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.services.PlayService;
import com.zalverel.audiorecorder.utils.ARDatabaseHelper;
import com.zalverel.audiorecorder.utils.RecordingsListHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays on a device: permissions granted, media durations read from
 * WAV headers, background tasks run in place, microphone input fed from buffers; and the app's
 * process-wide state cleared between tests, as a new process would have it.
 */
public final class AppHost {

    private static final Deque<short[]> fed = new ArrayDeque<>();
    private static boolean handedOut;

    private AppHost() {
    }

    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            File[] files = AudioRegistration.getAudioRegistrationDirectory().listFiles();
            for (File file : files == null ? new File[0] : files)
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(dataSource))
                    return new ShadowMediaPlayer.MediaInfo(wavDurationMillis(file), 0);
            return null;
        });
        RecordingsListHelper.reset();
        RecordingsListHelper.setTagID(-1);
        PlayService.setRepeating(false);
        Field helper = ARDatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        synchronized (fed) {
            fed.clear();
            handedOut = false;
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                short[] next;
                synchronized (fed) {
                    // reading again means the buffer handed out before is written
                    next = fed.poll();
                    handedOut = next != null;
                    fed.notifyAll();
                }
                if (next == null) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(next, 0, audioData, offset, next.length);
                return next.length;
            }
        });
    }

    /**
     * Queues buffers for the microphone, one per read.
     */
    public static void feed(short[]... buffers) {
        synchronized (fed) {
            for (short[] buffer : buffers)
                fed.add(buffer);
        }
    }

    /**
     * Waits until the recorder has read and handled every queued buffer.
     */
    public static void awaitFed() throws InterruptedException {
        synchronized (fed) {
            long end = System.currentTimeMillis() + 10000;
            while ((!fed.isEmpty() || handedOut) && System.currentTimeMillis() < end)
                fed.wait(100);
        }
    }

    public static short[] samples(int count, int value) {
        short[] buffer = new short[count];
        for (int i = 0; i < count; i++)
            buffer[i] = (short) (i % 2 == 0 ? value : -value);
        return buffer;
    }

    /**
     * Duration from a WAV header: data size over the byte rate; 0 for any other file.
     */
    public static int wavDurationMillis(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            if (in.read(header) < 44 || !new String(header, 8, 4, "US-ASCII").equals("WAVE"))
                return 0;
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (b.getInt(40) * 1000L / b.getInt(28));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A mono 16 bit 8 kHz WAV file of the given length in the recordings folder.
     */
    public static File writeWav(String name, int millis) throws IOException {
        int samples = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        File dir = AudioRegistration.getAudioRegistrationDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Runs the main looper a few frames on, so layouts and the selections they post happen.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * The card that the list shows at a position, bound as the list binds it.
     */
    public static View card(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The names on the cards of the recordings list, in order.
     */
    public static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(text(card(list, i), R.id.recorded_registration_model_name));
        return names;
    }

    /**
     * The menu of the action mode bar shown under the given view.
     */
    public static ActionMenuView actionModeMenu(View root) {
        ActionBarContextView bar = find(root, ActionBarContextView.class);
        return bar == null ? null : find(bar, ActionMenuView.class);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
