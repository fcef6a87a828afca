package qsbk.app.core.d;

/**
 * The preferences n under the name the push files use.
 */
public class PreferenceManager extends n {

    /** Not built: instance() gives the one n. */
    private PreferenceManager() {
        super(null);
    }
}
