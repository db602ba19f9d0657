package quavatra.qh.com.quavatra.ui.wifi.data;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

/**
 * Reads the songs of the media store.
 */
public class MusicData {
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION};

    /** The audio files stored below path, by title; an empty cursor when there are none. */
    public static Cursor getMP3MusicInfo(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{path + "%"},
                MediaStore.Audio.Media.TITLE);
        return cursor != null ? cursor : new MatrixCursor(COLUMNS);
    }
}
