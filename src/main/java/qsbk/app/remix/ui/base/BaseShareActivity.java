/*
 * Base activity that sends a shared video or web page to Weibo, QQ, Qzone or WeChat and records
 * the result. A subclass fills mShare, mVideo and mFrom, may call getShareBitmapFromUrl to load
 * thumbBitmap, and then calls one of the shareTo methods. Each shareTo method builds its request
 * from the same getShare helpers and marks its target through toSetShareType, which records a
 * "click" event. Results come back through the QQ listener, onActivityResult or onResponse, and a
 * success ends in notifyAndStatShare, which records "success" under the stored share type. An
 * mFrom of "web" switches titles, summaries and stat ids to page-style values.
 */
package qsbk.app.remix.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.i;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.b;
import com.tencent.tauth.c;
import com.tencent.tauth.d;

import java.util.ArrayList;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.ui.b.LiveShareManager;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.share.AccessTokenKeeper;
import qsbk.app.remix.ui.share.b.WeiboConstants;

/**
 * Implements IWeiboHandler.Response so that handleWeiboResponse can deliver Weibo share results to
 * onResponse.
 */
public abstract class BaseShareActivity extends BaseActivity implements IWeiboHandler.Response {
    private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /**
     * Shared image: Weibo gets it whole, and WeChat gets a cropped thumbnail made from it. A null
     * or recycled bitmap counts as not loaded.
     */
    protected Bitmap thumbBitmap;
    protected IWeiboShareAPI mSinaWeiboShareAPI;
    protected AuthInfo mSinAuthInfo;
    protected SsoHandler mSinaSsoHandler;
    protected IWXAPI mWechat;
    protected c mTencent;
    protected CommonVideo mVideo;
    protected Share mShare;

    protected ArrayList<ShareItem> mShareItems;
    /**
     * Last target tag (wb, qq, qzone, wx or wxtl), written by toSetShareType and read by both stat
     * events and by the live success notification.
     */
    protected String mShareType;
    /**
     * Origin of the share: "web" changes wording and stat ids, and "live" adds the
     * LiveShareManager notification on success.
     */
    protected String mFrom;

    /**
     * One listener serves both QQ and Qzone shares and is also passed to c.onActivityResultData.
     * Only onComplete counts as a success.
     */
    private b mQQorQzoneShareUiListener = new b() {
        @Override
        public void onComplete(Object response) {
            notifyAndStatShare();
        }

        @Override
        public void onError(d e) {
            ToastUtils.Short(R.string.share_fail);
        }

        @Override
        public void onCancel() {
            ToastUtils.Short(getString(R.string.share_user_cancel));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSinaWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, SINA_APP_KEY);
        mSinaWeiboShareAPI.registerApp();
        // Here a Weibo result is handled only when the activity is recreated from saved state; one
        // that comes to the running screen arrives through the share screen's onNewIntent.
        if(savedInstanceState != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }

        // An empty User replaces a missing login, so toStatShare can always build its origin
        // string.
        mLoginUser = CoreUtils.getInstance().getUserInfoProvider().getUser();
        if(mLoginUser == null) {
            mLoginUser = new User();
        }
    }

