/*
 * Binds message notifications to rows in a RecyclerView and routes taps on them to other screens.
 * It runs in one of two modes chosen at construction. In list mode, like, follow and reward
 * messages are summary rows with an unread count and an arrow, and tapping one clears its count
 * and opens MessageDrawerActivity with the message type. In drawer mode those same types are
 * single entries, and follow entries carry a follow button. followUser flips the follow state at
 * once, posts the request, and restores the flag and views if the request fails.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.TimeUtils;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.message.MessageDrawerActivity;
import qsbk.app.remix.ui.message.MessageFragment;

/**
 * Reads the items list it was given by index on every bind, so changes to that list show only
 * after the adapter is notified.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private List<Message> mItems;
    private Context mContext;
    private AdapterView.OnItemClickListener mListener;
    private long mAnchor;

    /** 是否是抽屉页面*/
    private boolean mDrawer;

    private int mUnread;

    /** 关注列表监听*/
    private MessageFragment.FollowListener mFollowListener;

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so RecyclerView itself attaches the row to the parent.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(itemView);
    }

    public MessageAdapter(Context context, List<Message> items, boolean isDrawer) {
        mItems = items;
        mContext = context;
        mDrawer = isDrawer;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Message message = mItems.get(position);
        String typeTxt = null;
        // Rows are recycled, so the divider, follow button, followed label, follow click listener
        // and level label go back to a default first; each branch below then shows only what its
        // type needs.
        holder.divider.setVisibility(View.VISIBLE);
        holder.ivFollow.setVisibility(View.GONE);
        holder.tvFollowed.setVisibility(View.GONE);
        holder.ivFollow.setOnClickListener(null);
        holder.tvLevel.setVisibility(View.GONE);
        String name = message.getUserName();
        if (!mDrawer) {
            if (message.isLikeType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_like));
                // Resource id 0 clears the type badge, since these types already show their own
                // icon in the main image.
                holder.ivMessageType.setImageResource(0);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
            } else if (message.isCommentType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_comment);
                // Comment and reply rows show the message's reply text on the type line instead of
                // a fixed string.
                typeTxt = message.reply;
            } else if (message.isCommentReplyType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_reply);
                typeTxt = message.reply;
            } else if (message.isFollowType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_follow));
                holder.ivMessageType.setImageResource(0);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
            } else if (message.isEditRecommendType()) {
                holder.ivImage.setImageURI(AppUtils.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_work_first_page);
            } else if (message.isSystemNotice()) {
                holder.ivImage.setImageURI(AppUtils.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                typeTxt = message.cont;
            } else if (message.isRewardType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_reward));
                holder.ivMessageType.setImageResource(0);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_reward_your_works);
            } else {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
            }

            // Like, follow and reward rows are summaries, so they get the name with a suffix, the
            // unread badge and an arrow; every other type shows the sender's level instead.
            if (message.isFollowType() || message.isLikeType() || message.isRewardType()) {
                String nameWithSuffix = String.format("%s %s", name, mContext.getString(R.string.message_etc));
                SpannableString ss = new SpannableString(nameWithSuffix);
                // Only the last character is grey: for a joined text of length 8 the span runs
                // from index 7 to 8.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#7f7f7f")), nameWithSuffix.length() - 1, nameWithSuffix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                holder.tvName.setText(ss);
                showUnreadCount(holder.tvCount, message.unread);
                holder.ivArrow.setVisibility(View.VISIBLE);
            } else {
                holder.tvName.setText(name);
                holder.tvCount.setVisibility(View.GONE);
                holder.ivArrow.setVisibility(View.GONE);
                holder.tvLevel.setVisibility(View.VISIBLE);
                CoreUtils.setLevelText(holder.tvLevel, message.getUser().level);
            }
            // Rows that do not point at one video hide the thumbnail; the rest load it from icon
            // and video_id.
            if (message.isFollowType() || message.isLikeType() || message.isSystemNotice() || message.isRewardType()) {
                holder.ivVideo.setVisibility(View.GONE);
            } else {
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        } else {
            // Drawer rows show the plain name and level and never the unread badge or arrow,
            // whatever their type.
            holder.tvName.setText(name);
            holder.tvCount.setVisibility(View.GONE);
            holder.ivArrow.setVisibility(View.GONE);
            holder.tvLevel.setVisibility(View.VISIBLE);
            CoreUtils.setLevelText(holder.tvLevel, message.getUser().level);
            if (message.isLikeType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_like);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            } else if (message.isFollowType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_follow);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
                holder.ivVideo.setVisibility(View.GONE);
                // The followed label and the follow button are never shown together; the button
                // only gets a listener when the user is not yet followed.
                if (message.isFollowUser()) {
                    holder.ivFollow.setVisibility(View.GONE);
                    holder.tvFollowed.setVisibility(View.VISIBLE);
                    holder.ivFollow.setOnClickListener(null);
                } else {
                    holder.ivFollow.setVisibility(View.VISIBLE);
                    holder.tvFollowed.setVisibility(View.GONE);
                    holder.ivFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followUser(message.getUser(), holder.ivFollow, holder.tvFollowed);
                        }
                    });
                }
            } else if (message.isRewardType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_reward);
                typeTxt = AppController.getAppContext().getResources().getString(R.string.msg_notify_reward_your_works);
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        }
        // In drawer mode only like, follow and reward set typeTxt, so any other type sets an empty
        // type line.
        holder.tvMessageType.setText(typeTxt);
        holder.tvTime.setText(TimeUtils.getAccuracyTimePostStr(message.time));
        // The avatar opens the sender's page with request code 1007, except on list-mode summary
        // rows, where the whole row opens the drawer instead and the avatar is made not clickable.
        if (mDrawer || !(message.isLikeType() || message.isFollowType() || message.isRewardType())) {
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.toUserPage((Activity) mContext, message.getUser(), 1007);
                }
            });
        } else {
            holder.ivImage.setClickable(false);
        }
        // Row taps are routed by mode and then by type; the user page and pay calls cast mContext,
        // so the adapter must be built with an Activity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawer) {
                    if (message.isLikeType() || message.isRewardType()) {
                        Video video = message.getArticle();
                        AppUtils.toFeed(mContext, video);
                    } else if (message.isFollowType()) {
                        AppUtils.toUserPage((Activity) mContext, message.getUser(), 1007);
                    }
                } else {
                    if (message.isLikeType() || message.isFollowType() || message.isRewardType()) {
                        toDrawer(holder, message);
                    } else if (message.isCommentType() || message.isCommentReplyType()) {
                        // Comment and reply rows tag the article with localDispatch "comment"
                        // before opening the feed; editor picks open the same feed untagged.
                        Video article = message.getArticle();
                        article.localDispatch = "comment";
                        AppUtils.toFeed(mContext, article);
                    } else if (message.isEditRecommendType()) {
                        Video video = message.getArticle();
                        AppUtils.toFeed(mContext, video);
                    } else if (message.isSystemNotice()) {
                        // System notices go where redirect_type says, compared case-sensitively; a
                        // null or unknown type does nothing.
                        if ("web".equals(message.redirect_type)) {
                            AppUtils.toOpenLocalWeb(mContext, message.redirect_id, message.redirect_title);
                        } else if ("live".equals(message.redirect_type)) {
                            AppUtils.toViewLive(mContext, message.redirect_id, 2L);
                        } else if ("liverule".equals(message.redirect_type)) {
                            AppUtils.toLiveSpecification(mContext);
                        } else if ("video".equals(message.redirect_type)) {
                            // redirect_id must hold a decimal long here, or Long.valueOf throws
                            // NumberFormatException.
                            Video video = Video.newInstance(Long.valueOf(message.redirect_id));
                            AppUtils.toFeed(mContext, video);
                        } else if ("feedback".equals(message.redirect_type)) {
                            AppUtils.toFeedback(mContext);
                        } else if ("charge".equals(message.redirect_type)) {
                            AppUtils.toPayActivity((Activity) mContext, 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Flips the follow flag and shows the followed label before the request returns, then undoes
     * both on failure. A null user or a negative id only shows a failure toast. The URL is chosen
     * from the state before the flip, so a followed user is unfollowed and an unfollowed user is
     * followed.
     */
    private void followUser(final User user, final ImageView ivFollow, final TextView tvFollowed) {
        if (user == null || user.id < 0) {
            ToastUtils.Short(R.string.msg_notify_follow_fail);
            return;
        }
        final String url = user.isFollow() ? ApiUrls.USER_UNFOLLOW_NEW : ApiUrls.USER_FOLLOW_NEW;
        user.is_follow = !user.is_follow;
        ivFollow.setVisibility(View.GONE);
        tvFollowed.setVisibility(View.VISIBLE);
        RequestManager.getInstance().post(url, new ResponseCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams runs after is_follow has already flipped, so it keys off the chosen
                // URL instead; follow sends the f_ keys and unfollow the unf_ keys, both holding
                // the user's origin and origin id.
                if (url.equals(ApiUrls.USER_FOLLOW_NEW)) {
                    params.put("f_source", user.getOrigin() + "");
                    params.put("f_uid", user.getOriginId() + "");
                } else {
                    params.put("unf_source", user.getOrigin() + "");
                    params.put("unf_uid", user.getOriginId() + "");
                }
                return params;
            }

            @Override
            public void onFailed(int code, String msg) {
                // Reverses the early flip so the flag, the button and the label all return to
                // their state before the tap.
                user.is_follow = !user.is_follow;
                ivFollow.setVisibility(View.VISIBLE);
                tvFollowed.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                super.onSuccess(response);
                // Dropping the listener stops a second tap on this button; the follow listener and
                // the app's follow cache then get the updated user. setmFollowListener must be
                // called before any follow can succeed, as the listener is used directly here.
                ivFollow.setOnClickListener(null);
                mFollowListener.restoreFollow(user);
                AppController.getInstance().updateFollowCache(user);
            }

        });
    }

    /**
     * Shows the count as text only when it is above zero; zero or a negative count hides the
     * badge.
     */
    public void showUnreadCount(TextView tvCount, int unread) {
        if (unread > 0) {
            tvCount.setText("" + unread);
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvCount.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the message read locally and updates this row's badge in place, with no adapter
     * notify, before opening the drawer; the message type goes in the "from" extra.
     */
    public void toDrawer(ViewHolder holder, Message message) {
        message.unread = 0;
        showUnreadCount(holder.tvCount, message.unread);
        Intent intent = new Intent(mContext, MessageDrawerActivity.class);
        intent.putExtra("from", message.type);
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setAnchor(long anchor) {
        this.mAnchor = anchor;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    public void setUnread(int unread) {
        mUnread = unread;
    }

    public void setmFollowListener(MessageFragment.FollowListener followListener) {
        mFollowListener = followListener;
    }

    /**
     * Looks up each child view once per inflated row so every bind reuses the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivImage;
        public ImageView ivMessageType;
        public TextView tvName;
        public TextView tvMessageType;
        public TextView tvTime;
        public SimpleDraweeView ivVideo;
        public ImageView ivFollow;
        public TextView tvFollowed;
        public TextView tvCount;
        public ImageView ivArrow;
        public TextView tvLevel;
        public View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            ivMessageType = (ImageView) itemView.findViewById(R.id.iv_message_type);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_user_lv);
            tvMessageType = (TextView) itemView.findViewById(R.id.tv_message_type);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            ivVideo = (SimpleDraweeView) itemView.findViewById(R.id.iv_video);
            ivFollow = (ImageView) itemView.findViewById(R.id.iv_follow);
            tvFollowed = (TextView) itemView.findViewById(R.id.tv_followed);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            ivArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
