/*
 * Shows the current user's experience progress and level. initView binds the header, the level
 * texts and an ExpPrgressView. initData shows level 1 at once. If a user is present, it then
 * requests ApiUrls.USER_EXP for that user's id. A successful reply fills the progress bar, both
 * level texts and an "exp/max" label.
 */
package qsbk.app.live.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.a.ApiResponse;
import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestCallback;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.widget.ExpPrgressView;

public class LiveUserLevelActivity extends BaseActivity {
    private TextView tv_mark_lv, tv_user_lv, tv_progress;
    private ExpPrgressView expPrgressView;

    @Override
    protected int getLayoutId() {
        return R.layout.live_user_exp_activity;
    }

    @Override
    protected void initData() {
        // Placeholder level, kept when there is no user or the request does not succeed.
        CoreUtils.setLevelText(tv_user_lv, 1);
        // With no user, no request is made and only the placeholder stays.
        if (CoreUtils.getInstance().getUserInfoProvider().getUser() != null)
            RequestManager.getInstance().get(ApiUrls.USER_EXP, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_id", CoreUtils.getInstance().getUserInfoProvider().getUserId()+"");
                    return params;
                }

                @Override
                public void onSuccess(ApiResponse result) {
                    // A nonzero "err" leaves every view as it was.
                    if (result.getSimpleDataInt("err") == 0) {
                        int expMax = result.getSimpleDataInt("a");
                        int exp = result.getSimpleDataInt("e");
                        int level = result.getSimpleDataInt("l");
                        expPrgressView.setMax(expMax);
                        expPrgressView.setProgress(exp);
                        CoreUtils.setLevelText(tv_user_lv, level);
                        tv_mark_lv.setTypeface(CoreUtils.getBloggerSansFontLight());
                        // A level of 0 is shown here as 1, while tv_user_lv gets the raw value.
                        // For example, l=0 shows "1".
                        tv_mark_lv.setText((level == 0 ? 1 : level) + "");
                        // For example, e=120 and a=500 give "120/500".
                        tv_progress.setText(exp + "/" + expMax);
                        tv_progress.setTypeface(CoreUtils.getBloggerSansFont());
                    }
                }
            });

    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.user_my_exp));
        tv_mark_lv = (TextView) findViewById(R.id.tv_mark_lv);
        tv_user_lv = (TextView) findViewById(R.id.tv_user_lv);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        expPrgressView = (ExpPrgressView) findViewById(R.id.expv_user_exp);
        CoreUtils.addSupportForTransparentStatusBarMargin(findViewById(R.id.header));
    }

    /**
     * Same edge-swipe setup as LiveRankActivity: a transparent window plus Slidr.attach.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, CoreUtils.getEdgeSlidrConfig());
    }
}
