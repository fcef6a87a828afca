/* Stand-in for the QQ SDK's error (com.tencent.tauth, names as the SDK's), which no registry serves. */
package com.tencent.tauth;

public class d {
    public final int errorCode;
    public final String errorMessage;

    public d(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
