/*
 * Shows a user's profile as one RecyclerView: position 0 is a header with avatar, counts, intro
 * and up to three gift-sender avatars, and each later position is a video cover taken from the
 * list one index lower. The header holder is remembered when it is bound, so the screen can reach
 * its avatar image and progress bar through getters that return null until then. Header taps open
 * the follow or followed list or the gift rank screen. Video taps go to a listener set by the
 * owner, with an adapter position that counts the header. setUserData only swaps the user, so the
 * header shows the new data after the next notify.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.user.UserListActivity;

public class UserVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ImageView mAvatarBg;
        public ProgressBar mProgressBar;
        public SimpleDraweeView mAvatar;
        public TextView mNameTV;
        public TextView mIntroTV;
        public TextView mFollowTV;
        public TextView mFollowedTV;
        public TextView mVideoCount;
        public LinearLayout mFollowLL;
        public LinearLayout mFollowedLL;
        public TextView mCouponSend;
        public TextView mLikeCount;

        public TextView tv_user_lv;

        public View mContainer;
        public SimpleDraweeView mCouponAvatar1;
        public SimpleDraweeView mCouponAvatar2;
        public SimpleDraweeView mCouponAvatar3;
        public LinearLayout mCouponLL;
        public TextView mCouponReceive;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mAvatarBg = (ImageView) itemView.findViewById(R.id.iv_avatar_bg);
            mContainer = itemView.findViewById(R.id.container);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            // Aspect ratio is width over height, so an avatar 395 px wide is drawn about 347 px
            // tall.
            mAvatar.setAspectRatio(1.1392405f);
            mNameTV = (TextView) itemView.findViewById(R.id.tv_name);
            mVideoCount = (TextView) itemView.findViewById(R.id.tv_video_count);
            mCouponSend = (TextView) itemView.findViewById(R.id.tv_coupon_send);
            mLikeCount = (TextView) itemView.findViewById(R.id.tv_like_count);

            mIntroTV = (TextView) itemView.findViewById(R.id.tv_intro);
            mFollowTV = (TextView) itemView.findViewById(R.id.tv_follow_count);
            mFollowedTV = (TextView) itemView.findViewById(R.id.tv_followed_count);
            mFollowLL = (LinearLayout) itemView.findViewById(R.id.ll_follow);
            mFollowedLL = (LinearLayout) itemView.findViewById(R.id.ll_followed);
            mCouponLL = (LinearLayout) itemView.findViewById(R.id.ll_coupon);
            mCouponAvatar1 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_1);
            mCouponAvatar2 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_2);
            mCouponAvatar3 = (SimpleDraweeView) itemView.findViewById(R.id.coupon_avatar_3);
            mCouponReceive = (TextView) itemView.findViewById(R.id.coupon_receive);
            tv_user_lv = (TextView) itemView.findViewById(R.id.tv_user_lv);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mImage;

        public TextView mMusicName;
        public TextView mNumTv;
        public ImageView mNumIcon;
        public TextView mUserLiving;
        public ImageView ivLocal;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);

            mMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            ivLocal = (ImageView) itemView.findViewById(R.id.iv_local);
            mUserLiving = (TextView) itemView.findViewById(R.id.tv_user_living);
            mNumIcon = (ImageView) itemView.findViewById(R.id.ic_num);
            mNumTv = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }

    /**
     * Only position 0 uses the header type; every other position uses the item type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Computed once when the class is loaded, from the screen width at that moment: a 1080 px
     * screen gives 540 by 405.
     */
    public static final int COVER_WIDTH = ScreenUtils.getScreenWidth() / 2;

    public static final int COVER_HEIGHT = (int) (COVER_WIDTH * 0.75f);

    /**
     * Null until the header has been bound; it then points at the latest header holder.
     */
    private HeaderViewHolder mHeaderHolder = null;
    private User mUser;
    private List<Video> mItems;
    private Context mContext;
    /**
     * Read when a click happens, so it can be set before or after binding.
     */
    private AdapterView.OnItemClickListener mListener;

    public UserVideoAdapter(List<Video> items, User user, Context context) {
        mItems = items;
        mUser = user;
        mContext = context;
    }

    /**
     * The double-click guard keeps a quick second tap from opening the list twice; "from" tells
     * the list which side to show.
     */
    private void toUserList(String from) {
        if (AppUtils.isFastDoubleClick())
            return;

        Intent intent = new Intent();
        intent.setClass(mContext, UserListActivity.class);
        intent.putExtra("user", mUser);
        intent.putExtra("from", from);
        mContext.startActivity(intent);
    }

    /**
     * Builds a User that holds only the id, origin_id and origin copied from the record; every
     * other field keeps its default.
     */
    private void toUserPage(User.CouponRecord record) {
        User user = new User();
        user.id = record.id;
        user.origin_id = record.origin_id;
        user.origin = record.origin;
        AppUtils.toUserPage((Activity) mContext, user);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; mItems must not be null, since size() is called without a
        // check.
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Returns the header avatar, or null while no header has been bound.
     */
    public ImageView getParallaxImageView() {
        if (null != mHeaderHolder) {
            return mHeaderHolder.mAvatar;
        } else {
            return null;
        }
    }

    public ProgressBar getProgressBar() {
        if (null != mHeaderHolder) {
            return mHeaderHolder.mProgressBar;
        } else {
            return null;
        }
    }

    /**
     * Does nothing before the header is bound; the same holds for showProgressBar and
     * isShowingProgressBar, which then reports false.
     */
    public void hideProgressBar() {
        ProgressBar progressBar = getProgressBar();
        if (null != progressBar)
            progressBar.setVisibility(View.GONE);
    }

    public boolean isShowingProgressBar() {
        ProgressBar progressBar = getProgressBar();
        return (null != progressBar) && (progressBar.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // Stored on every header bind, so the getters always reach the holder bound most
            // recently.
            mHeaderHolder = headerHolder;

            AppUtils.loadLargeAvatar(headerHolder.mAvatar, mUser.headurl);
            headerHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            headerHolder.mNameTV.setText(mUser.name);
            CoreUtils.setLevelText(headerHolder.tv_user_lv, mUser.level);
            // The label and the number are joined into one string, e.g. the send label followed by
            // 12.
            headerHolder.mCouponSend.setText(mContext.getString(R.string.user_send) + mUser.coupon_send);
            headerHolder.mLikeCount.setText(mContext.getString(R.string.user_liked) + mUser.like_count);
            // TextUtils.isEmpty covers both null and "", and either one hides the intro line.
            if (TextUtils.isEmpty(mUser.intro)) {
                headerHolder.mIntroTV.setVisibility(View.GONE);
            } else {
                headerHolder.mIntroTV.setVisibility(View.VISIBLE);
                headerHolder.mIntroTV.setText(mUser.intro);
            }

            headerHolder.mCouponReceive.setText(mUser.coupon_receive + mContext.getString(R.string.user_coupon_receive));
            // The "" + turns the int into a String; passing the int itself to setText would treat
            // it as a string resource id.
            headerHolder.mFollowTV.setText("" + mUser.follow_count);
            headerHolder.mFollowedTV.setText("" + mUser.followed_count);
            headerHolder.mVideoCount.setText("" + mUser.pic_count);
            headerHolder.mFollowLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toUserList("follow");
                }
            });

            headerHolder.mFollowedLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toUserList("followed");
                }
            });

            headerHolder.mCouponLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.toGiftRankActivity(mContext, mUser, false, mUser.coupon_receive);
                }
            });

            // With no records the method returns here and the three avatar slots keep whatever
            // they already show.
            List<User.CouponRecord> couponRecords = mUser.coupon_record;
            if (couponRecords == null || couponRecords.isEmpty()) {
                return;
            }
            int size = couponRecords.size();
            // cases fall through so every slot up to the record count gets filled; past three, the
            // first three fill them
            switch (Math.min(size, 3)) {
                case 3:
                    // Worked cases: 5 records give min 3, and records 0 to 2 fill the three slots;
                    // 2 records enter at case 2, fill slots 2 and 1, and leave slot 3 unchanged.
                    User.CouponRecord record = couponRecords.get(2);
                    AppUtils.loadCouponAvatar(headerHolder.mCouponAvatar3, record.avatar);
                case 2:
                    record = couponRecords.get(1);
                    AppUtils.loadCouponAvatar(headerHolder.mCouponAvatar2, record.avatar);
                case 1:
                    record = couponRecords.get(0);
                    AppUtils.loadCouponAvatar(headerHolder.mCouponAvatar1, record.avatar);
                    break;
            }
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder h = (VideoViewHolder) holder;
            // Subtracting one skips the header, so adapter position 1 shows mItems index 0.
            final Video video = mItems.get(position - 1);

            h.mImage.setAspectRatio(Video.getRatio());
            // The marker is shown for any nonzero recommend_flag.
            h.ivLocal.setVisibility(video.recommend_flag == 0 ? View.GONE : View.VISIBLE);

            // Covers are loaded at the fixed class-wide size, whatever width the cell ends up
            // with.
            AppUtils.loadVideoImage(h.mImage, video, COVER_WIDTH, COVER_HEIGHT);
            h.mMusicName.setText(video.getMusicName());

            // A live video shows the living label in place of the vote count and its icon.
            if (video.isLiveVideo()) {
                h.mUserLiving.setVisibility(View.VISIBLE);

                h.mNumTv.setVisibility(View.GONE);
                h.mNumIcon.setVisibility(View.GONE);
            } else {
                h.mUserLiving.setVisibility(View.GONE);

                h.mNumTv.setVisibility(View.VISIBLE);
                h.mNumIcon.setVisibility(View.VISIBLE);
                // The "" + makes a String, so setText does not read the count as a resource id.
                h.mNumTv.setText("" + (video.getVoteCount()));
            }

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isFastDoubleClick()) {
                        return;
                    }

                    if (mListener != null) {
                        // getAdapterPosition is read at click time, so it stays correct after
                        // inserts or removals; it counts the header, so the listener must subtract
                        // one to reach mItems.
                        mListener.onItemClick(null, view, h.getAdapterPosition(), 0);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants throws a RuntimeException.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.header_user_video, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_user_video, parent, false);
            return new VideoViewHolder(view);
        }

        throw new RuntimeException("there is no type that matches the type: " + viewType);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the user shown by the header without a notify call; the header changes only when it
     * is bound again.
     */
    public void setUserData(User user) {
        mUser = user;
    }

    public void showProgressBar() {
        ProgressBar progressBar = getProgressBar();
        if (null != progressBar)
            progressBar.setVisibility(View.VISIBLE);

    }
}
