/*
 * Feeds a RecyclerView with chat rows read from a greenDAO LazyList and puts one native ad row
 * among them. getItemViewType, getItemId and onBindViewHolder shift positions past the ad slot
 * together, so all three must agree. Ads live in two static lists that every instance shares:
 * fetchAd puts a request in pendingAds, onFetched moves a ready ad into adPool, and the ad row
 * shows the pool's head. changeAdvert, called from outside, drops that head after enough calls or
 * a logged impression so the next pooled ad shows. setChats swaps the data and decides, per call,
 * whether ads show at all.
 */
package com.quadera.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.devspark.robototextview.util.RobotoTypefaceUtils;
import com.devspark.robototextview.widget.RobotoTextView;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.localytics.android.Localytics;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.NetworkStateReceiver;
import com.quadera.android.adapter.base.BaseListAdapter;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.LogoutUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.util.ViewUtils;
import com.quadera.android.view.ImageFramesClipping;

import de.greenrobot.dao.query.LazyList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

public final class ChatListAdapter extends android.support.v7.widget.RecyclerView.Adapter implements FlurryAdNativeListener {
   private View.OnLongClickListener longClickListener;
   /**
    * Avatar bitmaps generated for chats without an image URL, keyed by contact id or by colour
    * plus first letter. Keys are weak, so an entry can vanish once its key string is unreferenced;
    * the bitmap is then rebuilt on the next bind.
    */
   private WeakHashMap<String, Bitmap> avatarCache;
   private LazyList<ChatEntry> chats;
   /**
    * Network state read at construction and refreshed only in changeAdvert. With no ready ad it
    * decides whether the ad row shows a placeholder or hides, and it also picks the separator
    * colour above that row.
    */
   private boolean connected;
   private View.OnClickListener clickListener;
   private final Context context;
   /**
    * Count of consecutive FETCH errors; fetchAd stops requesting at five.
    */
   private int failedFetches;
   /**
    * Avatar size in pixels. The 1 set in the constructor is replaced by the dimension resource at
    * its end.
    */
   private int imageHeight;
   private Typeface largeTypeface;
   /**
    * Set by the first onFetched, so only that callback forces an unconditional rebind.
    */
   private boolean firstFetched;
   /**
    * Decided in each setChats call. When false, the ad row never takes an ad from the pool and
    * shows only the placeholder or nothing.
    */
   private boolean adsEnabled;
   private Typeface smallTypeface;

   /**
    * Ready ads, with the head being the one shown. The list is static so it outlives each adapter,
    * and fetchAd stops requesting once it holds five.
    */
   private static LinkedList<FlurryAdNative> adPool = new LinkedList<>();
   /**
    * Requests started but not yet fetched or failed; onError and onFetched take ads out of it.
    */
   private static LinkedList<FlurryAdNative> pendingAds = new LinkedList<>();
   public Handler handler;
   /**
    * Set when changeAdvert wanted to rotate but had only one ad; onFetched performs that rotation
    * once a second ad arrives.
    */
   private boolean pendingChange;
   /**
    * Counts changeAdvert calls since the last rotation; onImpressionLogged pushes it high to force
    * the next rotation.
    */
   private int changeCounter;

   /**
    * Creates a Handler with no Looper argument, so it must run on a thread that has a Looper, such
    * as the main thread.
    */
   public ChatListAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
      changeCounter = 0;
      chats = null;
      firstFetched = false;
      adsEnabled = true;
      pendingChange = false;
      imageHeight = 1;
      failedFetches = 0;
      this.context = context;
      this.clickListener = clickListener;
      this.longClickListener = longClickListener;
      // Stable ids come from getItemId, chat ids plus -1 for the ad row, so RecyclerView can match
      // rows across notifyDataSetChanged.
      setHasStableIds(true);

