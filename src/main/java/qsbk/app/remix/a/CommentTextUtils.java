package qsbk.app.remix.a;

/**
 * Text of a comment as it is shown.
 */
public class CommentTextUtils {

    public static CharSequence getText(String content, float textSize) {
        return content != null ? content : "";
    }
}
