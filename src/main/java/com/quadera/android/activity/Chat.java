/*
 * Runs one chat screen: loading, showing and sending its items, swapping bottom panels with the
 * keyboard, handling typing indicators, media downloads and forwarding. Items are loaded through
 * AvatarImageUtils.loadChatItems, which reports back in onTaskResult, and that callback hands the
 * lazy list to the ChatAdapter and decides where to scroll. Outgoing items are built on the UI
 * thread and sent to XMPPService on background executors. Event-bus handlers either reload the
 * list or patch single adapter entries through its holders map. Camera, gallery and confirm
 * screens return through onActivityResult; denied permissions park the tapped item in
 * pendingPermissionItem until onRequestPermissionsResult resumes the action. onResume marks this
 * chat as XMPPService.frontChat and reloads; onPause undoes that and saves the draft and the
 * measured keyboard height.
 */
package com.quadera.android.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Button;

import com.localytics.android.Localytics;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.adapter.ChatAdapter;
import com.quadera.android.base.BackgroundTask;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ChatItemProgressEvent;
import com.quadera.android.event.ChatItemStatusUpdateEvent;
import com.quadera.android.event.ChatItemsDeletedEvent;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.event.ContactChangedEvent;
import com.quadera.android.event.ForwardResult;
import com.quadera.android.event.IncomingQuaderaChatItemEvent;
import com.quadera.android.event.MessagesFromArchiveReceivedEvent;
import com.quadera.android.event.MessagesReceivedEvent;
import com.quadera.android.event.MessagesSentEvent;
import com.quadera.android.event.NewMessageNotificationEvent;
import com.quadera.android.event.SoundMessageNotificationEvent;
import com.quadera.android.event.TypingStatusReceivedEvent;
import com.quadera.android.model.ChatDialog;
import com.quadera.android.model.ChatItemDownloadProgressEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.model.MediaDownloadListener;
import com.quadera.android.model.MediaDownloadOperation;
import com.quadera.android.model.MediaFailedListener;
import com.quadera.android.model.MediaPreparedListener;
import com.quadera.android.model.NotificationMessage;
import com.quadera.android.model.StaticValues;
import com.quadera.android.model.result.ChatItemsFetchResult;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AudioPlayer;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.AvatarUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.LogoutUtils;
import com.quadera.android.util.MessageUtils;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.util.SoundManager;
import com.quadera.android.util.ViewUtils;
import com.quadera.android.view.AlertDialogFragment;
import com.quadera.android.view.AudioRecorderDialog;
import com.quadera.android.view.EmoticonsDialog;
import com.quadera.android.view.MediaDialog;
import com.quadera.android.view.RelativeCenterSpannable;
import com.quadera.android.ws.ApiClient;
import com.quadera.android.xmpp.XMPPService;

import de.greenrobot.dao.query.LazyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;
import org.jxmpp.util.XmppStringUtils;

/**
 * Chat screen for one contact, group, channel or the getQuaderaJid() account. It owns the message
 * list, the input row with its three bottom panels (emoticons, media, audio recorder) that take
 * the keyboard's place, typing indicators in both directions, media downloads and forwarding.
 */
