package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * A song to record with. An empty music (no id) means the original sound.
 */
public class Music implements Serializable {

    public String id;
    public String name;
    public String author;
    public String song_url;
    public int[] beats;
    public Video.Draft draft;

    public boolean isEmptyMusic() {
        return id == null || id.length() == 0;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Music && id != null && id.equals(((Music) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
