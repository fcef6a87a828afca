package qsbk.app.core.b;

/**
 * The server's paths, under the name the push files use.
 */
public class PushApi extends ApiUrls {
}
