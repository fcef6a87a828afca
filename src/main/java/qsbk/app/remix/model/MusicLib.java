package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * A list of songs in the music library.
 */
public class MusicLib implements Serializable {
    public String id;
    public String name;
    public String cover;
}
