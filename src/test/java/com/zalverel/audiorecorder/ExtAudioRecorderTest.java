/*
 * Drives ExtAudioRecorder directly against the microphone that AppHost simulates. Each test
 * creates a recorder for rec.wav in the recordings directory and queues short buffers. It waits
 * with awaitFed until every buffer has been read and written before it pauses, stops or samples
 * the amplitude. The output is then read back as little-endian bytes to check the WAV header
 * fields and sample values, the MP3 frame sync, or the settings handed to the MediaRecorder
 * shadow. Calling stop before awaitFed returns could leave queued audio out of the file.
 */
package com.zalverel.audiorecorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.zalverel.audiorecorder.model.AudioRegistration;
import com.zalverel.audiorecorder.utils.ExtAudioRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtAudioRecorderTest {

    private File file;

    @Before
    public void setUp() throws Exception {
        // Must run first. It resets the process-wide app state and routes every AudioRecord read
        // to the queue that feed fills.
        AppHost.install();
        File dir = AudioRegistration.getAudioRegistrationDirectory();
        dir.mkdirs();
        file = new File(dir, "rec.wav");
    }

    private ExtAudioRecorder startPcm(boolean mp3) {
        // This argument set takes the PCM path, which the WAV assertions below depend on. The
        // compressed variant is exercised in the MediaRecorder test.
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstanceDefault(false, 0, 0, true);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.setMp3Encoding(mp3);
        // prepare needs the output path already set. The error test shows that an unusable path
        // leaves the recorder in ERROR here.
        recorder.prepare();
        return recorder;
    }

    private static ByteBuffer read(File file) throws Exception {
        // WAV header fields and 16 bit samples are little-endian, so getInt and getShort read them
        // correctly only with this order.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void pauseAndResumeGoOnInTheSameWavFile() throws Exception {
        ExtAudioRecorder recorder = startPcm(false);
        recorder.start();
        AppHost.feed(AppHost.samples(4800, 1000));
        // Pausing before the handed-out buffer is written could cut it from the file.
        AppHost.awaitFed();
        recorder.pause();
        assertEquals(ExtAudioRecorder.State.PAUSED, recorder.getState());
        recorder.resume();
        AppHost.feed(AppHost.samples(2400, 2000));
        AppHost.awaitFed();
        recorder.stop();

        ByteBuffer wav = read(file);
        // 4800 + 2400 = 7200 samples of two bytes give 14400 data bytes, plus the 44 byte header
        // makes 14444.
        assertEquals(44 + 7200 * 2, wav.limit());
        // The RIFF size is the file length minus 8: 36 + 14400.
        assertEquals(36 + 7200 * 2, wav.getInt(4));
        assertEquals(7200 * 2, wav.getInt(40));
        // samples alternates +value and -value, so each buffer starts with its positive value. The
        // second buffer begins at byte 44 + 4800 * 2.
        assertEquals(1000, wav.getShort(44));
        assertEquals(2000, wav.getShort(44 + 4800 * 2));
    }

    @Test
    public void silenceExclusionLeavesQuietBuffersOutAndCountsTheirTime() throws Exception {
        ExtAudioRecorder recorder = startPcm(false);
        // With a threshold of 500, the buffers peaking at 100 and 499 fall under it, and only the
        // one at 1000 is kept.
        recorder.setSilentExclude(true, (short) 500);
        recorder.start();
        AppHost.feed(AppHost.samples(4800, 100), AppHost.samples(4800, 1000), AppHost.samples(4800, 499));
        AppHost.awaitFed();
        recorder.stop();
        // One kept buffer of 4800 samples is 9600 bytes of data.
        assertEquals(4800 * 2, read(file).getInt(40));
        // The two skipped buffers hold 9600 samples; at 48000 samples per second mono, that is the
        // expected 200 ms.
        assertEquals(200, recorder.getTimeSaved());
    }

    @Test
    public void theMaxAmplitudeIsThePeakSinceThePreviousCall() throws Exception {
        ExtAudioRecorder recorder = startPcm(false);
        recorder.start();
        AppHost.feed(AppHost.samples(4800, 3000), AppHost.samples(4800, 700));
        AppHost.awaitFed();
        // The first read returns the 3000 peak over both buffers. The second returns 0 because
        // nothing has been read since.
        assertEquals(3000, recorder.getMaxAmplitude());
        assertEquals(0, recorder.getMaxAmplitude());
        recorder.stop();
    }

    @Test
    public void mp3EncodingWritesMp3FramesAndNoWavHeader() throws Exception {
        ExtAudioRecorder recorder = startPcm(true);
        recorder.start();
        for (int i = 0; i < 10; i++)
            AppHost.feed(AppHost.samples(4800, 8000));
        AppHost.awaitFed();
        recorder.stop();
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // 0xFF followed by the top three bits set is an MPEG audio frame sync, whereas a WAV file
        // would start with "RIFF".
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        // one second at 128 kbit/s
        assertTrue(mp3.length > 14000 && mp3.length < 18000);
    }

    @Test
    public void theCompressedRecorderConfiguresMediaRecorderWithItsSourceFormatAndEncoder() throws Exception {
        // The compressed path records through MediaRecorder, so no fed buffers are needed here.
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstanceDefault(true, MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.OutputFormat.AMR_NB, false);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        assertEquals(ExtAudioRecorder.State.RECORDING, recorder.getState());
        assertFalse(recorder.isWAVRecording());
        // mediaRecorder is private, so reflection is the only way to reach the object whose shadow
        // records the configuration.
        Field field = ExtAudioRecorder.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder shadow = shadowOf((MediaRecorder) field.get(recorder));
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
        assertEquals(file.getAbsolutePath(), shadow.getOutputPath());
        recorder.stop();
        assertEquals(ExtAudioRecorder.State.STOPPED, recorder.getState());
    }

    @Test
    public void aFileThatCannotBeWrittenOrAStopWithoutStartIsAnError() {
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstanceDefault(false, 0, 0, true);
        // A directory cannot be opened as an output file, so prepare fails and the following start
        // leaves the recorder in ERROR.
        recorder.setOutputFile(AudioRegistration.getAudioRegistrationDirectory().getAbsolutePath());
        recorder.prepare();
        assertEquals(ExtAudioRecorder.State.ERROR, recorder.getState());
        recorder.start();
        assertEquals(ExtAudioRecorder.State.ERROR, recorder.getState());

        ExtAudioRecorder notStarted = startPcm(false);
        // The recorder was prepared but never started, and stopping it in that state is expected
        // to end in ERROR.
        notStarted.stop();
        assertEquals(ExtAudioRecorder.State.ERROR, notStarted.getState());
    }

    @Test
    public void compatibilityChecksRefuseWhatTheDeviceDoesNotTake() {
        assertTrue(ExtAudioRecorder.checkCompatibilityUncompressed(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, true));
        // A 1000 Hz rate is expected to be refused, while 16000 Hz stereo and AAC in MPEG-4 are
        // accepted.
        assertFalse(ExtAudioRecorder.checkCompatibilityUncompressed(1000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, true));
        assertTrue(ExtAudioRecorder.checkCompatibilityCompressed(MediaRecorder.AudioEncoder.AAC, MediaRecorder.OutputFormat.MPEG_4, false));
    }
}
