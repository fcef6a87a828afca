/*
 * Shows one pair of videos. newInstance packs both videos and the page position into the
 * fragment's arguments. initView reads both videos back and hands each half of the layout to show,
 * which fills in the cover, the author name and the like count, and makes a tap open that video.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;

/**
 * One battle of a song: two of its videos side by side with their likes; a tap opens the video.
 */
public class MusicBattlePagerFragment extends BaseFragment {

    public static Fragment newInstance(Video left, Video right, int position) {
        MusicBattlePagerFragment fragment = new MusicBattlePagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("left", left);
        args.putSerializable("right", right);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music_battle;
    }

    @Override
    protected void initView() {
        show(findViewById(R.id.left), (Video) getArguments().getSerializable("left"));
        show(findViewById(R.id.right), (Video) getArguments().getSerializable("right"));
    }

    private void show(View side, final Video video) {
        SimpleDraweeView image = (SimpleDraweeView) side.findViewById(R.id.iv_image);
        // Both covers take the one aspect ratio from Video, so the two halves line up whatever
        // each video's own size.
        image.setAspectRatio(Video.getRatio());
        AppUtils.loadVideoImage(image, video);
        ((TextView) side.findViewById(R.id.tv_name)).setText(video.author != null ? video.author.name : "");
        ((TextView) side.findViewById(R.id.tv_like_count)).setText(getString(R.string.music_battle_likes, video.vote_count));
        // The listener keeps the video it was built with, which is why the parameter is final. A
        // tap hands that video to AppUtils.toFeed together with the hosting activity.
        side.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toFeed(getActivity(), video);
            }
        });
    }

    @Override
    protected void initData() {
    }
}
