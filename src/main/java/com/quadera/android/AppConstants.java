/*
 * Holds the app-wide constants: the emoticon regex, a link format string and three enums naming
 * dialog actions, chat item types and request kinds; the class itself cannot be instantiated.
 */
package com.quadera.android;

import java.util.regex.Pattern;

/**
 * Constants shared by the screens, the chat and the web services.
 */
public final class AppConstants {

    /**
     * Emoticons are the emoji of the emoticon panel: one code point from the pictograph blocks
     * (U+1F300 to U+1FAFF) or the dingbat and symbol blocks (U+2600 to U+27BF), optionally followed
     * by the emoji variation selector U+FE0F.
     */
    public static final Pattern EMOTICON_PATTERN = Pattern.compile("[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}]\\x{FE0F}?");

    /**
     * String.format pattern that makes the whole text (argument 1) a link to the URL (argument 2).
     */
    public static final String HTML_LINK_FORMAT = "<a href=\"%2$s\">%1$s</a>";

    /**
     * Which alert dialog was confirmed; AlertDialogFragment hands it back to its listener.
     */
    public enum DialogAction {
        ERROR, FIX_PLAY_SERVICES, REMOVE_USER, SEND_SMS_CODE, BLOCK_CHANNEL
    }

    /**
     * Type of a chat item. The ordinal is stored in the database (ChatItem.itemType,
     * ChatEntry.lastMessageType), so new types go at the end.
     */
    public enum ItemType {
        /**
         * Appending keeps the earlier ordinals stable; inserting or reordering would make stored
         * rows read back as the wrong type, e.g. a stored 1 would no longer mean ITEM_IMAGE.
         */
        ITEM_TEXT, ITEM_IMAGE, ITEM_VIDEO, ITEM_AUDIO, ITEM_STICKER, ITEM_LOCATION
    }

    /**
     * Kind of a backend request.
     */
    public enum RequestType {
        DEFAULT
    }

    /**
     * Private constructor, so only the static members are used.
     */
    private AppConstants() {
    }
}
