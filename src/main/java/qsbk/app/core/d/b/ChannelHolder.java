package qsbk.app.core.d.b;

/**
 * Keeps the channel the app was installed from for the core library.
 */
public class ChannelHolder {

    private static String sChannel;

    public static void init(String channel) {
        sChannel = channel;
    }
}
