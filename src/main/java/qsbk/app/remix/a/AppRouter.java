package qsbk.app.remix.a;

/**
 * The router r under the name the live files use.
 */
public class AppRouter extends r {
}
