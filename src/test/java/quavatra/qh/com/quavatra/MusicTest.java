package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import light.Light;
import quavatra.qh.com.quavatra.ui.wifi.KongzActivity;
import quavatra.qh.com.quavatra.ui.wifi.MusicActivity;
import quavatra.qh.com.quavatra.ui.wifi.data.MusicInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private static final List<String> TITLES = Arrays.asList("Alpha", "Beta", "Gamma");
    /**
     * Light c is unticked in the drawer, so only a and b stay selected. Because b is F3, the level
     * colour is checked on both firmware types.
     */
    private final Light a = new Light("0a:05:01:00:00:01", 0xF5);
    private final Light b = new Light("0a:05:01:00:00:02", 0xF3);
    private final Light c = new Light("0a:05:01:00:00:03", 0xF5);
    private Activity music;

    @After
    public void disconnect() {
        a.disconnect();
        b.disconnect();
        c.disconnect();
    }

    /** Adds songs (title, duration in ms) to the media store, each file holding its title. */
    private static void songs(Object[]... rows) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Object[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, row[0] + ".mp3");
            values.put(MediaStore.Audio.Media.TITLE, (String) row[0]);
            values.put(MediaStore.Audio.Media.ARTIST, "Band");
            values.put(MediaStore.Audio.Media.DURATION, (Integer) row[1]);
            // The insert returns the row's uri, and querying its DATA column gives the file path
            // the store chose. The file is then created there, holding the title.
            try (Cursor cursor = resolver.query(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values),
                    new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
                cursor.moveToFirst();
                File file = new File(cursor.getString(0));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), ((String) row[0]).getBytes(StandardCharsets.UTF_8));
            }
            // Registers a duration with the player shadow under a source named by the title,
            // matching what the descriptor transform below yields.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) row[0]),
                    new ShadowMediaPlayer.MediaInfo((Integer) row[1], 0));
        }
        // The player's shadow names a file's source by its content: the song's title.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                ByteBuffer buf = ByteBuffer.allocate(64);
                // Reads up to 64 bytes from the start of the file, which is enough for these
                // titles, so the data source string equals the title.
                int n = new FileInputStream(fd).getChannel().read(buf, 0);
                return new String(buf.array(), 0, n, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private MediaPlayer player() {
        return ((MyApplication) music.getApplication()).myMediaPlayer;
    }

    /** Taps a view of the music screen; returns the song playing a moment later, or null. */
    private String tap(int id) {
        music.findViewById(id).performClick();
        return playing();
    }

    private String playing() {
        Screens.idle(200);
        MediaPlayer player = player();
        // null covers both no player at all and a stopped one. "?" marks a playing source that
        // matches none of TITLES.
        if (player == null || !player.isPlaying()) {
            return null;
        }
        for (String title : TITLES) {
            if (DataSource.toDataSource(title).equals(shadowOf(player).getDataSource())) {
                return title;
            }
        }
        return "?";
    }

    private String complete() {
        // Simulates the song reaching its end, so the play mode decides what follows.
        shadowOf(player()).invokeCompletionListener();
        return playing();
    }

    /** The Visualizer reports a level; returns whether light a got a colour for it. */
    private boolean capture(ShadowVisualizer visualizer) {
        // b's frames are cleared too, so the test can then wait for the frame b gets from this
        // same capture.
        a.clearFrames();
        b.clearFrames();
        visualizer.triggerDataCapture();
        Screens.idle(1);
        byte[] frame = a.awaitFrame(0x28, 1500);
        return frame != null;
    }

    @Test
    public void songsPlayAndTheirLevelColoursTheSelectedLights() throws Exception {
        // The songs are inserted out of order. The list must show only three, in the order of
        // TITLES: Short at 39999 ms is left out, while Beta at exactly 40000 ms is kept.
        songs(new Object[]{"Gamma", 240000}, new Object[]{"Short", 39999}, new Object[]{"Alpha", 185000},
                new Object[]{"Beta", 40000});
        KongzActivity kongz = SignIn.kongz("13905000001", a, b, c);
        // The user unticks light c in the drawer's device list.
        ListView drawer = kongz.test_deviceListView.getRefreshableView();
        ListAdapter rows = kongz.mOpenDeviceAdapter;
        // Builds each row's view to reach its item data, and clicks the checkbox on c's row to
        // deselect that light.
        for (int i = 0; i < rows.getCount(); i++) {
            KongzActivity.OpenItemData item = (KongzActivity.OpenItemData) rows.getView(i, null, drawer).getTag();
            if (c.mac.equals(item.mac)) {
                item.cb_selected.performClick();
            }
        }
        music = SignIn.tab(kongz, R.id.tab_music, "TAG2");

        ListView list = music.findViewById(R.id.list_music);
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(TITLES.get(i), ((MusicInfo) list.getItemAtPosition(i)).getSongName());
        }
        list.performItemClick(null, 0, 0);
        assertEquals("Alpha", playing());
        // Next and previous wrap at both ends: previous from Alpha goes to Gamma, and next from
        // Gamma goes to Alpha.
        assertEquals("Beta", tap(R.id.img_next));
        assertEquals("Alpha", tap(R.id.img_last));
        assertEquals("Gamma", tap(R.id.img_last));
        assertEquals("Alpha", tap(R.id.img_next));

        // Play modes at a song's end: the same song, then a random other one, then the next one.
        assertEquals("Alpha", complete());
        music.findViewById(R.id.img_mod).performClick();
        // The second play mode picks another song at random, so the test records which one to
        // predict the third mode's next song.
        String random = complete();
        assertNotEquals("Alpha", random);
        music.findViewById(R.id.img_mod).performClick();
        // In the third mode the next title follows the random one, wrapping from Gamma to Alpha.
        assertEquals(TITLES.get((TITLES.indexOf(random) + 1) % 3), complete());

        // The visualizer is a private field of the music screen. It is read by reflection so its
        // shadow can feed fixed peak and RMS values.
        ShadowVisualizer visualizer = shadowOf((Visualizer) ReflectionHelpers.getField(music, "mVisualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getPeakRms(Visualizer.MeasurementPeakRms measurement) {
                measurement.mPeak = -200;
                measurement.mRms = -500;
                return Visualizer.SUCCESS;
            }
        });
        // c's old frames are cleared, so only frames from this capture count against it.
        c.clearFrames();
        assertTrue(capture(visualizer));
        byte[] frame = b.awaitFrame(0x28, 1500);
        assertNotNull(frame);
        // The F3 light b gets a colour frame at brightness 100, while the deselected c gets none
        // within 300 ms.
        assertEquals(100, frame[11]);
        assertNull(c.awaitFrame(0x28, 300));

        // The music hop switch: off, the level colours nothing; on again, it does.
        music.findViewById(R.id.img_hop).performClick();
        // getBoolean defaults to true here, so reading false shows the switch saved its new state.
        assertFalse(music.getSharedPreferences("wifisetting", 0).getBoolean("isOpenMusicHop", true));
        assertFalse(capture(visualizer));
        music.findViewById(R.id.img_hop).performClick();
        assertTrue(capture(visualizer));

        // Leaving the light screen stops the music through MusicHandler.
        kongz.findViewById(R.id.img_back).performClick();
        // Both the player and the level colour must stop once the light screen is left.
        assertNull(playing());
        assertFalse(capture(visualizer));
    }

    /** With one song, a jump to another song (MusicHandler's message 0) plays it again. */
    @Test
    public void aJumpWithOneSongPlaysItAgain() throws Exception {
        songs(new Object[]{"Alpha", 185000});
        // The screen is started on its own, without signing in or any lights.
        music = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ((ListView) music.findViewById(R.id.list_music)).performItemClick(null, 0, 0);
        assertEquals("Alpha", playing());
        Handler handler = ((MyApplication) music.getApplication()).MusicHandler;
        // handled on a thread of its own, so that a message that never returns fails the test and does not hang it
        Thread jump = new Thread(() -> handler.dispatchMessage(Message.obtain(handler, 0)));
        // Runs as a daemon thread, so a message handler that hangs cannot keep the test JVM alive.
        jump.setDaemon(true);
        jump.start();
        jump.join(5000);
        assertFalse("message 0 never returned", jump.isAlive());
        assertEquals("Alpha", playing());
    }

    /** The music screen, destroyed, releases its player, and the application keeps neither it nor the handler. */
    @Test
    public void aDestroyedMusicScreenReleasesItsPlayer() throws Exception {
        songs(new Object[]{"Alpha", 185000});
        ActivityController<MusicActivity> screen = Robolectric.buildActivity(MusicActivity.class).setup();
        music = screen.get();
        ((ListView) music.findViewById(R.id.list_music)).performItemClick(null, 0, 0);
        assertEquals("Alpha", playing());
        MediaPlayer player = player();
        // Runs the screen's full teardown, then idles so that a delayed release has time to run.
        screen.pause().stop().destroy();
        Screens.idle(1000);
        // END is the state the player shadow enters once the player is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(player());
        assertNull(((MyApplication) music.getApplication()).MusicHandler);
    }
}
