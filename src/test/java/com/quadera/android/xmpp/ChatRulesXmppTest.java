package com.quadera.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadera.android.dao.ChatItem;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the XMPP jobs rest on: msisdns, JID kinds, typing resends and upload cancels. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesXmppTest {

    @Test
    public void msisdnNormalisation() {
        assertEquals("447700900123", ChatUtils.toMsisdn("+44 7700 900-123"));
        assertEquals("447700900123", ChatUtils.toMsisdn("0044 7700 900123"));
        PreferenceUtils.putString("registration_prize_country", "fr");
        assertEquals("33612345678", ChatUtils.toMsisdn("06 12 34 56 78"));
        assertEquals("12025550100", ChatUtils.toMsisdn("1 (202) 555-0100"));
    }

    @Test
    public void jidKinds() {
        assertTrue(ChatUtils.isUserJid("447700900123@localhost"));
        assertFalse(ChatUtils.isUserJid("team@conference.localhost"));
        assertTrue(ChatUtils.isGroupJid("team@conference.localhost"));
        assertFalse(ChatUtils.isChannel("team@conference.localhost"));
        assertTrue(ChatUtils.isChannel("channel-news@conference.localhost"));
        assertFalse(ChatUtils.isGroup("447700900123@localhost"));
    }

    @Test
    public void typingMarksAndUploadCancel() {
        ChatItem in = new ChatItem(1000L, true);
        in.chatJid = "447700900123@localhost";
        assertTrue(AvatarImageUtils.markTyping(in.chatJid));
        assertFalse(AvatarImageUtils.markTyping(in.chatJid));
        AvatarImageUtils.clearTyping(in.chatJid);
        assertTrue(AvatarImageUtils.markTyping(in.chatJid));
        AvatarImageUtils.startUpload(in);
        assertTrue(AvatarImageUtils.getBoolean(in.uploadId, false));
        AvatarImageUtils.cancelUpload(in.messageId);
        assertFalse(AvatarImageUtils.isUploading(in.messageId, false));
    }
}
