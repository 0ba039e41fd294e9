/*
 * Holds one list entry: its kind ("audio" or "text"), the shown file name, and the absolute path
 * stored as uri. It also holds the note text for text entries (null for audio or after a failed
 * read), the last-modified time used for sorting, and a playing flag that starts false. File name
 * and path have setters, so an entry can follow a rename in place. Type, text and date are fixed
 * at construction.
 */
package com.obdelin.voicenotes;

/**
 * One item of the list: a recording ("audio") or a text note ("text").
 */
public class Recordmodel {
    private String type;
    private String fileName;
    private String uri;
    private String text_infile;
    private long date;
    private boolean isPlaying = false;

    public Recordmodel(String type, String fileName, String uri, String text_infile, long date) {
        this.type = type;
        this.fileName = fileName;
        this.uri = uri;
        this.text_infile = text_infile;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getText_infile() {
        return text_infile;
    }

    public long getDate() {
        return date;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        this.isPlaying = playing;
    }
}
