/*
 * Plays the audio entries that MusicData returns for external storage, and drives a light color
 * from the loudness of what is playing. onCreate fills musicInfos; init then builds the list, a
 * MediaPlayer, and an Equalizer and Visualizer bound to the player's audio session, and
 * setlistener wires the controls. Taps and messages from the application choose an index in
 * playingId and call playMusic, which posts the start through mHandler. On completion, MUSIC_STOP
 * lets musicMod choose what plays next. Each waveform capture turns the peak/RMS reading into
 * cred, cgreen and cblue through setcolor, and mHandler passes that color to the application
 * through getcolorchang.
 */
package quavatra.qh.com.quavatra.ui.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import quavatra.qh.com.quavatra.MyApplication;
import quavatra.qh.com.quavatra.R;
import quavatra.qh.com.quavatra.ui.wifi.data.MusicData;
import quavatra.qh.com.quavatra.ui.wifi.data.MusicInfo;

/**
 * @Description 音乐播放界面
 */
public class MusicActivity extends Activity {
    private MyApplication mMyApplication;
    private Context context;
    private File path;
    public Resources mResources;
    private ImageView img_play, img_last, img_next, img_mod, img_hop;
    private TextView tv_playtime, tv_alltime;
    private SeekBar seekbar_play;
    private ListView list_music;
    /**
     * Created in init and replaced by no other code here; playMusic resets and reuses this one
     * instance for every track.
     */
    public MediaPlayer myMediaPlayer;
    String mTimerFormat = "%02d:%02d";
    /**
     * Filled only by getMusicInfo, which runs before init, so the adapter and the first total-time
     * label see the finished list.
     */
    public ArrayList<MusicInfo> musicInfos = new ArrayList<MusicInfo>();
    private MusicInfoAdapter mMusicInfoAdapter;
    private Equalizer mEqualizer;
    /**
     * Holds the isOpenMusicHop flag written by the hop button. The same "wifisetting" file may be
     * read elsewhere in the application.
     */
    public SharedPreferences settings;

    private Visualizer mVisualizer;
    public Visualizer.MeasurementPeakRms mMeasurementPeakRms = new Visualizer.MeasurementPeakRms();
    /**
     * Index into musicInfos of the current track; -1 means nothing has been chosen yet, and
     * several handlers treat that value as "start from 0".
     */
    private int playingId = -1;
    /**
     * Playback mode read by MUSIC_STOP: 0 replays the same track, 1 picks a random one, 2 moves to
     * the next one in the list. The mode button cycles through these values and they are not
     * saved.
     */
    public int musicMod = 0;
    public static final int UPDATA_UI = 1;
    public static final int MUSIC_STOP = 2;
    public static final int Light_COLOR_CHANGE = 3;
    private static final float VISUALIZER_HEIGHT_DIP = 100.0F;


    /**
     * getMusicInfo must run before init, because init reads the list size to show the first
     * track's length. setlistener must run after init, because it needs the views that init finds.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        context = getApplicationContext();
        mMyApplication = (MyApplication) getApplication();
        // Publishing the handler lets other parts of the application send messages 0 and 2 to this
        // screen.
        mMyApplication.MusicHandler = musicHandler;
        // At this point init has not yet created the player, so the field holds its initial value;
        // playMusic publishes the real player again each time it loads a track.
        mMyApplication.myMediaPlayer = myMediaPlayer;
        settings = getSharedPreferences("wifisetting", Context.MODE_PRIVATE);

        mResources = getResources();
        getMusicInfo();
        init();
        setlistener();
    }

    @Override
    protected void onResume() {
        // Brings the hop icon back in line with the application flag, which other screens may have
        // changed while this one was in the background.
        if (mMyApplication != null) {
            if (mMyApplication.isOpenMusicHop) {
                img_hop.setImageResource(R.mipmap.ic_hop_n);
            } else {
                img_hop.setImageResource(R.mipmap.ic_hop_u);
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player, its effects and the posted ticks live no longer than this screen; the
        // application forgets them unless a newer screen has set its own.
        mHandler.removeCallbacksAndMessages(null);
        musicHandler.removeCallbacksAndMessages(null);
        if (mMyApplication.MusicHandler == musicHandler) {
            mMyApplication.MusicHandler = null;
        }
        if (mMyApplication.myMediaPlayer == myMediaPlayer) {
            mMyApplication.myMediaPlayer = null;
        }
        // Release comes only after both handlers are cleared, so no posted start and no progress
        // tick can reach a released player.
        mVisualizer.release();
        mEqualizer.release();
        myMediaPlayer.release();
        super.onDestroy();
    }

    /**
     *  初始化
     */
    private void init() {
        // All view lookups happen here, before setlistener attaches any listener to these views.
        seekbar_play = findViewById(R.id.seekbar_play);
        img_play = findViewById(R.id.img_play);
        img_last = findViewById(R.id.img_last);
        img_next = findViewById(R.id.img_next);
        img_mod = findViewById(R.id.img_mod);
        img_hop = findViewById(R.id.img_hop);
        tv_playtime = findViewById(R.id.tv_playtime);
        tv_alltime = findViewById(R.id.tv_alltime);
        list_music = findViewById(R.id.list_music);
        mMusicInfoAdapter = new MusicInfoAdapter(context, musicInfos);
        list_music.setAdapter(mMusicInfoAdapter);
        myMediaPlayer = new MediaPlayer();
        // Routes output to the music stream, so the device's media volume controls it.
        myMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Both audio effects attach to this player's session id, so they must be created after the
        // player and follow every track it loads.
        mVisualizer = new Visualizer(myMediaPlayer.getAudioSessionId());
        // 采样波形
        mVisualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);

