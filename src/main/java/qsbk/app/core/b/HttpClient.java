package qsbk.app.core.b;

/**
 * The HTTP client b_2 under the name the push files use.
 */
public class HttpClient extends b_2 {
}
