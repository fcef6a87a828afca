/*
 * Lists a live chat room's admins in a RecyclerView and lets the viewer revoke any one of them.
 * Each row shows avatar, name and level, and its cancel text opens a confirm dialog whose positive
 * button starts the cancel request for that row's admin. On success the admin leaves the shared
 * list, the adapter redraws, the owning list dialog refreshes its title and empty view, and a
 * LiveBaseActivity host is told. The context must be a BaseActivity, because the dialog and
 * progress calls cast it.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.JsonCallback;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveAdmin;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.widget.LiveAdminListDialog;

public class LiveAdminAdapter extends RecyclerView.Adapter<LiveAdminAdapter.AdminViewHolder> {

    /**
     * Held by reference, so the removal after a successful cancel edits the same list the caller
     * passed in.
     */
    private List<LiveAdmin> mItems;
    private Context mContext;
    /**
     * Sent as the "rid" request parameter identifying the room.
     */
    private long mLiveChatRoomId;
    private LiveAdminListDialog mAdminListDialog;

    /**
     * The activity is stored as a Context but is later cast to BaseActivity and tested against
     * LiveBaseActivity.
     */
    public LiveAdminAdapter(LiveAdminListDialog adminListDialog, Activity activity, List<LiveAdmin> items, long liveChatRoomId) {
        mAdminListDialog = adminListDialog;
        mContext = activity;
        mItems = items;
        mLiveChatRoomId = liveChatRoomId;
    }

    /**
     * Posts to LIVE_ADMIN_CANCEL and reports the user with is_admin set to 0.
     */
    private void requestCancelAdmin(final LiveAdmin item) {
        RequestManager.getInstance().post(ApiUrls.LIVE_ADMIN_CANCEL, new JsonCallback() {

            @Override
            public Map<String, String> getParams() {
                // cm_uid and cm_source come from s_id and s, the same pair copied into origin_id
                // and origin of the User reported on success.
                Map<String, String> params = new HashMap<String, String>();
                params.put("rid", Long.toString(mLiveChatRoomId));
                params.put("cm_uid", Long.toString(item.s_id));
                params.put("cm_source", Long.toString(item.s));
                return params;
            }

            // Nothing is shown to the user on failure, and the list is left unchanged.
            @Override
            public void onFailed(int code, String errorMessage) {
            }

            @Override
            public void onFinished() {
                ((BaseActivity)mContext).hideSavingDialog();
            }

            // Pairs with hideSavingDialog in onFinished.
            @Override
            public void onPreExecute() {
                ((BaseActivity)mContext).showSavingDialog(R.string.admin_canceling);

            }

            @Override
            public void onSuccess(JSONObject root) {
                ToastUtils.Short(mContext.getString(R.string.admin_cancel_tips, item.n));
                // The row's position is not tracked, so the item is removed by object and the
                // whole list is rebound.
                mItems.remove(item);
                notifyDataSetChanged();
                mAdminListDialog.refreshTitle();
                mAdminListDialog.refreshEmptyView();

                // Other hosts skip the callback; the User built here carries only origin,
                // origin_id and is_admin.
                if (mContext instanceof LiveBaseActivity) {
                    User user = new User();
                    user.origin = item.s;
                    user.origin_id = item.s_id;
                    user.is_admin = 0;
                    ((LiveBaseActivity)mContext).onAddOrCancelAdminSuccess(user);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(AdminViewHolder holder, int position) {
        final LiveAdmin item = mItems.get(position);
        CoreUtils.getInstance().getImageProvider().loadAvatar(holder.ivAvatar,item.a);
        holder.tvName.setText(item.n);
        CoreUtils.setLevelText(holder.tvLv, item.l);

        // The listener is replaced on each bind, so a recycled holder always acts on the admin it
        // currently shows.
        holder.tvCancelAdmin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SimpleDialog.Builder dialog = new SimpleDialog.Builder(R.style.SimpleDialog_Fullscreen) {

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // super runs first, then the request starts; the negative button only does
                        // the default handling.
                        super.onPositiveActionClicked(fragment);
                        requestCancelAdmin(item);
                    }
                };

                dialog.message(mContext.getString(R.string.admin_cancel_hint))
                    .positiveAction(mContext.getString(R.string.setting_confirm))
                    .negativeAction(mContext.getString(R.string.setting_cancel));
                CoreUtils.showDialogFragment((BaseActivity) mContext, dialog);
            }
        });
    }

    @Override
    public AdminViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.live_admin_list_item, parent, false);
        return new AdminViewHolder(itemView);
    }

    public static class AdminViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvLv;
        public TextView tvCancelAdmin;

        public AdminViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLv = (TextView) itemView.findViewById(R.id.tv_lv);
            tvCancelAdmin = (TextView) itemView.findViewById(R.id.tv_cancel_admin);
        }
    }

}
