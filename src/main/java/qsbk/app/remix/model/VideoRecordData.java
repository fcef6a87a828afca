package qsbk.app.remix.model;

import java.io.Serializable;

/**
 * One piece shot in a recording: its speed, the camera and where it ends (ms from the start).
 */
public class VideoRecordData implements Serializable {
    public float rate;
    public String camera;
    public long endTime;
}
