/*
 * Backs a row of remix video thumbnails, followed by a shoot-another slot while fewer than four
 * videos are listed. Binding a video row looks its position up in a soft-reference bitmap cache
 * and queues the position on a miss. A background loader takes queued positions, asks the publish
 * activity for the cover thumbnail, caches it and posts notifyItemChanged through a Handler so the
 * row rebinds with the image. The loader starts 500 ms after construction and stops through
 * closeThread(). Taps and long presses all reach one OnItemClickListener, with the row as position
 * and a TYPE_ constant as id.
 */
package qsbk.app.remix.ui.a;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.video.VideoPublishActivity;

public class RemixAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final static int TYPE_ITEM = 0;
    public final static int TYPE_SHOOT_ONE_MORE = 1;
    /**
     * getItemViewType never returns these two; they only reach the listener as the action id.
     */
    public final static int TYPE_ITEM_DELETE = 2;
    public final static int TYPE_ITEM_CHANGE_MUSIC = 3;
    /**
     * Once the list holds this many videos, getItemCount stops adding the shoot slot.
     */
    private final static int MAX_REMIX_VIDEO_COUNT = 4;
    /**
     * Static, so every instance shares the last computed value; RemixViewHolder reads it as its
     * right padding.
     */
    private static int mItemSpace;

    private ArrayList<Video> mItems;
    /**
     * Keyed by row position as a string. Soft references let the VM reclaim thumbnails under
     * memory pressure, after which the row loads again.
     */
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new HashMap<>();
    private RemixLoadThread mThread;
    /**
     * Positions waiting for a thumbnail; the same position can be queued more than once.
     */
    private ArrayBlockingQueue<Integer> mQueue;
    private boolean isClose = false;

    // The cache and the list are shared with the loader thread, so both are read and changed under
    // this adapter's lock.
    @Nullable
    private synchronized Bitmap getBitmapFromCache(int position) {
        Bitmap bitmap = null;
        if (mCachedBitmap.containsKey(String.valueOf(position))) {
            SoftReference<Bitmap> softReference = mCachedBitmap.get(String.valueOf(position));
            if (null != softReference) {
                bitmap = softReference.get();
            }
        }
        // An absent key, a cleared reference and a recycled bitmap all count as a miss, so callers
        // only test for null.
        return bitmap != null && bitmap.isRecycled() ? null : bitmap;
    }

    /**
     * Recycles each cached bitmap rather than only dropping the references, so pixel memory is
     * freed at once. Drawing a recycled bitmap fails, so views still showing one must be rebound,
     * which refreshRemix does.
     */
    public synchronized void clearCachedRemixBitmaps() {
        if (mCachedBitmap != null) {
            for (String key : mCachedBitmap.keySet()) {
                SoftReference<Bitmap> softReference = mCachedBitmap.get(key);
                if (null != softReference) {
                    Bitmap bitmap = softReference.get();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    softReference.clear();
                }
            }
            mCachedBitmap.clear();
        }
    }

    /**
     * The flag ends the loader loop and the interrupt wakes it from a waiting take(). If this runs
     * before the delayed start, the interrupt does nothing, but the flag alone makes run() return
     * on its first check.
     */
    public synchronized void closeThread() {
        try {
            setClose(true);
            mThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueue(int position) {
        // offer, not a put that would hold the UI thread while the loader is not taking: a full
        // queue already holds the position, and a later bind queues it again.
        this.mQueue.offer(position);
    }

    // Loads remix cover thumbnails for queued positions off the UI thread
    private class RemixLoadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Catching InterruptedException clears the interrupt status, so after closeThread() it
            // is the close flag that ends the loop.
            while (!isClose() && !isInterrupted()) {
                try {
                    final Integer key = mQueue.take();
                    Bitmap bitmap = getBitmapFromCache(key);
                    Video video = null;
                    // removeItem can shrink the list meanwhile, so the index is checked under the
                    // same lock. An out-of-range position gives no video and, unless a bitmap was
                    // already cached, nothing is posted.
                    synchronized (RemixAdapter.this) {
                        if (key < mItems.size() && key >= 0) {
                            video = mItems.get(key);
                        }
                    }
                    if (video != null) {
                        if (bitmap == null || bitmap.isRecycled()) {
                            // Called outside the lock, so binds on the UI thread are not held up
                            // while the thumbnail is produced.
                            bitmap = mActivity.getOnTimeCoverThumb(video);
                        }
                    }
                    if (bitmap != null) {
                        synchronized (RemixAdapter.this) {
                            mCachedBitmap.put(key.toString(), new SoftReference<>(bitmap));
                        }
                        // The change is posted to the Handler made in the constructor so the
                        // adapter is notified on that thread. The rebind then finds the cached
                        // bitmap and does not queue the position again.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(key);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    // The failed position is not queued again; it stays blank until a later bind
                    // misses the cache.
                    oome.printStackTrace();
                    System.gc();
                }
            }
        }
    }

    /**
     * Row drawn with the mask and the edit controls.
     */
    private int mSelectedItem = 0;

    private AdapterView.OnItemClickListener mListener;

    private VideoPublishActivity mActivity;

    private Handler mHandler;

    public RemixAdapter(VideoPublishActivity activity, ArrayList<Video> items, int selectedItem) {
        this.mActivity = activity;
        this.mItems = items;
        this.mSelectedItem = selectedItem;
        // Spreads four 66 dp items between 16 dp side margins with three equal gaps. At 1080 px
        // wide and 3 px per dp: (1080 - 96 - 792) / 3 = 64 px. Narrow screens can give a small or
        // negative gap, so it is raised to 16.
        mItemSpace = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(16) * 2 - ScreenUtils.dp2Px(66) * 4) / 3;
        if (mItemSpace < 16) {
            mItemSpace = 16;
        }
        // Capacity is ten times the initial video count, so an empty list gives 0, which
        // ArrayBlockingQueue rejects. The true flag serves waiting threads in arrival order.
        mQueue = new ArrayBlockingQueue<>(mItems.size() * 10, true);
        mThread = new RemixLoadThread();
        // Bound to the constructing thread's looper; the loader posts its row updates here.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 500);
    }

    public static class ShootViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImage;

        public ShootViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
        }
    }

    public static class RemixViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImage;
        public View ivMask;
        public LinearLayout llEdit;

        public RemixViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            llEdit = (LinearLayout) itemView.findViewById(R.id.ll_edit);
            this.ivMask = itemView.findViewById(R.id.iv_mask);
            // Reads the shared mItemSpace as the gap to the next item, so the adapter constructor
            // must have set it first.
            this.itemView.setPadding(this.itemView.getPaddingLeft(), this.itemView.getPaddingTop(), mItemSpace, this.itemView.getPaddingBottom());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder result;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_remix, parent, false);
            result = new RemixViewHolder(view);
        } else if (viewType == TYPE_SHOOT_ONE_MORE) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_remix_shoot, parent, false);
            result = new ShootViewHolder(view);
        } else {
            // Only the two view types getItemViewType returns are inflated; any other value ends
            // in this exception.
            throw new RuntimeException("there is no type that matches the type: " + viewType);
        }
        return result;
    }

    public void refreshRemix() {
        // Clearing before notifying matters. The rebinds find an empty cache, show a null image in
        // place of the recycled bitmap and queue every position again.
        clearCachedRemixBitmaps();
        notifyDataSetChanged();
    }

    /**
     * Holding the lock keeps the loader from writing a cache entry partway through the shift.
     */
    public synchronized void removeItem(int position) {
        if (position < 0 || position >= this.mItems.size()) {
            return;
        }
        // shift cached thumbnails down to follow their items
        for (int i = position + 1; i < this.mItems.size(); i++) {
            String key = String.valueOf(i);
            // With four items and position 1, the entries at 2 and 3 move to 1 and 2. This
            // overwrites the removed row's thumbnail and leaves no entry at 3. A missing entry
            // moves as a null reference, which getBitmapFromCache treats as a miss.
            SoftReference<Bitmap> softReference = this.mCachedBitmap.remove(key);
            this.mCachedBitmap.put(String.valueOf(i - 1), softReference);
        }
        this.mItems.remove(position);
        // A full refresh rebinds every row, so the click listeners capture the new positions.
        this.notifyDataSetChanged();
    }

    public Video getItem(int position) {
        // position == size is the trailing shoot slot; a new Video is made for it instead of
        // reading past the list.
        return position == mItems.size() ? Video.newInstance(0) : mItems.get(position);
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    public int getItemViewType(int position) {
        // The shoot layout is picked because the item reports isEmpty(), not because of the
        // position itself.
        Video item = getItem(position);
        if (item.isEmpty()) {
            return TYPE_SHOOT_ONE_MORE;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int itemCount = mItems != null ? mItems.size() : 0;

        // Three videos give four rows, the last being the shoot slot; four videos give four rows
        // and no slot.
        if (itemCount < MAX_REMIX_VIDEO_COUNT) {
            ++itemCount;
        }
        return itemCount;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof RemixViewHolder) {
            RemixViewHolder remixViewHolder = (RemixViewHolder) holder;


            // On a miss the image is set to null, which also clears a thumbnail left by a reused
            // holder. The loader's notifyItemChanged later rebinds this row.
            Bitmap bitmap = getBitmapFromCache(position);
            if (bitmap == null) {
                enqueue(position);
            }
            remixViewHolder.mImage.setImageBitmap(bitmap);
            boolean isSelected = mSelectedItem == position;

            remixViewHolder.ivMask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            remixViewHolder.llEdit.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            remixViewHolder.llEdit.setSelected(isSelected);
            remixViewHolder.llEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The listener gets no parent view; the id argument carries the action,
                        // here delete from the edit controls.
                        mListener.onItemClick(null, v, position, TYPE_ITEM_DELETE);
                    }
                }
            });
            remixViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(null, v, position, TYPE_ITEM);
                    }
                }
            });
            remixViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        // The change_music preference picks which action a long press reports.
                        // Returning true consumes the long press, so no tap follows it.
                        if (PreferenceManager.instance().getBoolean("change_music", false)) {
                            mListener.onItemClick(null, v, position, TYPE_ITEM_CHANGE_MUSIC);
                        } else {
                            mListener.onItemClick(null, v, position, TYPE_ITEM);
                        }
                    }
                    return true;
                }
            });
        } else if (holder instanceof ShootViewHolder) {
            ShootViewHolder shootViewHolder = (ShootViewHolder) holder;
            shootViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        // The shoot slot reports its own position, which equals the video count.
                        mListener.onItemClick(null, v, position, TYPE_SHOOT_ONE_MORE);
                    }
                }
            });
        }

    }

    public void setClose(boolean close) {
        isClose = close;
    }

    public boolean isClose() {
        return isClose;
    }

    /**
     * Rebinds every row so that both the old and the new selection redraw.
     */
    public void setSelectedItem(int pos) {
        mSelectedItem = pos;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    public boolean isRemixLoadFinished() {
        // Counts only queued positions. The position the loader has taken and is still loading no
        // longer counts, so true can come just before the last thumbnail is cached.
        return mQueue.isEmpty();
    }
}