      this.avatarCache = new WeakHashMap<>();
      this.handler = new Handler();
      // Two Roboto typefaces chosen by the library's numeric codes: the first is used for chats
      // with unread messages, the second for read ones.
      this.largeTypeface = RobotoTypefaceManager.obtainTypeface(context, 6);
      this.smallTypeface = RobotoTypefaceManager.obtainTypeface(context, 4);
      this.failedFetches = 0;
      this.connected = NetworkStateReceiver.isConnected();
      // Expired ads are dropped before the survivors are rebound to this instance.
      removeExpiredAds();
      // Pooled and in-flight ads report to the newest adapter, not to one whose screen has gone.
      for (FlurryAdNative ad : adPool) {
         ad.setListener(this);
      }
      for (FlurryAdNative ad : pendingAds) {
         ad.setListener(this);
      }
      // starts a single ad request
      for (int adNum = 0; adNum <= 0; adNum++) {
         fetchAd();
      }
      AppLogger.debug("ChatsRecycledViewAdapter", "ChatsListAdapter()");
      this.imageHeight = ((int)context.getResources().getDimension(R.dimen.chat_list_item_image_height));
   }

   /**
    * Starts at most one request per call. Nothing is fetched once five ads are pooled or after
    * five consecutive fetch failures. failedFetches resets on any successful fetch and in
    * changeAdvert.
    */
   private synchronized void fetchAd() {
      if (adPool.size() < 5 && failedFetches < 5) {
         FlurryAdNative adNative = new FlurryAdNative(App.getInstance(), "Chat List Native");
         adNative.setListener(this);
         // Tracked before the fetch starts so that onError and onFetched can find it in
         // pendingAds.
         pendingAds.add(adNative);
         adNative.fetchAd();
         AppLogger.debug("ChatsRecycledViewAdapter", "Fetching ad, listSize=" + adPool.size());
      }
   }

   /**
    * Called when the list's screen goes, so that the static pools keep no adapter or activity
    * alive; the next adapter takes the ads over.
    */
   public static void releaseAds() {
      for (FlurryAdNative ad : adPool) {
         ad.setListener(null);
      }
      for (FlurryAdNative ad : pendingAds) {
         ad.setListener(null);
      }
   }

   /**
    * Destroys and removes expired ads from the pool only; pending requests are left as they are.
    */
   private static void removeExpiredAds() {
      Iterator<FlurryAdNative> iterator = adPool.iterator();
      while (iterator.hasNext()) {
         FlurryAdNative next = iterator.next();
         if (next.isExpired()) {
            AppLogger.info("ChatsRecycledViewAdapter", "removeExpiredAd()");
            next.destroy();
            iterator.remove();
         }
      }
   }

   @Override
   public final int getItemCount() {
      // Two or more chats get one extra row for the ad, e.g. 2 chats give 3 rows and 10 give 11.
      // One chat gives 1 row and no ad, and a null list gives 0.
      return this.chats == null ? 0 : (this.chats.size() > 1 ? this.chats.size() + 1 : this.chats.size());
   }

   @Override
   public final long getItemId(int position) {
      // The ad row reports -1. Chat rows after the ad read index position - 1, e.g. position 4 is chat 3.
      // This must match the mapping in onBindViewHolder.
      if (getItemViewType(position) == 1) {
         return -1L;
      } else {
         if (position > 3) {
            return this.chats.get(position - 1).id;
         }
         return this.chats.get(position).id;
      }
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;
      // Type 0 is a chat row; type 1, and any other value, gets the advert layout. Both are
      // wrapped in the same holder class.
      switch (viewType) {
         case 0:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_list_entry, parent, false);
            break;
         case 1:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_list_entry_advert_1, parent, false);
            break;
         default:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_list_entry_advert_1, parent, false);
            break;
      }
      return new ChatViewHolder(view);
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ChatViewHolder viewHolder = (ChatViewHolder)holder;
      // Positions 0 to 3 map straight to chats; from 4 on, one is subtracted to step over the ad
      // at 3. With two chats the ad sits at 2, after both chats, so no shift is needed.
      if (getItemViewType(position) == 0) {
         ChatEntry entry;
         if (position < 4) {
            entry = this.chats.get(position);
         } else {
            entry = this.chats.get(position - 1);
         }

         // The entry is stored as the tag so the shared click and long-click listeners can tell
         // which chat was touched.
         viewHolder.itemView.findViewById(R.id.viewChatListItem).setTag(entry);
         viewHolder.itemView.findViewById(R.id.viewChatListItem).setOnClickListener(this.clickListener);
         viewHolder.itemView.findViewById(R.id.viewChatListItem).setOnLongClickListener(this.longClickListener);
         Contact contact;
         // A contact is looked up only for a non-empty id. Without one, the row falls back to the
         // entry's stored name and avatar colour.
         if (!TextUtils.isEmpty(entry.contactId)) {
            contact = App.getContact(entry.contactId);
         } else {
            contact = null;
         }
         // Set on every bind; whether the counter is visible depends on unreadCount further down.
         viewHolder.unreadCounter.setText(entry.unreadCount + "");

         String nameText;
         if (contact != null) {
            nameText = contact.getName();
         } else {
            nameText = entry.name;
         }
         viewHolder.nameText.setText(nameText);

         if (!TextUtils.isEmpty(entry.lastMessage)) {
            // The stored last message is parsed as HTML and then shortened by
            // ViewUtils.toPreviewText.
            viewHolder.messageText.setText(ViewUtils.toPreviewText(Html.fromHtml(entry.lastMessage)));
         } else {
            viewHolder.messageText.setText("");
         }
         String messageTimeText;
         // Official chats, matched by the stored official id or by ChatUtils, show the badge and
         // no time. Other chats show the time, or a not-sent icon when entry.notSent is set.
         if (!PreferenceUtils.getOfficialChatId().equals(entry.contactId) && !ChatUtils.isOfficialId(entry.contactId)) {
            if (!entry.notSent) {
               viewHolder.timeText.setVisibility(View.VISIBLE);
               Date messageDate = entry.lastMessageTime;
               Calendar messageTime = Calendar.getInstance();
               messageTime.setTimeInMillis(messageDate.getTime());
               Calendar now = Calendar.getInstance();
               // other year: month and year; same month within a week: weekday or, for today, the time
               if (now.get(Calendar.YEAR) != messageTime.get(Calendar.YEAR)) {
                  messageTimeText = new SimpleDateFormat("MMM-yyyy").format(messageTime.getTime());
               } else if (now.get(Calendar.MONTH) == messageTime.get(Calendar.MONTH)
                     && Math.abs(now.get(Calendar.DAY_OF_MONTH) - messageTime.get(Calendar.DAY_OF_MONTH)) < 7) {
                  // Example: today the 15th and a message on the 10th of the same month gives a
                  // weekday. The 8th, 7 days back, falls to dd-MMM, as does the 28th of last month
                  // seen on the 2nd, because the months differ.
                  if (now.get(Calendar.DAY_OF_MONTH) != messageTime.get(Calendar.DAY_OF_MONTH)) {
                     messageTimeText = new SimpleDateFormat("EEE").format(messageTime.getTime());
                  } else {
                     messageTimeText = new SimpleDateFormat("HH:mm").format(messageTime.getTime());
                  }
               } else {
                  messageTimeText = new SimpleDateFormat("dd-MMM").format(messageTime.getTime());
               }
               viewHolder.timeText.setText(messageTimeText);
               viewHolder.officialLayout.setVisibility(View.GONE);
               viewHolder.topImage.setVisibility(View.GONE);
            } else {
               viewHolder.timeText.setVisibility(View.GONE);
               viewHolder.officialLayout.setVisibility(View.GONE);
               viewHolder.topImage.setVisibility(View.VISIBLE);
               viewHolder.topImage.setImageResource(R.drawable.ic_other_messagenotsent_normal);
            }
         } else {
            viewHolder.timeText.setVisibility(View.GONE);
            viewHolder.officialLayout.setVisibility(View.VISIBLE);
            viewHolder.topImage.setVisibility(View.VISIBLE);
            viewHolder.topImage.setImageResource(R.drawable.ic_other_officialbadgechatlist_normal);
         }
         // Unread chats get the darker text colour and the unread typeface on both name and
         // message. Both branches set every property, so a recycled row never keeps the last
         // chat's style.
         if (entry.unreadCount > 0) {
            viewHolder.unreadCounter.setVisibility(View.VISIBLE);
            viewHolder.messageText.setTextColor(this.context.getResources().getColor(R.color.black_87_opacity));
            RobotoTypefaceUtils.setup(viewHolder.messageText, this.largeTypeface);
            RobotoTypefaceUtils.setup(viewHolder.nameText, this.largeTypeface);
         } else {
            viewHolder.messageText.setTextColor(this.context.getResources().getColor(R.color.black_40_opacity));
            viewHolder.unreadCounter.setVisibility(View.GONE);
            RobotoTypefaceUtils.setup(viewHolder.messageText, this.smallTypeface);
            RobotoTypefaceUtils.setup(viewHolder.nameText, this.smallTypeface);
         }
         // Compares with the enum's ordinal, so lastMessageType holds AppConstants.ItemType
         // ordinals.
         if (entry.lastMessageType == AppConstants.ItemType.ITEM_LOCATION.ordinal()) {
            viewHolder.locationIcon.setVisibility(View.VISIBLE);
         } else {
            viewHolder.locationIcon.setVisibility(View.GONE);
         }
         // Without an image URL an avatar is generated. User ids are cached by contact id; other
         // chats by colour plus the name's first letter, e.g. colour "#2196f3" and name "Sam" give
         // key "#2196f3S", and an empty name gives just the colour.
         if (TextUtils.isEmpty(entry.imageUrl)) {
            Bitmap bitmap = null;
            String key = null;
            if (ChatUtils.isUserId(entry.contactId)) {
               bitmap = this.avatarCache.get(entry.contactId);
               key = entry.contactId;
            } else {
               String nameInitials = "";
               if (!TextUtils.isEmpty(entry.name)) {
                  nameInitials = entry.name.substring(0,1);
               }

               key = entry.avatarColor + nameInitials;
               bitmap = this.avatarCache.get(key);
            }
            if (bitmap == null) {
               // Generation order: user contacts use the view's own contact avatar, other known
               // contacts use the contact's colour and label, and unknown chats use the entry's
               // colour and name.
               if (contact != null && ChatUtils.isUserId(entry.contactId)) {
                  bitmap = viewHolder.avatarImage.createContactAvatar(contact, this.imageHeight);
               } else if (contact != null) {
                  bitmap = ViewUtils.createAvatarBitmap(contact.getAvatarBackgroundHtmlColor(),
                                        ImageFramesClipping.getAvatarLabel(contact),
                                        "",
                                        this.imageHeight);
               } else {
                  bitmap = ViewUtils.createAvatarBitmap(entry.avatarColor, entry.name, "", this.imageHeight);
               }
               if (key != null) {
                  this.avatarCache.put(key, bitmap);
               }
            }
            viewHolder.avatarImage.setImageBitmapAndCancelPreviousRequest(bitmap);
         } else {
            viewHolder.avatarImage.loadImage(entry.imageUrl, false, this.imageHeight);
         }
         // A muted chat shows the notifications-off icon in the status slot; otherwise the slot is
         // hidden.
         if (!entry.notificationsEnabled) {
            viewHolder.statusIcon.setImageResource(R.drawable.ic_other_notificationsoff_normal);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
         } else {
            viewHolder.statusIcon.setVisibility(View.GONE);
         }

         // The separator under the chat just above the ad row (position 2 with more than two
         // chats, 1 with exactly two) turns blue when the network is up or ads are on with one
         // pooled. It is grey otherwise and on every other row.
         if ((this.chats.size() > 2 && position == 2) || (this.chats.size() == 2 && position == 1)) {
            if (this.connected || (this.adsEnabled && adPool.size() > 0)) {
               viewHolder.bottomLine.setBackgroundColor(this.context.getResources().getColor(R.color.light_blue_500));
            } else {
               viewHolder.bottomLine.setBackgroundColor(this.context.getResources().getColor(R.color.black_15_opacity));
            }
         } else {
            viewHolder.bottomLine.setBackgroundColor(this.context.getResources().getColor(R.color.black_15_opacity));
         }
         return;
      }
      // From here on the row is the ad row.
      FlurryAdNative nativeAd = null;
      if (this.adsEnabled) {
         // peekFirst leaves the ad in the pool, so the same ad stays shown across binds until
         // changeAdvert removes it.
         nativeAd = adPool.peekFirst();
      }
      if (nativeAd != null && nativeAd.isReady()) {
         // A visible placeholder means the ad is replacing it right now, so the two fade across.
         // When the ad was already showing, no animation plays again.
         int visibility = viewHolder.adPlaceholder.getVisibility();
         boolean hasAnimated;
         if (visibility == View.VISIBLE) {
            hasAnimated = true;
         } else {
            hasAnimated = false;
         }
         if (hasAnimated) {
            viewHolder.adContainer.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fade_in));
            viewHolder.adPlaceholder.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fade_out));
         }
         viewHolder.adContainer.setVisibility(View.VISIBLE);
         if (hasAnimated) {
            viewHolder.adPlaceholder.setVisibility(View.INVISIBLE);
         }
         View adContainer = viewHolder.adContainer;
         if (adContainer != null) {
            // The "shown" event is tagged on every bind of a ready ad, not once per ad.
            // setTrackingView registers the container with the Flurry SDK for its tracking.
            Localytics.tagEvent("2_1_Advertisement_Shown");
            nativeAd.setTrackingView(adContainer);
            if (nativeAd.getAsset("headline") != null) {
               nativeAd.getAsset("headline").loadAssetIntoView(adContainer.findViewById(R.id.adMainText));
               adContainer.findViewById(R.id.adMainText).setVisibility(View.VISIBLE);
            } else {
               adContainer.findViewById(R.id.adMainText).setVisibility(View.GONE);
            }
            
            // adSource is always hidden; the "source" asset goes into adNewsTitle instead.
            adContainer.findViewById(R.id.adSource).setVisibility(View.GONE);
            if (nativeAd.getAsset("source") != null) {
               nativeAd.getAsset("source").loadAssetIntoView(adContainer.findViewById(R.id.adNewsTitle));
               adContainer.findViewById(R.id.adNewsTitle).setVisibility(View.VISIBLE);
            } else {
               adContainer.findViewById(R.id.adNewsTitle).setVisibility(View.GONE);
            }

            // The main image tries three asset names in order. When none exists the image is made
            // invisible, so its space is kept.
            if (nativeAd.getAsset("secOrigImg") != null) {
               nativeAd.getAsset("secOrigImg").loadAssetIntoView(adContainer.findViewById(R.id.adMainImage));
               adContainer.findViewById(R.id.adMainImage).setVisibility(View.VISIBLE);
            } else if (nativeAd.getAsset("secImage") != null) {
               nativeAd.getAsset("secImage").loadAssetIntoView(adContainer.findViewById(R.id.adMainImage));
               adContainer.findViewById(R.id.adMainImage).setVisibility(View.VISIBLE);
            } else if (nativeAd.getAsset("secHqBrandingLogo") != null) {
               nativeAd.getAsset("secHqBrandingLogo").loadAssetIntoView(adContainer.findViewById(R.id.adMainImage));
               adContainer.findViewById(R.id.adMainImage).setVisibility(View.VISIBLE);
            } else {
               adContainer.findViewById(R.id.adMainImage).setVisibility(View.INVISIBLE);
            }
            this.adsEnabled = true;
         }
         viewHolder.adContainer.setFocusable(false);
         viewHolder.adListItem.setVisibility(View.VISIBLE);
      } else {
         // No ready ad. Offline, the whole row is hidden. Online, the row stays and shows the
         // placeholder with a flat avatar-sized bitmap until onFetched rebinds.
         if (!this.connected) {
            viewHolder.adListItem.setVisibility(View.GONE);
            viewHolder.adContainer.setVisibility(View.GONE);
            viewHolder.adPlaceholder.setVisibility(View.GONE);
            ((ImageFramesClipping)viewHolder.adPlaceholder.findViewById(R.id.ad_loaging_img))
                  .setImageBitmap(ViewUtils.createAvatarBitmap("#eff1f4", "", "",
                        (int) this.context.getResources().getDimension(R.dimen.chat_list_item_image_height)));
            return;
         }
         viewHolder.adListItem.setVisibility(View.VISIBLE);
         viewHolder.adContainer.setVisibility(View.INVISIBLE);
         viewHolder.adPlaceholder.setVisibility(View.VISIBLE);
         ((ImageFramesClipping)viewHolder.adPlaceholder.findViewById(R.id.ad_loaging_img))
               .setImageBitmap(ViewUtils.createAvatarBitmap("#eff1f4", "", "",
                     (int) this.context.getResources().getDimension(R.dimen.chat_list_item_image_height)));
      }
   }

   @Override
   public final void onAppExit(FlurryAdNative flurryAdNative) { }

   /**
    * Closes the previous LazyList before replacing it. modThreshold is a percent chance, since
    * nextInt(100) gives 0 to 99: 30 shows ads on about 30% of calls, 0 never, 100 always. Fewer
    * than two chats never show ads.
    */
   public final void setChats(LazyList<ChatEntry> newChats, int modThreshold) {
      if (this.chats != null) {
         this.chats.close();
      }
      this.chats = newChats;
      if (this.chats != null && this.chats.size() >= 2 && LogoutUtils.random.nextInt(100) < modThreshold) {
         this.adsEnabled = true;
      } else {
         this.adsEnabled = false;
      }
      notifyDataSetChanged();
   }

   // the advert takes the fourth row, or the third when there are only two chats
   @Override
   public final int getItemViewType(int position) {
      int itemType;
      // E.g. 5 chats put the ad at position 3, 2 chats put it at position 2, and 1 chat has no ad.
      // It reads chats.size(), so a list must be set before it is called.
      if ((this.chats.size() <= 2 || position != 3) && (this.chats.size() != 2 || position != 2)) {
         itemType = 0;
      } else {
         itemType = 1;
      }
      return itemType;
   }

   /**
    * Rotates only while two or more ads are pooled. The head is destroyed on the fourth call after
    * a rotation (counter 0, 1, 2 each increment, then 3 removes), or on the next call after an
    * impression. With one ad and a rotation due, it sets pendingChange for onFetched. Each call
    * also resets the failure count and tries one fetch.
    */
   public final void changeAdvert() {
      AppLogger.info("ChatsRecycledViewAdapter", "changeAdvert()");
      this.connected = NetworkStateReceiver.isConnected();
      if (adPool != null) {
         removeExpiredAds();
         if (adPool.size() > 1) {
            if (changeCounter >= 3) {
               // remove() takes the head, which is the ad being shown, so the next bind shows the
               // following one.
               adPool.remove().destroy();
               changeCounter = 0;
            } else {
               changeCounter++;
            }
         } else if (changeCounter >= 3) {
            this.pendingChange = true;
         }
         this.failedFetches = 0;
         fetchAd();
      }
   }

   @Override
   public final void onClicked(FlurryAdNative adNative) {
      AppLogger.debug("ChatsRecycledViewAdapter", "onClicked(FlurryAdNative arg0)");
      Localytics.tagEvent("2_1_Advertisement_Clicked");
   }

   @Override
   public final void onCloseFullscreen(FlurryAdNative flurryAdNative) {
      Localytics.tagEvent("FlurryCloseFullScreen");
   }

   @Override
   public final void onError(FlurryAdNative adNative, FlurryAdErrorType errorType, int errorCode) {
      // Every error is tagged in Localytics, but only FETCH errors count toward the five-failure
      // limit. A new fetch is tried after any error.
      AppLogger.debug("ChatsRecycledViewAdapter", "onError(FlurryAdNative arg0, FlurryAdErrorType=" + errorType.name());
      HashMap<String, String> errorHash = new HashMap<>();
      errorHash.put("error code", String.valueOf(errorCode));
      Localytics.tagEvent("FlurryError", errorHash);
      if (errorType.equals(FlurryAdErrorType.FETCH)) {
         // Only a request still tracked as pending is destroyed; the failure is counted either
         // way.
         if (pendingAds.contains(adNative)) {
            adNative.destroy();
            pendingAds.remove(adNative);
         }
         this.failedFetches++;
      }
      fetchAd();
   }

   @Override
   public final void onFetched(FlurryAdNative adNative) {
      AppLogger.debug("ChatsRecycledViewAdapter", "onFetched(FlurryAdNative arg0)");
      Localytics.tagEvent("FlurryAdvFetched");
      // Only ready, unexpired ads join the pool. An ad failing this check stays in pendingAds.
      if (adNative != null && !adNative.isExpired() && adNative.isReady()) {
         adPool.add(adNative);
         if (pendingAds.contains(adNative)) {
            pendingAds.remove(adNative);
         }
      }
      // A success clears the failure streak and asks for one more ad, filling the pool toward
      // five.
      this.failedFetches = 0;
      fetchAd();
      // The first fetch rebinds all rows so the placeholder becomes an ad. Later fetches rebind
      // only to carry out a rotation that changeAdvert deferred.
      if (!this.firstFetched) {
         this.firstFetched = true;
         notifyDataSetChanged();
      } else if (this.pendingChange && adPool.size() > 1) {
         this.pendingChange = false;
         changeAdvert();
         notifyDataSetChanged();
      }
   }

   @Override
   public final void onImpressionLogged(FlurryAdNative flurryAdNative) {
      AppLogger.debug("ChatsRecycledViewAdapter", "onImpressionLogged(FlurryAdNative arg0)");
      Localytics.tagEvent("FlurryImpressionLogged");
      // Any value of 3 or more makes the next changeAdvert rotate, provided two ads are pooled.
      changeCounter = 99999;
   }

   @Override
   public final void onShowFullscreen(FlurryAdNative flurryAdNative) {
      Localytics.tagEvent("FlurryShownFullScreen");
   }

   /**
    * Serves both row types: onBindViewHolder reads only the chat fields for type 0 rows and only
    * the ad fields for type 1 rows.
    */
   public static final class ChatViewHolder extends RecyclerView.ViewHolder {
      public ImageFramesClipping avatarImage;
      public View bottomLine;
      public TextView messageText;
      public RobotoTextView nameText;
      public View officialLayout;
      public ImageView statusIcon;
      public TextView timeText;
      public View adContainer;
      public View adPlaceholder;
      public View adListItem;
      public TextView unreadCounter;
      public ImageView locationIcon;
      public ImageView topImage;

      public ChatViewHolder(View view) {
         super(view);
         this.adContainer = BaseListAdapter.ViewFinder.find(view, R.id.adContainerLayout);
         this.adPlaceholder = BaseListAdapter.ViewFinder.find(view, R.id.adPlaceholderLayout);
         this.adListItem = BaseListAdapter.ViewFinder.find(view, R.id.clistAd);
         this.bottomLine = BaseListAdapter.ViewFinder.find(view, R.id.viewLineBottom);
         this.nameText = (RobotoTextView)BaseListAdapter.ViewFinder.find(view, R.id.txtName);
         this.unreadCounter = (TextView)BaseListAdapter.ViewFinder.find(view, R.id.clistCounterUnreadMsg);
         this.messageText = (TextView)BaseListAdapter.ViewFinder.find(view, R.id.txtMessage);
         this.timeText = (TextView)BaseListAdapter.ViewFinder.find(view, R.id.txtTime);
         this.avatarImage = (ImageFramesClipping)BaseListAdapter.ViewFinder.find(view, R.id.imgContact);
         this.locationIcon = (ImageView)BaseListAdapter.ViewFinder.find(view, R.id.ivLocationIcon);
         this.statusIcon = (ImageView)BaseListAdapter.ViewFinder.find(view, R.id.ivStatusIcon);
         this.officialLayout = BaseListAdapter.ViewFinder.find(view, R.id.llOfficialChatList);
         this.topImage = (ImageView)BaseListAdapter.ViewFinder.find(view, R.id.ivChatsTopImage);
      }
   }
}
