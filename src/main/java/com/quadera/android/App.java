/*
 * Holds app-wide state and starts the app's services at process start. Contacts are stored one
 * serialized file per JID in the private "Contacts" directory and cached in the static contacts
 * map. Read-modify-write helpers hold lookupLock and then reach saveContact/loadContact, which
 * take contactLock inside it, so the lock order is lookupLock before contactLock. Lookup maps,
 * points, prize-draw status, tier config and static values are serialized to named private files
 * and reposted as sticky EventBus events at startup. The static helpers dereference instance and
 * the two locks, which onCreate assigns first, so they must not run before onCreate.
 */
package com.quadera.android;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import ch.qos.logback.classic.LoggerContext;

import com.adjust.sdk.s;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.fiksu.asotracking.InstallTracking;
import com.fiksu.asotracking.o;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.dao.DaoMaster;
import com.quadera.android.dao.DaoSession;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.dao.ChatEntryDao;
import com.quadera.android.event.ContactChangedEvent;
import com.quadera.android.event.ContactHiddenEvent;
import com.quadera.android.event.FacebookTokenInvalidatedEvent;
import com.quadera.android.event.FacebookTokenUpdatedEvent;
import com.quadera.android.event.VCardUpdatedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.NotificationMessage;
import com.quadera.android.model.Points;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.model.StaticValues;
import com.quadera.android.model.TiersConfig;
import com.quadera.android.model.result.LookupKeysToJids;
import com.quadera.android.model.result.LookupKeysToPhoneNumbers;
import com.quadera.android.model.result.PhoneNumberOccurrencesMap;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AvatarImageUtils;
import com.quadera.android.util.AvatarUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.ContactsObserver;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.util.SoundManager;
import com.quadera.android.view.AlertDialogFragment;
import com.quadera.android.ws.ApiClient;
import com.quadera.android.xmpp.XMPPService;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.jivesoftware.smack.compression.XMPPInputOutputStream;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Implements the lifecycle listener so AppLifecycleManager can call onEnterForeground and
 * onEnterBackground once onCreate has called AppLifecycleManager.addListener(this).
 */
public class App extends Application implements AppLifecycleManager.AppLifecycleListener {

	/**
	 * A separate map from contacts. Nothing in this class fills it; setContactsCache replaces the
	 * reference as a whole and getContactsCache hands it out.
	 */
	private static ConcurrentHashMap<String, Contact> contactsCache = new ConcurrentHashMap<>();
	/**
	 * In-memory cache of contacts keyed by JID. loadContact and saveContact put entries, while
	 * loadContactsFromDisk and deleteContactFiles clear it. Entries are the same objects that were
	 * serialized, so changing one without calling saveContact leaves the file stale.
	 */
	private static ConcurrentHashMap<String,Contact> contacts = new ConcurrentHashMap<>();
	private static Picasso picasso;
	/**
	 * Kept static so evictCachedImage and the delayed clears work on the same LruCache that
	 * onCreate hands to Picasso.
	 */
	private static LruCache memoryCache;
    private static App instance;
	/**
	 * Both stay null until onCreate assigns them. lookupLock guards the lookup-map files and every
	 * contact read-modify-write; contactLock guards a single contact file read or write.
	 */
	private static Object lookupLock = null, contactLock = null;
	public String placeholderText = "";
    private ApiClient wsClient;
    private boolean debugMode;
	private boolean typingStatusEnabled;
	/**
	 * Set only by updateAppInactiveState, and only on API 23 or later. onEnterForeground clears it
	 * again after asking XMPPService to reconnect.
	 */
	private boolean appInactive;
	private static CallbackManager callbackManager;
	public static ArrayList<NotificationMessage> notificationMessages = new ArrayList<>();
	private DaoSession daoSession;
	/**
	 * True only when the quadera_lite_mode string is exactly "true", with case counting.
	 */
	private static boolean liteMode = false;
	private EventBus eventBus;
	private AccessTokenTracker facebookTokenTracker;
	/**
	 * When this is true, the next change to a null Facebook token only clears this flag and skips
	 * the invalidation event and counter.
	 */
	private boolean facebookRetryPending;

