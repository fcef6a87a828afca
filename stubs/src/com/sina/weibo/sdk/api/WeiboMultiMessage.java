/*
 * Stand-in for the Weibo SDK's message (com.sina.weibo.sdk), which no registry serves: the text
 * and image of one Weibo post.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
