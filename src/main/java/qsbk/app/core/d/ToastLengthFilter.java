package qsbk.app.core.d;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * A length limit on input that says so (a toast) when the limit cuts the text.
 */
public class ToastLengthFilter extends InputFilter.LengthFilter {

    private final int mToastRes;

    public ToastLengthFilter(int maxLength, int toastRes) {
        super(maxLength);
        mToastRes = toastRes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence kept = super.filter(source, start, end, dest, dstart, dend);
        if (kept != null) {
            ToastUtils.Short(mToastRes);
        }
        return kept;
    }
}