	/**
	 * Reads back the map that saveLookupKeysToJids wrote. Any failure, including a missing file on
	 * first run, a corrupt stream or an incompatible class, gives an empty map, so callers never
	 * get null.
	 */
	public static HashMap<String,String> loadLookupKeysToJids() {
		synchronized (lookupLock) {
			HashMap<String,String> result;
			try (FileInputStream fis = instance.openFileInput("LookupKeysToJids")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				// The unchecked cast succeeds for any HashMap. A wrong element type shows up only
				// later, when a caller reads an entry.
				result = (HashMap<String,String>) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				result = new HashMap<>();
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Same read-or-empty pattern for the file that savePhoneNumberOccurrencesMap writes. Its file
	 * name differs from the method name.
	 */
	public static HashMap<String,Integer> loadPhoneNumberOccurrencesMap() {
		synchronized (lookupLock) {
			HashMap<String,Integer> result;
			try (FileInputStream fis = instance.openFileInput("QuaderaPhoneNumberOccurrencesMap")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (HashMap<String,Integer>) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				result = new HashMap<>();
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Synchronizes on the App object rather than lookupLock, matching savePoints. A missing or
	 * unreadable file returns a fresh default Points instead of null.
	 */
	public static Points loadPoints() {
		synchronized (App.instance) {
			Points result = new Points();
			AppLogger.debug("App", "loadPoints=" + Points.class.getName());
			try (FileInputStream fis = instance.openFileInput("Points")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (Points) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Reads the file savePrizeDrawStatus writes. Any failure keeps the default PrizeDrawStatus
	 * built first.
	 */
	public static PrizeDrawStatus loadPrizeDrawStatus() {
		synchronized (App.instance) {
			PrizeDrawStatus result = new PrizeDrawStatus();
			AppLogger.debug("App", "loadPoints=" + PrizeDrawStatus.class.getName());
			try (FileInputStream fis = instance.openFileInput("PrizeDrawStatus")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (PrizeDrawStatus) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Reads the file saveTiersConfig writes. Any failure keeps the default TiersConfig built
	 * first.
	 */
	public static TiersConfig loadTiersConfig() {
		synchronized (App.instance) {
			TiersConfig result = new TiersConfig();
			AppLogger.debug("App", "loadTiersConfig=" + TiersConfig.class.getName());
			try (FileInputStream fis = instance.openFileInput("TiersConfig")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (TiersConfig) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * Reads the file saveStaticValues writes. Any failure keeps the default StaticValues built
	 * first.
	 */
	public static StaticValues loadStaticValues() {
		synchronized (App.instance) {
			StaticValues result = new StaticValues();
			AppLogger.debug("App", "loadStaticValues=" + StaticValues.class.getName());
			try (FileInputStream fis = instance.openFileInput("StaticValues")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (StaticValues) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	public static boolean isAppInBackground() {
		return !AppLifecycleManager.getInstance().inForeground;
	}

	public static boolean isAppInactive() {
		return instance.appInactive;
	}

	/**
	 * Asks UsageStatsManager whether the system currently treats this package as idle. Below API
	 * 23 the check is skipped and appInactive keeps its previous value.
	 */
	public static void updateAppInactiveState() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			UsageStatsManager m = (UsageStatsManager) instance.getSystemService("usagestats");
			if (m.isAppInactive(getAppPackageName())) {
				AppLogger.info("QuaderaApp", "App is in inactive mode.");
				AppLogger.log("Update app inactive state: app is in inactive mode.");
				instance.appInactive = true;
			}
			else {
				AppLogger.info("QuaderaApp", "App is in active mode.");
				AppLogger.log("Update app inactive state: app is in active mode.");
				instance.appInactive = false;
			}
		}
	}

	public static boolean isFacebookRetryPending() {
		return instance.facebookRetryPending;
	}

	public static CallbackManager getCallbackManager() {
		return callbackManager;
	}

	/**
	 * Rebuilds the cache from scratch: it clears the map, then loads each file in the Contacts
	 * directory, using the file name as the JID. It returns the same map object that contacts
	 * refers to, so callers holding that reference see the reload.
	 */
	private static ConcurrentHashMap<String,Contact> loadContactsFromDisk() {
		synchronized (lookupLock) {
			contacts.clear();
			File[] files = instance.getDir("Contacts", Context.MODE_PRIVATE).listFiles();
			for (File f : files)
				loadContact(f.getName());
			return contacts;
		}
	}

	/**
	 * Looks the group up in memory first, then on disk. An existing group gets its name and
	 * participants replaced. A missing group is created only if the role map still has a "member"
	 * or "owner" value. Either way the result is marked active and visible, saved with a
	 * ContactChangedEvent, and returned.
	 */
	public static Contact createOrUpdateGroupContact(String jid, String groupName, HashMap<String, String> participantsJid2Role, HashMap<String, String> participantsJid2Name) {
		Contact contact = null;
		// note if jid is empty() we pass a bold null contact back, so handle this as valid case
		if (!TextUtils.isEmpty(jid)) {
			synchronized (lookupLock) {
				AppLogger.debug("QuaderaApp", "createVisibleGroupContactIfNeededOrUpdate enter");
				contact = contacts.get(jid);
				if (contact == null)
					contact = loadContact(jid);
				if (contact == null) {
					// Example: no stored contact and roles {jidA:"none"} gives true, so the method
					// returns null and writes no file. With {jidA:"member"} a new contact is
					// created.
					boolean noLongerMemberOrOwner = !participantsJid2Role.containsValue("member") && !participantsJid2Role.containsValue("owner");
					if(noLongerMemberOrOwner) {
						//i.e. don't add contact as nothing to update
						return null;
					}
					contact = new Contact(jid, groupName, null);
					contact.addParticipants(instance, participantsJid2Role, participantsJid2Name);
					contact.setActive(true);
					contact.setIsHidden(false);
				}
				else {
					contact.setGroupName(groupName);
					contact.updateParticipants(instance, participantsJid2Role, participantsJid2Name);
					contact.setActive(true);
					contact.setIsHidden(false);
				}
				saveContact(contact);
				AppLogger.debug("QuaderaApp", "createVisibleGroupContactIfNeededOrUpdate leave");
			}
		}
		return contact;
	}

	/**
	 * Creates hidden placeholder contacts for the chat JID and the participant JID when neither
	 * memory nor disk has them. They are saved without posting ContactChangedEvent. The list holds
	 * only newly created contacts: zero, one or two of them.
	 */
	public static ArrayList<Contact> createHiddenGroupContacts(ChatItem chatItem) {
		synchronized (lookupLock) {
			AppLogger.debug("QuaderaApp", "createHiddenGroupContactIfNeeded enter");
			ArrayList<Contact> result = new ArrayList<>();
			if (!TextUtils.isEmpty(chatItem.jid)) {
				Contact contact = contacts.get(chatItem.jid);
				if (contact == null) {
					contact = loadContact(chatItem.jid);
				}
				if (contact == null) {
					// A group chat with a non-empty groupName uses that name; every other case
					// falls back to chatItem.name.
					boolean useChatItemGroupName = chatItem.isGroup && !TextUtils.isEmpty(chatItem.groupName);
					contact = new Contact(chatItem.jid, useChatItemGroupName ? chatItem.groupName : chatItem.name);
					contact.setIsHidden(true);
					// The user's own JID and group JIDs are created inactive; other new
					// placeholders start active.
					if (chatItem.jid.equals(PreferenceUtils.getOwnJid()) || ChatUtils.isGroupJid(chatItem.jid)) {
						contact.setActive(false);
					}
					else {
						contact.setActive(true);
					}
					saveContact(contact, false);
					result.add(contact);
				}
			}
			if (!TextUtils.isEmpty(chatItem.participantJid)) {
				Contact contact = contacts.get(chatItem.participantJid);
				if (contact == null) {
					contact = loadContact(chatItem.participantJid);
				}
				if (contact == null) {
					contact = new Contact(chatItem.participantJid, chatItem.participantName);
					contact.setIsHidden(true);
					contact.setActive(true);
					saveContact(contact, false);
					result.add(contact);
				}
			}
			AppLogger.debug("QuaderaApp", "createHiddenGroupContactIfNeeded leave");
			return result;
		}
	}

	/**
	 * removeCallbacksAndMessages(null) drops every pending callback on this handler, so repeated
	 * calls debounce. Calls at 0 ms and 1500 ms give a single clear at 3500 ms. It also drops any
	 * unrelated work posted to the same handler.
	 */
	public static void clearMemoryCacheDelayed(Handler handler) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				memoryCache.clear();
			}
		}, 2000);
	}

	/**
	 * Same as clearMemoryCacheDelayed, but task runs right after memoryCache.clear() on the handler's
	 * thread. A task still pending from an earlier call is discarded.
	 */
	public static void clearMemoryCacheDelayedThen(Handler handler, final Runnable task) {
		// As above, a task from an earlier call that is still waiting is discarded together with
		// its clear.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				memoryCache.clear();
				task.run();
			}
		}, 2000);
	}

	/**
	 * A null activity shows nothing. Volley connection, network and timeout errors are split by
	 * the device's active-network state; every other exception gets the generic system-error
	 * message.
	 */
	public static void showErrorDialog(BaseActivity activity, Exception e) {
		if (activity != null) {
			if (e instanceof NoConnectionError || e instanceof NetworkError || e instanceof TimeoutError) {
				ConnectivityManager connMgr = (ConnectivityManager) instance
                        .getSystemService(CONNECTIVITY_SERVICE);
	        
				boolean isConnected = false;
				if (connMgr != null) {
					NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
					isConnected = activeInfo != null && activeInfo.isConnected();
				}

				// No network manager or no connected active network means a plain "check internet"
				// message. A connected network means the server or route failed.
				if (!isConnected)
					AlertDialogFragment.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.please_check_internet),
							activity.getString(R.string.ok), null, AppConstants.DialogAction.ERROR, null);
				else
					AlertDialogFragment.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.network_problem),
							activity.getString(R.string.ok), null, AppConstants.DialogAction.ERROR, null);
			}
			else {
				AlertDialogFragment.show(activity, activity.getString(R.string.app_name), activity.getString(R.string.there_was_an_error_in_the_system),
						activity.getString(R.string.ok), null, AppConstants.DialogAction.ERROR, null);
			}
		}
	}

	public static void saveContact(Contact c) {
		// Defaults to notifying subscribers with a sticky ContactChangedEvent.
		saveContact(c, true);
	}

	/**
	 * Overwrites the file named by the JID in the Contacts directory. A write failure is only
	 * printed; the cache is still updated, so memory can then hold a newer state than disk. An
	 * empty JID throws before anything is written.
	 */
	public static void saveContact(Contact c, boolean notify) {
		AppLogger.debug("App", "saveContact enter" + c.getJid() + ", hidden=" + c.isHidden() + ", active=" + c.isActive() + ", isBlocked=" + c.isBlocked());
        synchronized (contactLock) {
			if (TextUtils.isEmpty(c.getJid()))
				throw new IllegalArgumentException("Contact JID can't be empty");
			File f = instance.getDir("Contacts", Context.MODE_PRIVATE);
            File f1 = new File(f, c.getJid());
            try (FileOutputStream fos = new FileOutputStream(f1)) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(c);
                oos.flush();
                bos.flush();
                oos.close();
                bos.close();
                fos.close();
                
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
            }
            catch (IOException e) {
            	e.printStackTrace();
            }
            // Updating the cache inside contactLock lets a concurrent loadContact see either the
            // old or the new state, but not a half-written entry.
            contacts.put(c.getJid(), c);
        }
        // The event is posted outside contactLock and is sticky, so screens that register later
        // still get the latest changed contact.
        if (notify) {
        	instance.eventBus.postSticky(new ContactChangedEvent(c));
        }
        AppLogger.debug("App", "saveContact leave" + c.getJid() + ", hidden=" + c.isHidden() + ", active=" + c.isActive() + ", isBlocked=" + c.isBlocked());
	}

	/**
	 * Only the JID is taken from c; the timestamp is applied to the stored copy, so other unsaved
	 * changes on c are not written. An unknown JID is a no-op.
	 */
	public static void updateGroupMembersTimestamp(Contact c, String timeStamp) {
		synchronized (lookupLock) {
			if (TextUtils.isEmpty(c.getJid()))
				return;
			AppLogger.debug("QuaderaApp", "updateGroupMembersTimestamp enter");
			Contact currentContact = contacts.get(c.getJid());
			if (currentContact == null)
				currentContact = loadContact(c.getJid());
			if (currentContact != null) {
				currentContact.setGroupMembersTimestamp(timeStamp);
				saveContact(currentContact);
			}
			AppLogger.debug("QuaderaApp", "updateGroupMembersTimestamp leave");
		}
	}

	/**
	 * Overwrites the private "Points" file under the same App monitor that loadPoints uses.
	 * Failures are only printed.
	 */
	public static void savePoints(Points points) {
		synchronized (App.instance) {
			try (FileOutputStream fos = instance.openFileOutput("Points", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(points);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites "PrizeDrawStatus" under the App monitor; loadPrizeDrawStatus reads it back.
	 */
	public static void savePrizeDrawStatus(PrizeDrawStatus status) {
		synchronized (App.instance) {
			AppLogger.debug("App", "savePrizeDrawStatus=" + status.getClass().getName());
			try (FileOutputStream fos = instance.openFileOutput("PrizeDrawStatus", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(status);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites "StaticValues" under the App monitor; loadStaticValues reads it back.
	 */
	public static void saveStaticValues(StaticValues values) {
		synchronized (App.instance) {
			AppLogger.debug("App", "saveStaticValues=" + StaticValues.class.getName());
			try (FileOutputStream fos = instance.openFileOutput("StaticValues", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(values);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites "TiersConfig" under the App monitor; loadTiersConfig reads it back.
	 */
	public static void saveTiersConfig(TiersConfig config) {
		synchronized (App.instance) {
			AppLogger.debug("App", "saveTiersConfig=" + config.getClass().getName());
			try (FileOutputStream fos = instance.openFileOutput("TiersConfig", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(config);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always prints the stack trace. It writes to the exceptions log file only when onCreate
	 * created that logger, which happens in debug mode. It forwards the exception to reporting
	 * only when crittercism_enabled is exactly "true" and the exception is not an SSLException.
	 */
	public static void reportException(Exception e) {	
		e.printStackTrace();
		if (AppLogger.exceptionsLogger != null)
			AppLogger.exceptionsLogger.debug(e.getMessage(), e);
		if (instance.getString(R.string.crittercism_enabled).equals("true")) {
			if (!(e instanceof SSLException))
				com.crittercism.app.a_2.a(e);
		}
	}

 /**
  * Removes the cached bitmaps for this URI from the shared Picasso cache. An empty or null link
  * does nothing.
  */
 public static void evictCachedImage(String imageLink) {
  if (!TextUtils.isEmpty(imageLink)) {
   memoryCache.clearKeyUri(imageLink);
  }
 }
	
	/**
	 * Applies a fetched vCard to a contact that already exists. For an unknown JID the only
	 * contact created is the user's own, as a hidden, inactive entry; vCards for other unknown
	 * JIDs are dropped.
	 */
	public static void updateContactFromVCard(String jid, VCard vCard, String timeStamp) {
		
		if (vCard == null || TextUtils.isEmpty(jid))
			return;
			
		synchronized (lookupLock) {
			Contact  contact = contacts.get(jid);
			if (contact == null)
				contact = loadContact(jid);
			if (contact == null) { // e.g. myself just hidden i.e. if invited to a group chat..
				if (!jid.equals(PreferenceUtils.getOwnJid()))
					return;
				contact = new Contact(jid, instance.getString(R.string.quadera_avatar));
				contact.setActive(false);
				contact.setIsHidden(true);
			}
			// An empty nickname leaves the group name as it was. For group JIDs, however, the
			// first name is overwritten with the nickname even when it is empty or null.
			if (!TextUtils.isEmpty(vCard.getNickName()))
				contact.setGroupName(vCard.getNickName());
			if (ChatUtils.isGroupJid(jid))
				contact.setFirstName(vCard.getNickName());
			contact.setAvatarBackgroundHtmlColor(vCard.getField("colourCode"));
			AvatarUtils.applyVCard(vCard, contact);
			AvatarUtils.updateAvatar(contact);
			AvatarImageUtils.generateAvatar(contact.getJid(), contact.getAvatarBackgroundHtmlColor(), contact.getName(), contact.getImageLink());
			// A null timestamp is stored as "". This is the same value the upgrade path in
			// onCreate writes to force a later refresh.
			contact.setVCardTimeStamp(timeStamp == null ? "" : timeStamp);
			saveContact(contact);
			// Posted non-sticky after saveContact has already posted the sticky
			// ContactChangedEvent.
			instance.eventBus.post(new VCardUpdatedEvent(jid));
		}
	}

 /**
  * Loads each JID from memory or disk, but only user JIDs are set inactive and saved. Group or
  * other JIDs are read and left unchanged. Empty JIDs are skipped.
  */
 public static void deactivateContacts(Collection<String> jids) {
  synchronized (lookupLock) {
   for (final String jid : jids) {
   	if (TextUtils.isEmpty(jid))
   		continue;
    Contact contact = contacts.get(jid);
			if (contact == null)
				contact = loadContact(jid);
			if (contact != null) {
				if (ChatUtils.isUserJid(jid)) {
					contact.setActive(false);
					saveContact(contact);
				}
			}
			else {
				AppLogger.debug("QuaderaApp", "markJidInactive called for non existing contact, jid=" + jid);
			}
  }
  }
 }

	/**
	 * Writes the map that loadLookupKeysToPhoneNumbers reads back. Failures are only printed.
	 */
	public static void saveLookupKeysToPhoneNumbers(HashMap<String,Set<String>> lookupKeysToPhoneNumbers) {
		synchronized (lookupLock) {
			try (FileOutputStream fos = instance.openFileOutput("LookupKeysToPhoneNumbers", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(lookupKeysToPhoneNumbers);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only contacts already in the in-memory map are considered, not files that have not been
	 * loaded. Each contact newly hidden here posts a sticky ContactChangedEvent from saveContact
	 * and then a sticky ContactHiddenEvent. Contacts that are already hidden are skipped.
	 */
	public static void hideContactsNotIn(LinkedList<String> contactsToIgnore) {
		synchronized (lookupLock) {
			Set<String> keySet = contacts.keySet();
			// The ConcurrentHashMap key view allows saveContact to put into the same map during
			// the loop without a ConcurrentModificationException.
			for (String jid : keySet) {
				if (!contactsToIgnore.contains(jid)) {
					Contact contact = contacts.get(jid);
					if (contact != null && !contact.isHidden()) {
						contact.setIsHidden(true);
						saveContact(contact);
						instance.eventBus.postSticky(new ContactHiddenEvent(contact));
					}
				}
			}
		}
	}

	public static void setContactsCache(ConcurrentHashMap<String, Contact> contacts) {
		App.contactsCache = contacts;
	}

	/**
	 * Passes the negation of enabled to the Adjust call.
	 */
	public static void setAdjustEnabled(boolean enabled) {
		if (enabled) {
			com.adjust.sdk.e.a(false);
		}
		else {
			com.adjust.sdk.e.a(true);
		}
	}

	/**
	 * Takes no lock. It returns the cached contact or loads it from disk, and returns null for an
	 * empty JID or when no readable file exists.
	 */
	public static Contact getContact(String jId) {

		Contact contact = null;
		if (TextUtils.isEmpty(jId))
			return null;
		contact = contacts.get(jId);
		if (contact == null)
			contact = loadContact(jId);
		return contact;
	}

	/**
	 * Unlike hideContactsNotIn, this loads contacts from disk when needed and saves each one even
	 * if it is already hidden. It posts only ContactChangedEvent, with no ContactHiddenEvent.
	 */
	public static void hideContacts(Collection<String> jids) {
		 synchronized (lookupLock) {
		   for (final String jid : jids) {
		   	if (TextUtils.isEmpty(jid))
		   		continue;
		   	Contact contact = contacts.get(jid);
				if (contact == null)
					contact = loadContact(jid);
				if (contact != null) {
					contact.setIsHidden(true);
					saveContact(contact);
				}
				else {
					AppLogger.debug("QuaderaApp", "markJidsInactive called for non existing contact, jid=" + jid);
				}
		  }
		  }
	}

	/**
	 * Writes the map that loadLookupKeysToJids reads back. Failures are only printed.
	 */
	public static void saveLookupKeysToJids(HashMap<String,String> lookupKeysToJids) {
		synchronized (lookupLock) {
			try (FileOutputStream fos = instance.openFileOutput("LookupKeysToJids", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(lookupKeysToJids);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setFacebookRetryPending(boolean pending) {
		instance.facebookRetryPending = pending;
	}

	/**
	 * Returns null when no file exists for the JID or it cannot be read or cast. On success the
	 * result is also cached in contacts before the streams are closed.
	 * A failed read closes the file too.
	 */
	private static Contact loadContact(String jid) {
		Contact result = null;
		synchronized (contactLock) {
			FileInputStream fis = null;
			try {
				File f = instance.getDir("Contacts", Context.MODE_PRIVATE);
				File f1 = new File(f, jid);
				// The early return still passes through finally, where fis is null, so nothing is
				// closed.
				if (!f1.exists())
					return null;
				fis = new FileInputStream(f1);
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (Contact) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				// ConcurrentHashMap rejects null values. A file holding a serialized null
				// therefore throws here, and the NullPointerException handler below returns null
				// without caching.
				contacts.put(jid, result);
				ois.close();
				bis.close();
				fis.close();
				AppLogger.debug("App", "loadContact " + result.getJid() + ", hidden=" + result.isHidden() + ", active=" + result.isActive() + ", isBlocked=" + result.isBlocked());
			} catch (NullPointerException e) {
				return result;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the file after a failed read. After a successful read the stream is
				// closed a second time, which has no further effect.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Writes the map that loadPhoneNumberOccurrencesMap reads back, under lookupLock like the
	 * other lookup files.
	 */
	public static void savePhoneNumberOccurrencesMap(HashMap<String,Integer> phoneNumberOccurrencesMap) {
		synchronized (lookupLock) {
			try (FileOutputStream fos = instance.openFileOutput("QuaderaPhoneNumberOccurrencesMap", Context.MODE_PRIVATE)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(phoneNumberOccurrencesMap);
				oos.flush();
				bos.flush();
				oos.close();
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isQuaderaLiteMode() {
		return liteMode;
	}

	/** Config flag 6: no campaign is running. */
	public static boolean isCampaignInactive() {
		return isConfigFlag6();
	}

	/** Config flag 7: inviting from a phone contact's details is offered. */
	public static boolean isInviteEnabled() {
		return isConfigFlag7();
	}

	/** Typing indicators exist in this build (typing_status_enabled). */
	public static boolean isTypingIndicatorSupported() {
		return isTypingStatusEnabled();
	}

	/** Checks the network and has a logged-out XMPPService reconnect. */
	public static void checkConnection() {
		NetworkStateReceiver.checkConnection(instance);
	}

	public static Picasso getPicasso() {
		return picasso;
	}

	public static App getInstance() {
		return instance;
	}

	public static ApiClient getWsClient() {
		return instance.wsClient;
	}

	public static boolean isDebugMode() {
		return instance.debugMode;
	}

	public static boolean isTypingStatusEnabled() {
		return instance.typingStatusEnabled;
	}

	public static EventBus getEventBus() {
		return instance.eventBus;
	}

	public static String getAppPackageName() {
		return instance.getApplicationContext().getPackageName();
	}

	public static ConcurrentHashMap<String, Contact> getContactsCache() {
		if (contactsCache != null) {
			contactsCache.size();
		}
		return contactsCache;
	}

	/**
	 * Reloads from disk when the cache is empty. loadContactsFromDisk returns the same map object,
	 * so the reference does not change. If the directory is also empty, every call scans it again.
	 */
	public static ConcurrentHashMap<String, Contact> getContacts() {
		if (contacts == null || contacts.isEmpty()) {
			contacts = loadContactsFromDisk();
		}
		return contacts;
	}

	/**
	 * With READ_CONTACTS granted, it returns non-group contacts that are neither hidden nor
	 * blocked. Without the permission it returns only visible, unblocked Facebook contacts. Only
	 * the in-memory map is read; nothing is loaded from disk.
	 */
	public static List<Contact> getVisibleContacts() {
		List<Contact> result;
		if (PermissionUtils.hasPermission(instance, Manifest.permission.READ_CONTACTS)) {
			result = new ArrayList<>();
			for (Contact c : contacts.values()) {
				if(!c.isGroupContact() && !c.isHidden() && !c.isBlocked()) {
					result.add(c);
				}
			}
			ChatUtils.sortContacts(result);
		}
		else {
			result = getFacebookContacts();
		}
		return result;
	}

	/**
	 * Blocked, non-group contacts from memory, in ChatUtils sort order. Hidden state is not
	 * checked.
	 */
	public static List<Contact> getBlockedContacts() {
		List<Contact> result = new ArrayList<>();

		for (Contact c : contacts.values()) {
			if(!c.isGroupContact() && c.isBlocked()) {
				result.add(c);
			}
		}

		ChatUtils.sortContacts(result);

		return result;
	}

	/**
	 * Groups that are both active and visible, from memory only.
	 */
	public static ArrayList<Contact> getActiveGroupContacts() {
		ArrayList<Contact> result = new ArrayList<>();
		for (Contact c : contacts.values()) {
			if(c.isGroupContact() && c.isActive() && !c.isHidden()) {
				result.add(c);
			}
		}
		ChatUtils.sortContacts(result);
		return result;
	}

	/**
	 * Facebook contacts that are visible and not blocked, from memory only.
	 */
	public static ArrayList<Contact> getFacebookContacts() {
		ArrayList<Contact> result = new ArrayList<>();
		for (Contact c : contacts.values()) {
			if (c.isFacebookContact() && !c.isHidden() && !c.isBlocked()) {
				result.add(c);
			}
		}
		ChatUtils.sortContacts(result);
		return result;
	}

	public static DaoSession getDaoSession() {
		return instance.daoSession;
	}

	/**
	 * The config array is found by the name in R.string.config_name at run time. Layout as used
	 * here: 0 API base URL, 1 media base URL passed to ApiClient, 2 string, 4 fallback Localytics key, 5
	 * integer, 6 and 7 booleans. parseBoolean gives false for anything but "true" in any case.
	 */
	public static boolean isConfigFlag7() {
		// getIdentifier resolves the array's name at run time. If no array by that name exists it
		// returns 0, and getStringArray(0) throws Resources.NotFoundException.
		String[] stringArray = instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()));
		return Boolean.parseBoolean(stringArray[7]);
	}

	public static boolean isConfigFlag6() {
		String[] stringArray = instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()));
		return Boolean.parseBoolean(stringArray[6]);
	}

	public static String getConfigString0() {
		return instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()))[0];
	}

	public static String getConfigString1() {
		return instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()))[1];
	}

	public static String getConfigString2() {
		return instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()))[2];
	}

	/**
	 * Integer.parseInt throws NumberFormatException when entry 5 is not a plain integer, such as
	 * an empty string.
	 */
	public static int getConfigInt5() {
		String parse = instance.getResources()
				.getStringArray(instance.getResources()
						.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()))[5];
		return Integer.parseInt(parse);
	}

	/**
	 * The manifest meta-data key wins. Index 4 of the config array is used only when the package
	 * lookup throws NameNotFoundException. If the meta-data simply lacks the key, Bundle.getString
	 * returns null.
	 */
	public static String getLocalyticsAppKey() {
		String appKey;
		try {
			ApplicationInfo ai = instance.getPackageManager()
					.getApplicationInfo(instance.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			appKey = bundle.getString("LOCALYTICS_APP_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appKey = instance.getResources()
					.getStringArray(instance.getResources()
							.getIdentifier(instance.getString(R.string.config_name), "array", instance.getPackageName()))[4];
		}
		return appKey;
	}

	/**
	 * Clears the cache and deletes every contact file plus "oldContactBook" in the files
	 * directory. It posts no events, so screens keep any contact objects they still hold.
	 */
	public static void deleteContactFiles() {
		synchronized (lookupLock) {
			contacts.clear();
			File[] files = instance.getDir("Contacts", Context.MODE_PRIVATE).listFiles();
			for (File f : files) {
				f.delete();
			}
			new File(instance.getFilesDir()+"/oldContactBook").delete();
		}
	}

	public static HashMap<String,Set<String>> loadLookupKeysToPhoneNumbers() {
		synchronized (lookupLock) {
			HashMap<String,Set<String>> result;
			try (FileInputStream fis = instance.openFileInput("LookupKeysToPhoneNumbers")) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(bis);
				result = (HashMap<String,Set<String>>) ois.readObject(); //no compile time safety, no way to determine if this is proper cast or not...
				ois.close();
				bis.close();
				fis.close();
			} catch (Exception e) {
				result = new HashMap<>();
				e.printStackTrace();
			}
			return result;
		}
	}

	@Override
	public void onEnterBackground() {
		AppLogger.log("App went background.");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install has to run here, before onCreate, so classes from secondary dex files
		// can be loaded by the startup code.
		MultiDex.install(this);
	}

	@Override
	public void onEnterForeground() {
		AppLogger.log("App went foreground...");
		updateAppInactiveState();
		if (XMPPService.getInstance() != null) {
			if (instance.appInactive) {
				AppLogger.debug("QuaderaApp", "App went foreground and app was inactive");
				AppLogger.log("... and app was inactive.");
				instance.appInactive = false;
				XMPPService.getInstance().reconnect();
			}
			else {
				if (NetworkStateReceiver.isPowerSaveMode()) {
					AppLogger.log("... and app is in power save mode.");
					XMPPService.getInstance().reconnect();
				}
				else if (XMPPService.getInstance().maxConnectionTriesReached) {
					AppLogger.log("... and app has reached the last time maximum connection tries.");
					XMPPService.getInstance().reconnect();
				}
				else {
					NetworkStateReceiver.checkConnection(this);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // instance and both locks must be assigned before anything else, because getConfigString0
        // and the static contact helpers dereference them.
        instance = this;
		lookupLock = new Object();
		contactLock = new Object();
		eventBus = EventBus.getDefault();

        String apiUrlBase = getConfigString0();
        String mediaUrl = getConfigString1();
        // Debug mode accepts "true" in any case, while liteMode below needs exact "true". For
        // example, "True" turns on debug mode but not lite mode.
        debugMode = getString(R.string.debug_mode).equalsIgnoreCase("true");
		typingStatusEnabled = getString(R.string.typing_status_enabled).equalsIgnoreCase("true");
	    
		liteMode = "true".equals(getString(R.string.quadera_lite_mode));
		wsClient = ApiClient.getInstance(this, apiUrlBase, mediaUrl);
		// registerSticky delivers pending sticky events to this object at once. Its only handler
		// is onEvent(NoSubscriberEvent).
		eventBus.registerSticky(this);

		com.crittercism.app.b_2 crittercismConfig = new com.crittercism.app.b_2();
		com.crittercism.app.b_2.a();
		crittercismConfig.f = false;
		com.crittercism.app.a_2.a(getApplicationContext(), instance.getString(R.string.crittercism_app_key));

		registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

		FlurryAgent.init(this, "FLURRY_API_KEY");
		FlurryAds.initializeAds(this);

		// Debug mode decides both which log files are created and which Adjust environment is
		// used.
		boolean hasFileLogging = App.isDebugMode();

		((LoggerContext)org.slf4j.LoggerFactory.getILoggerFactory()).reset();

		if (hasFileLogging) {
			AppLogger.xmppLogger = AppLogger.createLogger("LogsXMPP.txt", "LogsXMPP-%i.txt.zip", "[XMPP]");
			AppLogger.consoleLogger = AppLogger.createLogger("LogsConsole.txt", "LogsConsole-%i.txt.zip", "[CONSOLE]");
			AppLogger.exceptionsLogger = AppLogger.createLogger("LogsExceptions.txt", "LogsExceptions-%i.txt.zip", "[EXCEPTIONS]");
			AppLogger.contactsLogger = AppLogger.createLogger("LogsContacts.txt", "LogsContacts-%i.txt.zip", "[CONTACTS]");
		}
		// The connectivity log is created in every build, unlike the four debug-only loggers.
		AppLogger.connectivityLogger = AppLogger.createLogger("LogsConnectivity.txt", "LogsConnectivity-%i.txt.zip", "[LOG]");

		if (this == null) {
			throw new IllegalArgumentException("application was null");
		}
		com.fiksu.asotracking.g fiksuTracker = com.fiksu.asotracking.g.a();
		fiksuTracker.a(this);
		// Each stored preference overwrites its field, with the current field value as the
		// default, so a missing key leaves the field unchanged.
		if (fiksuTracker.b != null) {
			com.fiksu.asotracking.f fiksuConfig = fiksuTracker.a;
			SharedPreferences fiksuPrefs = fiksuTracker.b;
			if (fiksuPrefs != null) {
				fiksuConfig.a = fiksuPrefs.getBoolean("facebook_attribution", fiksuConfig.a);
				fiksuConfig.b = fiksuPrefs.getBoolean("debug_mode_enabled", fiksuConfig.b);
				fiksuConfig.c = fiksuPrefs.getLong("last_update_timestamp", fiksuConfig.c);
			}
		}
		fiksuTracker.b(this);
		com.fiksu.asotracking.j fiksuClient = com.fiksu.asotracking.j.a();
		fiksuClient.d(this);
		if (fiksuClient.b != null) {
			com.fiksu.asotracking.i clientConfig = fiksuClient.a;
			SharedPreferences clientPrefs = fiksuClient.b;
			clientConfig.a = clientPrefs.getString("clientId", clientConfig.a);
			clientConfig.b = clientPrefs.getBoolean("app_tracking_enabled", clientConfig.b);
			clientConfig.c = clientPrefs.getBoolean("loyal_usage_events_enabled", clientConfig.c);
			clientConfig.d = clientPrefs.getBoolean("first_launch_event_queued", clientConfig.d);
		}

		new com.fiksu.asotracking.m(this, new o(this));

		// Defaults are false and true. Any failure reading the manifest meta-data keeps them. For
		// example, FiksuDisableReceiverCheck=true makes installTrackingEnabled false, so
		// InstallTracking.a is skipped.
		boolean disableGetDeviceId = false;
		boolean installTrackingEnabled = true;
		try {
			PackageManager packageManager = this.getPackageManager();
			if (packageManager != null) {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.getPackageName(),
						PackageManager.GET_META_DATA);
				if (applicationInfo != null) {
					Bundle bundle = applicationInfo.metaData;
					if (bundle != null) {
						disableGetDeviceId = bundle.getBoolean("FiksuDisableGetDeviceId");
						installTrackingEnabled = !bundle.getBoolean("FiksuDisableReceiverCheck");
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}

		if (disableGetDeviceId) {
			com.fiksu.asotracking.j.a().c = true;
		}

		if (installTrackingEnabled) {
			InstallTracking.a(this);
		}

		com.adjust.sdk.g config;
		String environment;
		// Debug builds report to the "sandbox" environment and all others to "production".
		if (hasFileLogging) {
			environment = "sandbox";
		}
		else {
			environment = "production";
		}
		String adjustToken = instance.getString(R.string.adjust_token);
		config = new com.adjust.sdk.g(this, adjustToken, environment);
		config.e = s.WARN;
		com.adjust.sdk.j adjustInstance = com.adjust.sdk.e.a();
		// When adjustInstance.c is already set, only a message is logged and the new config is not
		// applied, so a second onCreate in the same process does not overwrite it.
		if (adjustInstance.c != null) {
			com.adjust.sdk.i.a().e("Adjust already initialized");
		}
		else {
			config.j = adjustInstance.a;
			config.k = adjustInstance.b;
			adjustInstance.c = com.adjust.sdk.a_2.a(config);
		}

		// Maps each of the three raw message sounds to 1.0f before SoundManager loads them.
		HashMap<Integer, Float> soundNames = new HashMap<>();
		soundNames.put(R.raw.send_message_adjusted, 1.0f);
		soundNames.put(R.raw.received_message_adjusted, 1.0f);
		soundNames.put(R.raw.received_out_of_app_message_adjusted, 1.0f);
		SoundManager.getInstance().init(this, soundNames);

		// With zlib SYNC_FLUSH, each flush pushes out all compressed bytes written so far, so a
		// stanza is not held in the compressor.
		XMPPInputOutputStream.setFlushMethod(XMPPInputOutputStream.FlushMethod.SYNC_FLUSH);

		//init Picasso
		Picasso.Builder builder = new Picasso.Builder(this);
		memoryCache = new LruCache(this);
		// memoryCache is kept in a static field so later evictions and clears act on the same
		// cache Picasso uses.
		builder.memoryCache(memoryCache);
		// The Picasso instance is built around memoryCache and shared through getPicasso.
		picasso = builder.build();

		// Opens or creates the "quadera-db" database. The background thread below reuses
		// daoSession, so it has to exist before that thread starts.
		DaoMaster.DaoOpenHelperBase helper = new DaoMaster.DaoOpenHelper(this, "quadera-db");
		DaoMaster master = new DaoMaster(helper.getWritableDatabase());
		daoSession = master.newSession();

		NetworkStateReceiver.register(this);

		ChatUtils.init();

		// Starts XMPPService with action "QuaderaApp". onEnterForeground and checkConnection
		// depend on its instance.
		Intent xmppServiceIntent = new Intent(this, XMPPService.class).setAction("QuaderaApp");
	    startService(xmppServiceIntent);

	    // Registered as both activity callbacks and component callbacks, so AppLifecycleManager
	    // can track foreground state and call this listener.
	    registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance());
	    AppLifecycleManager.addListener(this);
	    registerComponentCallbacks(AppLifecycleManager.getInstance());

		// The Facebook SDK has to be initialized before the callback manager and the token tracker
		// below use it.
		FacebookSdk.sdkInitialize(this);
		AppEventsLogger.activateApp(this);
		callbackManager = new CallbackManagerImpl();


		// A revocation that could not be sent during an earlier run is sent again now.
		if (PreferenceUtils.getBoolean("facebook_not_sent_token_revoked", false)) {
			XMPPService.updateFacebookToken(null, null, true, false);
		}

		// The Facebook SDK starts this tracker when it is constructed. Each access-token change is
		// mirrored to XMPPService and then reported with FacebookTokenUpdatedEvent.
		facebookTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {

				if (newToken != null) {

					AppLogger.debug("QuaderaApp", "FB current token: <hidden>, isExpired=" + newToken.isExpired());

					// First login in this process: tag FbFirstLogin only if no sync date was ever
					// stored, reset the invalidation counter, and send the token.
					if (oldToken == null) {
						if (PreferenceUtils.getString("last_facebook_sync_date", null) == null) {
							Localytics.tagEvent("FbFirstLogin");
						}

						if (PreferenceUtils.getInt("facebook_session_invalidated_counter", 0) > 0) {
							PreferenceUtils.putInt("facebook_session_invalidated_counter", 0);
						}

						XMPPService.updateFacebookToken(newToken.getUserId(), newToken.getToken(), false, false);
					}
					else if (!newToken.getToken().equals(oldToken.getToken())) {
						Localytics.tagEvent("FbTokenChanged");
						XMPPService.updateFacebookToken(newToken.getUserId(), newToken.getToken(), false, false);
					}
				}
				else {
					// A pending retry consumes the flag silently. Otherwise the invalidation is
					// tagged, the counter is set to 1 and FacebookTokenInvalidatedEvent is posted.
					if (isFacebookRetryPending()) {
						setFacebookRetryPending(false);
					}
					else {
						Localytics.tagEvent("FbTokenInvalidated");
						AppLogger.debug("QuaderaApp", "FB token invalidated");
						PreferenceUtils.putInt("facebook_session_invalidated_counter", 1);
						App.getEventBus().post(new FacebookTokenInvalidatedEvent());
					}

					AppLogger.debug("QuaderaApp", "FB current token: NULL");

					// A revocation is sent only when a token existed before; a change from null to
					// null sends nothing.
					if (oldToken != null) {
						XMPPService.updateFacebookToken(null, null, true, false);
					}
				}

				if (oldToken != null) {
					AppLogger.debug("QuaderaApp", "FB old token: <hidden>, isExpired=" + oldToken.isExpired());
				} else {
					AppLogger.debug("QuaderaApp", "FB old token: NULL");
				}

				App.getEventBus().post(new FacebookTokenUpdatedEvent());
			}
		};

	    // Slow startup work runs off the main thread: the HTTP cache, the contact load, one-time
	    // upgrade fixes, a contact refresh, reposting persisted data as sticky events, and the
	    // contacts observer.
	    new Thread(
	    	new Runnable() {

	    		@Override
				public void run() {
	    	        try {
	    	            File httpCacheDir = new File(getCacheDir(), "http");
	    	            // 10 * 1024 * 1024 = 10485760 bytes for the HTTP response cache.
	    	            long httpCacheSize = 10 * 1024 * 1024; // 10 MB
	    	            HttpResponseCache.install(httpCacheDir, httpCacheSize);
	    	        } catch (IOException e) {
	    	            reportException(e);
	    	        }

	    			// on background thread
		    		loadContactsFromDisk();
		    		// Upgrade fixes apply only to registered users, meaning a non-empty
		    		// registration_jid.
		    		if (!TextUtils.isEmpty(PreferenceUtils.getString("registration_jid", null))) {
			    		String appVersionName = PreferenceUtils.getString("last_app_version_name", null);
			    		// No stored version name means no earlier run of this code has recorded
			    		// one. Image links are then checked against local files and vCard
			    		// timestamps are cleared to "" to force a refresh of contact details.
			    		if (appVersionName == null) {
				    		// forced contact details refresh
				    		ConcurrentHashMap<String,Contact> contacts = getContacts();
				    		LazyList<ChatEntry> chatListEntries = daoSession.chatEntryDao.queryBuilder().orderDesc(ChatEntryDao.Properties.SortKey).build().listLazy();
				    		for (Contact contact: contacts.values()) {
				                String jid2ImageLinkOrNull = AvatarUtils.getImageLink(contact.getJid());
				                File f;
				                if (jid2ImageLinkOrNull != null) {
				                	try {
				                		f = new File(new URI(jid2ImageLinkOrNull));
				                	} catch (Exception e) {
				                		e.printStackTrace();
				                		f = null;
				                	}
				                }
				                else {
				                	f = null;
				                }
				                if (f != null && f.exists())
				                    contact.setImageLink(jid2ImageLinkOrNull);
				                else
				                    contact.setImageLink(null);
				    			contact.setVCardTimeStamp("");
		    					saveContact(contact, false);
				    		}
				    		for(ChatEntry entry: chatListEntries) {
				    			Contact contact = null;
				    			String jid = entry.contactId;
				    			// Only user JIDs are looked up as contacts. Group entries keep the
				    			// raw link from AvatarUtils without a file-existence check.
				    			if(ChatUtils.isUserJid(jid)) {
				    				contact = getContact(jid);
				    			}
				    			String jid2ImageLinkOrNull = AvatarUtils.getImageLink(entry.contactId);
				    			if(contact != null) {
					                File f;
					                if (jid2ImageLinkOrNull != null) {
					                	try {
					                		f = new File(new URI(jid2ImageLinkOrNull));
					                	} catch (Exception e) {
					                		e.printStackTrace();
					                		f = null;
					                	}
					                }
					                else {
					                	f = null;
					                }
					                if (f != null && f.exists())
					                	entry.imageUrl = Uri.fromFile(f).toString();
					                else
					                	entry.imageUrl = null;
				    			}
				    			else {
				    				entry.imageUrl = jid2ImageLinkOrNull;
				    			}
				    			// Each entry is written in its own transaction as the lazy list is
				    			// iterated.
				    			daoSession.chatEntryDao.updateInTx(entry);
				    		}
			    		}
						// A missing version code, where the default -1 comes back, marks every
						// contact's vCard timestamp as "-1".
						if (PreferenceUtils.getInt("last_app_version_code", -1) == -1) {
							ConcurrentHashMap<String,Contact> contacts = getContacts();
							for (Contact contact: contacts.values()) {
								contact.setVCardTimeStamp("-1");
								saveContact(contact, false);
							}
						}
		    		}
		    		// The version markers are written after the checks above, whether or not the
		    		// user is registered, so the upgrade fixes run only once.
		    		PreferenceUtils.putString("last_app_version_name", AppVersionUtils.getVersionName(App.this));
			    	PreferenceUtils.putInt("last_app_version_code", AppVersionUtils.getVersionCode(App.this));
		    		ChatUtils.refreshContacts(false);

		    		// Sticky posts let subscribers that register later still receive these loaded
		    		// values. Every loader returns a non-null default on failure.
		    		eventBus.postSticky(new LookupKeysToPhoneNumbers(loadLookupKeysToPhoneNumbers()));
		    		eventBus.postSticky(new PhoneNumberOccurrencesMap(loadPhoneNumberOccurrencesMap()));
		    		eventBus.postSticky(new LookupKeysToJids(loadLookupKeysToJids()));
		    		eventBus.postSticky(loadPoints());
		    		eventBus.postSticky(loadPrizeDrawStatus());
		    		eventBus.postSticky(loadTiersConfig());
		    		eventBus.postSticky(loadStaticValues());

		    		// The observer is registered last, after contacts and lookup data are loaded,
		    		// so it only reacts to address-book changes made after startup.
		    		instance.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactsObserver());
	    	    }
		    }
		).start();
    }

	/**
	 * A subscriber method for NoSubscriberEvent, which EventBus posts when an event has no other
	 * subscriber. The body ignores it.
	 */
	public void onEvent(NoSubscriberEvent event) {

	}

}
