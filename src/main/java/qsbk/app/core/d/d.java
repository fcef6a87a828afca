package qsbk.app.core.d;

/**
 * Constants of the core library.
 */
public class d {

    /** The app's source id (as given to a_2.init), sent to the app's web pages as "app". */
    public static final int SOURCE = 2;
}
