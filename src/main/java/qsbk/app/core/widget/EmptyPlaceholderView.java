package qsbk.app.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * What a list shows in place of its rows when it has none.
 */
public class EmptyPlaceholderView extends TextView {

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMultilineText(int res) {
        setText(res);
    }
}
