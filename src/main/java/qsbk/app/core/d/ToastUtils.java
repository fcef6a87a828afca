package qsbk.app.core.d;

/**
 * The toasts s under the name the network receiver uses.
 */
public class ToastUtils extends s {
}
