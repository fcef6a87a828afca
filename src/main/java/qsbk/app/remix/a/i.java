package qsbk.app.remix.a;

/**
 * Text of a comment as it is shown.
 */
public class i {

    public static CharSequence getText(String content, float textSize) {
        return content != null ? content : "";
    }
}