public class Chat extends BaseActivity implements ServiceConnection, TextWatcher, View.OnClickListener,
        View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener,
        BackgroundTask.ChatInputListener, MediaDownloadListener, AudioPlayer.PlaybackListener,
        AlertDialogFragment.AlertDialogListener, AudioRecorderDialog.AudioRecorderDialogListener {

    /**
     * Smallest height any bottom panel is opened with: 170 dp passed through ViewUtils.dpToPx and
     * rounded. The show methods use it whenever the computed keyboard space comes out smaller,
     * including when savedKeyboardHeight still holds this default.
     */
    public static final int         MIN_KEYBOARD_HEIGHT          = Math.round(ViewUtils.dpToPx(170.0F));
    /**
     * Bar with add and block buttons, shown by updateContactView for hidden contacts.
     */
    private           View  addBlockContactView;
    /**
     * Bar with a single block button, shown by updateContactView for a visible, blocked,
     * non-channel contact.
     */
    private           View  blockContactView;
    /**
     * Invite and feedback bar, visible only in the getQuaderaJid() account's chat.
     */
    private           View  chatsShareView;
    private           InputMethodManager   inputMethodManager;
    EditText                               inputEdit;
    LinearLayout                           inputPanel;
    /**
     * Baseline difference between the window's root height and the content root height with no
     * keyboard on screen; it stays 0 until onRootLayoutChanged accepts a first measurement. Later
     * differences larger than this baseline mean the keyboard is open.
     */
    private           int                  keyboardHeight               = 0;
    /**
     * Read from a dimension resource in onCreate; a first measurement above this value is
     * discarded rather than taken as the baseline, so a keyboard already open at start does not
     * become keyboardHeight.
     */
    private           int                  keyboardHeightThreshold      = 0;
    private           boolean              keyboardVisible              = false;
    /**
     * Last root-height difference seen with the keyboard open. Panels open in the space it leaves:
     * savedKeyboardHeight - keyboardHeight, less the input row for the emoticon and media panels.
     * It is persisted under "chat_keyboard_height" in onPause and read back in onCreate.
     */
    private           int                  savedKeyboardHeight;
    private           RecyclerView.LayoutManager layoutManager;
    /**
     * The three pending flags ask for a panel to open once the keyboard has closed; a button press
     * sets one and hides the keyboard, and onRootLayoutChanged opens the panel and clears all
     * three flags.
     */
    private           boolean              pendingAudio                 = false;
    private           boolean              pendingEmoticons             = false;
    private           boolean              pendingMedia                 = false;
    /**
     * Passed to adapter.notifyChanged; when items change it asks the item animator to report back
     * once current animations end, which RecyclerView does at once when none are running.
     */
    private           ChatAdapter.ChatAdapterListener adapterAnimationListener     = new ChatAdapter.ChatAdapterListener() {

        @Override
        public final void onItemsUpdated() {
            // The listener given here is the one that schedules the full refresh.
            chatList.getItemAnimator().isRunning(animationFinishListener);
        }
    };
    private           View                 rootView;
    /**
     * Defers the full adapter refresh until item animations end, so a notifyDataSetChanged does
     * not cut a running animation short.
     */
    private           RecyclerView.ItemAnimator.ItemAnimatorFinishedListener animationFinishListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {

        @Override
        public final void onAnimationsFinished() {
            // Dropping earlier posted refreshes first means a burst of updates ends in a single
            // notifyDataSetChanged.
            animHandler.removeCallbacksAndMessages(null);
            animHandler.post(new Runnable() {

                @Override
                public final void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };
    private           View            typingView;
    /**
     * Vertical gap of the typing bubble, read from a dimension resource and used with
     * paddingBottom in the bubble's bottom-margin formula.
     */
    private           int             typingMargin   = 0;
    private           int             paddingBottom  = 0;
    private           EmoticonsDialog emoticonsDialog;
    /**
     * True only while setInputText replaces the text, so onTextChanged does not report typing for
     * programmatic changes such as clearing the input after a send.
     */
    private           boolean settingText              = false;
    private Handler                                                      animHandler;
    private RecyclerView                                                 chatList;
    private AudioRecorderDialog                                          audioRecorderDialog;
    Handler                                                              recorderHandler;
    /**
     * typingHandler reruns updateTypingBubble when the peer's typing time left runs out, so the
     * bubble hides without a new event.
     */
    private Handler                                                      typingHandler = new Handler();
    private Runnable                                                     typingRunnable = new Runnable() {

        @Override
        public final void run() {
            updateTypingBubble();
        }
    };
    /**
     * Set when contact details return "data_wipe"; onPause then skips markChatRead.
     */
    private boolean                                                      dataWiped = false;
    private MediaDialog                                                  mediaDialog;
    /**
     * The bottom panel currently shown, or null; each show method closes the previous panel first,
     * so at most one is open.
     */
    private ChatDialog                                                   activeDialog;
    ChatAdapter                                                          adapter;
    /**
     * Cleared while the user drags the seek bar of the playing item, so onPlaybackProgress does
     * not move the thumb under the finger; set again when the drag ends.
     */
    private boolean                                                      update = true;
    private                  Uri                               cameraImageUri;
    /**
     * newCount and unreadPosition come from each ChatItemsFetchResult; scrollToUnreadRunnable uses
     * both for the unread bar, and scrollList uses newCount as its threshold.
     */
    private long                                                newCount = 0L;
    private long                                                unreadPosition = 0L;
    /**
     * Message ids whose download the user cancelled; gathered bulk downloads skip them, and
     * starting a download by hand removes the id again. The list is saved and restored with the
     * instance state.
     */
    public ArrayList<String>                                    cancelledDownloads;
    /**
     * Posted on the first load so it runs after the list has laid out the new items; it marks the
     * unread bar, redraws the holder of the first unread item if one is bound, and scrolls that
     * item to the top with extra space above it.
     */
    private Runnable                                            scrollToUnreadRunnable = new Runnable() {

        @Override
        public final void run() {
            adapter.setUnreadBar((int) unreadPosition, (int) newCount);
            ChatAdapter chatAdapter = adapter;
            int position = (int) unreadPosition;
            ChatItem chatItem = chatAdapter.getItem(position);
            // A null holder is passed when the item is not bound yet.
            chatAdapter.updateUnreadBar(position, chatItem != null && chatAdapter.holders.containsKey(chatItem.messageId)
                    ? chatAdapter.holders.get(chatItem.messageId) : null);
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int          scrollPosition           = (int) unreadPosition;
            int          extraSpace          = (int) getResources().getDimension(com.quadera.android.lite.R.dimen.chat_unread_message_bar_top_extra_space);

            // The offset keeps the unread bar from sitting flush against the top edge; for
            // example, with unreadPosition 12 and an extra space of 24 px, item 12 starts 24 px
            // below the list's top.
            linearLayoutManager.scrollToPositionWithOffset(scrollPosition, extraSpace);
        }
    };
    /**
     * Set in onCreate and again in onStop, so the next onResume asks for a first load that scrolls
     * to the unread bar; onResume clears it after using it.
     */
    private boolean                                             firstLoad = false;
    private            Uri   cameraVideoUri;
    /**
     * Item whose tap or download waited for storage permission; onRequestPermissionsResult resumes
     * it only when its type matches the request code.
     */
    private            ChatItem              pendingPermissionItem                = null;
    /**
     * Set when a permission result starts a download, so the onResume that follows the closing
     * permission dialog skips its reload; onResume clears it.
     */
    private            boolean               downloadStarted                      = false;
    /**
     * Non-null while a delayed reload for archive messages is pending; further archive events in
     * that window add no reload.
     */
    private            Handler               archiveHandler                       = null;
    /**
     * Set once bindService has been called, so onDestroy unbinds only then.
     */
    private            boolean               serviceBound;
    AudioPlayer                              audioPlayer;
    Contact                                  contact;
    String                                   jid;
    XMPPService                              xmppService                          = null;
    private             XMPPService.XmppBinder xmppBinder                         = null;
    /**
     * Database id of the item chosen for forwarding, kept in the instance state so the contact
     * chooser's result can find it after recreation; -1 means none.
     */
    private             long                  forwardItemId                        = -1L;
    private             Handler               sendHandler                          = new Handler();
    /**
     * Posted 7 seconds after each typing report; stopTyping then clears the local typing timer.
     */
    private Runnable                                            hideRunnable       = new Runnable() {

        @Override
        public final void run() {
            stopTyping();
        }
    };
    Button muteChannelButton;
    Handler                                   uiHandler;
    /**
     * The last contact update waiting in uiHandler; a newer ContactChangedEvent removes it before
     * posting its own.
     */
    private             Runnable              contactUpdateRunnable;
    private             ImageButton           sendButton;
    private             ImageButton           emoticonsButton;
    private             ImageButton           mediaButton;
    /**
     * resumeEnabled is false while a screen opened from here is in front, so onPause leaves
     * downloads running instead of calling AvatarUtils.stopAll. When resumeSkip is false, the next
     * onResume keeps resumeEnabled false once and sets resumeSkip back. This is needed because
     * onActivityResult can open a confirm screen before onResume runs: that onResume must not
     * re-enable stopping, or the pause caused by the confirm screen would stop downloads.
     */
    boolean                                   resumeEnabled    = true;
    private             boolean               resumeSkip       = true;
    /**
     * Null until the first onTaskResult; the adapter is built with it and replaced through
     * setItems on each load.
     */
    private LazyList<ChatItem> chatItems   = null;

    /* sync with 'showAudioRecorder()' */
    final void startAudioRecording() {
        boolean shouldScroll = true;
        if (keyboardVisible) {
            pendingAudio = true;
            hideKeyboard();
        } else {
            if (activeDialog != null) {
                shouldScroll = false;
            }
            showAudioRecorder();

            if (shouldScroll) {
                scrollToBottomIfNeeded();
            }
        }
    }

    /**
     * Returns both attach buttons to their unselected icons.
     */
    private void resetAttachIcons() {
        mediaButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_attachmedia_normal);
        emoticonsButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_stickersattachment_normal);
    }

    /**
     * atBottom is read as captured before the layout change, by updateAtBottom when the button or
     * input was tapped, so the list stays on its last item when a panel or the keyboard takes
     * space.
     */
    private void scrollToBottomIfNeeded() {
        if (atBottom) {
            scrollList(true, 0L);
        }
    }

    // tracks whether the list was showing its last item, so that layout changes keep it there
    private boolean atBottom = false;

    /**
     * True only when the list has items and its last adapter position is at least partly visible;
     * an empty list counts as not at the bottom.
     */
    private void updateAtBottom() {
        if (chatList != null && adapter.getItemCount() > 0
                && ((LinearLayoutManager) chatList.getLayoutManager())
                .findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            atBottom = true;
        } else {
            atBottom = false;
        }
    }

    /**
     * Jumps to the last item when toEnd is set or the last visible position is within threshold of
     * the end; otherwise it only nudges the list up 20 dp. For example, with 50 items, last
     * visible position 40 and threshold 3, 40 < 49 - 3, so the list moves by 20 dp instead of
     * jumping. Nothing happens on an empty list.
     */
    private void scrollList(boolean toEnd, long threshold) {
        if (chatList != null && adapter.getItemCount() > 0) {
            int lastPosition = adapter.getItemCount() - 1;
            if (!toEnd && ((LinearLayoutManager) chatList.getLayoutManager()).findLastVisibleItemPosition() < lastPosition - threshold) {
                chatList.scrollBy(0, Math.round(ViewUtils.dpToPx(20.0F)));
            } else {
                chatList.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Uses the input's window token, so it works whichever view has focus.
     */
    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
    }

    private void markChatRead() {
        AvatarImageUtils.markChatRead(contact.getJid(), contact.getName());
    }

    /**
     * Returns true only when a panel was actually visible and has been closed; onBackPressed uses
     * this to consume the back press.
     */
    public final boolean hideAttachPanel() {
        if (activeDialog != null && activeDialog.getLayoutRoot()
                .getVisibility() == View.VISIBLE) {
            activeDialog.hide();
            activeDialog = null;
            resetAttachIcons();
            return true;
        }
        return false;
    }

    /**
     * Requires the keyboard to be gone, since the panel takes its space. The height is the
     * keyboard space less the input row: with saved 900 px, baseline 100 px and a 120 px input
     * row, the panel gets 680 px; any result below MIN_KEYBOARD_HEIGHT is raised to it.
     */
    private void showEmoticons() {
        hideAttachPanel();
        hideKeyboard();

        mediaButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_attachmedia_normal);
        emoticonsButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_stickersattachment_selected);

        activeDialog = emoticonsDialog;
        int height = savedKeyboardHeight - keyboardHeight - inputPanel.getHeight();
        activeDialog.show(height < MIN_KEYBOARD_HEIGHT ? MIN_KEYBOARD_HEIGHT : height);
    }

    /**
     * Same sizing as showEmoticons; only the selected icon and the panel differ.
     */
    private void showMediaPanel() {
        hideAttachPanel();
        hideKeyboard();

        mediaButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_attachmedia_selected);
        emoticonsButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_stickersattachment_normal);

        Localytics.tagScreen("2_2_3_ChatPane_InputShare");
        activeDialog = mediaDialog;
        int height = savedKeyboardHeight - keyboardHeight - inputPanel.getHeight();
        activeDialog.show(height < MIN_KEYBOARD_HEIGHT ? MIN_KEYBOARD_HEIGHT : height);
    }

    /**
     * Without audio and storage permission it returns at once; onRequestPermissionsResult calls it
     * again for request code 1 once all are granted. The input row is hidden while recording, so
     * the height does not subtract it: with saved 900 px and baseline 100 px the recorder gets 800
     * px.
     */
    private void showAudioRecorder() {
        if (!PermissionUtils.checkPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, Integer.valueOf(1))) {
            return;
        }

        hideAttachPanel();
        hideKeyboard();

        inputPanel.setVisibility(View.GONE);
        mediaButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_attachmedia_selected);
        emoticonsButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_stickersattachment_normal);

        Localytics.tagScreen("2_11_1_SendAudio");
        activeDialog = audioRecorderDialog;
        int height = savedKeyboardHeight - keyboardHeight;
        activeDialog.show(height < MIN_KEYBOARD_HEIGHT ? MIN_KEYBOARD_HEIGHT : height);
    }

    /**
     * Position 0 of the list takes a photo and position 1 records a video; each first checks its
     * permissions, and request codes 3 and 4 let onRequestPermissionsResult resume the same
     * action.
     */
    private void showCameraChooser() {
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item,
                new String[]{getString(com.quadera.android.lite.R.string.take_photo),
                        getString(com.quadera.android.lite.R.string.record_video)});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (PermissionUtils.checkPermissions(Chat.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, Integer.valueOf(3))) {
                        takePhoto();
                    }
                } else if (which == 1) {
                    if (PermissionUtils.checkPermissions(Chat.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, Integer.valueOf(4))) {
                        recordVideo();
                    }
                }
            }
        });
        builder.create().show();
        Localytics.tagEvent("2_2_3_ChatPane_InputShare-chatBtnCamera");
    }

    /**
     * The current time in milliseconds becomes the item's timestamp; sendChatItem saves it as new
     * before sending.
     */
    private void sendTextMessage(final String s) {
        ChatItem chatItem = new ChatItem(new Date().getTime(), false);
        chatItem.body = s;
        chatItem.setItemType(AppConstants.ItemType.ITEM_TEXT);
        sendChatItem(chatItem, contact, true);
    }

    /**
     * The extension is taken from the URI path, so a path without one leaves fileExt empty or
     * null.
     */
    private void sendImage(Uri uri, String localPath) {
        ChatItem chatItem = new ChatItem(new Date().getTime(), false);
        chatItem.localPath = localPath;
        chatItem.contentUri = uri.toString();
        chatItem.setItemType(AppConstants.ItemType.ITEM_IMAGE);
        chatItem.fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        sendChatItem(chatItem, contact, true);
    }

    /**
     * Duration is the retriever's text value in milliseconds. The extension comes from the content
     * type; if that yields nothing, the metadata MIME subtype is used, so "video/mp4" gives "mp4".
     * When the metadata MIME type is also missing, split throws, the exception is caught and
     * fileExt stays null.
     */
    private void sendVideo(Uri uri, String localPath) {
        ChatItem chatItem = new ChatItem(new Date().getTime(), false);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(getContentResolver().getType(uri));
        chatItem.duration = duration;
        chatItem.localPath = localPath;
        chatItem.contentUri = uri.toString();
        chatItem.setItemType(AppConstants.ItemType.ITEM_VIDEO);
        if (TextUtils.isEmpty(extension)) {
            extension = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            try {
                String[] parts = extension.split("/");
                extension = parts[parts.length - 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        chatItem.fileExt = extension;
        sendChatItem(chatItem, contact, true);
    }

    /**
     * Body and contentUri both hold the sticker code picked in the emoticon grid.
     */
    private void sendSticker(String sticker) {
        ChatItem chatItem = new ChatItem(new Date().getTime(), false);
        chatItem.body = sticker;
        chatItem.contentUri = sticker;
        chatItem.setItemType(AppConstants.ItemType.ITEM_STICKER);
        sendChatItem(chatItem, contact, true);
    }

    /**
     * Inserts at the selection start without replacing a selected range, then puts the cursor
     * after the insert: with the cursor at 5 and a two-character emoticon, the cursor ends at 7.
     */
    private void insertEmoticon(String emoticon) {
        int selectionStart = inputEdit.getSelectionStart();
        inputEdit.getEditableText().insert(selectionStart, emoticon);
        inputEdit.setSelection(selectionStart + emoticon.length());
    }

    /**
     * Does nothing while isUploading reports the item. It ends the local typing timer without
     * telling the server, then, on the send executor, sets the recipient, saves the item only when
     * isNew (retries pass false so the stored row is reused) and sends it through XMPPService.
     */
    private void sendChatItem(final ChatItem ci, final Contact recipient, final boolean isNew) {
        if (!AvatarImageUtils.isUploading(ci.messageId, true)) {
            sendTypingState(false, false);
            new BackgroundTask() {

                @Override
                protected final Object doInBackground() throws InterruptedException, SmackException, IOException,
                        XMPPException {
                    ci.setTo(recipient.getJid());
                    if (isNew) {
                        AvatarImageUtils.saveChatItem(ci);
                    }
                    XMPPService.getInstance().sendChatItem(ci);
                    return null;
                }
            }.executeOn(AvatarImageUtils.sendExecutor);
        }
    }

    /**
     * Only clears the local timer; no chat state is sent, because toXmpp is false.
     */
    private void stopTyping() {
        sendTypingState(false, false);
    }

    /**
     * Called on every global layout. The root-height difference is compared with the baseline to
     * tell whether the keyboard is open, and the step that closes the keyboard is where a pending
     * panel opens in its place. For example, with baseline 100 px: a difference of 900 marks the
     * keyboard as open and saves 900; when it falls back to 100, the panel requested by the
     * pending flag opens.
     */
    private void onRootLayoutChanged() {
        int rootViewHeight = rootView.getRootView()
                .getHeight() - rootView.getHeight();
        if (keyboardHeight == 0) {
            // the first measured difference is the height without keyboard
            if (rootViewHeight > keyboardHeightThreshold) {
                return;
            }
            // A zero difference is not taken as the baseline, so measuring goes on at the next
            // layout.
            if (rootViewHeight > 0) {
                keyboardHeight = rootViewHeight;
            }
        }

        boolean wasVisible = keyboardVisible;
        int previousSavedHeight = savedKeyboardHeight;

        // When the keyboard first appears the list is kept at its end; each open measurement
        // updates the saved height, so a resized keyboard gives later panels the new size.
        if (rootViewHeight > keyboardHeight) {
            keyboardVisible = true;
            if (!wasVisible) {
                scrollToBottomIfNeeded();
            }
            savedKeyboardHeight = rootViewHeight;
        } else {
            keyboardVisible = false;
        }

        // Runs only on the step where the keyboard was open before; previousSavedHeight != 0 keeps
        // a panel from opening before any keyboard height is known.
        if (wasVisible && previousSavedHeight != 0) {
            if (pendingMedia) {
                showMediaPanel();
                scrollToBottomIfNeeded();
            } else if (pendingEmoticons) {
                showEmoticons();
                scrollToBottomIfNeeded();
            } else if (pendingAudio) {
                showAudioRecorder();
                scrollToBottomIfNeeded();
            } else {
                // No panel was pending, so the buttons lose their selected look.
                resetAttachIcons();
            }

            pendingEmoticons = false;
            pendingMedia = false;
            pendingAudio = false;
        } else if (keyboardVisible && !pendingMedia && !pendingEmoticons && !pendingAudio) {
            hideAttachPanel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.quadera.android.lite.R.layout.activity_chat);

        Localytics.tagScreen("2_2_1_ChatPane");

        // An unknown JID is allowed only for the getQuaderaJid() account or a channel, each with a
        // hidden, inactive placeholder contact; being inactive keeps the input row hidden in
        // updateContactView. Any other unknown JID, and the user's own JID, close the screen at
        // once.
        jid = getIntent().getStringExtra("contact");
        // Contacts not stored in App are handled by the branches below.
        contact = App.getContact(jid);
        if (contact == null) {
            if (jid.equals(PreferenceUtils.getQuaderaJid())) {
                contact = new Contact(jid, getString(com.quadera.android.lite.R.string.quadera_avatar));
                contact.setActive(false);
                contact.setIsHidden(true);
            } else if (ChatUtils.isChannel(jid)) {
                contact = new Contact(jid, getString(com.quadera.android.lite.R.string.quadera_channel));
                contact.setActive(false);
                contact.setIsHidden(true);
            } else {
                finish();
                return;
            }
        } else {
            if (contact.getJid().equals(PreferenceUtils.getOwnJid())) {
                this.finish();
                return;
            }
        }

        setSupportActionBar((Toolbar) findViewById(com.quadera.android.lite.R.id.toolbar));
        updateToolbar(contact);
        setTitle("");

        uiHandler = new Handler();
        recorderHandler = new Handler();
        animHandler  = new Handler();

        AvatarUtils.register(this);

        // Guard value for the first keyboard measurement in onRootLayoutChanged.
        keyboardHeightThreshold = (int) getResources().getDimension(com.quadera.android.lite.R.dimen.keyboard_height_threshold);

        // Panels opened before the keyboard has been seen in this session use the height stored by
        // an earlier onPause, or MIN_KEYBOARD_HEIGHT on first use.
        savedKeyboardHeight = PreferenceUtils.getInt("chat_keyboard_height", MIN_KEYBOARD_HEIGHT);

        // Posted, so the cancel runs after onCreate has finished.
        uiHandler.post(new Runnable() {

            @Override
            public final void run() {
                AvatarImageUtils.cancelNotifications(contact.getJid());
            }
        });
        // onServiceConnected fills xmppBinder and xmppService; until then, code that needs the
        // service checks for null.
        bindService(new Intent(getApplicationContext(), XMPPService.class), this, Context.BIND_AUTO_CREATE);
        serviceBound = true;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        chatsShareView = findViewById(com.quadera.android.lite.R.id.llChatsShare);
        blockContactView = findViewById(com.quadera.android.lite.R.id.llBlockContact);
        addBlockContactView = findViewById(com.quadera.android.lite.R.id.llAddBlockContact);

        rootView = findViewById(com.quadera.android.lite.R.id.root);
        // Each layout pass feeds onRootLayoutChanged, which is how keyboard show and hide are
        // noticed.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public final void onGlobalLayout() {
                        onRootLayoutChanged();
                    }
                });

        inputEdit = (EditText) findViewById(com.quadera.android.lite.R.id.chatEditTextSend);
        inputEdit.setOnEditorActionListener(this);
        inputEdit.setOnClickListener(this);
        // The activity's own TextWatcher styles emoticons and reports typing.
        inputEdit.addTextChangedListener(this);

        sendButton = (ImageButton) findViewById(com.quadera.android.lite.R.id.chatBtnSend);
        sendButton.setOnClickListener(this);
        // A long press on send starts audio recording through onLongClick.
        sendButton.setOnLongClickListener(this);

        emoticonsButton = (ImageButton) findViewById(com.quadera.android.lite.R.id.chatBtnEmoticons);
        emoticonsButton.setOnClickListener(this);

        mediaButton = (ImageButton) findViewById(com.quadera.android.lite.R.id.chatBtnMedia);
        mediaButton.setOnClickListener(this);

        typingView = findViewById(com.quadera.android.lite.R.id.ivTyping);
        typingMargin = (int) getResources().getDimension(com.quadera.android.lite.R.dimen.chat_margin_typing_status);
        paddingBottom = (int) getResources().getDimension(com.quadera.android.lite.R.dimen.chat_padding_bottom);

        chatList = (RecyclerView) findViewById(com.quadera.android.lite.R.id.chatPane);
        chatList.setHasFixedSize(true);

        // Stacking from the end keeps a short history at the bottom of the list, next to the
        // input.
        layoutManager = new LinearLayoutManager();
        ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);

        // Kept when onRestoreInstanceState has already filled the list.
        if (cancelledDownloads == null) {
            cancelledDownloads = new ArrayList<String>();
        }

        // chatItems is still null here; onTaskResult supplies the list after the first load.
        adapter = new ChatAdapter(this, contact, chatItems, this, this, this);
        chatList.setAdapter(adapter);

        // The bubble sits below the last item, so its bottom margin has to move with the list.
        if (App.isTypingIndicatorSupported()) {
            RecyclerView list = chatList;
            RecyclerView.OnScrollListener typingBubbleScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public final void onScrolled(RecyclerView recyclerView, int dx,
                                    int dy) {
                    if (typingView.getVisibility() == View.VISIBLE) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) typingView.getLayoutParams();

                        // While visible, the bubble follows the scroll: scrolling down by 30 px
                        // lowers the margin by 30 px as well.
                        layoutParams.bottomMargin += dy;
                        typingView.setLayoutParams(layoutParams);
                    } else if (typingView.getVisibility() == View.INVISIBLE && ((LinearLayoutManager) recyclerView
                            .getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) typingView.getLayoutParams();
                        RecyclerView.ViewHolder lastItem = recyclerView.findViewHolderForAdapterPosition(adapter.getItemCount() - 1);

                        if (lastItem != null && lastItem.itemView != null) {
                            // Margin formula, with typingMargin 20, paddingBottom 8, item height
                            // 100, list height 1000 and item top 880: the item overhangs by 100 -
                            // 120 = -20, so the margin is 20 - 8 + 20 = 32 px.
                            layoutParams.bottomMargin = typingMargin - paddingBottom
                                    - (lastItem.itemView.getHeight() - (recyclerView.getHeight() - (int) lastItem.itemView.getY()));
                            typingView.setLayoutParams(layoutParams);
                            typingView.setVisibility(View.VISIBLE);
                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            };

            list.addOnScrollListener(typingBubbleScrollListener);
        }
        App.getEventBus().getStickyEvent(ConnectionStatusEvent.class);

        inputPanel = (LinearLayout) findViewById(com.quadera.android.lite.R.id.inputPanel);

        registerForContextMenu(chatList);
        // Player callbacks go to this activity's PlaybackListener methods through recorderHandler.
        audioPlayer = AudioPlayer.create(this, recorderHandler, this);

        firstLoad = true;
        // Gallery access needs storage permission; request code 2 lets onRequestPermissionsResult
        // call pickMedia after a grant.
        mediaDialog = new MediaDialog(this, new MediaDialog.MediaDialogListener() {

            @Override
            public final void onCameraSelected() {
                showCameraChooser();
            }

            @Override
            public final void onGallerySelected() {
                if (PermissionUtils.checkPermissions(Chat.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, Integer.valueOf(2))) {
                    pickMedia();
                }
            }
        });
        emoticonsDialog = new EmoticonsDialog(this);
        ((GridView) emoticonsDialog.getLayoutRoot()
                .findViewById(com.quadera.android.lite.R.id.chatEmoticonsGridView))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // the panel lists emoticons, then sticker names, which are sent at once
                        String code = (String) parent.getItemAtPosition(position);
                        if (AppConstants.EMOTICON_PATTERN.matcher(code).matches()) {
                            insertEmoticon(code);
                        } else {
                            sendSticker(code);
                        }
                    }
                });
        emoticonsDialog.getLayoutRoot()
                .findViewById(com.quadera.android.lite.R.id.btn_del)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        // Sending only a down event is enough to delete one character before the
                        // cursor.
                        inputEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                });
        // The recorder reports its results to this activity's AudioRecorderDialogListener methods;
        // the close listener undoes what showAudioRecorder changed.
        audioRecorderDialog = new AudioRecorderDialog(this,
                recorderHandler,
                this,
                new AudioRecorderDialog.OnCloseListener() {

                    @Override
                    public final void onClose() {
                        inputPanel.setVisibility(View.VISIBLE);
                        activeDialog = null;
                        resetAttachIcons();
                    }
                }
        );

        // restore the unsent text
        if (!TextUtils.isEmpty(contact.getMessageInputState())) {
            // setInputText keeps the restore from being reported as typing; selecting all of it
            // lets the first keystroke replace the old draft.
            setInputText(contact.getMessageInputState());
            inputEdit.setSelection(0, inputEdit.getText().length());
        }

        // Share extras are applied only on a fresh start, so recreating the screen does not fill
        // them in again; inactive and special chats ignore them.
        if (savedInstanceState == null && !isSpecialChat() && contact.isActive()) {
            String shareMessage = getIntent().getStringExtra("share_message");
            if (!TextUtils.isEmpty(shareMessage)) {
                setInputText(shareMessage);
            }
            String shareImage = getIntent().getStringExtra("share_image");
            if (!TextUtils.isEmpty(shareImage)) {
                // resumeEnable is false here, so resumeSkip stays true: this runs before the first
                // onResume, which therefore sets resumeEnabled back.
                openImageConfirm(Uri.parse(shareImage), false, false);
            }
        }
    }

    /**
     * The result arrives as request 679 and is sent from onActivityResult. fromCamera is passed
     * under the extra "media_taken_from_gallery".
     */
    private void openImageConfirm(final Uri uri, final boolean fromCamera,
                                    final boolean resumeEnable) {
        resumeEnabled = false;
        if (resumeEnable) {
            resumeSkip = false;
        }
        Intent intent = new Intent(this, ChatImageConfirm.class);
        intent.putExtra("image_uri", uri.toString());
        intent.putExtra("media_taken_from_gallery", fromCamera);
        intent.putExtra("quaderaContacts", contact.getName());

        startActivityForResult(intent, 679);
    }

    /**
     * Always clears resumeSkip, because both callers run from onActivityResult before onResume;
     * the result arrives as request 680.
     */
    private void openVideoConfirm(final Uri uri, final boolean fromCamera) {
        resumeEnabled = false;
        resumeSkip = false;

        Intent intent = new Intent(this, ChatImageConfirm.class);
        intent.putExtra("video_uri", uri.toString());
        intent.putExtra("video_already_compressed", fromCamera);
        intent.putExtra("quaderaContacts", contact.getName());

        startActivityForResult(intent, 680);
    }

    /**
     * Groups open GroupDetails with "creating_chat" false, others ContactDetails; request 682 lets
     * onActivityResult close this chat when the data was wiped.
     */
    private void openContactDetails() {
        Intent intent;
        if (!contact.isGroupContact()) {
            intent = new Intent(
                    Chat.this,
                    ContactDetails.class);
        } else {
            intent = new Intent(
                    Chat.this,
                    GroupDetails.class);
            intent.putExtra("creating_chat", false);
        }
        intent.putExtra("contact", contact.getJid());
        intent.putExtra("from_chat", true);
        startActivityForResult(intent, 682);
    }

    /**
     * Special chats are the getQuaderaJid() account and channels: no options menu, no item taps, no
     * context menu and no share extras.
     */
    private boolean isSpecialChat() {
        return PreferenceUtils.getQuaderaJid().equals(jid) || ChatUtils.isChannel(
                jid);
    }

    /**
     * Active ordinary chats get the input row unless the contact is blocked. A hidden contact gets
     * the add/block bar, with the block button's label following the blocked flag; a visible
     * blocked contact, channels excepted, gets the block bar. Inactive or special chats never get
     * the input row, and only inactive ordinary chats get the info text; the service account's
     * chat gets the invite and feedback bar instead.
     */
    private void updateContactView() {
        if (contact.isActive() && !isSpecialChat()) {
            findViewById(com.quadera.android.lite.R.id.llInfo).setVisibility(View.GONE);
            // the input stays hidden while the audio recorder is open
            if (activeDialog == null || activeDialog.getType() != ChatDialog.Type.AUDIO) {
                inputPanel.setVisibility(View.VISIBLE);
            }
            // A hidden contact gets the add/block bar even when blocked; the input row is then
            // hidden by the blocked branch below.
            if (contact.isHidden()) {
                findViewById(com.quadera.android.lite.R.id.llAddBlockContact).setVisibility(View.VISIBLE);
                ((TextView) findViewById(com.quadera.android.lite.R.id.tvAddBlockMessage))
                        .setText(String.format(getString(com.quadera.android.lite.R.string.chat_is_not_a_current_quadera), contact.getName()));
                findViewById(com.quadera.android.lite.R.id.btChatAdd).setVisibility(View.VISIBLE);
                findViewById(com.quadera.android.lite.R.id.btChatAdd).setOnClickListener(this);

                Button btChatBlock = (Button) findViewById(com.quadera.android.lite.R.id.btChatBlock);
                if (contact.isBlocked()) {
                    inputPanel.setVisibility(View.GONE);
                    btChatBlock.setText(com.quadera.android.lite.R.string.chat_unblock_on_quadera);
                } else {
                    btChatBlock.setText(com.quadera.android.lite.R.string.chat_block_on_quadera);
                }
                btChatBlock.setOnClickListener(this);
                blockContactView.setVisibility(View.GONE);
            } else {
                addBlockContactView.setVisibility(View.GONE);
                if (contact.isBlocked() && !ChatUtils.isChannel(contact.getJid())) {
                    inputPanel.setVisibility(View.GONE);
                    blockContactView.setVisibility(View.VISIBLE);
                    blockContactView.findViewById(com.quadera.android.lite.R.id.btBlockContact).setOnClickListener(this);
                } else {
                    blockContactView.setVisibility(View.GONE);
                }
            }
        } else {
            // Inactive and special chats cannot send, so the input row is hidden whatever the
            // contact state.
            inputPanel.setVisibility(View.GONE);
            chatsShareView.setVisibility(PreferenceUtils.getQuaderaJid().equals(jid) ? View.VISIBLE : View.GONE);
            findViewById(com.quadera.android.lite.R.id.llAddBlockContact).setVisibility(View.GONE);
            if (!isSpecialChat()) {
                findViewById(com.quadera.android.lite.R.id.llInfo).setVisibility(View.VISIBLE);
                ((TextView) findViewById(com.quadera.android.lite.R.id.tvInfoMessage)).setText(
                        getString(com.quadera.android.lite.R.string.group_is_not_active)
                );
            }
        }
    }

    /**
     * Offered for outgoing items that were never sent and whose media file is gone; confirming
     * deletes the item and reloads without scrolling.
     */
    private void confirmCannotSendDelete(final ChatItem item) {
        AlertDialog simpleAlert = new AlertDialog.Builder(this).create();
        simpleAlert.setMessage(getString(com.quadera.android.lite.R.string.cannot_send_delete));
        simpleAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.quadera.android.lite.R.string.cannot_send_delete_confirm), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AvatarImageUtils.deleteChatItem(item);
                AvatarImageUtils.loadChatItems(Chat.this, contact, null, false, false, false);
            }
        });
        simpleAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.quadera.android.lite.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {}
        });
        simpleAlert.show();
    }

    /**
     * A voice message being played is stopped before it is deleted, so the player does not keep a
     * deleted item's id. The context-menu position is reset because the selected row no longer
     * exists.
     */
    private void confirmDeleteItem(final ChatItem item) {
        AlertDialog simpleAlert = new AlertDialog.Builder(this).create();
        simpleAlert.setMessage(getString(com.quadera.android.lite.R.string.really_delete_this_message_));
        simpleAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.quadera.android.lite.R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (audioPlayer != null && audioPlayer.isPlaying() && adapter.playingId.equals(item.messageId)) {
                    audioPlayer.stop(true);
                }

                AvatarImageUtils.deleteChatItem(item);
                adapter.refreshAll();
                AvatarImageUtils.loadChatItems(Chat.this, contact, null, false, false, false);
                adapter.contextMenuPosition = -1;
            }
        });
        simpleAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.quadera.android.lite.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {}
        });
        simpleAlert.show();
    }

    /**
     * Does nothing while a download of the item runs. Items with a stored file play; outgoing
     * unsent items without one offer deletion; any other case opens nothing.
     */
    private void playVideoItem(final ChatItem item) {
        if (!AvatarImageUtils.isDownloading(item.messageId, false)) {
            boolean actuallyFile = AvatarImageUtils.hasMediaFile(item);
            if (item.outgoing && !item.sent && !actuallyFile) {
                confirmCannotSendDelete(item);
            } else if (actuallyFile) {
                playVideo(Uri.fromFile(AvatarImageUtils.getMediaFile(item)).toString());
            }
        }
    }

    /**
     * An open recorder is cancelled before playing, so recording and playback never overlap.
     * Tapping the item that is playing stops it instead. Otherwise playback starts at the item's
     * stored progress, 0 if none.
     */
    private void playAudio(final String id, final Uri uri) {
        if (activeDialog != null &&
                activeDialog.getType() == ChatDialog.Type.AUDIO) {
            activeDialog.cancel();
            hideAttachPanel();
            resetAttachIcons();
        } else if (adapter.playingId.equals(id) && audioPlayer.isPlaying()) {
            audioPlayer.stop(true);
            return;
        }

        adapter.playingId = id;
        ChatAdapter chatAdapter = adapter;
        audioPlayer.play(uri, chatAdapter.audioProgress.containsKey(id) ? chatAdapter.audioProgress.get(id).intValue() : 0, id);
    }

    /**
     * Outgoing unsent items with a file are sent again when transferState is 2 or more, the value
     * set when an upload is cancelled from the item. Incoming items play when stored, and download
     * when neither stored nor marked downloaded.
     */
    private void playOrDownloadAudio(final ChatItem itemToDownload) {
        if (!AvatarImageUtils.isDownloading(itemToDownload.messageId, false)) {
            boolean actuallyFile = AvatarImageUtils.hasMediaFile(itemToDownload);
            if (itemToDownload.outgoing && !itemToDownload.sent) {
                if (!actuallyFile) {
                    confirmCannotSendDelete(itemToDownload);
                } else if (itemToDownload.transferState >= 2) {
                    sendChatItem(itemToDownload, contact, false);
                }
            } else {
                if (actuallyFile) {
                    playAudio(itemToDownload.messageId,
                            Uri.parse(Uri.fromFile(
                                    AvatarImageUtils.getMediaFile(itemToDownload))
                                    .toString()));
                } else if (!itemToDownload.outgoing && !itemToDownload.mediaDownloaded) {
                    downloadAudio(itemToDownload);
                }
            }
        }
    }

    /**
     * Without storage permission, the item is parked and request code 7 resumes it. Otherwise
     * progress starts at 0 so the item shows a running download, and the id leaves
     * cancelledDownloads so later bulk downloads include it again.
     */
    private void downloadAudio(final ChatItem itemToDownload) {
        if (!PermissionUtils.checkPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, Integer.valueOf(7))) {
            pendingPermissionItem = itemToDownload;
        } else {
            adapter.setDownloadProgress(itemToDownload.messageId, Integer.valueOf(0));
            if (cancelledDownloads.contains(itemToDownload.messageId)) {
                cancelledDownloads.remove(itemToDownload.messageId);
            }

            AvatarUtils.startDownload(jid, itemToDownload.messageId, MediaDownloadOperation.DOWNLOAD_START_AUDIO, true);
        }
    }

    /**
     * Opens the stored file; for a missing file on an incoming item it does nothing, since
     * downloads start from the item's download button or a permission result.
     */
    private void viewOrDownloadImage(final ChatItem itemToDownload) {
        if (!AvatarImageUtils.isDownloading(itemToDownload.messageId, false)) {
            boolean actuallyFile = AvatarImageUtils.hasMediaFile(itemToDownload);
            if (itemToDownload.outgoing && !itemToDownload.sent && !actuallyFile) {
                confirmCannotSendDelete(itemToDownload);
            } else if (actuallyFile) {
                openImage(Uri.parse(Uri.fromFile(AvatarImageUtils.getMediaFile(itemToDownload))
                        .toString()));
            }
        }
    }

    /**
     * resumeEnabled is restored when no viewer exists, because no other screen will come in front.
     */
    private void openImage(final Uri uri) {
        try {
            resumeEnabled = false;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            resumeEnabled = true;
            Toast.makeText(getApplicationContext(), getString(com.quadera.android.lite.R.string.chat_intent_no_found), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Programmatic changes go through here, so settingText suppresses the typing report in
     * onTextChanged.
     */
    private void setInputText(final String text) {
        settingText = true;
        inputEdit.setText(text);
        settingText = false;
    }

    /**
     * The contact is passed along with the file URI; resumeEnabled keeps downloads running while
     * the player is in front.
     */
    private void playVideo(final String uri) {
        resumeEnabled = false;

        Intent intent = new Intent(this, Video.class);
        intent.putExtra("video_uri", uri);
        intent.putExtra("name_uri", contact);

        startActivity(intent);
    }

    /**
     * Same flow as downloadAudio with request code 5 and the video download operation.
     */
    private void downloadVideo(final ChatItem itemToDownload) {
        if (!PermissionUtils.checkPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, Integer.valueOf(5))) {
            pendingPermissionItem = itemToDownload;
        } else {
            adapter.setDownloadProgress(itemToDownload.messageId, Integer.valueOf(0));
            if (cancelledDownloads.contains(itemToDownload.messageId)) {
                cancelledDownloads.remove(itemToDownload.messageId);
            }
            AvatarUtils.startDownload(jid, itemToDownload.messageId,
                    MediaDownloadOperation.DOWNLOAD_START_VIDEO, true);
        }
    }

    /**
     * Same flow as downloadAudio with request code 6 and the image download operation.
     */
    private void downloadImage(final ChatItem itemToDownload) {
        if (!PermissionUtils.checkPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, Integer.valueOf(6))) {
            pendingPermissionItem = itemToDownload;
        } else {
            adapter.setDownloadProgress(itemToDownload.messageId, Integer.valueOf(0));
            if (cancelledDownloads.contains(itemToDownload.messageId)) {
                cancelledDownloads.remove(itemToDownload.messageId);
            }
            AvatarUtils.startDownload(jid, itemToDownload.messageId,
                    MediaDownloadOperation.DOWNLOAD_START_IMAGE, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1 to 4 resume panel and capture actions. Codes 5 to 7 resume a parked download,
        // and codes 8 to 10 resume a parked tap on a video, image or audio item. The type checks
        // keep a parked item of another type from being handled by the wrong action.
        switch (requestCode) {
            case 1:
                if (PermissionUtils.allGranted(grantResults)) {
                    showAudioRecorder();
                }
                break;

            case 2:
                if (PermissionUtils.allGranted(grantResults)) {
                    pickMedia();
                }
                break;

            case 3:
                if (PermissionUtils.allGranted(grantResults)) {
                    takePhoto();
                }
                break;

            case 4:
                if (PermissionUtils.allGranted(grantResults)) {
                    recordVideo();
                }
                break;

            case 5:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null && pendingPermissionItem
                        .getItemType() == AppConstants.ItemType.ITEM_VIDEO) {
                    // Set before the download starts, so the onResume after the permission dialog
                    // does not reload the list over the new progress.
                    downloadStarted = true;
                    downloadVideo(pendingPermissionItem);
                }
                break;

            case 6:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null &&
                        pendingPermissionItem.getItemType() == AppConstants.ItemType.ITEM_IMAGE) {
                    downloadStarted = true;
                    downloadImage(pendingPermissionItem);
                }
                break;

            case 7:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null &&
                        pendingPermissionItem.getItemType() == AppConstants.ItemType.ITEM_AUDIO) {
                    downloadStarted = true;
                    downloadAudio(pendingPermissionItem);
                }
                break;

            case 8:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null &&
                        pendingPermissionItem.getItemType() == AppConstants.ItemType.ITEM_VIDEO) {
                    downloadStarted = true;
                    if (AvatarImageUtils.hasMediaFile(pendingPermissionItem)) {
                        playVideoItem(pendingPermissionItem);
                    } else if (!AvatarImageUtils.isDownloading(pendingPermissionItem.messageId, false)) {
                        downloadVideo(pendingPermissionItem);
                    }
                }
                break;

            case 9:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null &&
                        pendingPermissionItem.getItemType() == AppConstants.ItemType.ITEM_IMAGE) {
                    downloadStarted = true;
                    if (AvatarImageUtils.hasMediaFile(pendingPermissionItem)) {
                        viewOrDownloadImage(pendingPermissionItem);
                    } else if (!AvatarImageUtils.isDownloading(pendingPermissionItem.messageId, false)) {
                        downloadImage(pendingPermissionItem);
                    }
                }
                break;

            case 10:
                if (PermissionUtils.allGranted(grantResults) && pendingPermissionItem != null &&
                        pendingPermissionItem.getItemType() == AppConstants.ItemType.ITEM_AUDIO) {
                    downloadStarted = true;
                    if (AvatarImageUtils.hasMediaFile(pendingPermissionItem)) {
                        playOrDownloadAudio(pendingPermissionItem);
                    } else if (!AvatarImageUtils.isDownloading(pendingPermissionItem.messageId, false)) {
                        downloadAudio(pendingPermissionItem);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The temporary file only seeds the MD5 hash that names the media file created by AvatarUtils;
     * it is deleted and its URI is then replaced. The in-app recorder is limited to 60 seconds and
     * returns as request 677.
     */
    final void recordVideo() {
        try {
            // A unique temporary name is made first and then deleted; only its URI string feeds
            // the hash.
            cameraVideoUri = Uri.fromFile(
                    File.createTempFile("video", ".mp4",
                            getExternalFilesDir(Environment.DIRECTORY_MOVIES))
            );

            new File(cameraVideoUri.getPath()).delete();
            cameraVideoUri = Uri.fromFile(AvatarUtils
                    .createMediaFile(AppVersionUtils
                            .hash("MD5", cameraVideoUri.toString()), ".mp4"));
        } catch (IOException e) {
            // The camera is not started when no file can be prepared.
            App.reportException(e);
            Toast.makeText(this, com.quadera.android.lite.R.string.record_video_failed, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Kept false so onPause leaves downloads running while the recorder is in front.
        resumeEnabled = false;
        Intent intent = new Intent(this, MovieRecorder.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        startActivityForResult(intent, 677);
    }

    final void pickMedia() {
        resumeEnabled = false;
        // offer every gallery app that can pick images, each allowed to pick any media type
        List<Intent> targetIntents = new ArrayList<>();

        Intent imageIntent = new Intent(Intent.ACTION_PICK);
        imageIntent.setType("image/*");
        String title = getString(com.quadera.android.lite.R.string.pick_image_and_video);

        final List<ResolveInfo> imageListApp = getPackageManager().queryIntentActivities(imageIntent, 0);
        if (!imageListApp.isEmpty()) {
            for (final ResolveInfo res : imageListApp) {
                final String packageName = res.activityInfo.packageName;
                final Intent targetedShareIntent = new Intent();
                targetedShareIntent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                targetedShareIntent.setAction(Intent.ACTION_PICK);
                targetedShareIntent.setType("*/*");
                targetedShareIntent.setPackage(packageName);
                targetIntents.add(targetedShareIntent);
            }
        }

        if (!targetIntents.isEmpty()) {
            // The first target becomes the chooser's main intent and the rest are offered beside
            // it: with three gallery apps, one is the main intent and two go into
            // EXTRA_INITIAL_INTENTS.
            Intent chooser = Intent.createChooser(targetIntents.remove(0), title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[0]));
            startActivityForResult(chooser, 675);
        } else {
            // With no gallery app found, a plain chooser for images and videos is shown; either
            // way the result arrives as request 675.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*, video/*");
            startActivityForResult(Intent.createChooser(intent, title), 675);
        }

        // Closed after launching, so the media panel is gone when the screen returns.
        hideAttachPanel();

        Localytics.tagEvent("2_2_3_ChatPane_InputShare_chatBtnGallery");
    }

    /**
     * Uses the same naming as recordVideo; cameraImageUri is kept in the instance state so request
     * 676 still finds the file after recreation.
     */
    final void takePhoto() {
        try {
            cameraImageUri = Uri.fromFile(
                    File.createTempFile("image", ".jpg",
                            getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            );

            new File(cameraImageUri.getPath()).delete();
            cameraImageUri = Uri.fromFile(AvatarUtils
                    .createMediaFile(AppVersionUtils
                            .hash("MD5", cameraImageUri.toString()), ".jpg"));
        } catch (IOException e) {
            App.reportException(e);
            Toast.makeText(this, com.quadera.android.lite.R.string.take_photo_failed, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        try {
            resumeEnabled = false;
            startActivityForResult(intent, 676);
        } catch (ActivityNotFoundException e) {
            resumeEnabled = true;
            App.reportException(e);
            Toast.makeText(App.getInstance(),
                    getString(com.quadera.android.lite.R.string.no_application_found), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only for one-to-one chats with typing indicators supported and enabled. Under 500 ms left,
     * the bubble is removed (GONE). Otherwise it is shown under the last item when that item is
     * visible and bound, set INVISIBLE so the scroll listener can show it later, and this method
     * reruns when the time runs out. For example, with 3000 ms left it reruns after 3 s, finds
     * under 500 ms and removes the bubble.
     */
    private void updateTypingBubble() {
        if (App.isTypingIndicatorSupported() && PreferenceUtils.isTypingStatusEnabled() && !ChatUtils.isGroup(
                jid)) {
            long duration = AvatarImageUtils.getTypingTimeLeft(jid);
            typingHandler.removeCallbacks(typingRunnable);
            if (duration >= 500L) {
                if (((LinearLayoutManager) chatList.getLayoutManager())
                        .findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) typingView.getLayoutParams();
                    RecyclerView.ViewHolder lastItem = chatList.findViewHolderForAdapterPosition(adapter.getItemCount() - 1);
                    if (lastItem != null && lastItem.itemView != null) {
                        layoutParams.bottomMargin = typingMargin - paddingBottom
                                - (lastItem.itemView.getHeight() - (chatList.getHeight() - (int) lastItem.itemView.getY()));
                        typingView.setLayoutParams(layoutParams);
                        typingView.setVisibility(View.VISIBLE);
                    } else {
                        typingView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    typingView.setVisibility(View.INVISIBLE);
                }
                typingHandler.postDelayed(typingRunnable, duration);
            } else {
                typingView.setVisibility(View.GONE);
            }
        }
    }

    private void clearChat() {
        // Playback is left alone while the recorder panel is open.
        if (activeDialog == null || activeDialog.getType() != ChatDialog.Type.AUDIO) {
            audioPlayer.stop(true);
        }
        // Cleared by bare JID, so items stored under any resource of the contact go.
        AvatarImageUtils.clearChat(XmppStringUtils.parseBareJid(contact.getJid()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Skipped while the seek bar is being dragged or nothing is playing. Progress is stored both
     * in the adapter map, which playAudio resumes from, and on the bound item.
     */
    @Override
    public final void onPlaybackProgress(int duration, int progress, String id) {
        if (update && !TextUtils.isEmpty(adapter.playingId) && id != null && adapter.holders.containsKey(id)) {
            ChatAdapter.ChatAdapterItem itemEntry = adapter.holders.get(id);
            if (itemEntry != null) {
                ChatItem chatItem = adapter.getItem(itemEntry.getAdapterPosition());
                if (chatItem != null) {
                    adapter.setAudioProgress(id, progress);
                    chatItem.audioProgress = progress;
                    adapter.updateAudioView(chatItem, itemEntry);
                }
            }
        }
    }

    @Override
    public final void onRecordingProgress(long time) {}

    /**
     * A file the retriever cannot read is reported to the user and not sent. Otherwise the item is
     * built like sendVideo's, with the file path as localPath. The player is created again on both
     * paths.
     */
    @Override
    public final void onAudioRecorded(Uri uri) {
        Localytics.tagEvent("2_11_1_SendAudio-chatBtnRecSend");
        String path = uri.getPath();
        ChatItem chatItem = new ChatItem(new Date().getTime(), false);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), com.quadera.android.lite.R.string.incorrect_audio_file_warning, Toast.LENGTH_SHORT).show();
            audioPlayer = AudioPlayer.create(this, recorderHandler, this);
            try {
                retriever.release();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return;
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(getContentResolver().getType(uri));
        chatItem.duration = duration;
        chatItem.localPath = path;
        chatItem.contentUri = uri.toString();
        chatItem.setItemType(AppConstants.ItemType.ITEM_AUDIO);
        if (TextUtils.isEmpty(extension)) {
            extension = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            try {
                String[] parts = extension.split("/");
                extension = parts[parts.length - 1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        chatItem.fileExt = extension;
        sendChatItem(chatItem, contact, true);
        audioPlayer = AudioPlayer.create(this, recorderHandler, this);
    }

    @Override
    public final void onAlertDialogConfirmed(DialogFragment dialog, AppConstants.DialogAction action, Bundle bundle) {
        super.onAlertDialogConfirmed(dialog, action, bundle);
        // An unblock is done by clearing the muted state for this JID; the contact view is
        // refreshed on the UI thread once the binder reports back.
        if ("unblock".equals(bundle.getString("action"))) {
            if (xmppBinder != null) {
                xmppBinder.setMuted(jid, false, new Runnable() {

                    @Override
                    public final void run() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                updateContactView();
                            }
                        });
                    }
                });
            }
        } else if ("blockChannel".equals(bundle.getString("action"))) {
            setChannelMuted(true);
        }
    }

    /**
     * Does nothing until the service is bound; the label changes only after the binder's callback,
     * on the UI thread.
     */
    private void setChannelMuted(final boolean mute) {
        if (xmppBinder != null) {
            xmppBinder.setMuted(jid, mute, new Runnable() {

                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            if (muteChannelButton != null) {
                                muteChannelButton.setText(mute ? com.quadera.android.lite.R.string.chat_pane_channel_unmute
                                        : com.quadera.android.lite.R.string.chat_pane_channel_mute);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives each ChatItemsFetchResult from loadChatItems. The first load jumps to the unread
     * bar; later loads refresh all rows and scroll only when the result asks for it, using
     * newCount as the threshold. Read receipts go out whenever the list has items, and the send or
     * receive sound plays only for this chat.
     */
    @Override
    public final void onTaskResult(Object result) throws SmackException, IOException, XMPPException {
        ChatItemsFetchResult fetchResult = (ChatItemsFetchResult) result;
        final boolean firstChatLoad = fetchResult.isFirstChatLoad();
        chatItems = fetchResult.getQuaderaChatItemLazyList();
        newCount = fetchResult.getNewCount();
        unreadPosition = fetchResult.getPositionUnread();
        if (chatItems.size() > 0) {
            AvatarImageUtils.sendReadReceipts(contact.getJid());
        }
        adapter.setItems(chatItems);
        if (!firstChatLoad) {
            adapter.refreshAll();
        }
        if (firstChatLoad) {
            // Removing before posting keeps a single pending scroll when two first loads arrive
            // close together.
            chatList.removeCallbacks(scrollToUnreadRunnable);
            chatList.post(scrollToUnreadRunnable);
        } else if (fetchResult.shouldScrollAfterFetching()) {
            scrollList(fetchResult.shouldScrollToEndAfterFetching(), newCount);
        }
        updateTypingBubble();
        SoundMessageNotificationEvent soundMessageNotificationEvent = fetchResult.getSoundMessageNotificationEvent();
        if (soundMessageNotificationEvent != null && PreferenceUtils.isSoundEnabled()
                && !TextUtils.isEmpty(soundMessageNotificationEvent.jid)
                && soundMessageNotificationEvent.jid.equals(contact.getJid())) {
            if (soundMessageNotificationEvent.sent) {
                SoundManager.getInstance().play(com.quadera.android.lite.R.raw.send_message_adjusted);
            } else if (soundMessageNotificationEvent.received) {
                SoundManager.getInstance().play(com.quadera.android.lite.R.raw.received_message_adjusted);
            }
        }
        // After 200 ms the first load's scroll has settled, so atBottom reflects the final
        // position.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (firstChatLoad) {
                    updateAtBottom();
                }
            }
        }, 200L);
    }

    /**
     * Progress returns to 0 so the next play starts from the beginning.
     */
    @Override
    public final void onPlaybackCompleted(String id) {
        adapter.setAudioProgress(id, 0);
        if (adapter.playingId.equals(id) && adapter.holders.containsKey(id)) {
            ChatAdapter.ChatAdapterItem itemEntry = adapter.holders.get(id);
            if (itemEntry != null) {
                ChatItem chatItem = adapter.getItem(itemEntry.getAdapterPosition());
                if (chatItem != null) {
                    chatItem.audioProgress = 0;
                    adapter.updateAudioView(chatItem, itemEntry);
                }
            }
        }
    }

    @Override
    public final void onAudioDiscarded(Uri uri) {}

    @Override
    public final void onRecordingStarted() {}

    @Override
    public final void onPlaybackStopped() {
        // An empty playingId matches no message id, so equality checks elsewhere see nothing
        // playing.
        adapter.playingId = "";
        adapter.refreshVisibleItems();
    }

    @Override
    public final void onRecordingStopped() {}

    @Override
    public final void onPlaybackStarted() {}

    /**
     * Messages for this chat get no in-app notification.
     * Only the chat in front takes the event.
     */
    public void onEvent(NewMessageNotificationEvent event) {
        if (!jid.equals(XMPPService.frontChat)) {
            return;
        }
        if (event.jid != null && !event.jid.equals(contact.getJid())) {
            MessageUtils.showInAppNotification(event.notification);
        }

        // stop the event from reaching other subscribers
        App.getEventBus().cancelEventDelivery(event);
    }

    public void onEventMainThread(TypingStatusReceivedEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(TypingStatusReceived event)");
        // Events for other chats are ignored; the bubble reads the time left itself.
        if (jid.equals(event.jid)) {
            updateTypingBubble();
        }
    }

    public void onEventMainThread(ConnectionStatusEvent event) {
        ChatAdapter chatAdapter = adapter;
        // Only status 4 counts as connected for the adapter.
        chatAdapter.connected = event.status == 4;
        chatAdapter.refreshItem(null);
    }

    public void onEventMainThread(ChatItemStatusUpdateEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(ChatItemStatusUpdateEvent event)");
        String contactJid = contact.getJid();
        // Removed from sticky storage so it is not delivered again later.
        App.getEventBus().removeStickyEvent(event);

        final ArrayMap<String, String> statusBasedIds = event.statusIds;
        final ArrayMap<String, String> failedIds = event.failedIds;
        final ArrayMap<String, String> replacedIds = event.replacedIds;

        // Refreshes only when any of the three maps carries this chat's JID as a key; it then
        // loads fresh sent, delivered and read times and waits for animations before the full
        // refresh.
        if ((statusBasedIds != null && statusBasedIds.keySet()
                .contains(contactJid)) || (failedIds != null && failedIds.keySet()
                .contains(contactJid)) || (replacedIds != null && replacedIds.keySet()
                .contains(contactJid))) {

            adapter.setStatusTimes(AvatarImageUtils.getLastSentTime(contactJid),
                    AvatarImageUtils.getLastDeliveredTime(contactJid),
                    AvatarImageUtils.getLastReadTime(contactJid));
            adapter.notifyChanged(adapterAnimationListener);
        }
    }

    public void onEventMainThread(ChatItemProgressEvent event) {
        if (adapter != null && !TextUtils.isEmpty(event.jid) && event.jid.equals(contact.getJid())) {
            if (event.transferState != null) {
                ChatAdapter chatAdapter = adapter;
                String itemId = event.messageId;
                int state = event.transferState;

                // Stored as pending first; when the item's holder is bound the state is applied to
                // the item at once and the pending entry removed, otherwise it stays for the
                // adapter.
                chatAdapter.pendingTransferStates.put(itemId, state);
                if (chatAdapter.holders.containsKey(itemId)) {
                    ChatAdapter.ChatAdapterItem itemEntry = chatAdapter.holders.get(itemId);
                    if (itemEntry != null) {
                        ChatItem chatItem = chatAdapter.getItem(itemEntry.getAdapterPosition());
                        if (chatItem != null) {
                            chatAdapter.pendingTransferStates.remove(itemId);
                            chatItem.transferState = state;
                            chatAdapter.notifyItemChanged(itemEntry.getAdapterPosition());
                        }
                    }
                }
            }
            adapter.refreshItem(event.messageId);
            adapter.setMediaMissing(event.messageId, event.mediaMissing);
        }
    }

    public void onEventMainThread(ChatItemsDeletedEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(ChatItemsDeletedEvent event)");
        // Any deletion triggers a full refresh and reload, whatever chat it came from.
        App.getEventBus().removeStickyEvent(event);
        adapter.refreshAll();
        AvatarImageUtils.loadChatItems(this, contact, null, true, true, false);
    }

    public void onEventMainThread(final ContactChangedEvent event) {
        AppLogger.debug("Chat", "onEventMainThread(ContactUpdatedEvent event)");
        App.getEventBus().removeStickyEvent(event);
        // Debounced by 1 second: events at 0 s and 0.5 s give one update at 1.5 s with the second
        // event's contact.
        if (event.contact.getJid().equals(contact.getJid())) {
            if (contactUpdateRunnable != null) {
                uiHandler.removeCallbacks(contactUpdateRunnable);
            }
            contactUpdateRunnable = new Runnable() {

                @Override
                public final void run() {
                    contact = event.contact;
                    updateContactView();
                    updateToolbar(contact);
                }
            };
            uiHandler.postDelayed(contactUpdateRunnable, 1000L);
        }
    }

    public void onEventMainThread(IncomingQuaderaChatItemEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(IncomingQuaderaChatItemEvent event)");
        // Reloads with a SoundMessageNotificationEvent built for this JID, so onTaskResult can
        // play the incoming-message sound.
        if (event.chatItem.chatJid.equals(contact.getJid())) {
            AvatarImageUtils.loadChatItems(this, contact, new SoundMessageNotificationEvent(
                    contact.getJid(), false, true), true, false, false);
        }
    }

    /**
     * A message of this chat was sent: reloads with the event, whose send sound onTaskResult plays.
     */
    public void onEventMainThread(SoundMessageNotificationEvent event) {
        if (contact.getJid().equals(event.jid)) {
            AvatarImageUtils.loadChatItems(this, contact, event, true, true, false);
        }
    }

    public void onEventMainThread(MessagesFromArchiveReceivedEvent event) {
        AppLogger.info("ChatPanel", "onEventMainThread(MessagesFromArchiveReceivedEvent event)");
        App.getEventBus().removeStickyEvent(event);
        // Events arriving within the 3 second window add nothing, so a stream of archive pages
        // ends in one reload.
        if (archiveHandler == null) {
            archiveHandler = new Handler();
            archiveHandler.postDelayed(new Runnable() {

                @Override
                public final void run() {
                    archiveHandler = null;
                    AvatarImageUtils.loadChatItems(Chat.this, contact, null, true, false, false);
                }
            }, 3000L);
        }
    }

    /**
     * The notification is cancelled only when this chat is the single sender in the batch; an
     * empty batch that carries an id cancels that id. Only the chat in front takes the event.
     */
    public void onEventMainThread(MessagesReceivedEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(MessagesReceivedEvent event)");
        if (!jid.equals(XMPPService.frontChat)) {
            return;
        }
        HashMap<String, ArrayList<NotificationMessage>> msgs = event.messages;
        if (msgs != null && msgs.size() > 0) {
            if (msgs.size() == 1 && ((String) msgs.keySet()
                    .toArray()[0]).equals(contact.getJid())) {
                App.getEventBus().removeStickyEvent(event);
                NotificationManagerCompat.from(this).cancel(event.notificationId);
            }
        } else if (event.notificationId != null) {
            NotificationManagerCompat.from(this).cancel(event.notificationId);
        }
    }

    public void onEventMainThread(MessagesSentEvent event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(MessagesSentEvent event)");
        if (event.chatItem.chatJid.equals(contact.getJid())) {
            ChatAdapter chatAdapter = adapter;
            // A non-positive time keeps the adapter's previous value.
            long lastSentTime = AvatarImageUtils.getLastSentTime(contact.getJid());
            if (lastSentTime > 0L) {
                chatAdapter.lastSentTime = lastSentTime;
            }
            adapter.notifyChanged(adapterAnimationListener);
        }
    }

    public void onEventMainThread(StaticValues event) {
        AppLogger.debug("ChatPanel", "onEventMainThread(StaticValues event)");
    }

    /**
     * Restores what onSaveInstanceState wrote; contact is looked up again from the JID, and the
     * placeholder contact that onCreate made for an unstored JID stays.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        cameraImageUri = bundle.getParcelable("image_uri");
        cameraVideoUri = bundle.getParcelable("video_uri");
        cancelledDownloads = bundle.getStringArrayList("cancelled_media_download_messages");
        jid = bundle.getString("jid");
        // The restored JID's stored contact replaces the one onCreate found.
        if (App.getContact(jid) != null) {
            contact = App.getContact(jid);
        }
        forwardItemId = bundle.getLong("ForwardSelected", -1L);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Results go on on RESULT_OK, and also on RESULT_CANCELED for request 677, so a cancelled
        // in-app recording still reaches the video confirm screen.
        if (resultCode != RESULT_OK && (resultCode != RESULT_CANCELED || requestCode != 677)) {
            // recording failed or was discarded: remove the temporary file
            if (requestCode == 677 && (resultCode == MovieRecorder.RESULT_FAILED || resultCode == MovieRecorder.RESULT_DISCARDED)) {
                new File(cameraVideoUri.getPath()).delete();
                cameraVideoUri = null;
                // Only RESULT_FAILED shows a failure message; RESULT_DISCARDED removes the file silently.
                if (resultCode == MovieRecorder.RESULT_FAILED) {
                    Toast.makeText(this,
                            getString(com.quadera.android.lite.R.string.record_video_failed), Toast.LENGTH_LONG)
                            .show();
                }
            }
            return;
        }

        switch (requestCode) {
            case 674: {
                // location picker
                Bundle bundle = intent.getExtras();
                // Coordinates are stored as text; missing values read as 0.0 by getDouble.
                String latitude = String.valueOf(bundle.getDouble("map_lat"));
                String longitude = String.valueOf(bundle.getDouble("map_lon"));
                String address = bundle.getString("map_location");
                String photoUri = bundle.getString("map_url");

                ChatItem chatItem = new ChatItem(new Date().getTime(), false);
                chatItem.latitude = latitude;
                chatItem.longitude = longitude;
                chatItem.contentUri = photoUri;
                chatItem.address = address;
                chatItem.setItemType(AppConstants.ItemType.ITEM_LOCATION);
                sendChatItem(chatItem, contact, true);
                break;
            }

            case 675: {
                Uri mediaUri = intent.getData();
                String mime = getContentResolver().getType(mediaUri);

                // Images and videos go to their confirm screens; other or unknown types are
                // dropped.
                if (!TextUtils.isEmpty(mime) && mime.startsWith("image")) {
                    openImageConfirm(mediaUri, false, true);
                    break;
                }
                if (!TextUtils.isEmpty(mime) && mime.startsWith("video")) {
                    openVideoConfirm(mediaUri, false);
                }
                break;
            }

            case 676:
                // The photo is in the file prepared by takePhoto; the URI is cleared so a saved
                // state does not keep it.
                openImageConfirm(cameraImageUri, true, true);
                cameraImageUri = null;
                break;

            case 677:
                openVideoConfirm(cameraVideoUri, true);
                cameraVideoUri = null;
                break;

            case 678:
                if (intent != null) {
                    // Forwarding needs a stored item, at least one recipient, and a local file
                    // when the item is an image, video or voice message; otherwise the toast below
                    // is shown.
                    final ArrayList<Contact> selectedContacts = (ArrayList<Contact>) intent
                            .getSerializableExtra("selected_contacts");
                    final ChatItem forwardSelected = AvatarImageUtils.getChatItem(forwardItemId);

                    if (forwardSelected != null && selectedContacts.size() > 0
                            && (forwardSelected.getItemType() != AppConstants.ItemType.ITEM_AUDIO
                            && forwardSelected.getItemType() != AppConstants.ItemType.ITEM_VIDEO
                            && forwardSelected.getItemType() != AppConstants.ItemType.ITEM_IMAGE
                            || AvatarImageUtils.hasMediaFile(forwardSelected))) {
                        new BackgroundTask() {

                            // Each recipient gets a copy marked outgoing and unsent, with a group
                            // name or normalized phone number as label. Items without media are
                            // sent and saved directly. Media is first copied on the server by a
                            // POST, and the copy is sent and saved only when the server answers
                            // "ok".
                            private ForwardResult forward()
                                    throws XmppStringprepException, InterruptedException, SmackException, IOException, XMPPException {
                                for (Contact selected : selectedContacts) {
                                    final ChatItem newItem = new ChatItem(forwardSelected);
                                    newItem.outgoing = true;
                                    newItem.setTo(selected.getJid());
                                    newItem.recipientName = selected.getName();
                                    newItem.chatJid = XmppStringUtils.parseBareJid(selected.getJid());
                                    if (ChatUtils.isGroup(newItem.chatJid)) {
                                        newItem.recipientLabel = selected.getName();
                                    } else {
                                        newItem.recipientLabel = selected.getQuaderaPhoneNumberNormalized();
                                    }
                                    newItem.sent = false;

                                    if (forwardSelected.getItemType() != AppConstants.ItemType.ITEM_IMAGE
                                            && forwardSelected.getItemType() != AppConstants.ItemType.ITEM_VIDEO
                                            && forwardSelected.getItemType() != AppConstants.ItemType.ITEM_AUDIO) {
                                        XMPPService.getInstance().sendChatItem(newItem);
                                        AvatarImageUtils.saveChatItem(newItem);
                                        continue;
                                    }

                                    // Checked before any request for media.
                                    App.checkConnection();
                                    BackgroundTask.TaskCallback<String> forwardCallback = new BackgroundTask.TaskCallback<String>() {

                                        @Override
                                        public final void onSuccess() {
                                            XMPPService.getInstance().sendChatItem(newItem);
                                            AvatarImageUtils.saveChatItem(newItem);
                                        }

                                        @Override
                                        public final void onError(final Exception ex) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public final void run() {
                                                    Toast.makeText(Chat.this, ex.toString(), Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }

                                        @Override
                                        public final void onProgress(Integer value) {}
                                    };

                                    // the server copies the stored media to the new recipient
                                    try {
                                        // The stored app key is preferred; the service's key is
                                        // used when none is stored.
                                        String appKey = PreferenceUtils.getString("app_key", "");
                                        if (TextUtils.isEmpty(appKey)) {
                                            appKey = XMPPService.getAppKey();
                                        }

                                        // Placeholders fill in order: app key, media id of the
                                        // copy, recipient JID.
                                        HttpURLConnection connection = (HttpURLConnection) new URL(String.format(
                                                ApiClient.getMediaUrl("/media/forward/%1$s/%2$s/%3$s"),
                                                appKey, newItem.mediaId, selected.getJid())).openConnection();
                                        connection.setDoInput(true);
                                        connection.setDoOutput(true);
                                        connection.setUseCaches(false);
                                        connection.setRequestMethod("POST");

                                        BufferedReader response = new BufferedReader(new InputStreamReader(
                                                connection.getInputStream(), "UTF-8"));
                                        StringBuilder result = new StringBuilder();
                                        try {
                                            while (true) {
                                                String line = response.readLine();
                                                if (line == null) {
                                                    break;
                                                }
                                                result.append(line);
                                            }
                                        } finally {
                                            response.close();
                                            connection.disconnect();
                                        }

                                        JSONObject json = new JSONObject(result.toString());
                                        // Any answer other than result "ok" goes to onError with
                                        // the full JSON text.
                                        if (json.getString("result").equals("ok")) {
                                            forwardCallback.onSuccess();
                                        } else {
                                            forwardCallback.onError(new Exception(json.toString()));
                                        }
                                    } catch (Exception e) {
                                        // Network and JSON failures end in onError, which shows
                                        // the message on the UI thread; the loop goes on with the
                                        // next recipient.
                                        forwardCallback.onError(e);
                                    }
                                }

                                // 20 seconds after all recipients were handled, a sticky status
                                // event keyed by this chat's JID is posted, so the
                                // ChatItemStatusUpdateEvent handler refreshes the status times.
                                uiHandler.postDelayed(new Runnable() {

                                    @Override
                                    public final void run() {
                                        ArrayMap<String, String> chatStatusMap = new ArrayMap<>();
                                        chatStatusMap.put(contact.getJid(), forwardSelected.packetId);
                                        App.getEventBus().postSticky(new ChatItemStatusUpdateEvent(null, null, chatStatusMap));
                                    }
                                }, 20000L);
                                return null;
                            }

                            @Override
                            protected final Object doInBackground()
                                    throws SmackException.NotConnectedException,
                                    SmackException.NoResponseException,
                                    XMPPException.XMPPErrorException,
                                    InvalidObjectException,
                                    XmppStringprepException,
                                    InterruptedException,
                                    SmackException,
                                    IOException, XMPPException {
                                return forward();
                            }
                        }.executeOn(AvatarImageUtils.sendExecutor);
                        break;
                    }
                    Toast.makeText(getBaseContext(), getString(com.quadera.android.lite.R.string.chat_cannot_forward_message),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 679: {
                // The confirm screen returns the image to send; the file path becomes localPath,
                // and sendImage runs on the media executor, not the UI thread.
                final Uri imageUri = Uri.parse(intent.getStringExtra("image_uri"));
                final MediaPreparedListener onUriReady = new MediaPreparedListener() {

                    @Override
                    public final void onMediaPrepared(String localPath) {
                        sendImage(imageUri, localPath);
                    }
                };
                final MediaFailedListener onFailed = new MediaFailedListener() {

                    @Override
                    public final void onMediaFailed(Exception e) {
                        App.reportException(e);
                    }
                };
                new BackgroundTask() {

                    @Override
                    protected final Object doInBackground() {
                        try {
                            // Any exception while building or queueing the item is reported and
                            // nothing is sent.
                            onUriReady.onMediaPrepared(imageUri.getPath());
                        } catch (Exception e) {
                            onFailed.onMediaFailed(e);
                        }
                        return null;
                    }
                }.executeOn(AvatarImageUtils.mediaExecutor);
                break;
            }

            case 680: {
                // Same as request 679, but for video through sendVideo.
                final Uri videoUri = Uri.parse(intent.getStringExtra("video_uri"));
                final MediaPreparedListener onVideoUriReady = new MediaPreparedListener() {

                    @Override
                    public final void onMediaPrepared(String localPath) {
                        sendVideo(videoUri, localPath);
                    }
                };
                final MediaFailedListener onFailed = new MediaFailedListener() {

                    @Override
                    public final void onMediaFailed(Exception e) {
                        App.reportException(e);
                    }
                };
                new BackgroundTask() {

                    @Override
                    protected final Object doInBackground() {
                        try {
                            onVideoUriReady.onMediaPrepared(videoUri.getPath());
                        } catch (Exception e) {
                            onFailed.onMediaFailed(e);
                        }
                        return null;
                    }
                }.executeOn(AvatarImageUtils.mediaExecutor);
                break;
            }

            case 682:
                // Closes the chat when the contact details screen wiped its data; dataWiped keeps
                // onPause from marking it read.
                if (intent.getBooleanExtra("data_wipe", false)) {
                    dataWiped = true;
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Only the newly inserted range is scanned for emoticons; each match gets a centring span
     * after spans already covering it are removed, so none are doubled. For example, pasting ":)"
     * at offset 4 matches 0 to 2 in the slice and spans 4 to 6 in the input. Any change keeps the
     * chat active and, unless programmatic, reports typing; the send button shows the send icon
     * for text and the microphone icon when empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        SpannableString spannableString = new SpannableString(s.subSequence(start, start + count));

        // emoticons are drawn vertically centered in the input
        Matcher matcher = AppConstants.EMOTICON_PATTERN.matcher(spannableString);

        while (matcher.find()) {
            int startPos = start + matcher.start();
            int endPos = start + matcher.end();
            RelativeCenterSpannable[] spans = inputEdit.getEditableText().getSpans(startPos, endPos, RelativeCenterSpannable.class);
            if (spans != null) {
                for (RelativeCenterSpannable span : spans) {
                    inputEdit.getEditableText().removeSpan(span);
                }
            }
            inputEdit.getEditableText().setSpan(new RelativeCenterSpannable(), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (xmppService != null) {
            xmppService.setChatActive(true);
        }
        if (!settingText) {
            sendTypingState(true, true);
        }

        if (s.length() > 0) {
            sendButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_sendmessage_normal);
        } else {
            sendButton.setImageResource(com.quadera.android.lite.R.drawable.ic_other_audioattachment_normal);
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Only for one-to-one chats with indicators supported and enabled. Each typing report restarts
     * the 7 second timer. A server report needs a connection; a typing report is dropped when
     * markTyping returns false, so a repeated keystroke does not send it again, while a stop
     * clears the mark first. The chat state goes out on the typing executor only when the
     * connection is authenticated.
     */
    private void sendTypingState(final boolean typing, boolean toXmpp) {
        if (App.isTypingIndicatorSupported() && PreferenceUtils.isTypingStatusEnabled() && !ChatUtils.isGroup(jid)) {
            sendHandler.removeCallbacks(hideRunnable);
            if (typing) {
                // typing state is cleared automatically when the user stops typing
                sendHandler.postDelayed(hideRunnable, 7000L);
            }

            if (toXmpp && xmppService != null) {
                final XMPPService service = xmppService;
                final String to = jid;
                if (XMPPService.isConnected()) {
                    if (typing) {
                        if (!AvatarImageUtils.markTyping(to)) {
                            return;
                        }
                    } else {
                        AvatarImageUtils.clearTyping(to);
                    }
                    if (XMPPService.connection != null && XMPPService.connection.isAuthenticated()) {
                        new BackgroundTask() {

                            @Override
                            protected final Object doInBackground() throws InterruptedException, SmackException,
                                    IOException, XMPPException {
                                service.sendChatState(to, typing);
                                return null;
                            }
                        }.executeOn(AvatarImageUtils.typingExecutor);
                    }
                }
            }
        }
    }

    /**
     * The open panel sees touches first, then normal handling continues.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (activeDialog != null) {
            activeDialog.onTouchEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The input is cleared even when it was empty; false lets the keyboard handle the action
        // too.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            if (inputEdit.getText().toString().length() > 0) {
                sendTextMessage(inputEdit.getText().toString());
            }

            setInputText("");
        }

        return false;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later service calls check for null and do nothing.
        xmppBinder = null;
        xmppService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLogger.debug("ChatPanel", "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this chat as the one in front, so the notification and received-message handlers
        // act for it.
        XMPPService.frontChat = jid;

        if (resumeSkip) {
            resumeEnabled = true;
        } else {
            resumeSkip = true;
        }
        updateToolbar(contact);
        updateTypingBubble();
        // The reload is skipped once after a permission-triggered download; otherwise it loads,
        // asking for the unread jump when firstLoad is set.
        if (downloadStarted) {
            downloadStarted = false;
        } else {
            AvatarImageUtils.loadChatItems(this, contact, null, true, true, firstLoad);
            if (firstLoad) {
                firstLoad = false;
            }
        }

        if (xmppService != null) {
            xmppService.setChatActive(true);
        }

        // Refreshed on each resume, so changes made on other screens show here.
        updateContactView();
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (cameraImageUri != null) {
            bundle.putParcelable("image_uri", cameraImageUri);
        }
        if (cameraVideoUri != null) {
            bundle.putParcelable("video_uri", cameraVideoUri);
        }
        if (jid != null) {
            bundle.putString("jid", jid);
        }
        if (cancelledDownloads != null) {
            bundle.putStringArrayList("cancelled_media_download_messages", cancelledDownloads);
        }
        // Written even when no item was chosen, as -1.
        bundle.putLong("ForwardSelected", forwardItemId);
    }

    /**
     * Pending reloads and refreshes are dropped, the keyboard height persisted, downloads stopped
     * only when resumeEnabled, playback stopped and the chat marked inactive. frontChat is cleared
     * only while it still names this chat. The draft is saved on the stored contact only when it
     * differs, so placeholder contacts not in App keep none.
     */
    @Override
    protected void onPause() {
        AppLogger.debug("ChatPanel", "onPause()");

        if (archiveHandler != null) {
            archiveHandler.removeCallbacksAndMessages(null);
            archiveHandler = null;
        }
        animHandler.removeCallbacksAndMessages(null);

        PreferenceUtils.putInt("chat_keyboard_height", savedKeyboardHeight);

        if (resumeEnabled) {
            AvatarUtils.stopAll();
        }

        hideAttachPanel();

        audioPlayer.pause();
        audioPlayer.stop(true);

        if (xmppService != null) {
            xmppService.setChatActive(false);
        }
        if (jid.equals(XMPPService.frontChat)) {
            XMPPService.frontChat = null;
        }

        // Tells the server typing ended before the timer is removed.
        sendTypingState(false, true);
        sendHandler.removeCallbacks(hideRunnable);
        typingHandler.removeCallbacks(typingRunnable);

        if (contact != null) {
            AvatarImageUtils.cancelNotifications(contact.getJid());
        }

        if (!dataWiped) {
            markChatRead();
        }

        Contact contact = App.getContact(jid);
        if (contact != null && !inputEdit.getText()
                .toString()
                .equals(contact.getMessageInputState())) {
            contact.setMessageInputState(inputEdit.getText()
                    .toString());
            App.saveContact(contact, false);
        }

        // Multi-select does not survive leaving the screen.
        adapter.clearSelection();
        adapter.multiSelect = false;
        invalidateOptionsMenu();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.debug("ChatPanel", "onStop()");

        adapter.release();
        // back in front, the load shows the unread bar over what came meanwhile
        firstLoad = true;
    }

    @Override
    protected void onDestroy() {
        AppLogger.debug("ChatPanel", "onDestroy()");

        // Unbinding without an earlier bind would throw, hence the flag.
        if (serviceBound) {
            unbindService(this);
        }

        AvatarUtils.unregister(this);

        if (recorderHandler != null) {
            recorderHandler.removeCallbacksAndMessages(null);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Special chats get no options menu; multi-select, group and single chats each have their
        // own.
        if (!PreferenceUtils.getQuaderaJid().equals(jid) && !ChatUtils.isChannel(jid)) {
            MenuInflater inflater = getMenuInflater();

            if (adapter != null && adapter.multiSelect) {
                inflater.inflate(com.quadera.android.lite.R.menu.chat_menu_multiple, menu);
            } else if (contact != null && contact.isGroupContact()) {
                inflater.inflate(com.quadera.android.lite.R.menu.chat_menu_group, menu);
            } else {
                inflater.inflate(com.quadera.android.lite.R.menu.chat_menu, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case com.quadera.android.lite.R.id.chatBtnSend:
                // The bottom state is taken before the recorder changes the layout.
                updateAtBottom();
                startAudioRecording();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stopping a fling keeps positions stable while the chosen action runs.
        chatList.stopScroll();

        switch (item.getItemId()) {

            case com.quadera.android.lite.R.id.chatMenuView:
            case com.quadera.android.lite.R.id.menu_chat_view_profile:
                openContactDetails();
                break;

            case com.quadera.android.lite.R.id.chatMenuClear:
            case com.quadera.android.lite.R.id.menu_chat_clear: {
                AlertDialog simpleAlert = new AlertDialog.Builder(this).create();

                simpleAlert.setMessage(getString(com.quadera.android.lite.R.string.msg_clear_chat_confirmation));
                simpleAlert.setButton(DialogInterface.BUTTON_POSITIVE,
                        getString(com.quadera.android.lite.R.string.menu_chat_clear_chat),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                clearChat();
                            }
                        });
                simpleAlert.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(com.quadera.android.lite.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {}
                        });
                simpleAlert.show();
                break;
            }

            case com.quadera.android.lite.R.id.chatMenuStart: {
                Intent choseContactsIntent = new Intent(getBaseContext(), ContactsChooser.class);
                ArrayList<Contact> selectedContacts = new ArrayList<>();
                selectedContacts.add(contact);

                choseContactsIntent.putExtra("selected_contacts", selectedContacts);
                choseContactsIntent.putExtra("group_chat_creating", true);

                startActivity(choseContactsIntent);
                break;
            }

            case com.quadera.android.lite.R.id.menu_chat_delete_multiple: {
                final AlertDialog deleteAlert = new AlertDialog.Builder(this).create();
                // The selection lives on ChatAdapter itself, so the count and ids are read from
                // the class.
                deleteAlert.setMessage(String.format(
                        getString(com.quadera.android.lite.R.string.chat_dialog_delete_messages),
                        Integer.valueOf(ChatAdapter.getSelectedCount())));
                deleteAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(com.quadera.android.lite.R.string.delete), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        ChatAdapter chatAdapter = adapter;
                        for (Long key : ChatAdapter.selectedIds) {
                            AvatarImageUtils.deleteChatItemById(key);
                        }

                        chatAdapter.refreshAll();
                        AvatarImageUtils.loadChatItems(Chat.this, contact, null, false, false, false);
                    }
                });
                deleteAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.quadera.android.lite.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) { }
                });
                // Runs on both confirm and cancel, so multi-select always ends when the dialog
                // goes.
                deleteAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        adapter.contextMenuPosition = -1;
                        adapter.multiSelect = false;
                        adapter.clearSelection();
                        updateToolbar(contact);
                        invalidateOptionsMenu();
                    }
                });
                deleteAlert.show();
                break;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags matter; the seek bar's tag holds the message id. The playing item also
        // seeks the player.
        if (fromUser) {
            String id = (String) seekBar.getTag();
            if (id != null && adapter.holders.containsKey(id)) {
                ChatAdapter.ChatAdapterItem itemEntry = adapter.holders.get(id);
                if (itemEntry != null) {
                    ChatItem ci = adapter.getItem(itemEntry.getAdapterPosition());
                    if (ci != null) {
                        adapter.setAudioProgress(ci.messageId, progress);
                        ci.audioProgress = progress;
                        if (audioPlayer.isPlaying() && adapter.playingId.equals(id)) {
                            audioPlayer.seekTo(progress);
                        }
                        adapter.updateAudioView(ci, itemEntry);
                    }
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        String id = (String) seekBar.getTag();
        // Only the item being played pauses the progress updates.
        if (id != null && adapter.playingId.equals(id)) {
            update = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        String id = (String) seekBar.getTag();
        if (id != null && adapter.playingId.equals(id)) {
            update = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel, then leaves multi-select, and only then leaves the chat
        // with result 672 after clearing its notifications and marking it read.
        chatList.stopScroll();

        if (activeDialog != null) {
            activeDialog.onBackPressed();
        }
        if (hideAttachPanel()) {
            return;
        }

        if (adapter.multiSelect) {
            adapter.multiSelect = false;
            adapter.clearSelection();
            updateToolbar(contact);
            invalidateOptionsMenu();
        } else {
            if (contact != null) {
                AvatarImageUtils.cancelNotifications(contact.getJid());
            }
            markChatRead();

            setResult(672, getIntent());
            finish();

            adapter.release();
        }
    }

    @Override
    public void onMediaDownloadProgressListener(final ChatItemDownloadProgressEvent msg) {
        // Progress is shown as the operation reports it.
        adapter.setDownloadProgress(msg.getMessageId(), msg.getProgress());
    }

    /**
     * Progress is set to 100 even when the media did not arrive; then only the missing flag is
     * updated and nothing is opened. DOWNLOAD_START_ALL downloads from
     * onMediaGatherToDownloadResultListener reach the default case and open nothing.
     */
    @Override
    public void onMediaDownloadResultListener(final ChatItemDownloadProgressEvent msg) {
        // The download record is removed first, so isDownloading no longer reports the item.
        AvatarImageUtils.removeDownload(msg.getMessageId());
        adapter.setDownloadProgress(msg.getMessageId(), Integer.valueOf(100));
        if (msg.isMediaDownloaded()) {
            ChatAdapter chatAdapter = adapter;
            String messageId = msg.getMessageId();
            String newFileExt = msg.getNewFileExt();
            String newContentUri = msg.getNewContentUri();
            boolean mediaDownloaded = msg.isMediaDownloaded();
            // kept until the item is bound, applied now if it is visible
            chatAdapter.pendingFileExts.put(messageId, newFileExt);
            chatAdapter.pendingContentUris.put(messageId, newContentUri);
            chatAdapter.pendingDownloaded.put(messageId, mediaDownloaded);
            if (chatAdapter.holders.containsKey(messageId)) {
                ChatAdapter.ChatAdapterItem itemEntry = chatAdapter.holders.get(messageId);
                if (itemEntry != null) {
                    ChatItem chatItem = chatAdapter.getItem(itemEntry.getAdapterPosition());
                    if (chatItem != null) {
                        chatAdapter.pendingFileExts.remove(messageId);
                        chatAdapter.pendingContentUris.remove(messageId);
                        chatAdapter.pendingDownloaded.remove(messageId);
                        chatItem.fileExt = newFileExt;
                        chatItem.contentUri = newContentUri;
                        chatItem.mediaDownloaded = mediaDownloaded;
                        chatAdapter.notifyItemChanged(itemEntry.getAdapterPosition());
                    }
                }
            }
        } else {
            // The missing flag tells the adapter to show that the media is gone.
            adapter.setMediaMissing(msg.getMessageId(), msg.isMediaMissing());
        }

        if (msg.isMediaDownloaded() && msg.getMediaDownloadOperation() != null) {
            switch (msg.getMediaDownloadOperation()) {
                case DOWNLOAD_START_VIDEO:
                    playVideo(Uri.fromFile(msg.getFile())
                            .toString());
                    break;

                case DOWNLOAD_START_IMAGE:
                    openImage(Uri.fromFile(msg.getFile()));
                    break;

                case DOWNLOAD_START_AUDIO:
                    playAudio(msg.getMessageId(),
                            Uri.parse(Uri.fromFile(msg.getFile())
                                    .toString()));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onMediaGatherToDownloadResultListener(final ArrayList<String> messageIds) {
        // Each gathered id is downloaded unless the user cancelled it or it is already
        // downloading.
        for (String messageId : messageIds) {
            if (!cancelledDownloads.contains(messageId)
                    && !AvatarImageUtils.isDownloading(messageId, false)) {
                AvatarUtils.startDownload(jid, messageId, MediaDownloadOperation.DOWNLOAD_START_ALL, false);
            }
        }
    }

    @Override
    public void onMediaDownloadErrorListener(ChatItemDownloadProgressEvent msg) {
        AvatarImageUtils.removeDownload(msg.getMessageId());
        // Progress -1 puts the item back in its not-downloaded state.
        adapter.setDownloadProgress(msg.getMessageId(), Integer.valueOf(-1));
        adapter.setMediaMissing(msg.getMessageId(), msg.isMediaMissing());
    }

    @Override
    public void onMediaDownloadCancelListener(ChatItemDownloadProgressEvent msg) {
        ChatAdapter chatAdapter = adapter;
        String messageId = msg.getMessageId();
        // Only bound items are redrawn; others show the change when next bound.
        if (chatAdapter.holders.containsKey(messageId)) {
            ChatAdapter.ChatAdapterItem itemEntry = chatAdapter.holders.get(messageId);
            if (itemEntry != null) {
                chatAdapter.notifyItemChanged(itemEntry.getAdapterPosition());
            }
        }
    }

    /**
     * The channel mute row appears only for channels when App.isQuaderaLiteMode() is false, and
     * only once the service is bound, since it needs xmppBinder.isMuted.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is kept for mute calls and the service for typing states and the chat-active
        // flag.
        xmppBinder = (XMPPService.XmppBinder) service;
        xmppService = XMPPService.XmppBinder.getService();
        xmppService.setChatActive(true);

        if (ChatUtils.isChannel(contact.getJid()) && !App.isQuaderaLiteMode()) {
            muteChannelButton = (Button) findViewById(com.quadera.android.lite.R.id.btnMuteThisChannel);
            // The label shows the action a tap will take.
            if (!xmppBinder.isMuted(contact.getJid())) {
                muteChannelButton.setText(com.quadera.android.lite.R.string.chat_pane_channel_mute);
            } else {
                muteChannelButton.setText(com.quadera.android.lite.R.string.chat_pane_channel_unmute);
            }
            muteChannelButton.setOnClickListener(this);
            ((LinearLayout) findViewById(com.quadera.android.lite.R.id.hideMuteThisChannel)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Buttons are matched by id first; any other view counts as part of an item and carries
        // its ChatAdapterItem as tag.
        switch (view.getId()) {

            case com.quadera.android.lite.R.id.chatTxtName:
                openContactDetails();
                break;

            case com.quadera.android.lite.R.id.chatsShare:
                startActivity(
                        new Intent(getBaseContext(), InviteToQuadera.class));
                Localytics.tagEvent("2_1_ChatQuadera_-chatShare");
                break;

            case com.quadera.android.lite.R.id.chatQuaderaFeedback: {
                Intent settingsIntent = new Intent(getBaseContext(), SettingsControler.class);
                settingsIntent.putExtra("settings_fragment_key", 9);
                startActivity(settingsIntent);
                break;
            }

            case com.quadera.android.lite.R.id.btChatAdd:
                ChatUtils.addContact(this, contact.getName());
                break;

            case com.quadera.android.lite.R.id.btChatBlock:
            case com.quadera.android.lite.R.id.btBlockContact:
                if (contact.isBlocked()) {
                    Bundle args = new Bundle();
                    args.putString("action", "unblock");

                    AlertDialogFragment.show(
                            this,
                            getString(com.quadera.android.lite.R.string.unblockConfirmationTitle),
                            String.format(getString(com.quadera.android.lite.R.string.unblockConfirmation),
                                    contact.getName(),
                                    contact.getQuaderaPhoneNumberNormalized()),
                            getString(com.quadera.android.lite.R.string.ok),
                            getString(com.quadera.android.lite.R.string.cancel),
                            AppConstants.DialogAction.REMOVE_USER,
                            args);
                } else {
                    Intent blockIntent = new Intent(this, BlockOrDeleteContact.class);
                    blockIntent.putExtra("contact", contact.getJid());
                    startActivity(blockIntent);
                }
                break;

            case com.quadera.android.lite.R.id.chatImgAvatar:
                openContactDetails();
                break;

            case com.quadera.android.lite.R.id.chatEditTextSend:
                updateAtBottom();
                break;

            case com.quadera.android.lite.R.id.chatBtnSend:
                // An empty input shows a hint that a long press records audio.
                if (inputEdit.getText()
                        .toString().length() > 0) {
                    sendTextMessage(inputEdit.getText().toString());
                    setInputText("");
                    Localytics.tagEvent("2_2_3_ChatPane_Send");
                    com.adjust.sdk.Adjust.trackEvent(new com.adjust.sdk.AdjustEvent("ADJUST_EVENT_TOKEN"));
                } else {
                    Toast.makeText(this, com.quadera.android.lite.R.string.long_press_to_record, Toast.LENGTH_LONG).show();
                }
                break;

            case com.quadera.android.lite.R.id.chatBtnEmoticons:
                updateAtBottom();
                // With the keyboard open the panel waits for it to close; a second tap on an open
                // emoticon panel closes it.
                if (keyboardVisible) {
                    pendingEmoticons = true;
                    hideKeyboard();
                } else if (activeDialog != null && activeDialog.getType() == ChatDialog.Type.EMOTICONS) {
                    hideAttachPanel();
                } else {
                    boolean shouldScroll = true;
                    if (activeDialog != null) {
                        shouldScroll = false;
                    }
                    showEmoticons();

                    if (shouldScroll) {
                        scrollToBottomIfNeeded();
                    }
                }

                if (xmppService != null) {
                    xmppService.setChatActive(true);
                }
                break;

            case com.quadera.android.lite.R.id.chatBtnMedia:
                updateAtBottom();
                // Same toggle as the emoticon button, for the media panel.
                if (keyboardVisible) {
                    pendingMedia = true;
                    hideKeyboard();
                } else if (activeDialog != null && activeDialog.getType() == ChatDialog.Type.MEDIA) {
                    hideAttachPanel();
                } else {
                    boolean shouldScroll = true;
                    if (activeDialog != null) {
                        shouldScroll = false;
                    }
                    showMediaPanel();

                    if (shouldScroll) {
                        scrollToBottomIfNeeded();
                    }
                }

                if (xmppService != null) {
                    xmppService.setChatActive(true);
                }
                break;

            case com.quadera.android.lite.R.id.ivUser:
                // The tag holds the JID of the user whose avatar was tapped.
                if (view.getTag() != null) {
                    Intent contactDetailsIntent = new Intent(this, ContactDetails.class);
                    contactDetailsIntent.putExtra("contact", (String) view.getTag());
                    startActivity(contactDetailsIntent);
                }
                break;

            case com.quadera.android.lite.R.id.btnMuteThisChannel: {
                Bundle muteBundle = new Bundle();

                // Unmuting happens at once; muting asks first, and onAlertDialogConfirmed finishes
                // it.
                if (xmppBinder.isMuted(contact.getJid())) {
                    muteBundle.putString("action", "unblockChannel");
                    setChannelMuted(false);
                } else {
                    // muting asks for confirmation first
                    muteBundle.putString("action", "blockChannel");

                    AlertDialogFragment.show(
                            this,
                            null,
                            getString(com.quadera.android.lite.R.string.chat_pane_channel_mute_alert),
                            getString(com.quadera.android.lite.R.string.ok),
                            getString(com.quadera.android.lite.R.string.cancel),
                            AppConstants.DialogAction.BLOCK_CHANNEL,
                            muteBundle
                    );
                }
                break;
            }

            default:
                final ChatAdapter.ChatAdapterItem tag = (ChatAdapter.ChatAdapterItem) view
                        .getTag();
                // Special chats ignore item taps.
                if (tag == null || isSpecialChat()) {
                    return;
                }
                final ChatItem item;
                // A holder whose position is stale can make getItem fail; the tap is then ignored.
                try {
                    item = adapter.getItem(tag.getAdapterPosition());
                    if (item == null) {
                        return;
                    }
                } catch (final Exception e) {
                    return;
                }

                switch (view.getId()) {
                    case com.quadera.android.lite.R.id.ivChatCancel:
                        // A running upload is cancelled and its item stored with transferState 2,
                        // which later lets a tap send it again. For an incoming item the id joins
                        // cancelledDownloads so bulk downloads skip it, and when no download
                        // remains, progress -1 resets the row.
                        if (AvatarImageUtils.isUploading(item.messageId, false)) {
                            AvatarImageUtils.cancelUpload(item.messageId);
                            item.transferState = 2;
                            App.getDaoSession().chatItemDao.updateInTx(item);
                        } else if (!item.outgoing) {
                            cancelledDownloads.add(item.messageId);
                            AvatarUtils.cancelDownload(jid, item.messageId);
                            if (!AvatarImageUtils.isDownloading(item.messageId, false)) {
                                adapter.setDownloadProgress(item.messageId, Integer.valueOf(-1));
                                adapter.refreshItem(item.messageId);
                            }
                        }
                        break;

                    case com.quadera.android.lite.R.id.ivChatDelete:
                        confirmDeleteItem(item);
                        break;

                    case com.quadera.android.lite.R.id.ivChatRetry:
                        sendChatItem(item, contact, false);
                        break;

                    case com.quadera.android.lite.R.id.ivItemPlay:
                        playVideo(Uri.fromFile(AvatarImageUtils.getMediaFile(item)).toString());
                        break;

                    case com.quadera.android.lite.R.id.ivItemStartDownload:
                        if (item.getItemType() == AppConstants.ItemType.ITEM_VIDEO) {
                            downloadVideo(item);
                        } else if (item.getItemType() == AppConstants.ItemType.ITEM_IMAGE) {
                            downloadImage(item);
                        }
                        break;

                    default:
                        // In multi-select a tap toggles the item; reaching 0 selected leaves
                        // multi-select, otherwise the toolbar shows the count.
                        if (adapter.multiSelect) {
                            ChatAdapter.toggleSelected(item.id);
                            adapter.notifyItemChanged(tag.getAdapterPosition());
                            int selectedCount = ChatAdapter.getSelectedCount();
                            if (selectedCount == 0) {
                                adapter.contextMenuPosition = -1;
                                adapter.multiSelect = false;
                                adapter.clearSelection();
                                updateToolbar(contact);
                                invalidateOptionsMenu();
                            } else {
                                setToolbarTitle(String.format(
                                        getString(com.quadera.android.lite.R.string.chat_tabbar_selected),
                                        Integer.valueOf(selectedCount)));
                            }
                        } else {
                            switch (item.getItemType()) {
                                case ITEM_VIDEO:
                                    // Taps on media need storage permission; codes 8, 10 and 9 let
                                    // onRequestPermissionsResult repeat the tap for the parked
                                    // item.
                                    if (PermissionUtils.checkPermissions(this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, Integer.valueOf(8))) {
                                        playVideoItem(item);
                                    } else {
                                        pendingPermissionItem = item;
                                    }
                                    break;

                                case ITEM_AUDIO:
                                    if (PermissionUtils.checkPermissions(this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, Integer.valueOf(10))) {
                                        playOrDownloadAudio(item);
                                    } else {
                                        pendingPermissionItem = item;
                                    }
                                    break;

                                case ITEM_IMAGE:
                                    if (PermissionUtils.checkPermissions(this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, Integer.valueOf(9))) {
                                        viewOrDownloadImage(item);
                                    } else {
                                        pendingPermissionItem = item;
                                    }
                                    break;

                                case ITEM_LOCATION:
                                    try {
                                        resumeEnabled = false;
                                        // For latitude 1.5 and longitude 2.5 this opens
                                        // "geo:1.5,2.5?q=1.5,2.5(Label+Here)".
                                        String coordinates = item.latitude
                                                + "," + item.longitude;
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("geo:" + coordinates + "?q="
                                                        + coordinates + "(Label+Here)")
                                        ));
                                    } catch (ActivityNotFoundException e) {
                                        resumeEnabled = true;
                                        Toast.makeText(
                                                getApplicationContext(),
                                                getString(com.quadera.android.lite.R.string.chat_intent_no_found),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        break;
                }
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Special chats get no context menu.
        if (isSpecialChat()) {
            return;
        }

        final ChatAdapter.ChatAdapterItem tag = (ChatAdapter.ChatAdapterItem) view.getTag();
        final int     pos = tag != null ? tag.getAdapterPosition() : -1;

        if (pos < 0) {
            return;
        }

        final ChatItem ci = adapter.getItem(pos);
        if (ci == null) {
            return;
        }

        ChatAdapter chatAdapter = adapter;
        final String key = ci.messageId;
        boolean      failed     = false;
        if (chatAdapter.holders.containsKey(key)) {
            final ChatAdapter.ChatAdapterItem itemEntry = chatAdapter.holders.get(key);
            // An item counts as failed when its bound holder shows the failed icon.
            if (itemEntry != null && itemEntry.failedIcon != null && itemEntry.failedIcon.getVisibility() == View.VISIBLE) {
                failed = true;
            }
        }
        // no context menu for failed items or while selecting several
        if (failed || adapter.multiSelect) {
            return;
        }

        final MenuInflater inflater = getMenuInflater();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ci.timestamp);
        menu.setHeaderTitle(AppVersionUtils.formatDate(getBaseContext(), calendar));
        // The position and selection set here are what onContextItemSelected reads back through
        // getSelectedItem.
        adapter.contextMenuPosition = pos;
        ChatAdapter.setSelected(ci.id, true);
        adapter.notifyItemChanged(pos);

        switch (ci.getItemType()) {
            case ITEM_VIDEO:
            case ITEM_AUDIO:
            case ITEM_IMAGE: {
                boolean actuallyFile = AvatarImageUtils.hasMediaFile(ci);

                // For an outgoing unsent item whose file is gone, the selection is undone and
                // deletion is offered instead of a menu.
                if (ci.outgoing && !actuallyFile && !ci.sent) {
                    ChatAdapter.setSelected(ci.id, false);
                    adapter.contextMenuPosition = -1;
                    confirmCannotSendDelete(ci);
                    return;
                }

                inflater.inflate(com.quadera.android.lite.R.menu.chat_item_media, menu);
                // media that is not stored locally cannot be forwarded
                if (!actuallyFile) {
                    menu.findItem(com.quadera.android.lite.R.id.menu_chat_forward).setVisible(false);
                }
                break;
            }

            case ITEM_LOCATION:
                inflater.inflate(com.quadera.android.lite.R.menu.chat_item_location, menu);
                break;

            case ITEM_TEXT:
                inflater.inflate(com.quadera.android.lite.R.menu.chat_item_text, menu);
                break;

            case ITEM_STICKER:
                inflater.inflate(com.quadera.android.lite.R.menu.chat_item_sticker, menu);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item comes from the selection made in onCreateContextMenu; without one, nothing is
        // handled.
        final ChatItem ci = adapter.getSelectedItem();
        if (ci == null) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case com.quadera.android.lite.R.id.menu_chat_forward:
                    this.forwardItemId = ci.id;
                    // Only sent items may be forwarded; the chooser's result arrives as request
                    // 678 and uses forwardItemId.
                    if (ci.sent) {
                        startActivityForResult(
                                new Intent(this, ContactsChooser.class),
                                678
                        );
                    } else {
                        Toast.makeText(this, getString(com.quadera.android.lite.R.string.not_sent_title), Toast.LENGTH_SHORT)
                                .show();
                    }
                    ChatAdapter.toggleSelected(ci.id);
                    adapter.refreshVisibleItems();
                    break;

                case com.quadera.android.lite.R.id.menu_chat_copy_adress: {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(com.quadera.android.lite.R.string.copy_text_message), ci.address));
                    Toast.makeText(getBaseContext(), getString(com.quadera.android.lite.R.string.copy_text_message), Toast.LENGTH_SHORT).show();
                    ChatAdapter.toggleSelected(ci.id);
                    adapter.refreshVisibleItems();
                    break;
                }

                case com.quadera.android.lite.R.id.menu_chat_delete_location:
                case com.quadera.android.lite.R.id.menu_chat_delete_media:
                case com.quadera.android.lite.R.id.menu_chat_delete_sticker:
                case com.quadera.android.lite.R.id.menu_chat_delete:
                    confirmDeleteItem(ci);
                    ChatAdapter.toggleSelected(ci.id);
                    adapter.refreshVisibleItems();
                    break;

                case com.quadera.android.lite.R.id.menu_chat_select_multiple:
                    // set before invalidateOptionsMenu() so the right menu is inflated
                    adapter.multiSelect = true;
                    setToolbarTitle(String.format(getString(com.quadera.android.lite.R.string.chat_tabbar_selected), Integer.valueOf(1)));
                    invalidateOptionsMenu();
                    break;

                case com.quadera.android.lite.R.id.menu_chat_copy_text: {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData
                            .newPlainText(getString(com.quadera.android.lite.R.string.copy_text_message),
                                    ci.body));
                    Toast.makeText(getBaseContext(), getString(com.quadera.android.lite.R.string.copy_text_message), Toast.LENGTH_SHORT).show();

                    ChatAdapter.toggleSelected(ci.id);
                    adapter.refreshVisibleItems();
                    break;
                }

                default:
                    LogoutUtils.reportUnknownItem();
                    break;
            }
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onContextMenuClosed(final Menu menu) {
        super.onContextMenuClosed(menu);

        // The selection is kept when the menu started multi-select; otherwise it is cleared.
        if (!adapter.multiSelect) {
            final ChatItem ci = adapter.getSelectedItem();
            if (ci != null) {
                ChatAdapter.setSelected(ci.id, false);
                adapter.refreshVisibleItems();
            }
        }
    }

}
