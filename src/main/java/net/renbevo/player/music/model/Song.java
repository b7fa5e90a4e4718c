/*
 * Mutable record of one audio file that the lists, the loaders and intent extras pass around. The
 * bitmap is derived from the art bytes and rebuilt separately, because serialization drops it.
 */
package net.renbevo.player.music.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One audio file. Songs travel in intent extras, so the decoded thumbnail is left out of the
 * serialized form; the embedded art bytes go along.
 */
public class Song implements Serializable {
    /**
     * Pinned, so that a serialized Song is checked against this number rather than against one
     * computed from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    private String artist;
    private String album;
    private String duration;
    private String path;
    private byte[] art;
    /**
     * Being transient, it comes back null after deserialization, so a received Song keeps its art
     * bytes but needs its thumbnail decoded again.
     */
    private transient Bitmap bitmap;
    /**
     * Boxed so that it can stay null; both constructors leave it null until setAlbumId is called.
     */
    private Long albumId;

    public Song() {
    }

    /**
     * @param duration length in milliseconds, as the MediaStore DURATION column gives it
     */
    public Song(int id, String title, String artist, String album, String duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getArt() {
        return art;
    }

    public void setArt(byte[] art) {
        this.art = art;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return the MediaStore album id, or null for a song read from a playlist
     */
    public Long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }
}
