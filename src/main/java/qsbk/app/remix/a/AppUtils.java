package qsbk.app.remix.a;

/**
 * The router and helpers r under the name the push and network files use.
 */
public class AppUtils extends r {
}
