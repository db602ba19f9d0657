/*
 * Plain mutable record for one song: a caller fills it field by field through the setters and
 * reads it back through the getters. No setter checks or copies its argument, so any field never
 * set keeps its default, null for the strings and 0 for playTime.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

/**
 * One song of the media store, as MusicActivity lists it.
 */
public class MusicInfo {
    private String songName;
    private String artist;
    private String album;
    private String display_name;
    /**
     * Stored as given; nothing here checks that the path exists.
     */
    private String audioPath;
    private long playTime;

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /** Duration in ms. */
    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }
}
