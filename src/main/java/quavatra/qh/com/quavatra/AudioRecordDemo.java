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
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            bufferSize = SAMPLE_RATE / 5;
        }
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return;
        }
        record.startRecording();
        mAudioRecord = record;
        isPlay = true;
        final short[] buffer = new short[bufferSize];
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                double last = 0;
                while (isPlay && record == mAudioRecord) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n > 0) {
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
                    try {
                        Thread.sleep(READ_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mThread.start();
    }

    public synchronized void stopRecord() {
        isPlay = false;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
