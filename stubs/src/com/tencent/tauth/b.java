/* Stand-in for the QQ SDK's share listener (com.tencent.tauth, names as the SDK's), which no registry serves. */
package com.tencent.tauth;

public interface b {
    void onComplete(Object response);

    void onError(d error);

    void onCancel();
}
