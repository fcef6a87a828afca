/*
 * Runs queued video uploads in a background service: each start intent adds a task to the
 * UploadListenerHelper queue, and one worker thread takes the head task, loads its clips from the
 * cached drafts and starts encoding them. Encoding runs asynchronously in a VideoEditer. Its
 * completion callback may re-encode once at a lower bitrate, then starts a watermarked copy for
 * the gallery and requests an upload token, whose success hands the file to NormalUpload. Each of
 * these paths except the worker's own exceptions ends in doUploadResult, which records the task
 * state and signals mUploadingCon so the worker moves on. Per-task data lives in instance fields
 * set by init, so tasks are processed one at a time.
 */
package qsbk.app.remix.net.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.NetworkManager;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.Stopwatch;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.FileNameUtils;
import qsbk.app.remix.a.NotificationHelper;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.model.VideoRecordData;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.ye.videotools.a.q;
import qsbk.app.ye.videotools.utils.MediaProbe;
import qsbk.app.ye.videotools.utils.VideoEditer;

public class UploadService extends Service
{
	private static final String TAG = UploadService.class.getSimpleName();

	private static final String ACTION_UPLOAD_VIDEO = "qsbk.app.remix.upload.service.action.UPLOAD_VIDEO";
	private static final String EXTRA_VIDEO_ID = "qsbk.app.remix.upload.service.extra.PARAMS";
	private static final String EXTRA_CONTENT = "qsbk.app.remix.upload.service.extra.content";

	/**
	 * Volume rate of the first clip; it is applied to the editor only when the music is the empty
	 * music.
	 */
	private double mVolumeRate;
	/**
	 * Volatile because the worker thread reads it while onDestroy sets it on another thread.
	 */
	private volatile boolean isClose;
	private Thread mWorkerThread;
	private String mSongId = "";
	/**
	 * Static so that getCurrentVideoId can read it without an instance; the worker reassigns it
	 * from the queue head on every pass of its loop.
	 */
	private static UploadTask mUploadTask = null;
	/**
	 * Created along with the service, so its posts run on the thread that created the service;
	 * toasts and deferred editor work go through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Clips of the current task, in draft-cache order; the getters below read the first clip for
	 * content, cover time and volume.
	 */
	private ArrayList<Video> mUploadVideos;
	private NormalUpload mUploader;
	private VideoEditer mEditer;
	private long mVideoId;
	private String mVideoUploadPath;//最终上传的视频地址
	private String mVideoSavePath;//带水印的本地保存路径
	private String mVideoContent;
	public boolean mVideoEncoding;
	/**
	 * Set after the first encode comes out at or above the bitrate limit, which makes the next
	 * pass re-encode at a set bitrate.
	 */
	public boolean mRecodeRequired;
	/**
	 * Taken from the first pass only, so after a re-encode it still holds the original bitrate
	 * that triggered it.
	 */
	public int mRecodeBitrate;
	public int mRecodeWidth;
	public int mRecodeHeight;
	public Music mMusic;
	/**
	 * Checked by the encode and token callbacks so that a cancelled task stops before starting its
	 * next stage.
	 */
	public boolean mCancel;
	public String mUploadNetworkType;
	/**
	 * Used as a running total since init: encode time is its first reading, and later stages
	 * subtract the earlier times from it.
	 */
	public Stopwatch mDelta;
	public long mEncodeTime, mGetTokenTime, mUploadTime, mTotalPublishTime;
	private Video mVideo;

	/**
	 * mUploadingCon wakes the worker when the current task finishes; mNullCon wakes it when a task
	 * is added while it waits on an empty queue. Both must be signalled with mLock held.
	 */
	private ReentrantLock mLock = new ReentrantLock();
	private Condition mUploadingCon = mLock.newCondition();
	private Condition mNullCon = mLock.newCondition();

	/**
	 * The id must be above 0, or onStartCommand drops the intent without queueing anything.
	 */
	public static void startActionUploadVideo(Context context, long videoId, String content)
	{
		Intent intent = new Intent(context, UploadService.class);
		intent.setAction(ACTION_UPLOAD_VIDEO);
		intent.putExtra(EXTRA_VIDEO_ID, videoId);
		intent.putExtra(EXTRA_CONTENT, content);
		context.startService(intent);
	}

	/**
	 * Returns 0 while no task has been taken from the queue.
	 */
	public static long getCurrentVideoId()
	{
		return mUploadTask != null ? mUploadTask.getId() : 0;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.d(TAG,"onCreate");
		mWorkerThread = new UploadWorker();
		mWorkerThread.setName("UploadWorker");
		mWorkerThread.start();
	}

