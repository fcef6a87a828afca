package qsbk.app.core.b;

/**
 * The server's paths, under the name the live files use.
 */
public class ApiUrls extends d {
}
