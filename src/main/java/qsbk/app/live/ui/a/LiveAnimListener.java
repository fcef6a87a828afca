/*
 * Callbacks for live animations: a message-overload check, plus reports of count-triggered special
 * animations, avatar taps and small-gift animations.
 */
package qsbk.app.live.ui.a;

import qsbk.app.core.model.User;
import qsbk.app.live.model.LiveMessage;

public interface LiveAnimListener
{

    boolean isMessageOverload();

    void onShowSpecialAnimWhenMeetACertainNumber(int noId, int count);

    void onAnimAvatarClick(User user);
    
    void onShowSmallGiftAnim(LiveMessage gift);
}
