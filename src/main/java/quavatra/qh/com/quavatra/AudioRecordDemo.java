package quavatra.qh.com.quavatra;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Reads the microphone and reports its level about ten times a second to mShowHandler: a Message
 * whose data holds "db" (10·log10 of the mean square of the 16-bit samples) and "-db" (the change
 * since the last reading).
 */
public class AudioRecordDemo {
    private static final int SAMPLE_RATE = 8000;
    private static final int READ_INTERVAL = 100;

    public Handler mShowHandler;
    public volatile boolean isPlay = false;
    private AudioRecord mAudioRecord;
    private Thread mThread;

    public synchronized void startRecord() {
        if (isPlay) {
            return;
        }
        // One reading is a tenth of a second of sound, so a blocking read paces the loop on a phone.
        final short[] buffer = new short[SAMPLE_RATE * READ_INTERVAL / 1000];
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        record.startRecording();
        mAudioRecord = record;
        isPlay = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                double last = 0;
                while (isPlay && record == mAudioRecord) {
                    long start = System.nanoTime();
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0 && isPlay) {
                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            sum += buffer[i] * buffer[i];
                        }
                        double db = sum > 0 ? 10 * Math.log10(sum / n) : 0;
                        Handler handler = mShowHandler;
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putDouble("db", db);
                            bundle.putDouble("-db", db - last);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                        last = db;
                    }
                    // Waits out what the read left of the tenth of a second (all of it when reads
                    // do not block).
                    long left = READ_INTERVAL - (System.nanoTime() - start) / 1000000;
                    try {
                        if (left > 0) Thread.sleep(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mThread.start();
    }

    /** Stops and releases the microphone; no reading is posted after it returns. Safe when idle. */
    public synchronized void stopRecord() {
        isPlay = false;
        AudioRecord record = mAudioRecord;
        Thread thread = mThread;
        mAudioRecord = null;
        mThread = null;
        if (record != null) {
            record.stop(); // ends a read in progress
        }
        if (thread != null) {
            // The worker may still be reading or posting: wait for it before the record is freed.
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (record != null) {
            record.release();
        }
    }
}
