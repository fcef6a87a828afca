/*
 * Lists the supported video filters, each with a sample thumbnail, and tracks which one is picked.
 * A bind looks its position up in a soft-reference bitmap cache and queues misses. A loader thread
 * draws each sample through the publish activity, caches it and posts notifyItemChanged through a
 * Handler. Picking a row moves the highlight and passes the filter's remark to the activity's
 * chooseFilter. clearCachedFilterBitmaps() recycles the samples and interrupts the loader, and
 * closeThread() ends it.
 */
package qsbk.app.remix.ui.a;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import qsbk.app.remix.R;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.ui.video.VideoPublishActivity;

public class VideoFilterAdapter extends RecyclerView.Adapter<VideoFilterAdapter.FilterViewHolder> {

    private List<VideoFilterData> mItems;

    /**
     * Keyed by filter position as a string.
     */
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new HashMap<>();

    /**
     * Started 100 ms after construction; only closeThread() stops its loop.
     */
    private final FilterLoadThread mThread;

    private ArrayBlockingQueue<Integer> mQueue;

    private boolean isClose = false;

    // The cache is shared with the loader thread, so it is read and changed under this adapter's
    // lock.
    @Nullable
    private synchronized Bitmap getBitmapFromCache(int position) {
        Bitmap bitmap = null;
        if (mCachedBitmap.containsKey(String.valueOf(position))) {
            SoftReference<Bitmap> softReference = mCachedBitmap.get(String.valueOf(position));
            if (null != softReference) {
                bitmap = softReference.get();
            }
        }
        return bitmap != null && bitmap.isRecycled() ? null : bitmap;
    }

    /**
     * Recycling frees the samples at once, so rows must be rebound before they draw again. The
     * interrupt is either consumed by the loader's check before caching or wakes a waiting take(),
     * whose exception is caught while the loop goes on.
     */
    public synchronized void clearCachedFilterBitmaps() {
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

        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * The loader loop tests only the flag, so setting it is what stops the thread; the interrupt
     * just wakes it from take().
     */
    public synchronized void closeThread() {
        try {
            setClose(true);
            mThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * put() waits on the calling thread for room once size * 10 positions are queued. If that
     * thread is interrupted while waiting, the position is dropped.
     */
    public void enqueue(int position) {
        try {
            this.mQueue.put(position);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Loads filter thumbnails for queued positions off the UI thread
    private class FilterLoadThread extends Thread {
        @Override
        public void run() {
            super.run();
            // take() blocks until a position arrives. The loop stops once the close flag is set; an
            // interrupt from clearCachedFilterBitmaps() only makes the sample being drawn be drawn again.
            while (!isClose()) {
                try {
                    final Integer key = mQueue.take();
                    Bitmap bitmap = getBitmapFromCache(key);
                    if (bitmap == null || bitmap.isRecycled()) {
                        // The activity is asked by position alone, not by the VideoFilterData
                        // entry.
                        bitmap = mActivity.getOnTimeFilterThumb(key);
                    }
                    if(bitmap !=null) {
                        synchronized (VideoFilterAdapter.this) {
                            // Maybe drawn from the cover before the pick (take() can also return with
                            // the pick's interrupt set): queued again, so it is drawn from the new one.
                            if (interrupted()) {
                                // Thread.interrupted() also clears the status, so the next take()
                                // waits normally instead of throwing straight away.
                                mQueue.offer(key);
                                continue;
                            }
                            mCachedBitmap.put(key.toString(), new SoftReference<>(bitmap));
                        }
                        // Posted to the constructor's Handler so the adapter is notified on that
                        // thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(key);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // The position is not queued again; the row stays empty until a later bind
                    // misses the cache.
                    e.printStackTrace();
                }
            }
        }
    }

    private int mSelectedItem = 0;

    private VideoPublishActivity mActivity;

    private Handler mHandler;

    public VideoFilterAdapter(VideoPublishActivity activity, int selectedItem) {
        this.mActivity = activity;
        mItems = VideoFilterData.getSupportFilterList();
        this.mSelectedItem = selectedItem;
        // Ten slots per filter; an empty filter list would give capacity 0, which
        // ArrayBlockingQueue rejects.
        mQueue = new ArrayBlockingQueue<>(mItems.size() * 10, true);
        mThread = new FilterLoadThread();
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 100);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_filter, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, final int position) {
        final VideoFilterData filterData = mItems.get(position);
        holder.mFilterName.setText(filterData.name);

        boolean isSelected = mSelectedItem == position;
        holder.mFilterName.setSelected(isSelected);
        holder.filterMask.setSelected(isSelected);
        // A miss shows no image and queues the position; the loader's notifyItemChanged brings the
        // row back with its sample.
        Bitmap bitmap = getBitmapFromCache(position);
        if (bitmap == null) {
            enqueue(position);
        }
        holder.mImage.setImageBitmap(bitmap);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old index is notified before it is overwritten. Both rebinds run later and
                // read the new mSelectedItem, so only the tapped row shows as picked.
                notifyItemChanged(mSelectedItem);
                mSelectedItem = position;
                notifyItemChanged(position);
                mActivity.chooseFilter(filterData.remark);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Changes only the field; rows keep their old look until they are rebound.
     */
    public void setSelectedItem(int selectedItem) {
        this.mSelectedItem = selectedItem;
    }

    public boolean isClose() {
        return isClose;
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    public boolean isFilterLoadFinished() {
        // Empty once the loader has taken every position, which can happen before the last sample
        // is cached.
        return mQueue.isEmpty();
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImage;
        public TextView mFilterName;
        public View filterMask;

        public FilterViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            mFilterName = (TextView) itemView.findViewById(R.id.tv_music_name);
            filterMask = itemView.findViewById(R.id.iv_filter_mask);
        }
    }
}
