package qsbk.app.core.b;

/**
 * The HTTP client RequestManager under the name the push files use.
 */
public class HttpClient extends RequestManager {
}
