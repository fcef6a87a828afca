package qsbk.app.core.d;

/**
 * Constants of the core library.
 */
public class Constants {

    /** The app's source id (as given to CoreUtils.init), sent to the app's web pages as "app". */
    public static final int SOURCE = 2;
}
