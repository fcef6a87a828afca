/* Stand-in for the Weibo SDK's text part of a post (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
