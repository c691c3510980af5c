package com.zalverel.audiorecorder;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.zalverel.audiorecorder.model.AudioRegistration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays on a device: permissions granted, media durations read from
 * the WAV headers of the recordings, background tasks run in place.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void install() {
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
    }

    /**
     * Duration from a WAV header: data size over the byte rate; 0 for anything else.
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
     * A mono 16 bit WAV file of the given length in the recordings folder, every sample = value.
     */
    public static File writeWav(String name, int millis, short value) throws IOException {
        int rate = 8000, samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort(value);
        File dir = AudioRegistration.getAudioRegistrationDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