        // The capture size is set while the visualizer is still disabled; the Visualizer API
        // accepts a new size only in that state, and setEnabled(true) comes last for that reason.
        mVisualizer.setCaptureSize(512);

        // Asks for waveform data only (true, false) at half the maximum rate the device allows.
        // Each capture lands in myOnDataCaptureListener.
        mVisualizer.setDataCaptureListener(
                myOnDataCaptureListener,
                Visualizer.getMaxCaptureRate()/2, true, false);
        setupEqualizeFxAndUi();
        mVisualizer.setEnabled(true);
        // Shows the first listed track's length before anything plays. For example, 245000 ms
        // gives 245 s, which formats as "04:05".
        if (musicInfos.size() > 0) {
            long time = musicInfos.get(0).getPlayTime() / 1000;
            String playTime = String
                    .format(mTimerFormat, TimeUnit.SECONDS.toMinutes(time), time % 60);
            tv_alltime.setText("" + playTime);
        }
        // Sets the mode icon to match musicMod, which starts at 0 for each new activity.
        switch (musicMod) {
            case 0:
                img_mod.setImageResource(R.mipmap.ic_playone);
                break;
            case 1:
                img_mod.setImageResource(R.mipmap.ic_random);
                break;
            case 2:
                img_mod.setImageResource(R.mipmap.ic_playsequence);
                break;
        }
    }

    /**
     * 设置点击监听事件
     */
    private void setlistener() {
        // One click listener serves play, previous, next and hop by switching on the view id; the
        // mode button gets its own listener below.
        list_music.setOnItemClickListener(myOnItemClickListener);
        img_play.setOnClickListener(myOnClickListener);
        img_last.setOnClickListener(myOnClickListener);
        img_next.setOnClickListener(myOnClickListener);
        img_hop.setOnClickListener(myOnClickListener);
        img_mod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0 → 1 → 2 → 0. Only the icon changes here; the new mode takes effect at
                // the next completion.
                musicMod++;
                if (musicMod >= 3) {
                    musicMod = 0;
                }
                switch (musicMod) {
                    case 0:
                        img_mod.setImageResource(R.mipmap.ic_playone);
                        break;
                    case 1:
                        img_mod.setImageResource(R.mipmap.ic_random);
                        break;
                    case 2:
                        img_mod.setImageResource(R.mipmap.ic_playsequence);
                        break;
                }
            }
        });
        // A drag moves playback only while a track is playing. When paused, the bar snaps back to
        // the real position at the next progress tick.
        seekbar_play.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (null != myMediaPlayer
                                && myMediaPlayer
                                .isPlaying()) {
                            myMediaPlayer.pause();
                            myMediaPlayer.seekTo(seekBar.getProgress());
                            myMediaPlayer.start();
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });
    }

    /**
     * 获取音乐列表
     */
    public void getMusicInfo() {
        // path stays null when storage is not mounted, and the method then returns with an empty
        // list after the toast.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory();
        } else {
            Toast.makeText(this, "SD card Error !", Toast.LENGTH_LONG)
                    .show();
        }
        // The list is cleared before the early return, so a failed lookup leaves an empty list
        // rather than stale entries.
        musicInfos.clear();
        if (path == null) {
            return;
        }
        // moveToFirst returns false on an empty cursor, so no entry is added and the list stays
        // empty.
        Cursor cursor = MusicData.getMP3MusicInfo(context, path.toString());
        if (cursor.moveToFirst()) {
            do {
                MusicInfo mMusicInfo = new MusicInfo();
                String audioPath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String tempName = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String displayName = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                String tempArtist = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String tempAlbum = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long playTime = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                // Skips entries shorter than 40000 ms (40 s). For example, a 39 s clip is not
                // listed, but a 40 s one is.
                if (playTime >= 40000) {
                    mMusicInfo.setSongName(tempName);
                    mMusicInfo.setArtist(tempArtist);
                    mMusicInfo.setAlbum(tempAlbum);
                    mMusicInfo.setDisplay_name(displayName);
                    mMusicInfo.setAudioPath(audioPath);
                    mMusicInfo.setPlayTime(playTime);
                    musicInfos.add(mMusicInfo);
                }
            }
            while (cursor.moveToNext());

        }
    }

    /**
     * Attaches an equalizer with priority 0 to the player's session and sets every band to the
     * same level.
     */
    private void setupEqualizeFxAndUi() {
        mEqualizer = new Equalizer(0, myMediaPlayer.getAudioSessionId());
        mEqualizer.setEnabled(true);

        short bands = mEqualizer.getNumberOfBands();

        final short minEQLevel = mEqualizer.getBandLevelRange()[0];
        final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

        for (short i = 0; i < bands; i++) {
            final short band = i;
            mEqualizer.getCenterFreq(band);
            // Band levels in this API are in millibels, so every band is set to -15 mB.
            mEqualizer.setBandLevel(band, (short) -15);
        }
    }

    /**
     * 播放音乐
     */
    public void playMusic() {
        // The player is created in init, so this guard matters only if playMusic runs before init.
        if (myMediaPlayer == null) {
            Log.e("","myMediaPlayer == null");
            return;
        }
        // reset returns the player to its idle state, which lets a new data source be set whatever
        // state the previous track left it in.
        myMediaPlayer.reset();
        try {
            // An index that is negative or past the end becomes 0. Other code relies on this wrap:
            // MUSIC_STOP in random mode can push playingId one past the last track, and that index
            // plays track 0 here.
            if(playingId >= musicInfos.size() || playingId <= 0){
                playingId = 0;
            }
            FileInputStream fis = new FileInputStream(musicInfos.get(playingId).getAudioPath());
            FileDescriptor fd = fis.getFD();
            FileChannel fc = fis.getChannel();
            // The start offset passed with the file descriptor depends on Build.MANUFACTURER. The
            // length passed is always the whole file size.
            if("samsung".equals(android.os.Build.MANUFACTURER)) {
                myMediaPlayer.setDataSource(fd,0L,fc.size());
            }else{
                myMediaPlayer.setDataSource(fd, 100L, fc.size());
            }
            // prepare is synchronous, so the player is prepared when the start is posted, and its
            // length is known for updataUI.
            myMediaPlayer.prepare();
            // Starting 100 ms later on mHandler means the player is still only prepared when
            // playMusic returns. Callers that test isPlaying right after this call see false.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myMediaPlayer.start();
                }
            },100);
            // The completion listener is set again on each load because reset clears the listeners
            // the player had.
            myMediaPlayer.setOnCompletionListener(myOnCompletionListener);
            // Republishing the player keeps the application's reference pointing at the player
            // that now holds the track.
            mMyApplication.myMediaPlayer = myMediaPlayer;
            // The stream closes only after prepare, once the player has read what it needs from
            // the descriptor.
            fis.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // After an IOException, the whole load runs again from offset 0 on a fresh reset. Any
            // failure in that second try is dropped, leaving the player without a track.
            e.printStackTrace();
            try {
                FileInputStream fis = new FileInputStream(musicInfos.get(playingId).getAudioPath());
                FileDescriptor fd = fis.getFD();
                FileChannel fc = fis.getChannel();
                myMediaPlayer.reset();
                myMediaPlayer.setDataSource(fd, 0L, fc.size());
                myMediaPlayer.prepare();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        myMediaPlayer.start();
                    }
                },100);
                fis.close();
            } catch (Exception exception) {

            }
        }
    }

    /**
     * Changes the visualizer only when the application's isOpenVisualizer flag is set and the
     * requested state differs from the current one.
     */
    public void setVisualizerEnabled(boolean isEnabled) {
        if (mMyApplication.isOpenVisualizer && mVisualizer.getEnabled() != isEnabled) {
            mVisualizer.setEnabled(isEnabled);
        }
    }
    /**
     * This handler is published to the application in onCreate. Message 0 jumps to a random track
     * that differs from the current one, if there is another, and message 2 pauses playback.
     */
    private Handler musicHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e("music","msg.what ==" + msg.what);
            if (msg.what == 0) {
                Random rd = new Random();
                // A single track can never give a different index, so it is played again.
                int nextId = rd.nextInt(musicInfos.size());
                while (playingId == nextId && musicInfos.size() > 1){
                    nextId = rd.nextInt(musicInfos.size());
                }
                playingId = nextId;
                playMusic();
                mHandler.sendEmptyMessage(UPDATA_UI);
            }
            // Message 2 pauses only a playing track, then refreshes the screen either way.
            if (msg.what == 2) {
                if (myMediaPlayer.isPlaying()){
                    myMediaPlayer.pause();
                }
                mHandler.sendEmptyMessage(UPDATA_UI);
            }
            return false;
        }
    });

    /**
     * Runs on the main thread. It handles screen refreshes, light color updates and end-of-track
     * decisions, and it also carries the delayed starts posted by playMusic.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATA_UI:
                    updataUI();
                    break;
                case Light_COLOR_CHANGE:
                    getcolorchang();
                    break;
                // Sent after each completion. The mode decides the next index, and playMusic then
                // wraps or clamps it.
                case MUSIC_STOP:
                    Log.e("MUSIC_STOP", "musicMod  " + musicMod);
                    // Sequence mode wraps past the last track. With 3 tracks, index 2 goes to 3,
                    // and that becomes 0.
                    if (musicMod == 2) {
                        playingId = playingId + 1;
                        if (playingId >= musicInfos.size()) {
                            playingId = 0;
                        }
                        playMusic();
                        mHandler.sendEmptyMessage(UPDATA_UI);
                    }
                    // Random mode draws one index and steps forward if it matches the current one.
                    // For example, with 3 tracks at index 2, drawing 2 gives 3, which playMusic
                    // plays as 0.
                    if (musicMod == 1) {
                        Random rd = new Random();
                        int nextId = rd.nextInt(musicInfos.size());
                        if (nextId == playingId) {
                            playingId = playingId + 1;
                        } else {
                            playingId = nextId;
                        }
                        playMusic();
                        mHandler.sendEmptyMessage(UPDATA_UI);
                    }
                    // Repeat mode reloads the same index. It sends no UPDATA_UI, because the
                    // completion listener already sent one just before this message.
                    if (musicMod == 0) {
                        playMusic();
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * 刷新UI
     */
    public void updataUI() {
        // Returns early until a track length is available. The guard against a huge duration keeps
        // that value off the seek bar and the label.
        if(myMediaPlayer == null){
            return;
        }
        if (myMediaPlayer.getDuration()>=1961778602){
            return;
        }
        // The seek bar works in milliseconds, matching getCurrentPosition and seekTo.
        seekbar_play.setMax(myMediaPlayer.getDuration());
        // Removing the runnable before posting it again keeps a single progress loop running,
        // however often this method is called.
        mHandler.removeCallbacks(progressBarRunnable);
        mHandler.postDelayed(progressBarRunnable, 1000);
        // Redraws the rows so the highlight follows playingId.
        if (null != mMusicInfoAdapter) {
            mMusicInfoAdapter.notifyDataSetChanged();
        }
        long time = myMediaPlayer.getDuration() / 1000;
        String playTime = String
                .format(mTimerFormat, TimeUnit.SECONDS.toMinutes(time),
                        time % 60);
        tv_alltime.setText("" + playTime);
        // The playingId update runs after the list is redrawn, so this refresh still shows -1's
        // default highlight of row 0.
        if (-1 == playingId) {
            playingId = 0;
        }
        if (musicInfos.size() == 0) {
            return;
        }


    }

    //播放完成的监听
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e("---","OnCompletionListener");
            //播放结束后会调用此方法
            mHandler.sendEmptyMessage(UPDATA_UI);
            // Both messages go to mHandler in this order, so the screen refreshes before the next
            // track is chosen.
            mHandler.sendEmptyMessage(MUSIC_STOP);
        }
    };

    /**
     * list点击监听
     */
    private AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
                AdapterView<?> arg0, View arg1, int position, long id) {
            // The first tap on any row starts that row.
            if (-1 == playingId) {
                playingId = position;
                playMusic();
                setVisualizerEnabled(true);

                mHandler.sendEmptyMessage(UPDATA_UI);
                return;
            } else if (playingId == position) {
                if (myMediaPlayer.isPlaying()){
                    myMediaPlayer.pause();
                } else {
                    myMediaPlayer.start();
                    setVisualizerEnabled(true);
                }
            } else {
                playingId = position;
                playMusic();
                setVisualizerEnabled(true);
            }
            mHandler.sendEmptyMessage(UPDATA_UI);
            // Reassigning the tapped position has no effect in the branches above, where playingId
            // already equals it.
            playingId = position;
        }
    };

    /**
     * 监听
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Does nothing when the list is empty.
                case R.id.img_play:
                    if (null == musicInfos || musicInfos.size() == 0) {
                        return;
                    }
                    // The first press loads track 0. Because playMusic only posts its start,
                    // isPlaying is false just after, so the else branch starts playback at once.
                    if (-1 == playingId) {
                        playingId = 0;
                        playMusic();
                    }
                    if (myMediaPlayer.isPlaying()){
                        myMediaPlayer.pause();
                    } else {
                        myMediaPlayer.start();
                        setVisualizerEnabled(true);
                    }
                    mHandler.sendEmptyMessage(UPDATA_UI);
                    break;
                case R.id.img_last:
                    if (null == musicInfos || musicInfos.size() == 0) {
                        return;
                    }
                    // Previous wraps from the first track to the last. With 3 tracks, 0 becomes 2.
                    if (0 == playingId) {
                        playingId = musicInfos.size() - 1;
                    } else if (-1 == playingId) {
                        playingId = 0;
                    } else {
                        playingId = playingId - 1;
                    }
                    playMusic();
                    mHandler.sendEmptyMessage(UPDATA_UI);
                    break;
                case R.id.img_next:
                    if (null == musicInfos
                            || musicInfos.size() == 0) {
                        return;
                    }
                    // Next wraps from the last track to the first. With 3 tracks, 2 becomes 0.
                    if (playingId == musicInfos.size() - 1) {
                        playingId = 0;
                    } else if (-1 == playingId) {
                        playingId = 0;
                    } else {
                        playingId = playingId + 1;
                    }
                    playMusic();
                    mHandler.sendEmptyMessage(UPDATA_UI);
                    break;
                // Toggles whether light colors are forwarded (see setMusicColor) and keeps the
                // icon in step with the flag.
                case R.id.img_hop:
                    if (mMyApplication.isOpenMusicHop){
                        mMyApplication.isOpenMusicHop = false;
                        img_hop.setImageResource(R.mipmap.ic_hop_u);
                    } else {
                        mMyApplication.isOpenMusicHop = true;
                        img_hop.setImageResource(R.mipmap.ic_hop_n);
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("isOpenMusicHop",mMyApplication.isOpenMusicHop);
                    // commit writes synchronously, so the flag is on disk before the click
                    // returns.
                    editor.commit();
                    break;
            }
        }
    };

    /**
     * Reposts itself every 500 ms until onDestroy clears mHandler. updataUI starts it, and
     * onDestroy is the only code here that stops it.
     */
    private Runnable progressBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The position is in milliseconds, the same unit as the seek bar maximum set in
            // updataUI.
            seekbar_play.setProgress(myMediaPlayer.getCurrentPosition());
            long time = myMediaPlayer.getCurrentPosition() / 1000;
            String playTime = String
                    .format(mTimerFormat, TimeUnit.SECONDS.toMinutes(time),
                            time % 60);
            tv_playtime.setText("" + playTime);
            if(myMediaPlayer.isPlaying()) {
                // The icon is set from the player's actual state, so pauses caused by messages
                // also show up.
                img_play.setImageResource(R.mipmap.ic_music_stop);
            } else {
                img_play.setImageResource(R.mipmap.ic_music_play);
            }
            mHandler.postDelayed(progressBarRunnable, 500);
        }
    };

    /**
     * Keeps the same list object as the activity, so a refresh after getMusicInfo shows the
     * current entries without a new adapter.
     */
    public class MusicInfoAdapter extends BaseAdapter {
        Context context;
        List<MusicInfo> mMusicInfos;
        LayoutInflater inflater;

        public MusicInfoAdapter(Context context, List<MusicInfo> mMusicInfos) {
            this.context = context;
            this.mMusicInfos = mMusicInfos;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mMusicInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mMusicInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, which match playingId.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MusicInfo mMusicInfo = mMusicInfos.get(position);
            Item item = new Item();
            ViewGroup vg;
            // Reuses a recycled row when there is one and finds its text views again on every
            // call.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.play_item, null);
            }
            item.list_music_name = vg.findViewById(R.id.muics_name);
            item.list_music_artist = vg.findViewById(R.id.music_artists);
            item.list_play_time = vg.findViewById(R.id.music_total_time);

            item.list_music_name.setText("" + mMusicInfo.getSongName());
            item.list_music_artist.setText("" + mMusicInfo.getArtist());
            long time = mMusicInfo.getPlayTime() / 1000;
            String playTime = String
                    .format(mTimerFormat, TimeUnit.SECONDS.toMinutes(time),
                            time % 60);
            item.list_play_time.setText("" + playTime);
            // The selected colors mark the current track, or row 0 while nothing has been played
            // yet.
            if (playingId == -1 && position == 0) {
                item.list_music_name
                        .setTextColor(getResources().getColor(R.color.tab_select));
                item.list_music_artist
                        .setTextColor(getResources().getColor(R.color.tab_select));
                item.list_play_time
                        .setTextColor(getResources().getColor(R.color.tab_select));
            } else if (playingId == position) {
                item.list_music_name
                        .setTextColor(getResources().getColor(R.color.tab_select));
                item.list_music_artist
                        .setTextColor(getResources().getColor(R.color.tab_select));
                item.list_play_time
                        .setTextColor(getResources().getColor(R.color.tab_select));
            } else {
                item.list_music_name.setTextColor(getResources().getColor(R.color.text_big_clor));
                item.list_music_artist.setTextColor(getResources().getColor(R.color.adjust_text_color));
                item.list_play_time.setTextColor(getResources().getColor(R.color.adjust_text_color));
            }
            return vg;
        }

    }

    /**
     * Holds the three text views of one row for the duration of getView.
     */
    public class Item {
        public TextView list_music_name;
        public TextView list_music_artist;
        public TextView list_play_time;

    }

    /**
     * Static output of setcolor, read later by getcolorchang on mHandler. Being static, these
     * values are shared by every instance of this class.
     */
    public static int cred = 150;
    public static int cgreen = 50;
    public static int cblue = 0;

    /**
     * Set inside getcolorchang, but each call there draws a new random value first.
     */
    private int colorPhase = 0; //当前颜色step
    /**
     * Upper limit for the base channels red, green and blue as getcolorchang moves them.
     */
    public static final int MAXCOLOR = 200;
    /**
     * Base palette that setcolor scales by loudness. getcolorchang moves these values by changenum
     * after each color is applied.
     */
    public static int red = 150, green = 50, blue = 0, calpha;
    public static int changenum = 5;
    /**
     * Previous RMS reading, used to measure how fast the level rises or falls. It updates only
     * when a color is computed.
     */
    public int oldRms = -9000;

    /**
     * Turns each waveform capture into a light color. It reads peak/RMS, skips silent or very
     * quiet captures, and calls setcolor before sending Light_COLOR_CHANGE.
     */
    public Visualizer.OnDataCaptureListener myOnDataCaptureListener = new
            Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // No color is produced while paused, so the light does not react to effects with no
            // audio.
            if(!myMediaPlayer.isPlaying()){
                return;
            }
            if (mMeasurementPeakRms!=null && visualizer!= null){
                visualizer.getMeasurementPeakRms(mMeasurementPeakRms);  //获得音乐声音的分贝数
                // A reading of exactly this value is counted in num and skipped. The first other
                // reading sets flay.
                if (mMeasurementPeakRms.mRms == -9600) {
                    if (!flay){
                    }
                    num++;
                    return;
                } else {
                    flay = true;
                }
                // Readings below -9000 are skipped before any color is computed.
                if (mMeasurementPeakRms.mRms < -9000 ){
                    return;
                }
                // No color is computed while the application's mMediaRecorderDemo is playing.
                if (!mMyApplication.mMediaRecorderDemo.isPlay) {
                    int rmsChange = mMeasurementPeakRms.mRms - oldRms;
                    // The level is pushed in the direction it is moving. For example, from oldRms
                    // -3000 to -2500 the change is 500, so statvolume is -2500 + 750 = -1750 and
                    // volume is 1250.
                    setcolor((int)(mMeasurementPeakRms.mRms + (double)rmsChange * 1.5),(mMeasurementPeakRms.mRms - oldRms) * 2.5);
                    mHandler.sendEmptyMessage(Light_COLOR_CHANGE);
                    oldRms = mMeasurementPeakRms.mRms;
                }
            }
        }
        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        }
    };
    /**
     * Becomes true at the first capture that is not skipped by the check above, and never returns
     * to false.
     */
    private boolean flay = false;
    /**
     * Counts captures skipped by that check.
     */
    private int num = 0;

    /**
     * Maps the level to cred, cgreen and cblue through the bands below. The bands do not overlap,
     * so at most one branch runs; at -8000 or lower, all three stay 0. Each band scales the base
     * palette by a level factor and adds a share driven by volume, clamped by addcolor.
     */
    private void setcolor(int statvolume, double volume) {
        synchronized (MusicActivity.this) {
            // Clearing first means a level outside every band gives black rather than the previous
            // color.
            cred = 0;
            cgreen = 0;
            cblue = 0;
            calpha = 0;
            if(statvolume > -8000 && statvolume <= -3000){
                // Example: statvolume -5000 gives (5000 - 3000) * 0.05 = 100, so cred = 150 * 100
                // / 255 = 58. With volume 0, addcolor(150, 58) makes 208.
                int statvolume1 = (int) ( (Math.abs(statvolume) - 3000 ) * 0.05 );
                cred = (int)((double)red*((double)statvolume1/255.0));
                cgreen = (int)((double)green*((double)statvolume1/255.0));
                cblue = (int)((double)blue*((double)statvolume1/255.0));
                cred = addcolor(red,cred + (int) (red * (volume / 255.0)));
                cgreen = addcolor(green, cgreen + (int) (green * (volume / 255.0)));
                cblue = addcolor(blue,cblue + (int) (blue * (volume / 255.0)));
            }
            if (statvolume > -3000 && statvolume <= -2000) {
                int volume1 = (int) ( (Math.abs(statvolume) - 1500 ) * 0.0667 + 100);
                cred = (int)((double) red*((double)volume1/255.0));
                cgreen = (int)((double) green*((double)volume1/255.0));
                cblue = (int)((double) blue*((double)volume1/255.0));
                cred = addcolor(red, cred + (int) (red * (volume * 1.25 / 255.0)));
                cgreen = addcolor(green,cgreen + (int) (green * (volume * 1.25 / 255.0)));
                cblue = addcolor(blue,cblue + (int) (blue * (volume * 1.25 / 255.0)));
            }
            // Example from the capture above: -1750 gives (1750 - 1500) * 0.0667 + 100 = 116, so
            // cred is 68. Volume 1250 adds 735, and addcolor clamps 150 + 803 to 255.
            if(statvolume > -2000 && statvolume <= -1500){
                int volume1 = (int) ( (Math.abs(statvolume) - 1500 ) * 0.0667 + 100);
                cred = (int)((double) red*((double)volume1/255.0));
                cgreen = (int)((double) green*((double)volume1/255.0));
                cblue = (int)((double) blue*((double)volume1/255.0));
                cred = addcolor(red, cred + (int) (red * (volume / 255.0)));
                cgreen = addcolor(green,cgreen + (int) (green * (volume / 255.0)));
                cblue = addcolor(blue,cblue + (int) (blue * (volume / 255.0)));
            }
            if(statvolume > -1500 && statvolume <= -880){
                int volume1 = (int) ( (Math.abs(statvolume) - 880 ) * 0.07 + 50);
                cred = (int)((double) red*((double)volume1/255.0));
                cgreen = (int)((double) green*((double)volume1/255.0));
                cblue = (int)((double) blue*((double)volume1/255.0));
                cred = addcolor(red,cred + (int) (red * (volume * 1.5 / 255.0)));
                cgreen = addcolor(green,cgreen + (int) (green * (volume * 1.5 / 255.0)));
                cblue = addcolor(blue,cblue + (int) (blue * (volume * 1.5 / 255.0)));
            }
            // From this band up, addcolor also receives a slightly raised base (+2, +5, then +10),
            // so loud passages keep a floor of brightness.
            if(statvolume > -880 && statvolume <= -800){
                int volume1 = (int) ( (Math.abs(statvolume) - 800) * 0.9325 + 120);
                cred = (int)((double) red*((double)volume1/255.0));
                cgreen = (int)((double) green*((double)volume1/255.0));
                cblue = (int)((double) blue*((double)volume1/255.0));
                cred = addcolor(red + 2, cred + (int) (red * (volume * 1.5 / 255.0)));
                cgreen = addcolor(green + 2,cgreen + (int) (green * (volume * 1.5 / 255.0)));
                cblue = addcolor(blue + 2,cblue + (int) (blue * (volume * 1.5 / 255.0)));
            }
            if(statvolume > -800 && statvolume <= -700){
                int volume1 = (int) ( (Math.abs(statvolume) - 700) * 1.5 + 100);
                cred = (int)((double) red*((double)volume1/255.0));
                cgreen = (int)((double) green*((double)volume1/255.0));
                cblue = (int)((double) blue*((double)volume1/255.0));
                cred = addcolor(red + 5,cred + (int) (red * (volume * 1.5 / 255.0)));
                cgreen = addcolor(green + 5,cgreen + (int) (green * (volume * 1.5 / 255.0)));
                cblue = addcolor(blue + 5,cblue + (int) (blue * (volume * 1.5 / 255.0)));
            }
            // Above -700 the level factor is fixed at 1.53, so every reading in this range gives
            // the same base brightness before volume is added.
            if(statvolume > -700){
                cred = (int)(red*1.53);
                cgreen = (int)(green*1.53);
                cblue = (int)(blue*1.53);
                cred = addcolor(red + 10,cred + (int) (red * (volume / 255.0)));
                cgreen = addcolor(green + 10, cgreen + (int) (green * (volume / 255.0)));
                cblue = addcolor(blue + 10,cblue + (int) (blue * (volume / 255.0)));
            }
        }
    }
    /**
     * Adds the two parts and clamps the sum to 5..255. For example, 150 + 803 gives 255 and -20
     * gives 5, so a channel passed through here never drops fully dark.
     */
    private int addcolor(int oldcolor, int changecolor){
        int color = oldcolor + changecolor;
        if (color > 255){
            color = 255;
        }
        if (color < 5){
            color = 5;
        }
        return color;
    }
    /**
     * Applies the color already computed by setcolor, then nudges the base palette by changenum
     * for the next capture.
     */
    private void getcolorchang() {
        setMusicColor(Color.argb(255, cred, cgreen, cblue));
        // floor(random * 6) falls in 0..5, so the two clamps leave the value unchanged and the
        // phase-6 branch is never chosen.
        colorPhase = (int) Math.floor(Math.random() * 6);//当前随机颜色
        colorPhase = colorPhase < 0 ? 0 : colorPhase;
        colorPhase = colorPhase > 5 ? 5 : colorPhase;

        // Each phase holds one channel at MAXCOLOR, zeroes another and moves the third by 5. For
        // example, phase 0 raises green from 50 to 55 while red stays at 200.
        if (colorPhase == 0) {
            red = MAXCOLOR;
            blue = 0;
            green += changenum;
            if (green >= MAXCOLOR) {
                green = MAXCOLOR;
                colorPhase = 1;
            }
        } else if (colorPhase == 1) {
            green = MAXCOLOR;
            red -= changenum;
            blue = 0;
            if (red <= 0) {
                red = 0;
                colorPhase = 2;
            }
        } else if (colorPhase == 2) {
            green = MAXCOLOR;
            blue += changenum;
            red = 0;
            if (blue >= MAXCOLOR) {
                blue = MAXCOLOR;
                colorPhase = 3;
            }
        } else if (colorPhase == 3) {
            blue = MAXCOLOR;
            green -= changenum;
            red = 0;
            if (green <= 0) {
                green = 0;
                colorPhase = 4;
            }
        } else if (colorPhase == 4) {
            blue = MAXCOLOR;
            red += changenum;
            green = 0;
            if (red >= MAXCOLOR) {
                red = MAXCOLOR;
                colorPhase = 5;
            }
        } else if (colorPhase == 5) {
            red = MAXCOLOR;
            blue -= changenum;
            green = 0;
            if (blue <= 0) {
                blue = 0;
                colorPhase = 0;
            }
        } else if (colorPhase == 6) {
            red = 100 - changenum;
            blue = 100 - changenum;
            green = 100 - changenum;
        }


    }
    
    /**
     * Sends the color to the application only while the hop flag is on; otherwise the color is
     * dropped.
     */
    private void setMusicColor(int color) {
        if (!mMyApplication.isOpenMusicHop()) {
            return;
        }
        Log.e("color","color " + color);
        mMyApplication.setMusicColor(color);
    }
}
