package qsbk.app.remix.a;

/**
 * The router AppUtils under the name the live files use.
 */
public class AppRouter extends AppUtils {
}
