/*
 * Stand-in for the video tool library's GPU image filter (qsbk.app.ye.videotools), which can't be
 * had: the editor stand-in renders no filter, so this only names the one chosen.
 */
package qsbk.app.ye.videotools.a;

public class q {

    public final String name;

    public q(String name) {
        this.name = name;
    }
}
