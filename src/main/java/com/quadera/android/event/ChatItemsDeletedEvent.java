package com.quadera.android.event;

/**
 * Chat items were deleted; open chats reload.
 */
public class ChatItemsDeletedEvent {
}
