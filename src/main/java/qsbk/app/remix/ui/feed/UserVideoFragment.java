package qsbk.app.remix.ui.feed;

/**
 * A user's videos as FeedFragment pages; written with the user pages (issue 6).
 */
public abstract class UserVideoFragment extends BaseArticleFragment {
}
