/*
 * Immutable result of loading one chat: the constructor sets every final field and the getters
 * only read them. It bundles the items with the unread figures and scroll flags the chat screen
 * needs to show them, and passes the sound event through unchanged.
 */
package com.quadera.android.model.result;

import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.SoundMessageNotificationEvent;

import de.greenrobot.dao.query.LazyList;

/**
 * Items of one chat loaded for the chat screen, with the unread count, the position of the first
 * unread item, how to scroll, and the sound event passed to the load (may be null).
 */
public class ChatItemsFetchResult {

    /**
     * greenDAO LazyList: entities are loaded from the query as they are accessed, not all at once.
     */
    private final LazyList<ChatItem> quaderaChatItemLazyList;
    private final long newCount;
    /**
     * Position of the first unread item among the loaded items, as a long.
     */
    private final long positionUnread;
    private final boolean firstChatLoad;
    /**
     * Two independent flags the screen reads for scrolling after the load.
     */
    private final boolean scrollAfterFetching;
    private final boolean scrollToEndAfterFetching;
    private final SoundMessageNotificationEvent soundMessageNotificationEvent;

    public ChatItemsFetchResult(LazyList<ChatItem> quaderaChatItemLazyList, long newCount, long positionUnread,
            boolean firstChatLoad, boolean scrollAfterFetching, boolean scrollToEndAfterFetching,
            SoundMessageNotificationEvent soundMessageNotificationEvent) {
        this.quaderaChatItemLazyList = quaderaChatItemLazyList;
        this.newCount = newCount;
        this.positionUnread = positionUnread;
        this.firstChatLoad = firstChatLoad;
        this.scrollAfterFetching = scrollAfterFetching;
        this.scrollToEndAfterFetching = scrollToEndAfterFetching;
        this.soundMessageNotificationEvent = soundMessageNotificationEvent;
    }

    public LazyList<ChatItem> getQuaderaChatItemLazyList() {
        return quaderaChatItemLazyList;
    }

    public long getNewCount() {
        return newCount;
    }

    public long getPositionUnread() {
        return positionUnread;
    }

    public boolean isFirstChatLoad() {
        return firstChatLoad;
    }

    public boolean shouldScrollAfterFetching() {
        return scrollAfterFetching;
    }

    public boolean shouldScrollToEndAfterFetching() {
        return scrollToEndAfterFetching;
    }

    public SoundMessageNotificationEvent getSoundMessageNotificationEvent() {
        return soundMessageNotificationEvent;
    }
}
