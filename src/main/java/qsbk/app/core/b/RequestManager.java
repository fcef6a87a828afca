package qsbk.app.core.b;

/**
 * The HTTP client b_2 under the name the live files use.
 */
public class RequestManager extends b_2 {
}