    protected void getShareBitmapFromUrl(String logoUrl) {
        // The fetch is skipped when a usable bitmap is already held, so repeated calls reuse it.
        if(thumbBitmap == null || thumbBitmap.isRecycled()) {
            ImageRequest imageRequest = ImageRequest.fromUri(logoUrl);
            Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this).subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline's bitmap is only lent for this call, so a copy is kept.
                    thumbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            }, CallerThreadExecutor.getInstance());
            // If the subscriber has not delivered by the time subscribe returns, the launcher icon
            // is used for now. A later pipeline result still overwrites it.
            if(thumbBitmap == null) {
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
        }
    }
    
    /**
     * Center-crops to a square and scales it. For example, a 200x300 image is cropped at y=50 to
     * 200x200 and then scaled to size x size. It returns null when no usable thumbBitmap exists.
     */
    private Bitmap createThumbBitmap(int size) {
    	if(thumbBitmap == null || thumbBitmap.isRecycled()) {
    		return null;
    	}
    	int w = thumbBitmap.getWidth();
    	int h = thumbBitmap.getHeight();
    	Bitmap cropBitmap;
    	if(h > w) {
    		cropBitmap = Bitmap.createBitmap(thumbBitmap, 0, (h - w) / 2, w, w);
    	} else {
    		cropBitmap = Bitmap.createBitmap(thumbBitmap, (w - h) / 2, 0, h, h);
    	}
    	// Filtering is off, so the downscale uses nearest-neighbour sampling.
    	return Bitmap.createScaledBitmap(cropBitmap, size, size, false);
    }

    private User mLoginUser;

    protected String getShareText(String from) {
        String string = "";
        if(mShare != null) {
            // The default is written into mShare itself, so getShareWbInfo also returns it after
            // this call.
            if(TextUtils.isEmpty(mShare.wb_info)) {
                mShare.wb_info = "传送门";
            }
            string = mShare.caption + "【" + mShare.wb_info + "：" + getShareUrl(from) + "】";
        }
        return string;
    }

    protected String getShareUrl(String from) {
        String url = "";
        if(mShare != null && !TextUtils.isEmpty(mShare.url)) {
            url = mShare.url;
            // A '?' at index 0 counts as no query, so "?" is appended again.
            if(url.indexOf("?") > 0) {
                url += "&";
            } else {
                url += "?";
            }
            url += "from=" + from;
        }
        return url;
    }

    protected String getShareCaption() {
        return (mShare != null ? mShare.caption : "");
    }

    protected String getShareWbInfo() {
        return (mShare != null ? mShare.wb_info : "");
    }

    protected String getShareTitle() {
        return (mShare != null && !TextUtils.isEmpty(mShare.title) ? mShare.title : getString(R.string.app_name));
    }

    /**
     * pic_url is preferred, and thumbnail_url is used only when pic_url is empty. mVideo must be
     * set before this is called.
     */
    protected String getSharePicUrl() {
        String url = mVideo.pic_url;
        if(TextUtils.isEmpty(url)) {
            url = mVideo.thumbnail_url;
        }
        return url;
    }

    /**
     * The web origin takes precedence, then a live video, and anything else, including a null
     * mVideo outside web, counts as a video share.
     */
    protected String getShareStatEventId() {
        return "web".equals(mFrom) ? "share_web" : mVideo != null && mVideo.isLiveVideo() ? "share_live" : "share_video";
    }

    protected String getShareArticleId() {
        // The id matches the event id: the share url for web, stream_id for live, and the numeric
        // id otherwise. It is "0" without a video.
        return mVideo != null ? "web".equals(mFrom) ? mVideo.share.url : mVideo.isLiveVideo() ? mVideo.stream_id : Long.toString(mVideo.id) : "0";
    }

    /**
     * Hook for subclasses; the base class does nothing.
     */
    protected void onShareItemClicked(int which) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ and Qzone results return through activity results, so they are passed on only after a
        // share has created mTencent.
        if(mTencent != null) {
            c.onActivityResultData(requestCode, resultCode, data, mQQorQzoneShareUiListener);
        }
        // Completes Weibo SSO login started in shareToSina; the handler exists only after that
        // path has run.
        if(mSinaSsoHandler != null) {
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Unlisted codes show no toast but still fall through to onBackPressed.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                notifyAndStatShare();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                ToastUtils.Short(getString(R.string.share_user_cancel));
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                ToastUtils.Short(R.string.share_fail);
                break;
        }
        // The activity closes after every Weibo response, whatever the outcome.
        onBackPressed();
    }

    protected void notifyAndStatShare() {
        ToastUtils.Short(R.string.share_success);
        if("live".equals(mFrom)) {
            LiveShareManager.getInstance().notifyShareSuccess(mShareType);
        }
        toStatShare("success");
    }

    @Override
    public void onBackPressed() {
        finish();
        // When this was the only activity in the task, MainActivity is opened so the user is not
        // dropped out of the app.
        if(isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Lets a successful Weibo login retry the share once, so a second login in the same activity
     * does not resend.
     */
    private boolean tryShareToSinaAgain = true;
    public void shareToSina() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        
        TextObject textObject = new TextObject();
        String text = getShareText("wb");
        textObject.text = text;
        weiboMessage.textObject = textObject;
        
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(thumbBitmap);
        weiboMessage.imageObject = imageObject;
        
        SendMultiMessageToWeiboRequest sendRequest = new SendMultiMessageToWeiboRequest();
        sendRequest.transaction = String.valueOf(System.currentTimeMillis());
        sendRequest.multiMessage = weiboMessage;

        AuthInfo authInfo = new AuthInfo(this, SINA_APP_KEY, WeiboConstants.REDIRECT_URL, "");
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        // With a valid saved token the request is sent directly. Without one, the SSO login runs
        // first and ShareAuthListener calls back into shareToSina.
        if(accessToken != null && accessToken.isSessionValid()) {
            String token = accessToken.getToken();
            mSinaWeiboShareAPI.sendRequest(BaseShareActivity.this, sendRequest, authInfo, token, new ShareAuthListener());
            toSetShareType("wb");
        } else {
            mSinAuthInfo = new AuthInfo(this, SINA_APP_KEY, WeiboConstants.REDIRECT_URL, "");
            mSinaSsoHandler = new SsoHandler(this, mSinAuthInfo);
            // The share type is not recorded on this path until the retried shareToSina sends.
            mSinaSsoHandler.authorize(new ShareAuthListener());
        }
    }

    /**
     * Stores each new token. Cancel and error do nothing, so a failed login just leaves the share
     * unsent.
     */
    class ShareAuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle bundle) {
            Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
            AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
            // Only the first successful login triggers a resend.
            if(tryShareToSinaAgain) {
                shareToSina();
                tryShareToSinaAgain = false;
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }
    }

    public void shareToQQ() {
        mTencent = c.createInstance(QQ_APP_ID, this);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        // For web shares the caption becomes the title and wb_info the summary. Otherwise the
        // title and caption are used.
        bundle.putString("title", "web".equals(mFrom) ? getShareCaption() : getShareTitle());
        bundle.putString("summary", "web".equals(mFrom) ? getShareWbInfo() : getShareCaption());
        bundle.putString("imageUrl", getSharePicUrl());
        bundle.putString("targetUrl", getShareUrl("qq"));
        bundle.putString("appName", getString(R.string.app_name));
        mTencent.shareToQQ(BaseShareActivity.this, bundle, mQQorQzoneShareUiListener);
        toSetShareType("qq");
    }

    public void shareToQzone() {
        mTencent = c.createInstance(QQ_APP_ID, this);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", "web".equals(mFrom) ? getShareCaption() : getShareTitle());
        bundle.putString("summary", "web".equals(mFrom) ? getShareWbInfo() : getShareCaption());
        ArrayList<String> imgList = new ArrayList<String>();
        imgList.add(getSharePicUrl());
        // Qzone takes the image as a list under the same key that QQ takes as a single string.
        bundle.putStringArrayList("imageUrl", imgList);
        bundle.putString("targetUrl", getShareUrl("qzone"));
        bundle.putString("appName", getString(R.string.app_name));
        mTencent.shareToQzone(BaseShareActivity.this, bundle, mQQorQzoneShareUiListener);
        toSetShareType("qzone");
    }

    /**
     * Sends to a chat when scene is WXSceneSession and to the timeline for any other value. The
     * url's from tag is "wxtl" for the timeline and "wx" otherwise.
     */
    private void wechatShare(int scene) {
        mWechat = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID);
        mWechat.registerApp(WEIXIN_APP_ID);

        boolean isWXAppInstalled = mWechat.isWXAppInstalled();
        // When WeChat is missing no request is sent; only a snackbar is shown.
        if(!isWXAppInstalled) {
            showSnackbar(getString(R.string.login_wechat_not_installed));
        } else {
            // The 120x120 crop comes from createThumbBitmap. If thumbBitmap is unusable it is
            // null, and the full bitmap is tried below instead.
            Bitmap scaleBitmap = createThumbBitmap(120);
            
			WXMediaMessage.IMediaObject wxObject;
			// Web shares are sent as a page link, and everything else as a video link.
			if("web".equals(mFrom)) {
            	WXWebpageObject webPage = new WXWebpageObject();
            	String url = getShareUrl(scene == SendMessageToWX.Req.WXSceneTimeline ? "wxtl" : "wx");
            	webPage.webpageUrl = url;
            	wxObject = webPage;
            } else {
            	WXVideoObject videoObject = new WXVideoObject();
            	String url = getShareUrl(scene == SendMessageToWX.Req.WXSceneTimeline ? "wxtl" : "wx");
            	videoObject.videoUrl = url;
            	wxObject = videoObject;
            }
            
            WXMediaMessage wxMsg = new WXMediaMessage(wxObject);
            // The timeline shows only the title, so video shares put the caption there. Chat
            // shares show the app title and the caption as the description.
            wxMsg.title = "web".equals(mFrom) ? getShareCaption() : scene == SendMessageToWX.Req.WXSceneTimeline ? getShareCaption() : getShareTitle();
            wxMsg.description = "web".equals(mFrom) ? getShareWbInfo() : getShareCaption();
            wxMsg.setThumbImage(scaleBitmap != null ? scaleBitmap : thumbBitmap);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = wxMsg;
            // Any scene other than session is mapped to the timeline, matching the from tag chosen
            // above.
            req.scene = (scene == SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
            mWechat.sendReq(req);
        }
    }

    public void shareToWechat() {
        wechatShare(SendMessageToWX.Req.WXSceneSession);
        // The type and the click stat are recorded even when WeChat is not installed and nothing
        // was sent.
        toSetShareType("wx");
    }

    public void shareToWechatTimeline() {
        wechatShare(SendMessageToWX.Req.WXSceneTimeline);
        toSetShareType("wxtl");
    }

    /**
     * Every shareTo method ends here, so the target tag is set before any success callback reads
     * it.
     */
    protected void toSetShareType(String type) {
        mShareType = type;
        toStatShare();
    }

    protected void toStatShare() {
        toStatShare("click");
    }

    /**
     * Re-reads the login user if it is missing. The last argument is the user's origin and origin
     * id joined by "_", and the action is "click" or "success".
     */
    protected void toStatShare(String action){
        if(mLoginUser == null) {
            mLoginUser = CoreUtils.getInstance().getUserInfoProvider().getUser();
            if(mLoginUser == null) {
                mLoginUser = new User();
            }
        }
        i.onEvent(this, getShareStatEventId(), getShareArticleId(), mShareType, action, mLoginUser.getOrigin()+"_"+mLoginUser.getOriginId());
    }
}