	@Override
	public void onDestroy()
	{
		Logger.d(TAG,"onDestroy");
		// Closing first makes the worker's loop condition false, so the signal below ends the loop
		// instead of starting another task.
		closeThread();
		try
		{
			mLock.lockInterruptibly();
			UploadListenerHelper.getInstance().setProgress(0);
			if (mUploadTask != null && mUploadTask.isUploading())
			{
				// A task still marked uploading is set back to state 0 before the service goes
				// away.
				mUploadTask.setState(0);
			}
			mUploadingCon.signal();

			doCancel();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLock.unlock();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_UPLOAD_VIDEO.equals(action))
			{
				long videoId = intent.getLongExtra(EXTRA_VIDEO_ID, 0);
				String content = intent.getStringExtra(EXTRA_CONTENT);
				if(videoId > 0)
					handleActionUploadVideo(new UploadTask(videoId, content));
			}
		}
		// The system redelivers the last intent if the process is killed, so the task can be
		// queued again.
		return START_REDELIVER_INTENT;
	}

	private void handleActionUploadVideo(UploadTask task)
	{
		try
		{
			mLock.lockInterruptibly();
			// Read before adding, so the worker is signalled only when it may be waiting on
			// mNullCon; if a task is uploading, the worker checks the queue again after that
			// task's result anyway.
			boolean isEmpty = UploadListenerHelper.getInstance().isNoWaitingOrUploadingTask();
			UploadListenerHelper.getInstance().addTaskToQueue(task);
			if (isEmpty){
				mNullCon.signal();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Runs on the worker thread with mLock held. Several drafts can share one id, one per recorded
	 * clip; every draft equal to a fresh Video with this id is gathered, in cache order.
	 */
	private void init(UploadTask task)
	{
		mVideoId = task.getId();
		mVideoContent = task.getContent();
		task.setState(1);
		mRecodeRequired = false;
		mCancel = false;
		mDelta = new Stopwatch();
		if (mUploadVideos == null)
		{
			mUploadVideos = new ArrayList<Video>();
		}
		if (mUploadVideos.size() > 0)
		{
			mUploadVideos.clear();
		}

		VideoList drafts = AppController.getInstance().getCachedDraftVideos();
		if (drafts != null && drafts.feeds != null && drafts.feeds.size() > 0)
		{
			Video tmpVideo = Video.newInstance(mVideoId);
			for (int j = 0; j < drafts.feeds.size(); j++)
			{
				Video v = drafts.feeds.get(j);
				if (tmpVideo.equals(v))
					mUploadVideos.add(v);
			}
		}
		if (mUploadVideos.size() > 0)
			// A clip with no song data keeps its own sound, which the empty music stands for.
			mMusic = mUploadVideos.get(0).song_data != null ? mUploadVideos.get(0).song_data : new Music();
		else
			mMusic = null;
	}

	/**
	 * The interrupt makes a pending await or lockInterruptibly in the worker throw; the worker
	 * catches it and leaves its loop because isClose is now true.
	 */
	public void closeThread()
	{
		try
		{
			setClose(true);
			if (mWorkerThread != null)
			{
				mWorkerThread.interrupt();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isClose()
	{
		return isClose;
	}

	public void setClose(boolean isClose)
	{
		this.isClose = isClose;
	}

	/**
	 * Only the first clip that has an id and a draft is used; doDeleteDraft then removes every
	 * draft sharing that id.
	 */
	private void doDeleteVideo()
	{
		Video video = getLocalVideo();
		if(video != null)
		{
			doDeleteDraft(video.id);
		}
	}

	private void doDeleteDraft(long videoId)
	{
		doDeleteDraft(videoId, null);
	}

	/**
	 * Rebuilds the draft list without the matching entries. With a null or empty path, every entry
	 * for the id is dropped and its draft and song draft files deleted; with a path, only the
	 * entry whose path equals it is dropped, its song draft kept, and the id's other entries stay.
	 */
	private void doDeleteDraft(long videoId, String path)
	{
		Video tmpVideo = Video.newInstance(videoId);
		VideoList drafts = AppController.getInstance().getCachedDraftVideos();
		if (drafts != null && drafts.feeds != null && drafts.feeds.size() > 0)
		{
			ArrayList<Video> materials = new ArrayList<Video>();
			for (int j = 0; j < drafts.feeds.size(); j++)
			{
				Video video = drafts.feeds.get(j);
				if (tmpVideo.equals(video))
				{
					if (TextUtils.isEmpty(path))
					{
						if (video.draft != null)
						{
							FileUtils.deleteFileIfExist(video.draft.path);
						}
						if (video.song_data != null && video.song_data.draft != null)
						{
							FileUtils.deleteFileIfExist(video.song_data.draft.path);
						}
					}
					else if (video.getPath().equals(path))
					{
						if (video.draft != null)
						{
							FileUtils.deleteFileIfExist(video.draft.path);
						}
					}
					else
					{
						materials.add(video);
					}
				}
				else
					materials.add(video);
			}
			drafts.feeds = materials;
			AppController.getInstance().saveVideosToDraftCache(drafts);
		}
	}

	//混音
	public synchronized void encodeVideo()
	{
		Logger.d(TAG,"upload ready to encode video");

		//0-40%
		UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, 0);

		mVideoUploadPath = qsbk.app.remix.a.RemixPaths.getRecordUploadPath();
		// Clears any output left from an earlier task or pass before the editor writes there.
		FileUtils.deleteFileIfExist(mVideoUploadPath);
		mVideoEncoding = true;

		// The camera description is read once and cached in preferences for every later encode.
		String cameraInfo = PreferenceManager.instance().getString("camera_info_ex", null);
		if (TextUtils.isEmpty(cameraInfo))
		{
			cameraInfo = qsbk.app.ye.videotools.camera.a.getCameraInfo();
			PreferenceManager.instance().putString("camera_info_ex", cameraInfo);
		}

		// A previous editor, such as the first pass's when re-encoding, is stopped and released
		// before a new one is made.
		if (mEditer != null)
		{
			mEditer.stop();
			mEditer.release();
			mEditer = null;
		}
		mEditer = VideoEditer.create(cameraInfo);

		mEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener()
		{
			@Override
			public void onCompletion(VideoEditer editer)
			{
				Logger.d(TAG,"upload Video Editor Handle onCompletion");
				editer.stop();
				if(!mCancel)
				{
					UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, 40);
					MediaProbe probe = new MediaProbe(mVideoUploadPath);
					// The probe reads the finished file; only a successful probe updates the size
					// and bitrate fields.
					boolean videoInfoOk = probe.mSuccessed;
					if (videoInfoOk)
					{
						if (!mRecodeRequired)
						{
							mRecodeBitrate = probe.mVideoBitrate;
						}
						mRecodeWidth = probe.mWidth;
						mRecodeHeight = probe.mHeight;
					}
					// For example, a first pass probed at 3000000 sets mRecodeRequired and encodes
					// again; the second pass skips this branch because mRecodeRequired is already
					// true, so at most one re-encode happens.
					if (!mRecodeRequired && videoInfoOk && mRecodeBitrate >= 2500000)
					{// 混音码率过高需要重新压缩
						mRecodeRequired = true;
						encodeVideo();
					}
					else
					{
						mEncodeTime = mDelta.getDelta();
						mVideoEncoding = false;
						// The watermarked gallery copy is encoded while the token request runs;
						// the upload itself always sends mVideoUploadPath.
						encodeWaterMarkVideo();
						getUploadVideoToken(mVideoUploadPath);
					}
				}
				else
				{
					doCancel();
					doUploadResult();
				}
			}
		});
		mEditer.setOnErrorListener(new VideoEditer.OnErrorListener()
		{
			@Override
			public void onError(VideoEditer editer, int what, int extra)
			{
				Logger.d(TAG,"upload Video Editor Handle onError what:" + what + ", extra:" + extra);
				// Posted so the toast is shown on the handler's thread rather than the editor's
				// callback thread.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ToastUtils.Short(!mRecodeRequired ? UploadService.this.getString(R.string.video_play_export_fail) : UploadService.this.getString(R.string.video_play_compress_fail));
					}
				});
				// The failed output is deleted and the task fails through doUploadResult, which
				// frees the worker.
				FileUtils.deleteFileIfExist(mVideoUploadPath);
				doUploadResult();
				displayNotificationMessage(0, true);
			}
		});
		mEditer.setOnProgressListener(new VideoEditer.OnProgressListener()
		{
			@Override
			public void onProgress(VideoEditer editer, int current, int duration)
			{
				Logger.d(TAG,"upload Video Editor Handle onProgress current:" + current + ", duration:" + duration);
				if (duration > 0)
				{
					int p = 0;// 0-40% 重新编码，再上传 2/10
					if (!mRecodeRequired)
					{
						// Multiplying by 100 before dividing by duration keeps integer precision:
						// current 500 of 1000 gives 50, then 50 * 2 / 5 = 20 on the first pass; on
						// a re-encode it gives 40 + 50 * 2 / 10 = 50.
						p = current * 100 / duration * 2 / 5;
					}
					else
					{
						p = 40 + current * 100 / duration * 2 / 10;
					}
					displayNotificationMessage(p, false);
					UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, p);
				}
			}
		});

		// Several clips are joined with the music's beat array as segment data; a single clip is
		// passed by its path alone.
		if(getRecordVideoCount() > 1)
			mEditer.addDataSource(getVideoPaths(), getSegmentInfos());
		else
			mEditer.addDataSource(getVideoPath());

		mVolumeRate = getVolumeRate();
		// The volume rate applies only when the clip keeps its own sound.
		if (mMusic != null && mMusic.isEmptyMusic() && mVolumeRate > 0.0)
		{
			mEditer.setVolumeRate(mVolumeRate);
		}
		mEditer.addAudioDataSource(mMusic.getPath());

		setVideoEditorFilter();

		mEditer.setTargetPath(mVideoUploadPath);
		if (mRecodeRequired)
		{
			// Re-encoding uses 2600000 when the first pass was at least 540x960 and above 2800000,
			// else 2300000.
			if(isBitrateTooHeight())
				mEditer.setBitrate(2600000);
			else
				mEditer.setBitrate(2300000);
		}
		mEditer.prepare();
		mEditer.start();

		Logger.d(TAG,"upload start encode video");
	}

	//加水印
	public synchronized void encodeWaterMarkVideo()
	{
		if (getRecordVideoCount() == 0) return;

		//保存带水印视频到相册
		mVideoSavePath = qsbk.app.remix.a.RemixPaths.getSaveRoot() + "/" + FileNameUtils.getSaveFileName() + ".mp4";
		FileUtils.deleteFileIfExist(mVideoSavePath);
		mVideoEncoding = true;

		if (mEditer != null)
		{
			mEditer.stop();
			mEditer.release();
			mEditer = null;
		}
		mEditer = VideoEditer.create();

		mEditer.setOnCompletionListener(new VideoEditer.OnCompletionListener()
		{
			@Override
			public void onCompletion(VideoEditer editer)
			{
				Logger.d(TAG,"upload Video Editor Handle onCompletion");
				editer.stop();

				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mVideoEncoding = false;
						// The media scanner broadcast makes the saved file show up in the gallery.
						Uri uri = Uri.parse("file://" + mVideoSavePath);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
						// This editor, not one the worker may have started for the next task.
						editer.release();
						if (mEditer == editer)
						{
							mEditer = null;
						}
					}
				});
			}
		});
		mEditer.setOnErrorListener(new VideoEditer.OnErrorListener()
		{
			@Override
			public void onError(VideoEditer editer, int what, int extra)
			{
				Logger.d(TAG,"upload Video Editor Handle onError what:" + what + ", extra:" + extra);
				FileUtils.deleteFileIfExist(mVideoSavePath);
			}
		});
		mEditer.setOnProgressListener(new VideoEditer.OnProgressListener()
		{
			@Override
			public void onProgress(VideoEditer editer, int current, int duration)
			{
				Logger.d(TAG,"upload Video Editor Handle onProgress current:" + current + ", duration:" + duration);
			}
		});

		if(getRecordVideoCount() > 1)
			mEditer.addDataSource(getVideoPaths(), getSegmentInfos());
		else
			mEditer.addDataSource(getVideoPath());

		mVolumeRate = getVolumeRate();
		if (mMusic != null && mMusic.isEmptyMusic() && mVolumeRate > 0.0)
		{
			mEditer.setVolumeRate(mVolumeRate);
		}
		mEditer.addAudioDataSource(mMusic.getPath());

		setVideoEditorFilter();

		mEditer.addWaterMark(this, ScreenUtils.dp2Px(7));
		mEditer.setTargetPath(mVideoSavePath);
		if (mRecodeRequired)
		{
			if(isBitrateTooHeight())
				mEditer.setBitrate(2600000);
			else
				mEditer.setBitrate(2300000);
		}

		//对超过9/16的视频进行裁剪
		if(mRecodeHeight > 0 && mRecodeWidth > 0 && mRecodeHeight * 9 > mRecodeWidth * 16)
		{
			int sourceWidth = mRecodeWidth;

			int targetWidth = sourceWidth;
			int targetHeight = sourceWidth * 16 / 9 / 2 * 2;
			mEditer.setCropArea(0, 0, targetWidth, targetHeight);
			mEditer.setTargetSize(targetWidth, targetHeight);
		}

		mEditer.prepare();
		mEditer.start();
	}

	/**
	 * One clip gets its filter directly. With several clips, clips with the same filter name and
	 * beauty flag are grouped into a bitmask of clip indexes. For [A, A, B], clip 0 gets mask
	 * 0b011, clip 1 is skipped as already grouped, and clip 2 gets mask 0b100. An empty list sets
	 * no filter.
	 */
	private void setVideoEditorFilter()
	{
		List<Pair<String, Boolean>> filters = getVideoFilters();
		if (filters != null)
		{
			int count = filters.size();
			if (count == 1)
			{
				Pair<String, Boolean> filter = filters.get(0);
				q gpuImageFilter = VideoFilterData.getFilter(this, filter.first);
				mEditer.setFilter(gpuImageFilter, filter.second);
			}
			else
			{
				Set<Integer> filterIdx = new HashSet<Integer>();
				boolean isAllSameFilter = true;
				for (int i = 0; i < count; i++)
				{
					if (filterIdx.contains(i))
					{
						continue;
					}
					Pair<String, Boolean> filter = filters.get(i);
					int mask = 1 << i;
					int j = i + 1;
					for (; j < count; j++)
					{
						Pair<String, Boolean> other = filters.get(j);
						if (filter.first.equals(other.first) && filter.second == other.second)
						{
							filterIdx.add(j);
							mask |= 1 << j;
						}
						else
						{
							isAllSameFilter = false;
						}
					}
					if (isAllSameFilter && i == 0 && j == count - 1)
					{
						mask = 0;
					}
					q gpuImageFilter = VideoFilterData.getFilter(this, filter.first);
					mEditer.setFilter(gpuImageFilter, filter.second, mask);
				}
			}
		}
	}

	/**
	 * One pair per clip: the filter name and the beauty flag.
	 */
	public List<Pair<String, Boolean>> getVideoFilters()
	{
		int count = getRecordVideoCount();
		List<Pair<String, Boolean>> filters = new ArrayList<Pair<String, Boolean>>(count);
		for (int i = 0; i < count; i++)
		{
			Video video = mUploadVideos.get(i);
			filters.add(new Pair<String, Boolean>(video.getFilter(), video.beauty));
		}
		return filters;
	}

	public String getContent()
	{
		return mUploadVideos.get(0).getContent();
	}

	public String getCoverTime()
	{
		return mUploadVideos.get(0).coverTime + "";
	}

	public Video getLocalVideo()
	{
		int count = getRecordVideoCount();
		for(int i=0; i<count; i++)
		{
			Video video = mUploadVideos.get(i);
			if(video.id > 0 && video.hasDraft())
				return video;
		}
		return null;
	}

	public double getVolumeRate()
	{
		return mUploadVideos.get(0).volume_rate;
	}

	/**
	 * Zero when no draft matched the task's id.
	 */
	public int getRecordVideoCount()
	{
		return mUploadVideos.size();
	}

	public String getVideoPath()
	{
		return mUploadVideos.get(0).getPath();
	}

	public String[] getVideoPaths()
	{
		int count = getRecordVideoCount();
		String[] sourceList = new String[count];
		for (int i = 0; i < count; i++)
		{
			sourceList[i] = mUploadVideos.get(i).getPath();
		}
		return sourceList;
	}

	/**
	 * Beat array of the task's music, used both as segment data for the editor and as pairs in the
	 * beat statistics.
	 */
	public int[] getSegmentInfos()
	{
		return mMusic.beats;
	}

	public boolean isBitrateTooHeight()
	{
		return (mRecodeWidth >= 540 && mRecodeHeight >= 960 && mRecodeBitrate > 2800000);
	}

	/**
	 * Cover offset goes to the server, and origin_sound marks a clip without music. A failure
	 * cancels and fails the task; a success moves progress to 45, or 62 after a re-encode, then
	 * starts the upload.
	 */
	private void getUploadVideoToken(final String uploadFilename)
	{
		Logger.d(TAG,"upload getUploadVideoToken");
		RequestManager.getInstance().post(ApiUrls.UPLOAD_VIDEO_TOKEN, new ResponseCallback()
		{
			@Override
			public Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				// 封面截图时间点
				params.put("offset", "" + getCoverTime());
				if (mMusic.isEmptyMusic())
				{
					params.put("origin_sound", "1");
				}
				return params;
			}

			@Override
			public void onFailed(int errorCode, String errString)
			{
				Logger.d(TAG,"upload getUploadVideoToken failed");
				doCancel();
				displayNotificationMessage(0, true);
				doUploadResult();
			}

			@Override
			public void onFinished()
			{
				super.onFinished();
			}

			@Override
			public void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			public void onSuccess(BaseResponse result)
			{
				super.onSuccess(result);
				Logger.d(TAG,"upload getUploadVideoToken success");
				if(!mCancel)
				{
					int p = 45;//0-45% 40-45 阶段性进度  45-100: 55% 上视频进度
					if (mRecodeRequired)
					{
						p = 62;// 0-62% 重新编码
					}
					UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, p);

					mGetTokenTime = mDelta.getDelta() - mEncodeTime;

					String key = result.getSimpleDataStr("key");
					String token = result.getSimpleDataStr("token");
					// The server's song id is what the upload sends when the clip keeps its own
					// sound.
					mSongId = result.getSimpleDataStr("song_id");//更新songid
					doUploadVideo(key, token, uploadFilename);
				}
				else
				{
					doCancel();
					doUploadResult();
				}
			}
		});
	}

	/**
	 * The listener maps upload progress from 0 to 1 onto what remains of the bar: 0.5 gives 45 +
	 * 27 = 72, or 62 + 19 = 81 after a re-encode. The final stat callback reports 100 whatever the
	 * result, then hands the result to doUploadResult.
	 */
	private void doUploadVideo(String key, String token, String uploadFilename)
	{
		Logger.d(TAG,"upload doUploadVideo uploadFilename :" + uploadFilename);
		mUploader = new NormalUpload();
		mUploader.addUploadListener(new IUploadListener()
		{
			@Override
			public void uploadProgress(String tag, double percent)
			{
				Logger.d(TAG,"upload uploadProgress " + percent + ", tag :" + tag);
				int p;
				if (!mRecodeRequired)
				{
					// 0-40% - 45-100% 2/5 + 55% 上视频进度
					p = 45 + (int)(55 * percent);
				}
				else
				{
					// 0-40% 重新编码 62-100% 38% 上视频进度
					p = 62 + (int)(38 * percent);
				}
				displayNotificationMessage(p, false);
				UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, p);
			}

			@Override
			public void uploadStat(String tag, boolean result, String error, JSONObject response)
			{
				Logger.d(TAG,"upload uploadStat result " + result + ", err :" + error + ", extra: " + (response != null ? response.toString() : ""));

				UploadListenerHelper.getInstance().notifyUpdateProgress(mVideoId, 100);//全程
				doUploadResult(result, response);
			}
		});

		Map<String, String> params = new HashMap<String, String>();
		params.put("content", getContent());
		params.put("token", UserManager.getInstance().getToken());
		params.put("creator_id", "" + CoreUtils.getInstance().getUserInfoProvider().getUserPlatformId());
		// With no music the song id comes from the token response; otherwise the chosen music's
		// own id is sent.
		if (mMusic.isEmptyMusic())
		{
			params.put("song_id", mSongId);
		}
		else
		{
			params.put("song_id", mMusic.id);
		}
		params.put("Lat", mUploadVideos.get(0).latitude);
		params.put("Lon", mUploadVideos.get(0).longitude);
		params.put("City", mUploadVideos.get(0).city);
		params.put("District", mUploadVideos.get(0).district);
		mUploader.uploadFile(uploadFilename, key, token, params);
	}

	private void doUploadResult()
	{
		doUploadResult(false, null);
	}

	/**
	 * Success needs both a true result and a response. It marks the task state 2, removes it from
	 * the queue, deletes its drafts, builds the published video from the response, reports stats,
	 * raises the user's count and shows the share notification. Failure marks state 3 and moves
	 * the task to the queue end. Either way the result is passed on and the worker signalled.
	 */
	private synchronized void doUploadResult(boolean result, JSONObject response)
	{
		Logger.d(TAG,"upload task id " + mVideoId + " result " + result);

		// Cleared first so a failure passes no published video on.
		mVideo = null;
		if (result && response != null)
		{
			mUploadTask.setState(2);
			UploadListenerHelper.getInstance().removeUploadingQueue();

			PreferenceManager.instance().putBoolean("hasNewVideo", true);

			// 删除草稿箱中对应视频
			doDeleteVideo();

			mVideo = Video.newInstance(response.optLong("id"));

			JSONObject shareJson = response.optJSONObject("share");
			if(shareJson != null)
			{
				mVideo.share = new Share();
				mVideo.share.caption = shareJson.optString("caption");
				mVideo.share.url = shareJson.optString("url");
				mVideo.share.wb_info = shareJson.optString("wb_info");
			}
			mVideo.thumbnail_url = response.optString("thumbnail_url");
			mVideo.savePath = mVideoSavePath;
			mVideo.content = mVideoContent;

			statAndReportVideoInfo(mVideo);

			User user = UserManager.getInstance().getUser();
			if (user != null)
			{
				user.pic_count = user.pic_count + 1;
				UserManager.getInstance().setUser(user);
			}

			displayNotificationMessage(100, false, true);
		}
		else
		{
			mUploadTask.setState(3);
			UploadListenerHelper.getInstance().moveTaskToQueueEnd();
			stopEncode();
			// 删除合成视频文件
			FileUtils.deleteFileIfExist(mVideoSavePath);
			// Failures come through here from the encode, token and upload paths, and from the
			// worker when encoding throws or there is no network.
			displayNotificationMessage(0, true, true);
		}

		try
		{
			// Signalling needs mLock; the worker gives it up while awaiting, so this waits only
			// until the worker reaches its await.
			mLock.lockInterruptibly();
			//回传 成功时，回传mVideo 失败时回传mUploadVideos
			UploadListenerHelper.getInstance().notifyUploadResult(result, mVideoId, mVideo, mUploadVideos);
			mUploadingCon.signal();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Setting mCancel stops the callbacks from starting further stages; removing the upload
	 * listener keeps progress and results of this task from arriving.
	 */
	private synchronized void doCancel()
	{
		mCancel = true;
		stopEncode();
		if (mUploader != null)
		{
			mUploader.removeUploadListener();
		}
		mVideoEncoding = false;
		//清理最终保存
		FileUtils.deleteFileIfExist(mVideoUploadPath);
	}

	private void displayNotificationMessage(int progress, boolean finish)
	{
		displayNotificationMessage(progress, finish, false);
	}

	/**
	 * Without finish, shows progress, and at 100 with share set, replaces it later with a share
	 * notification. With finish, shows the failure notification, using the task content with the
	 * same placeholder rule, and after 3 s cancels the notification with the task's id, captured
	 * now, only while the app is in the drafts screen.
	 */
	private void displayNotificationMessage(int progress, boolean finish, boolean share)
	{
		if (!finish)
		{
			NotificationHelper.instance().showNotification(getApplicationContext(), NotificationHelper.REDIRECT_TYPE_UPLOAD_PROGRESS, getString(R.string.video_uploading), getString(R.string.net_current_process) + ": " + progress + "%", progress, System.currentTimeMillis(), null);
			if (progress >= 100 && share)
			{
				// After 2 s the progress notification is swapped for a share notification carrying
				// the video of this upload (mVideo may by then be the next upload's, or null) and its
				// saved path. Empty content removes the whole "【%s】" placeholder; otherwise only %s
				// is replaced.
				final Video video = mVideo;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						NotificationHelper.instance().cancelNotification(NotificationHelper.NOTIFY_ID_VIDEO_UPLOAD);

						JSONObject obj = new JSONObject();
						try
						{
							obj.put("video", video);
							obj.put("from", "publish");
							obj.put("path", video.savePath);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						String content = getString(R.string.video_play_upload_success_title);
						if (TextUtils.isEmpty(video.getContent()))
						{
							content = content.replace("【%s】", "");
						}
						else
						{
							content = content.replace("%s", video.getContent());
						}
						NotificationHelper.instance().showNotification(getApplicationContext(), NotificationHelper.REDIRECT_TYPE_SHARE, getString(R.string.app_name), content, System.currentTimeMillis(), obj);
					}
				}, 2000);
			}
		}
		else
		{
			NotificationHelper.instance().cancelNotification(NotificationHelper.NOTIFY_ID_VIDEO_UPLOAD);

			String content = getString(R.string.video_play_upload_fail_title);
			if (TextUtils.isEmpty(mVideoContent))
			{
				content = content.replace("【%s】", "");
			}
			else
			{
				content = content.replace("%s", mVideoContent);
			}
			NotificationHelper.instance().showNotification(this, NotificationHelper.REDIRECT_TYPE_SHARE_FAIL, getString(R.string.app_name), content, System.currentTimeMillis(), null);
			//延迟取消通知
			final long videoId = mUploadTask.getId();
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(!AppUtils.isInDraft(UploadService.this)){
						return;
					}
					if(mUploadTask != null) {
						NotificationHelper.instance().cancelNotification((int)videoId);
					}
				}
			}, 3000);
		}
	}

	private void stopEncode()
	{
		if (mEditer != null)
		{
			// Listeners are cleared at once so no completion fires after the stop. The editor
			// itself is stopped and released on the handler thread: this one, not the next task's,
			// which the worker may have started by then.
			final VideoEditer editer = mEditer;
			editer.setOnProgressListener(null);
			editer.setOnCompletionListener(null);
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					editer.stop();
					editer.release();
					if (mEditer == editer)
					{
						mEditer = null;
					}
				}
			});
		}
	}

	/**
	 * Upload time is what remains of the total: 30000 ms total with 12000 encoding and 1000 for
	 * the token gives 17000. One clip reports under the video id; several report as id-1, id-2 and
	 * so on.
	 */
	private void statAndReportVideoInfo(Video video)
	{
		mTotalPublishTime = mDelta.getDelta();
		//历史数据详细
		mUploadTime = mTotalPublishTime - mEncodeTime - mGetTokenTime;

		mUploadNetworkType = NetworkManager.getInstance().getNetworkDetailType();

		String id = Long.toString(video.id);
		if(getRecordVideoCount() == 1)
		{
			statVideoInfo(id, mUploadVideos.get(0));
		}
		else
		{
			for(int i=0; i<getRecordVideoCount(); i++)
			{
				Video v = mUploadVideos.get(i);
				statVideoInfo(video.id + "-" + (i+1), v);
			}

			if(getSegmentInfos() != null)
			{
				String videoBeatId = Long.toString(video.id);
				//S2：踩点视频拍摄时间
				int[] infos = getSegmentInfos();
				// Beats are read as pairs, the first value labelling the clip and the second its
				// cumulative end. For [0, 3000, 1, 7000] this gives clip 1-1 lasting 3000 from 0,
				// then clip 2-2 lasting 4000 from 3000.
				for (int j = 0; j < infos.length; j += 2)
				{
					String clip_num = ((j / 2) + 1) + "-" + (infos[j] + 1);
					long duration = j == 0 ? infos[j + 1] : (infos[j + 1] - infos[j - 1]);
					String start = Long.toString(j == 0 ? 0 : infos[j - 1]);

					com.qiushibaike.statsdk.i.onEventDuration(this, "publish_video_beat_info", videoBeatId, duration, clip_num, start, "");
				}
			}
		}
		com.qiushibaike.statsdk.i.onEventDuration(this, "publish_video_time_take", Long.toString(video.id), mTotalPublishTime, Long.toString(mEncodeTime), Long.toString(mUploadTime), Long.toString(mGetTokenTime));

		//10秒后强制上报统计
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				com.qiushibaike.statsdk.i.forceReport(AppController.getAppContext());
			}
		}, 10 * 1000);
	}

	/**
	 * Segment end times are cumulative, so each duration subtracts the previous end: ends 2000 and
	 * 5000 give durations 2000 and 3000, starting at 0 and 2000.
	 */
	private void statVideoInfo(String id, Video video)
	{
		//组合编辑信息
		ArrayList<VideoRecordData> recordDatas = video.getRecordDatas();
		if(recordDatas != null)
		{
			for(int i=0; i<recordDatas.size(); i++)
			{
				VideoRecordData data = recordDatas.get(i);
				com.qiushibaike.statsdk.i.onEvent(this, "publish_video_clip_info", id, Integer.toString(i + 1), Float.toString(data.rate), data.camera);
                long duration = 0l;
                long start = 0l;
                if (i == 0)
                {
                    duration = data.endTime;
                    start = 0l;
                }
                else
                {
                    duration = data.endTime - recordDatas.get(i - 1).endTime;
                    start = recordDatas.get(i - 1).endTime;
                }
                com.qiushibaike.statsdk.i.onEventDuration(UploadService.this, "publish_video_clip_time", id, duration, Integer.toString(i + 1), Long.toString(start), "");
			}
		}
		com.qiushibaike.statsdk.i.onEvent(this, "publish_video_info", id, video.getFilter(), mMusic.id, mUploadNetworkType);
		com.qiushibaike.statsdk.i.onEvent(this, "publish_video_reverse", id, Boolean.toString(video.reverse), "", "");
		com.qiushibaike.statsdk.i.onEvent(this, "publish_video_beauty", id, video.beauty + "", TextUtils.isEmpty(video.recordDoneWay) ? "0" : video.recordDoneWay, mRecodeRequired ? mRecodeBitrate + "" : "");
	}

	/**
	 * Handles one task per pass while holding mLock: a waiting task is loaded and encoded, then
	 * the worker awaits its result; an uploading task is awaited; a finished one is moved to the
	 * queue end. The awaits release mLock, which lets the result and enqueue paths take it to
	 * signal.
	 */
	private class UploadWorker extends Thread
	{
		@Override
		public void run()
		{
			while (!isClose() && !isInterrupted())
			{
				try
				{
					mLock.lockInterruptibly();
					// The head is only peeked; doUploadResult removes or moves it once it
					// finishes.
					mUploadTask = UploadListenerHelper.getInstance().peekUploadingQueue();
					if (mUploadTask != null)
					{
						Logger.d(TAG,"upload task id " + mUploadTask.getId() + " state " + mUploadTask.getState());
						if (mUploadTask.isWaiting())
						{
							init(mUploadTask);
							// Without a network, the failure is posted instead of run here so that
							// its signal arrives after the await below.
							if (NetworkManager.getInstance().isNetworkAvailable())
							{
								try
								{
									encodeVideo();
								}
								catch (Exception e)
								{
									// A draft that is gone fails its task as no network does,
									// posted so that its signal comes after the await below.
									Logger.e(TAG, "upload encode error", e);
									mHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											doUploadResult();
										}
									});
								}
							}
							else
							{
								mHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										ToastUtils.Short(UploadService.this.getString(R.string.network_not_well));
										doUploadResult();
									}
								});
							}
							mUploadingCon.await();
						}
						else if (mUploadTask.isUploading())
						{
							mUploadingCon.await();
						}
						else
						{
							//无论成功还是失败，moveTaskToQueueEnd
							UploadListenerHelper.getInstance().moveTaskToQueueEnd();
						}
					}

					// With nothing left to run, the worker sleeps until handleActionUploadVideo
					// signals a new task.
					if (UploadListenerHelper.getInstance().isNoWaitingTask())
					{
						Logger.d(TAG,"upload queue no waiting task to exe ");
						mNullCon.await();
					}
				}
				catch (Exception e)
				{
					Logger.e(TAG,"upload error", e);
				}
				finally
				{
					// lockInterruptibly throws, holding nothing, when the interrupt of onDestroy
					// comes first.
					if (mLock.isHeldByCurrentThread())
					{
						mLock.unlock();
					}
				}
			}
		}
	}
}
