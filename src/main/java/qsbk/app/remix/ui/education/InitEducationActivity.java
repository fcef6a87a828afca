/*
 * Steps through the strings of R.array.education_pages, one per tap on the single button, whose
 * label changes on the last page. A tap on the last page ends the screen. initView must run before
 * initData, because show writes into the views initView finds.
 */
package qsbk.app.remix.ui.education;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;

/**
 * The welcome pages, one after another; after the last, back to settings ("from" = "setting") or
 * on to the main screen.
 */
public class InitEducationActivity extends BaseActivity implements View.OnClickListener {

    private String[] mPages;
    private int mPage;
    private TextView mText;
    private Button mNext;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_education;
    }

    @Override
    protected void initView() {
        mText = (TextView) findViewById(R.id.tv_page);
        mNext = (Button) findViewById(R.id.btn_next);
        mNext.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mPages = getResources().getStringArray(R.array.education_pages);
        show(0);
    }

    /**
     * page must lie in 0..length-1. initData calls this with 0, so the array needs at least one
     * string.
     */
    private void show(int page) {
        mPage = page;
        mText.setText(mPages[page]);
        mNext.setText(page == mPages.length - 1 ? R.string.education_start : R.string.education_next);
    }

    @Override
    public void onClick(View v) {
        if (mPage < mPages.length - 1) {
            show(mPage + 1);
            return;
        }
        // With any other "from" value, or none, the main screen opens; with "setting" this screen
        // just closes.
        if (!"setting".equals(getIntent().getStringExtra("from"))) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
