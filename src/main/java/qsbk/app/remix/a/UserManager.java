package qsbk.app.remix.a;

/**
 * The user store f under the name the live and push files use.
 */
public class UserManager extends f {
}
