/*
 * A vertical, centred placeholder with an image above a text, built in code. Each set or show
 * method sets the image, the text and the tap handling for one state, then makes the view visible.
 * showError picks its message by error code and sends taps to the listener.
 */
package qsbk.app.core.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.R;
import qsbk.app.core.b.RequestManager;

/**
 * What a list shows when it has nothing: a text alone, a text under a picture, or an error that
 * reloads on a tap.
 */
public class EmptyPlaceholderView extends LinearLayout {

    /** Hears a tap on the error. */
    public interface OnEmptyClickListener {
        void onEmptyClick(View v);
    }

    private final ImageView mImage;
    private final TextView mText;

    public EmptyPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mImage = new ImageView(context);
        mImage.setImageResource(R.drawable.ic_empty);
        addView(mImage);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setTextColor(getResources().getColor(R.color.empty_text));
        // The 24 is raw pixels, not dp, so the gap looks smaller on denser screens.
        mText.setPadding(0, 24, 0, 0);
        addView(mText);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setTextOnly(String text) {
        mImage.setVisibility(GONE);
        mText.setText(text);
        // Clears any retry listener left by showError; setClickable(false) follows because
        // setOnClickListener, even with null, makes the view clickable.
        setOnClickListener(null);
        setClickable(false);
        show();
    }

    public void setMultilineText(int res) {
        mImage.setVisibility(VISIBLE);
        mText.setText(res);
        setOnClickListener(null);
        setClickable(false);
        show();
    }

    public void showError(Activity activity, int errCode, final OnEmptyClickListener listener) {
        mImage.setVisibility(VISIBLE);
        // Only RequestManager.ERR_NETWORK gets the network message, and every other code gets the
        // generic load failure text; both get the retry hint on a second line.
        String msg = activity.getString(errCode == RequestManager.ERR_NETWORK ? R.string.network_not_well : R.string.empty_load_fail);
        mText.setText(msg + "\n" + activity.getString(R.string.empty_tap_retry));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener still leaves the view clickable, and a tap then does nothing.
                if (listener != null) {
                    listener.onEmptyClick(v);
                }
            }
        });
        show();
    }
}
