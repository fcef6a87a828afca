package qsbk.app.remix.a;

/**
 * Loads the cover of an upload into the "me" tab's upload strip; the strip is never shown, so
 * nothing builds one.
 */
public class CoverImageWorker {
}
