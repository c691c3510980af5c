package com.zalverel.audiorecorder.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records from the microphone either uncompressed, reading PCM from an AudioRecord into a WAV file
 * (or MP3 frames after setMp3Encoding(true)), or compressed through a MediaRecorder with the given
 * encoder and output format. Only the PCM path can pause, leave silence out and report the peak
 * it has seen.
 */
public class ExtAudioRecorder {

    public enum State {INITIALIZING, READY, RECORDING, PAUSED, ERROR, STOPPED}

    private static final int[] SAMPLE_RATES = {48000, 44100, 22050, 16000, 11025, 8000};
    /**
     * Length of one read from the AudioRecord, in milliseconds.
     */
    private static final int TIMER_INTERVAL = 120;
    private static final int MP3_BIT_RATE = 128;

    private final boolean uncompressed;
    private AudioRecord audioRecorder;
    private MediaRecorder mediaRecorder;
    private volatile State state;
    private String filePath;
    private Thread readingThread;

    private int sampleRate;
    private short nChannels;
    private short[] buffer;
    private RandomAccessFile randomAccessWriter;
    private int payloadSize;

    private boolean mp3Encoding;
    private Lame lame;
    private LameGlobalFlags lameFlags;
    private byte[] mp3Buffer;

    private volatile int maxAmplitude;
    private boolean silentExclude;
    private short threshold;
    private long framesSaved;

