/*
 * Stand-in for the hot-patch SDK's patch-load listener (com.taobao.hotfix), which no registry serves.
 */
package com.taobao.hotfix;

public interface a_2 {
    void onload(int mode, int code, String info, int handlePatchVersion);
}
