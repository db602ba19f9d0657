/*
 * Starts the application's shared recorder (mMyApplication.mMediaRecorderDemo) when the screen
 * opens, and again 1 s after each resume. A seek bar edits the shared mMyApplication.speed value
 * and saves it under "micspeed" in the application's settings when the user releases it.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.SeekBar;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;

public class MicActivity extends Activity {
    private MyApplication mMyApplication;
    private SeekBar seekbar_speed;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone);

        mMyApplication = (MyApplication) getApplication();
        mMyApplication.mMediaRecorderDemo.startRecord();

        seekbar_speed = findViewById(R.id.seekbar_speed);
        // The bar starts at the shared value and writes each change straight back to it. The value
        // is persisted only when the touch ends.
        seekbar_speed.setProgress(mMyApplication.speed);
        seekbar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mMyApplication.speed = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMyApplication.settings != null) {
                    SharedPreferences.Editor ed = mMyApplication.settings.edit();
                    ed.putInt("micspeed", mMyApplication.speed);
                    ed.commit();
                }

            }
        });


    }

    @Override
    protected void onResume() {

        // While music is playing, isOpenMusicHop is cleared every time the screen resumes.
        if (mMyApplication.myMediaPlayer != null && mMyApplication.myMediaPlayer.isPlaying()) {
            mMyApplication.isOpenMusicHop = false;
        }

        // On first launch this delayed start follows the startRecord call already made in
        // onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMyApplication.mMediaRecorderDemo.startRecord();
            }
        }, 1000);

        super.onResume();
    }
}
