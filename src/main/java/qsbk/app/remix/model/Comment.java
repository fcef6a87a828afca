package qsbk.app.remix.model;

import java.io.Serializable;

import qsbk.app.core.model.User;

/**
 * A comment on a video; reply_to is the user it answers, if any. created_at: seconds since 1970.
 */
public class Comment implements Serializable {

    public long id;
    public long created_at;
    public String content;
    public User author;
    public User reply_to;
}
