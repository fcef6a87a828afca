/*
 * Shows five share targets in initView and routes a tap, by its index, to the matching share
 * method of BaseShareActivity. initData reads the video and its source from the intent, then
 * starts loading the share picture. When Weibo comes back to this screen, onNewIntent hands its
 * answer to the Weibo share API, with this screen as the handler.
 */
package qsbk.app.remix.ui.share;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.ShareItem;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.base.BaseShareActivity;

/**
 * The share screen: a panel of share targets over the screen that opened it. Extras "video" (a
 * CommonVideo and its share) and "from" ("web", "live" or another source).
 */
public class ShareActivity extends BaseShareActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        mShareItems = new ArrayList<>();
        // The order of these five items is the index that onShareItemClicked switches on: sina 0,
        // qq 1, qzone 2, wechat 3, wechat timeline 4. Adding or moving one means changing both
        // places.
        mShareItems.add(new ShareItem(R.string.share_sina, R.drawable.share_sina));
        mShareItems.add(new ShareItem(R.string.share_qq, R.drawable.share_qq));
        mShareItems.add(new ShareItem(R.string.share_qzone, R.drawable.share_qzone));
        mShareItems.add(new ShareItem(R.string.share_wechat, R.drawable.share_wechat));
        mShareItems.add(new ShareItem(R.string.share_wechat_timeline, R.drawable.share_wechat_timeline));
        LinearLayout items = (LinearLayout) findViewById(R.id.ll_share_items);
        for (int i = 0; i < mShareItems.size(); i++) {
            // A final copy of the loop index, so each click listener keeps its own position.
            final int which = i;
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.share_item, items, false);
            item.setText(mShareItems.get(i).name);
            // The icon goes in the top drawable slot, above the text.
            item.setCompoundDrawablesWithIntrinsicBounds(0, mShareItems.get(i).icon, 0, 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShareItemClicked(which);
                }
            });
            items.addView(item);
        }
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void initData() {
        // The "video" extra is required, because its share data is read on the next lines.
        mVideo = (CommonVideo) getIntent().getSerializableExtra("video");
        mFrom = getIntent().getStringExtra("from");
        mShare = mVideo.share;
        // The picture is fetched as soon as the data is in, so it is ready before a target is
        // tapped.
        getShareBitmapFromUrl(getSharePicUrl());
    }

    @Override
    protected void onShareItemClicked(int which) {
        switch (which) {
            case 0:
                shareToSina();
                break;
            case 1:
                shareToQQ();
                break;
            case 2:
                shareToQzone();
                break;
            case 3:
                shareToWechat();
                break;
            case 4:
                shareToWechatTimeline();
                break;
        }
    }

    /** Weibo answers a share with an intent to this screen. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first, so later getIntent calls see the Weibo answer instead of the
        // intent that opened the screen.
        setIntent(intent);
        mSinaWeiboShareAPI.handleWeiboResponse(intent, this);
    }
}
