/*
 * Shows a list of users, one row per User, with avatar, name, level and a follow control. Binding
 * shows either a follow button or a followed label, chosen from the user's follow flags. Tapping
 * follow updates the flag and the views at once and then posts a follow request; a failed request
 * undoes both. Tapping anywhere else on a row opens that user's page. The Context is cast to
 * Activity on every click, so it must be an Activity.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvUserLv;
        public ImageView ivFollow;
        public TextView tvFollowed;

        public UserViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvUserLv = (TextView) itemView.findViewById(R.id.tv_user_lv);
            ivFollow = (ImageView) itemView.findViewById(R.id.iv_follow);
            tvFollowed = (TextView) itemView.findViewById(R.id.tv_followed);
        }
    }

    /**
     * Used to inflate rows and, cast to Activity, to open the login and user pages; a Context that
     * is not an Activity throws ClassCastException on the first such click.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, and read again on every bind, so the owner must call a notify
     * method after changing it; null counts as zero rows.
     */
    private List<User> mItems;

    public UserListAdapter(Context context, List<User> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        // onBindViewHolder has no null check of its own, but with a null list the count is zero
        // and it is never called.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        // Final so the click listeners below capture this row's User object and change its flags
        // in place.
        final User user = mItems.get(position);
        AppUtils.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        CoreUtils.setLevelText(holder.tvUserLv, user.level);

        // Already followed: hide the button and show the label, which reads as mutual when the
        // other side also follows.
        if (user.isFollow()) {
            holder.ivFollow.setVisibility(View.GONE);
            holder.tvFollowed.setVisibility(View.VISIBLE);
            if (user.is_followed) {
                holder.tvFollowed.setText(R.string.user_mutual_follow);
            } else {
                holder.tvFollowed.setText(R.string.user_has_followed);
            }
            // The user's own row shows neither the button nor the label.
            if (user.isMe()) {
                holder.tvFollowed.setVisibility(View.GONE);
            }
        } else {
            holder.tvFollowed.setVisibility(View.GONE);
            // The logged-in user's own row offers no follow either.
            holder.ivFollow.setVisibility(user.isMe() ? View.GONE : View.VISIBLE);
            // Only rows that are not followed get a follow listener; in the followed branch the
            // button is GONE, so a listener left from a recycled holder cannot be tapped.
            holder.ivFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a login the tap only opens the login screen and leaves the flag and
                    // views unchanged.
                    if (!AppUtils.isLogin()) {
                        AppUtils.toLogin((Activity) mContext);
                        return;
                    }
                    // The flag is flipped and the views are switched before the request is sent,
                    // so the row shows the result straight away.
                    user.is_follow = !user.is_follow;
                    holder.ivFollow.setVisibility(View.GONE);
                    holder.tvFollowed.setVisibility(View.VISIBLE);
                    if (user.is_followed) {
                        holder.tvFollowed.setText(R.string.user_mutual_follow);
                    } else {
                        holder.tvFollowed.setText(R.string.user_has_followed);
                    }
                    if (user != null) {
                        RequestManager.getInstance().post(ApiUrls.USER_FOLLOW_NEW, new ResponseCallback() {

                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                // Both values are turned into strings by concatenation, since the
                                // params map holds only strings.
                                params.put("f_source", "" + user.getOrigin());
                                params.put("f_uid", "" + user.getOriginId());
                                return params;
                            }

                            @Override
                            public void onFailed(int code, String msg) {
                                // Flips the flag back and restores the follow button, undoing the
                                // change made on tap.
                                user.is_follow = !user.is_follow;
                                holder.ivFollow.setVisibility(View.VISIBLE);
                                holder.tvFollowed.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess(BaseResponse result) {
                                super.onSuccess(result);
                                // Only a successful request writes the flipped user into the
                                // app-wide follow cache.
                                AppController.getInstance().updateFollowCache(user);
                            }
                        });
                    }
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code 1007 is passed through unchanged to AppUtils.toUserPage.
                AppUtils.toUserPage((Activity) mContext, user, 1007);
            }
        });
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout params are built for it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_user_list, parent, false);
        return new UserViewHolder(view);
    }
}
