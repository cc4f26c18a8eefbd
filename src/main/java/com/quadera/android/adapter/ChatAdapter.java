/*
 * Binds a LazyList of ChatItem to a RecyclerView. Each bind derives every row view from the item
 * plus adapter state: the connection flag, the status times, the progress maps, the missing-media
 * set and the static selection. A change to that state shows only after a rebind through
 * refreshItem or refreshVisibleItems. setDownloadProgress and setMediaMissing rebind at once.
 * setAudioProgress and setStatusTimes only store values until the next bind. notifyChanged reloads
 * items off the main path and hands them to setItems, which closes the replaced cursor. release
 * drops cached bitmaps and holder links.
 */
package com.quadera.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadera.android.AppConstants;
import com.quadera.android.base.BackgroundTask;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.result.ChatItemsFetchResult;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.view.RelativeCenterSpannable;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Message list of the chat screen. One row per item kind, incoming and outgoing: text, sticker,
 * image, video, audio and location, with time, send status, transfer progress and cancel, the
 * failed icon with retry and delete, the audio seek bar, the unread bar and the selection. Holders
 * bound now are kept by messageId; states that arrive for unbound items wait in the pending maps
 * until the item is bound. The selection is static, so it outlives a recreated screen.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatAdapterItem> {

    /**
     * Called after notifyChanged has swapped in a fresh list.
     */
    public interface ChatAdapterListener {

        void onItemsUpdated();
    }

    /**
     * Views of one row; the ones its kind has not are null.
     */
    public static class ChatAdapterItem extends RecyclerView.ViewHolder {

        /**
         * Unlike the other views this one is not final, so other code can reassign it.
         */
        public View        failedIcon;
        final TextView     unreadBar, time, status, body, caption, audioTime, sender;
        final ImageView    user, media, play, startDownload, audioPlay;
        final View         transfer, cancel, retry, delete;
        final ProgressBar  progress;
        final SeekBar      seekBar;

        ChatAdapterItem(View view) {
            super(view);
            unreadBar = (TextView) view.findViewById(R.id.tvUnreadBar);
            time = (TextView) view.findViewById(R.id.tvTime);
            status = (TextView) view.findViewById(R.id.tvStatus);
            body = (TextView) view.findViewById(R.id.tvBody);
            caption = (TextView) view.findViewById(R.id.tvCaption);
            audioTime = (TextView) view.findViewById(R.id.tvAudioTime);
            sender = (TextView) view.findViewById(R.id.tvSender);
            user = (ImageView) view.findViewById(R.id.ivUser);
            media = (ImageView) view.findViewById(R.id.ivMedia);
            play = (ImageView) view.findViewById(R.id.ivItemPlay);
            startDownload = (ImageView) view.findViewById(R.id.ivItemStartDownload);
            audioPlay = (ImageView) view.findViewById(R.id.ivAudioPlay);
            transfer = view.findViewById(R.id.llTransfer);
            cancel = view.findViewById(R.id.ivChatCancel);
            retry = view.findViewById(R.id.ivChatRetry);
            delete = view.findViewById(R.id.ivChatDelete);
            failedIcon = view.findViewById(R.id.llFailed);
            progress = (ProgressBar) view.findViewById(R.id.pbTransfer);
            seekBar = (SeekBar) view.findViewById(R.id.sbAudio);
        }
    }

    /**
     * Holds database ids, not messageIds. Being static, it is shared by every ChatAdapter
     * instance.
     */
    public static final Set<Long>                selectedIds           = new HashSet<>();
    /**
     * Maps a messageId to the holder showing it now. Binding keeps at most one entry per holder.
     */
    public final Map<String, ChatAdapterItem>    holders               = new HashMap<>();
    /**
     * Unlike the pending maps, entries here are never removed by a bind, so a stored position
     * overrides the item's value on every later bind.
     */
    public final Map<String, Integer>            audioProgress         = new HashMap<>();
    /**
     * The four pending maps are keyed by messageId. applyPending moves their values onto the item
     * when it is bound.
     */
    public final Map<String, Integer>            pendingTransferStates = new HashMap<>();
    public final Map<String, String>             pendingFileExts       = new HashMap<>();
    public final Map<String, String>             pendingContentUris    = new HashMap<>();
    public final Map<String, Boolean>            pendingDownloaded     = new HashMap<>();
    /**
     * The empty string matches no messageId, so no audio row shows as playing until this is set.
     */
    public String                                playingId             = "";
    public int                                   contextMenuPosition   = -1;
    public boolean                               multiSelect           = false;
    /**
     * Starts false, so every unsent outgoing item shows as failed until the screen sets this.
     */
    public boolean                               connected             = false;
    public long                                  lastSentTime          = 0L;
    private long                                 lastDeliveredTime     = 0L;
    private long                                 lastReadTime          = 0L;
    /**
     * A messageId maps to a percentage. Null means no download is known, and -1 means failed or
     * cancelled.
     */
    private final Map<String, Integer>           downloadProgress      = new HashMap<>();
    private final Set<String>                    mediaMissing          = new HashSet<>();
    /**
     * The LruCache default size counts entries, so at most 24 decoded thumbnails are kept.
     */
    private final LruCache<String, Bitmap>       thumbnails            = new LruCache<>(24);
    private final Context                        context;
    private final Contact                        contact;
    private final View.OnClickListener           clickListener;
    private final SeekBar.OnSeekBarChangeListener seekListener;
    private final View.OnCreateContextMenuListener menuListener;
    private LazyList<ChatItem>                          items;
    /**
     * A position of -1 matches no row, so no unread bar is shown until setUnreadBar is called.
     */
    private int                                  unreadPosition        = -1;
    private int                                  unreadCount           = 0;

    public ChatAdapter(Context context, Contact contact, LazyList<ChatItem> items, View.OnClickListener clickListener,
                       SeekBar.OnSeekBarChangeListener seekListener, View.OnCreateContextMenuListener menuListener) {
        this.context = context;
        this.contact = contact;
        this.items = items;
        this.clickListener = clickListener;
        this.seekListener = seekListener;
        this.menuListener = menuListener;
        // status times stored before this screen opened; events update them later
        setStatusTimes(AvatarImageUtils.getLastSentTime(contact.getJid()),
                AvatarImageUtils.getLastDeliveredTime(contact.getJid()), AvatarImageUtils.getLastReadTime(contact.getJid()));
    }

    public static int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Adds the id if it is absent and removes it if present. The caller rebinds rows to show the
     * change.
     */
    public static void toggleSelected(long id) {
        setSelected(id, !selectedIds.contains(id));
    }

    public static void setSelected(long id, boolean selected) {
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Two view types per item kind: even incoming, odd outgoing.
     */
    @Override
    public int getItemViewType(int position) {
        ChatItem item = getItem(position);
        // View type is ordinal * 2 plus 1 if outgoing. For example, ordinal 2 outgoing gives 5.
        return item.getItemType().ordinal() * 2 + (item.outgoing ? 1 : 0);
    }

    @Override
    public ChatAdapterItem onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Reverses getItemViewType. For 5, 5 % 2 is 1, so the outgoing row is used, and 5 / 2 is
        // 2, so the content comes from ItemType ordinal 2.
        View row = inflater.inflate(viewType % 2 == 1 ? R.layout.row_chat_out
                : R.layout.row_chat_in, parent, false);
        AppConstants.ItemType type = AppConstants.ItemType.values()[viewType / 2];
        int content = type == AppConstants.ItemType.ITEM_TEXT ? R.layout.chat_content_text
                : type == AppConstants.ItemType.ITEM_AUDIO ? R.layout.chat_content_audio
                : R.layout.chat_content_media;
        ViewGroup frame = (ViewGroup) row.findViewById(R.id.flContent);
        // Text and audio items have their own content layouts, and every other kind shares the
        // media layout.
        frame.addView(inflater.inflate(content, frame, false));
        ChatAdapterItem holder = new ChatAdapterItem(row);
        row.setTag(holder);
        row.setOnClickListener(clickListener);
        row.setOnCreateContextMenuListener(menuListener);
        // The holder is tagged on each button so the shared click listener can tell which row was
        // tapped. Views that this kind's layout lacks are null and are skipped.
        for (View v : new View[]{holder.cancel, holder.retry, holder.delete, holder.play, holder.startDownload}) {
            if (v != null) {
                v.setTag(holder);
                v.setOnClickListener(clickListener);
            }
        }
        if (holder.user != null) {
            holder.user.setOnClickListener(clickListener);
        }
        if (holder.seekBar != null) {
            holder.seekBar.setOnSeekBarChangeListener(seekListener);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatAdapterItem holder, int position) {
        ChatItem item = getItem(position);
        String id = item.messageId;
        // A recycled holder may still be mapped under the messageId it showed before. Without
        // removing that entry, refreshItem for the old id would rebind this row, now showing
        // another message.
        holders.values().remove(holder);
        holders.put(id, holder);
        // Pending states must be applied before the views are derived from the item below.
        applyPending(item);

        // A colour of 0 is transparent, which clears the highlight a recycled row may carry.
        holder.itemView.setBackgroundColor(selectedIds.contains(item.id)
                ? context.getResources().getColor(R.color.chat_selected) : 0);
        updateUnreadBar(position, holder);
        holder.time.setText(DateFormat.getTimeFormat(context).format(new Date(item.timestamp)));
        if (holder.user != null) {
            // An item with no participant came from the chat's own contact, so its avatar click
            // resolves to the contact's jid.
            holder.user.setTag(TextUtils.isEmpty(item.participantJid) ? contact.getJid() : item.participantJid);
            holder.sender.setText(item.participantName);
            holder.sender.setVisibility(contact.isGroupContact() ? View.VISIBLE : View.GONE);
        }

        boolean hasFile = AvatarImageUtils.hasMediaFile(item);
        boolean uploading = AvatarImageUtils.isUploading(id, false);
        Integer percent = downloadProgress.get(id);
        // Only 0 to 99 counts as in progress. A value of 100 or -1 hides the transfer bar unless
        // AvatarImageUtils still reports a download.
        boolean downloading = AvatarImageUtils.isDownloading(id, false) || (percent != null && percent >= 0 && percent < 100);
        // An unsent outgoing item is shown as failed when no upload is running and either its
        // transferState is 2 or more or the connection is down. At state 0 while connected it
        // shows as pending instead.
        boolean failed = item.outgoing && !item.sent && !uploading && (item.transferState >= 2 || !connected);
        holder.transfer.setVisibility(uploading || downloading ? View.VISIBLE : View.GONE);
        // Uploads and downloads with no known percentage spin without a value. A download at 40
        // shows a bar at 40.
        holder.progress.setIndeterminate(uploading || percent == null);
        holder.progress.setProgress(percent == null ? 0 : percent);
        // Only layouts that contain a status view get a send mark.
        if (holder.status != null) {
            holder.failedIcon.setVisibility(failed ? View.VISIBLE : View.GONE);
            // A sent item whose timestamp is at or before the last delivered or last read time
            // gets the double mark. Other sent items get the single mark, and unsent ones get the
            // failed or pending mark.
            holder.status.setText(!item.sent ? (failed ? "!" : "\u2026") : item.timestamp <= lastDeliveredTime
                    || item.timestamp <= lastReadTime ? "\u2713\u2713" : "\u2713");
            // The read colour applies only to sent items up to lastReadTime. Otherwise the mark
            // copies the time's colour, undoing a recycled row's colour.
            holder.status.setTextColor(item.sent && item.timestamp <= lastReadTime
                    ? context.getResources().getColor(R.color.chat_status_read)
                    : holder.time.getCurrentTextColor());
        }

        AppConstants.ItemType type = item.getItemType();
        if (type == AppConstants.ItemType.ITEM_TEXT) {
            holder.body.setText(withEmoticons(item.body));
        } else if (type == AppConstants.ItemType.ITEM_AUDIO) {
            holder.seekBar.setTag(id);
            updateAudioView(item, holder);
            // This runs after updateAudioView, so the missing-media text replaces the time it
            // wrote.
            if (mediaMissing.contains(id) && !hasFile) {
                holder.audioTime.setText(R.string.chat_media_missing);
            }
        } else {
            boolean missing = mediaMissing.contains(id) && !hasFile;
            boolean video = type == AppConstants.ItemType.ITEM_VIDEO;
            boolean image = type == AppConstants.ItemType.ITEM_IMAGE;
            // The old bitmap is cleared first, so a recycled row never shows another item's
            // picture.
            holder.media.setImageBitmap(null);
            if (image) {
                // The downloaded media file is preferred, and the item's localPath is used
                // otherwise, for example for an outgoing image before upload.
                Bitmap bitmap = thumbnail(hasFile ? AvatarImageUtils.getMediaFile(item).getPath() : item.localPath);
                if (bitmap != null) {
                    holder.media.setImageBitmap(bitmap);
                } else {
                    holder.media.setImageResource(R.drawable.ic_chat_image);
                }
            } else {
                holder.media.setImageResource(video ? R.drawable.ic_chat_video
                        : type == AppConstants.ItemType.ITEM_LOCATION ? R.drawable.ic_chat_location
                        : R.drawable.ic_chat_sticker);
            }
            holder.play.setVisibility(video && hasFile ? View.VISIBLE : View.GONE);
            // The download button appears only for an incoming image or video that has no file
            // yet, is not being fetched and is not marked missing.
            holder.startDownload.setVisibility((video || image) && !item.outgoing && !hasFile && !downloading
                    && !missing ? View.VISIBLE : View.GONE);
            // The first match wins: missing media, then the location address, then the sticker
            // body, then the video duration. Any other case gets no caption.
            String caption = missing ? context.getString(R.string.chat_media_missing)
                    : type == AppConstants.ItemType.ITEM_LOCATION ? item.address
                    : type == AppConstants.ItemType.ITEM_STICKER ? item.body
                    : video && !TextUtils.isEmpty(item.duration) ? formatDuration(item.duration) : null;
            holder.caption.setText(caption);
            holder.caption.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * States that arrived while the item was not bound.
     */
    private void applyPending(ChatItem item) {
        String id = item.messageId;
        // Each pending value is removed once applied, so it sets the item only on its next bind.
        if (pendingTransferStates.containsKey(id)) {
            item.transferState = pendingTransferStates.remove(id);
        }
        // The download flag gates the extension and content uri too. An absent extension or uri is
        // taken as null.
        if (pendingDownloaded.containsKey(id)) {
            item.fileExt = pendingFileExts.remove(id);
            item.contentUri = pendingContentUris.remove(id);
            item.mediaDownloaded = pendingDownloaded.remove(id);
        }
        if (audioProgress.containsKey(id)) {
            item.audioProgress = audioProgress.get(id);
        }
    }

    private CharSequence withEmoticons(String text) {
        if (text == null) {
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        // Each emoticon match gets its own span over exactly the matched characters.
        Matcher matcher = AppConstants.EMOTICON_PATTERN.matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new RelativeCenterSpannable(), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private static String formatDuration(String millis) {
        try {
            // The stored value is milliseconds. For example, "65000" becomes 65 seconds and shows
            // as 01:05. Text that is not a number gives null, so the caption is hidden.
            return DateUtils.formatElapsedTime(Long.parseLong(millis) / DateUtils.SECOND_IN_MILLIS);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Decodes a local image at thumbnail size, cached by path.
     */
    private Bitmap thumbnail(String path) {
        // A path that no longer exists gives null, and the caller then shows the generic image
        // icon.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = thumbnails.get(path);
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The sample size keeps the longer side near 320 pixels. For example, 1280x960 gives
            // 1280 / 320 = 4, a 320x240 bitmap. Images under 640 pixels give 0 or 1, so the max
            // with 1 decodes them at full size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 320);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                thumbnails.put(path, bitmap);
            }
        }
        return bitmap;
    }

    public ChatItem getItem(int position) {
        // Any position outside the list, including -1, gives null instead of throwing.
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    /**
     * Shows a new fetch of the items and closes the cursor of the list it replaces.
     */
    public void setItems(LazyList<ChatItem> items) {
        // Setting the same list again only rebinds, because closing it would break the rows still
        // reading from it.
        if (this.items != null && this.items != items) {
            this.items.close();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The long-pressed item whose context menu is open, or null.
     */
    public ChatItem getSelectedItem() {
        return getItem(contextMenuPosition);
    }

    /**
     * Only stores the values. The bar changes when rows are next bound or when updateUnreadBar is
     * called.
     */
    public void setUnreadBar(int position, int newCount) {
        unreadPosition = position;
        unreadCount = newCount;
    }

    public void updateUnreadBar(int position, ChatAdapterItem holder) {
        if (holder != null) {
            // The text is set even when hidden, so the count is current once the bar shows.
            boolean shown = position == unreadPosition && unreadCount > 0;
            holder.unreadBar.setVisibility(shown ? View.VISIBLE : View.GONE);
            holder.unreadBar.setText(context.getString(R.string.chat_unread_messages, unreadCount));
        }
    }

    /**
     * Seek bar, time and play icon of a bound audio item.
     */
    public void updateAudioView(ChatItem item, ChatAdapterItem holder) {
        int duration = 0;
        try {
            duration = Integer.parseInt(item.duration);
        } catch (NumberFormatException e) {
            // no duration stored: the bar stays empty
        }
        // Only the playing item shows its elapsed time and a pause icon. Others show their full
        // length and a play icon.
        boolean playing = playingId.equals(item.messageId);
        holder.seekBar.setMax(duration);
        holder.seekBar.setProgress(item.audioProgress);
        // The division turns milliseconds into seconds. For example, a duration of 90000 shows
        // 01:30, and progress 30000 while playing shows 00:30.
        holder.audioTime.setText(DateUtils.formatElapsedTime((playing ? item.audioProgress : duration) / DateUtils.SECOND_IN_MILLIS));
        holder.audioPlay.setImageResource(playing ? R.drawable.ic_audio_pause
                : R.drawable.ic_audio_play);
    }

    public void setAudioProgress(String id, int progress) {
        audioProgress.put(id, progress);
    }

    /**
     * Download progress 0 to 100; -1 is failed or cancelled.
     */
    public void setDownloadProgress(String id, Integer progress) {
        // The row is rebound at once if bound. Otherwise the value waits here for its next bind.
        downloadProgress.put(id, progress);
        refreshItem(id);
    }

    public void setMediaMissing(String id, boolean missing) {
        if (missing) {
            mediaMissing.add(id);
        } else {
            mediaMissing.remove(id);
        }
        refreshItem(id);
    }

    public void setStatusTimes(long lastSent, long lastDelivered, long lastRead) {
        lastSentTime = lastSent;
        lastDeliveredTime = lastDelivered;
        lastReadTime = lastRead;
    }

    /**
     * Fetches the chat's items again (sent items, new status), shows them and then tells the
     * listener, which schedules a full refresh once item animations are done.
     */
    public void notifyChanged(final ChatAdapterListener listener) {
        // The callback replaces the list first, so the listener only runs once the new items are
        // in place.
        AvatarImageUtils.loadChatItems(new BackgroundTask.ChatInputListener<ChatItemsFetchResult>() {

            @Override
            public void onTaskResult(ChatItemsFetchResult result) {
                setItems(result.getQuaderaChatItemLazyList());
                listener.onItemsUpdated();
            }
        }, contact, null, false, false, false);
    }

    public void refreshAll() {
        // Holder links are cleared because every row is rebound, and each bind adds its link back.
        holders.clear();
        notifyDataSetChanged();
    }

    public void refreshVisibleItems() {
        // This loops over a copy because binding edits holders.
        for (ChatAdapterItem holder : new ArrayList<>(holders.values())) {
            // Holders not attached to a position, such as removed rows, report -1 and are skipped.
            if (holder.getAdapterPosition() >= 0) {
                notifyItemChanged(holder.getAdapterPosition());
            }
        }
    }

    /**
     * Rebinds the item's row if it is bound; null rebinds every bound row.
     */
    public void refreshItem(String id) {
        if (id == null) {
            refreshVisibleItems();
        } else if (holders.containsKey(id) && holders.get(id).getAdapterPosition() >= 0) {
            notifyItemChanged(holders.get(id).getAdapterPosition());
        }
    }

    public void clearSelection() {
        // The static set is cleared, so every adapter instance loses its selection.
        selectedIds.clear();
        refreshVisibleItems();
    }

    /**
     * Drops the thumbnails and the bound holders; safe to call more than once.
     */
    public void release() {
        // Both steps only empty collections, so repeated calls change nothing further.
        thumbnails.evictAll();
        holders.clear();
    }
}
