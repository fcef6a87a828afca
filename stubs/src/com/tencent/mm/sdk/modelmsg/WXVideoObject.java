/* Stand-in for the WeChat SDK's video message (com.tencent.mm.sdk), which no registry serves. */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxvideoobject_videoUrl", videoUrl);
    }
}