    public ExtAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat, int encoder, int format) {
        this.uncompressed = uncompressed;
        try {
            if (uncompressed) {
                this.sampleRate = sampleRate;
                nChannels = (short) (channelConfig == AudioFormat.CHANNEL_IN_STEREO || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1);
                int framePeriod = sampleRate * TIMER_INTERVAL / 1000;
                int bufferSize = Math.max(framePeriod * 2 * nChannels, AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat));
                buffer = new short[framePeriod * nChannels];
                audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
                if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IllegalStateException("AudioRecord initialization failed");
            } else {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(audioSource);
                mediaRecorder.setOutputFormat(format);
                mediaRecorder.setAudioEncoder(encoder);
            }
            state = State.INITIALIZING;
        } catch (RuntimeException e) {
            Log.e(ExtAudioRecorder.class.getName(), "Unknown error occurred while initializing recording", e);
            state = State.ERROR;
        }
    }

    /**
     * Compressed gives the MediaRecorder recorder; otherwise a mono 16 bit WAV recorder at the
     * highest sample rate the device takes.
     */
    public static ExtAudioRecorder getInstanceDefault(boolean compressed, int encoder, int format, boolean noiseSuppression) {
        int source = noiseSuppression ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;
        if (compressed)
            return new ExtAudioRecorder(false, source, 0, 0, 0, encoder, format);
        return new ExtAudioRecorder(true, source, getMaxSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 0, 0);
    }

    public static int getMaxSampleRate() {
        for (int rate : SAMPLE_RATES) {
            if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0)
                return rate;
        }
        return SAMPLE_RATES[SAMPLE_RATES.length - 1];
    }

    public static boolean checkCompatibilityUncompressed(int sampleRate, int channelConfig, int audioFormat, boolean noiseSuppression) {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize <= 0)
            return false;
        AudioRecord record = null;
        try {
            record = new AudioRecord(noiseSuppression ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            return record.getState() == AudioRecord.STATE_INITIALIZED;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (record != null)
                record.release();
        }
    }

    public static boolean checkCompatibilityCompressed(int encoder, int format, boolean noiseSuppression) {
        MediaRecorder recorder = new MediaRecorder();
        File probe = null;
        try {
            probe = File.createTempFile("compatibility", null);
            recorder.setAudioSource(noiseSuppression ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(format);
            recorder.setAudioEncoder(encoder);
            recorder.setOutputFile(probe.getAbsolutePath());
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            recorder.release();
            if (probe != null)
                probe.delete();
        }
    }

    public void setOutputFile(String path) {
        if (state == State.INITIALIZING) {
            filePath = path;
            if (!uncompressed)
                mediaRecorder.setOutputFile(path);
        }
    }

    public void setMp3Encoding(boolean mp3Encoding) {
        this.mp3Encoding = mp3Encoding;
    }

    /**
     * While on, buffers whose peak is under the threshold are not written.
     */
    public void setSilentExclude(boolean silentExclude, short threshold) {
        this.silentExclude = silentExclude;
        this.threshold = threshold;
    }

    public void prepare() {
        if (state != State.INITIALIZING || filePath == null) {
            state = State.ERROR;
            return;
        }
        try {
            if (uncompressed) {
                randomAccessWriter = new RandomAccessFile(filePath, "rw");
                randomAccessWriter.setLength(0);
                if (mp3Encoding)
                    initLame();
                else
                    writeWavHeader();
            } else {
                mediaRecorder.prepare();
            }
            state = State.READY;
        } catch (IOException | RuntimeException e) {
            Log.e(ExtAudioRecorder.class.getName(), "Error while preparing", e);
            state = State.ERROR;
        }
    }

    public void start() {
        if (state != State.READY) {
            state = State.ERROR;
            return;
        }
        try {
            if (uncompressed) {
                payloadSize = 0;
                startReading();
            } else {
                mediaRecorder.start();
                state = State.RECORDING;
            }
        } catch (RuntimeException e) {
            Log.e(ExtAudioRecorder.class.getName(), "Error while starting", e);
            state = State.ERROR;
        }
    }

    public void pause() {
        if (uncompressed && state == State.RECORDING) {
            state = State.PAUSED;
            stopReading();
        }
    }

    public void resume() {
        if (uncompressed && state == State.PAUSED)
            startReading();
    }

    /**
     * Ends the recording and completes the file: WAV sizes written, MP3 flushed.
     */
    public void stop() {
        if (state != State.RECORDING && state != State.PAUSED) {
            state = State.ERROR;
            return;
        }
        if (uncompressed) {
            boolean wasRecording = state == State.RECORDING;
            state = State.STOPPED;
            if (wasRecording)
                stopReading();
            try {
                if (mp3Encoding) {
                    int bytes = lame.lame_encode_flush(lameFlags, mp3Buffer, 0, mp3Buffer.length);
                    randomAccessWriter.write(mp3Buffer, 0, bytes);
                    lame.lame_close(lameFlags);
                } else {
                    randomAccessWriter.seek(4);
                    randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                    randomAccessWriter.seek(40);
                    randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
                }
                randomAccessWriter.close();
            } catch (IOException e) {
                Log.e(ExtAudioRecorder.class.getName(), "I/O exception occurred while closing output file", e);
                state = State.ERROR;
            }
        } else {
            state = State.STOPPED;
            mediaRecorder.stop();
        }
    }

    public void release() {
        if (state == State.RECORDING || state == State.PAUSED)
            stop();
        if (audioRecorder != null)
            audioRecorder.release();
        if (mediaRecorder != null)
            mediaRecorder.release();
    }

    public State getState() {
        return state;
    }

    public boolean isWAVRecording() {
        return uncompressed;
    }

    public int getAudioRecorderSessionId() {
        return audioRecorder != null ? audioRecorder.getAudioSessionId() : 0;
    }

    /**
     * The peak since the previous call.
     */
    public int getMaxAmplitude() {
        if (!uncompressed)
            return state == State.RECORDING ? mediaRecorder.getMaxAmplitude() : 0;
        int result = maxAmplitude;
        maxAmplitude = 0;
        return result;
    }

    /**
     * Milliseconds of audio left out as silence.
     */
    public int getTimeSaved() {
        return sampleRate == 0 ? 0 : (int) (framesSaved * 1000 / sampleRate);
    }

    private void startReading() {
        audioRecorder.startRecording();
        state = State.RECORDING;
        readingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (state == State.RECORDING) {
                    int read = audioRecorder.read(buffer, 0, buffer.length);
                    if (read > 0)
                        onBufferRead(read);
                }
            }
        }, "ExtAudioRecorder");
        readingThread.start();
    }

    private void stopReading() {
        try {
            readingThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecorder.stop();
    }

    private void onBufferRead(int read) {
        int peak = 0;
        for (int i = 0; i < read; i++)
            peak = Math.max(peak, Math.abs(buffer[i]));
        if (peak > maxAmplitude)
            maxAmplitude = peak;
        if (silentExclude && peak < threshold) {
            framesSaved += read / nChannels;
            return;
        }
        try {
            if (mp3Encoding) {
                int frames = read / nChannels;
                int[] left = new int[frames], right = new int[frames];
                for (int i = 0; i < frames; i++) {
                    left[i] = buffer[i * nChannels] << 16;
                    right[i] = buffer[i * nChannels + nChannels - 1] << 16;
                }
                int bytes = lame.lame_encode_buffer_int(lameFlags, left, right, frames, mp3Buffer, 0, mp3Buffer.length);
                randomAccessWriter.write(mp3Buffer, 0, bytes);
            } else {
                byte[] bytes = new byte[read * 2];
                for (int i = 0; i < read; i++) {
                    bytes[i * 2] = (byte) buffer[i];
                    bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                }
                randomAccessWriter.write(bytes);
                payloadSize += bytes.length;
            }
        } catch (IOException e) {
            Log.e(ExtAudioRecorder.class.getName(), "Error occurred while writing to output file", e);
        }
    }

    private void writeWavHeader() throws IOException {
        randomAccessWriter.writeBytes("RIFF");
        randomAccessWriter.writeInt(0); // final file size not known yet
        randomAccessWriter.writeBytes("WAVE");
        randomAccessWriter.writeBytes("fmt ");
        randomAccessWriter.writeInt(Integer.reverseBytes(16));
        randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
        randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
        randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
        randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * nChannels * 2));
        randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * 2)));
        randomAccessWriter.writeShort(Short.reverseBytes((short) 16));
        randomAccessWriter.writeBytes("data");
        randomAccessWriter.writeInt(0); // data size not known yet
    }

    private void initLame() {
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        lameFlags = lame.lame_init();
        lameFlags.num_channels = nChannels;
        lameFlags.in_samplerate = sampleRate;
        lameFlags.out_samplerate = sampleRate;
        lameFlags.mode = nChannels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        lameFlags.VBR = VbrMode.vbr_off;
        lameFlags.brate = MP3_BIT_RATE;
        lameFlags.bWriteVbrTag = false;
        id3.id3tag_init(lameFlags);
        if (lame.lame_init_params(lameFlags) < 0)
            throw new IllegalStateException("MP3 encoder rejected its parameters");
        mp3Buffer = new byte[(int) (1.25 * buffer.length) + 7200];
    }
}
