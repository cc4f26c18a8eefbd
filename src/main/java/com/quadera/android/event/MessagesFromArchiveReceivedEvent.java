package com.quadera.android.event;

/**
 * Messages arrived from the server archive.
 */
public class MessagesFromArchiveReceivedEvent {
}
