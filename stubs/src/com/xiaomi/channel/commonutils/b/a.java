/*
 * Stand-in for the MIUI push SDK's logger interface (com.xiaomi.channel.commonutils), which no
 * registry serves.
 */
package com.xiaomi.channel.commonutils.b;

public interface a {
    void log(String content);

    void log(String content, Throwable t);

    void setTag(String tag);
}
