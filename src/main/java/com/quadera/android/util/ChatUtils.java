/*
 * Classifies JIDs, turns phone-book numbers into msisdns and JIDs, and keeps App's contacts cache
 * and contact list in step with the phone book. refreshContacts and syncContacts start the work on
 * background threads. sync reads the phone book through readPhoneBook, checks each number against
 * the server, then saves, hides and posts the results. enterChat records the lookup key of the
 * shown contact in detailsKey, which a forced refresh later reads to post that contact again. sync
 * is synchronized, so full syncs never overlap.
 */
package com.quadera.android.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.quadera.android.App;
import com.quadera.android.event.ContactsChangedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.ContactDetail;
import com.quadera.android.model.result.LookupKeysToJids;
import com.quadera.android.model.result.LookupKeysToPhoneNumbers;
import com.quadera.android.model.result.PhoneContactDetailsList;
import com.quadera.android.model.result.PhoneNumberOccurrencesMap;
import com.quadera.android.xmpp.XMPPService;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JID kinds, phone numbers and the phone book. A user's JID is {msisdn}@{domain}, groups are
 * rooms of the "conference." component and channels are rooms named "channel...". Contacts sync
 * reads the phone book (ContactsContract) into App's contacts cache (keyed by lookup key) and
 * looks each number up on the server: a JID with a vCard is a user and becomes a visible contact.
 * A visible contact's vCard is loaded again once outdated (Contact.isVCardOutdated).
 */
public final class ChatUtils {

    /** Lookup key of the phone-book contact whose details were shown last. */
    private static volatile String detailsKey;

    private ChatUtils() {
    }

    public static void init() {
        // Smack's default reply timeout, 15 seconds in milliseconds, is read when a connection is
        // built, so this must run before connecting.
        SmackConfiguration.setDefaultReplyTimeout(15000);
    }

    public static boolean isGroupJid(String jid) {
        // Only the domain decides: any JID whose domain starts with "conference." is a group, so
        // channels count as groups too. A null or empty JID gives false before any parsing.
        return !TextUtils.isEmpty(jid) && XmppStringUtils.parseDomain(jid).startsWith("conference.");
    }

    public static boolean isGroup(String jid) {
        return isGroupJid(jid);
    }

    public static boolean isChannel(String jid) {
        // The group check runs first, so a user JID whose local part starts with "channel" is not
        // a channel.
        return isGroupJid(jid) && XmppStringUtils.parseLocalpart(jid).startsWith("channel");
    }

    /** Official chats are the channels. */
    public static boolean isOfficialId(String id) {
        return isChannel(id);
    }

    public static boolean isUserJid(String jid) {
        // There must be at least one character before the '@' and the domain must not be a group
        // domain, so "@d" and bare domains are rejected.
        return !TextUtils.isEmpty(jid) && jid.indexOf('@') > 0 && !isGroupJid(jid);
    }

    public static boolean isUserId(String id) {
        return isUserJid(id);
    }

    public static void sortContacts(List<Contact> contacts) {
        // Sorts the list in place, ignoring case; every contact needs a non-null name or the
        // comparator throws.
        contacts.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
    }

    /** Country of the device locale in lower case, "gb" without one. */
    public static String getLocaleCode(Context context) {
        // Uses the first locale of the configuration's list, which is the user's top preference.
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return TextUtils.isEmpty(country) ? "gb" : country.toLowerCase(Locale.ENGLISH);
    }

    /**
     * International digits without "+": "+" and "00" prefixes are dropped; a national number (one
     * leading 0) gets the dialling code of the registration country in place of the 0.
     */
    public static String toMsisdn(String phone) {
        // Every non-digit is stripped, so "+1 555-0100" gives "15550100". A null phone gives "".
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        // A number written with "+" is already international, so its digits are returned as they
        // stand.
        if (phone == null || phone.trim().startsWith("+")) {
            return digits;
        }
        // "0049 30 1234" loses its "00" and gives "49301234". A number with no leading 0 is
        // returned unchanged, because replaceFirst finds nothing to remove. Empty digits also end
        // here and give "".
        if (digits.startsWith("00") || !digits.startsWith("0")) {
            return digits.replaceFirst("^00", "");
        }
        // Only a number with a single leading 0 reaches this point. Each registration_countries
        // entry is split on '|', field 1 is matched against the stored country ignoring case, and
        // field 2 replaces the 0. For example, "0123" with a matching entry whose field 2 is C
        // gives C followed by "123".
        String country = PreferenceUtils.getString("registration_prize_country", "");
        for (String entry : App.getInstance().getResources().getStringArray(R.array.registration_countries)) {
            String[] parts = entry.split("\\|");
            if (parts[1].equalsIgnoreCase(country)) {
                return parts[2] + digits.substring(1);
            }
        }
        // When no entry matches, or no country is stored, the digits keep their leading 0.
        return digits;
    }

    static String toJid(String msisdn) {
        // The domain comes from preferences and is "localhost" when none is stored, so msisdn m
        // gives m@localhost.
        return msisdn + "@" + PreferenceUtils.getString("xmpp_domain", "localhost");
    }

    /**
     * Rereads the phone book off the UI thread; force (an address-book change) also looks its
     * numbers up on the server and posts the reread contact that the details screen shows as a
     * retained event (PhoneContactDetails drops it on delivery). It is posted and dropped on the
     * main thread, so only a screen that is there takes it, never one opened later.
     */
    public static void refreshContacts(final boolean force) {
        // The phone-book query and the server lookups block, so the work never runs on the
        // caller's thread.
        new Thread(() -> {
            // Without a connection, even a forced refresh only rereads the phone book into
            // throwaway maps; the server lookup waits for a later sync.
            if (force && XMPPService.isConnected()) {
                sync();
            } else {
                readPhoneBook(new HashMap<String, Set<String>>(), new HashMap<String, Integer>());
            }
            // The cache was just replaced by the reread book, so this is the fresh contact. It is
            // null when the key is no longer in the phone book, and then nothing is posted.
            Contact shown = force && detailsKey != null ? App.getContactsCache().get(detailsKey) : null;
            if (shown != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    App.getEventBus().postSticky(shown);
                    App.getEventBus().removeStickyEvent(shown);
                });
            }
        }).start();
    }

    /** The full sync on the service's worker thread (a new thread without the service). */
    public static void syncContacts(XMPPService.XmppBinder binder, boolean force) {
        // The service's worker runs the sync in turn with its other jobs. Without a running
        // service a plain thread is used, and sync's lock still keeps runs apart.
        XMPPService service = XMPPService.getInstance();
        if (service != null) {
            service.execute(ChatUtils::sync);
        } else {
            new Thread(ChatUtils::sync).start();
        }
    }

    /**
     * Users found in the phone book are saved visible and active (phone-book name, number and
     * lookup key); other contacts not in a chat or group are hidden. The lookup maps are saved and
     * posted, then ContactsChangedEvent.
     */
    static synchronized void sync() {
        HashMap<String, Set<String>> keysToNumbers = new HashMap<>();
        HashMap<String, Integer> occurrences = new HashMap<>();
        // readPhoneBook fills both maps for the same keys it puts into the returned book.
        ConcurrentHashMap<String, Contact> book = readPhoneBook(keysToNumbers, occurrences);
        HashMap<String, String> keysToJids = new HashMap<>();
        XMPPService service = XMPPService.getInstance();
        // Collects the JIDs that must stay visible; hideContactsNotIn hides every other contact at
        // the end.
        LinkedList<String> keep = new LinkedList<>();
        for (String key : keysToNumbers.keySet()) {
            // The numbers of one key are tried in set order, and the first that resolves to a user
            // wins because of the break, so a phone-book contact with several numbers maps to one
            // JID.
            for (String msisdn : keysToNumbers.get(key)) {
                String jid = toJid(msisdn);
                Contact contact = App.getContact(jid);
                // By precedence, the vCard is skipped (null) when the contact is already visible,
                // active and fresh, or when there is no connected service. Otherwise loadVCard
                // fetches it from the server and blocks. So only unknown, hidden, inactive or
                // outdated numbers are looked up.
                VCard vCard = contact != null && !contact.isHidden() && contact.isActive() && !contact.isVCardOutdated() || service == null
                        || !XMPPService.isConnected() ? null : service.loadVCard(jid);
                // A number is a user when the server returned a vCard for it or when it is already
                // a visible contact. The own JID is never added as a contact.
                if ((vCard != null || contact != null && !contact.isHidden()) && !jid.equals(PreferenceUtils.getOwnJid())) {
                    if (contact == null) {
                        contact = new Contact(jid, null);
                    }
                    // book.get(key) finds a contact here because readPhoneBook put every key of
                    // keysToNumbers into the book. The phone-book name overwrites the first name.
                    contact.setFirstName(book.get(key).getName());
                    contact.setQuaderaPhoneNumberNormalized("+" + msisdn);
                    contact.setPhoneLookupKey(key);
                    contact.setPhoneLookupUri(book.get(key).getPhoneLookupUri());
                    contact.setIsHidden(false);
                    contact.setActive(true);
                    App.saveContact(contact);
                    App.updateContactFromVCard(jid, vCard, String.valueOf(System.currentTimeMillis()));
                    keysToJids.put(key, jid);
                    keep.add(jid);
                    break;
                }
            }
        }
        // Group contacts and contacts that are already hidden go into the kept list as well, so
        // only visible user contacts missing from the phone book are hidden.
        for (Contact c : App.getContacts().values()) {
            if (c.isGroupContact() || c.isHidden()) {
                keep.add(c.getJid());
            }
        }
        App.hideContactsNotIn(keep);
        // The maps are saved for later starts and posted sticky for screens that subscribe later.
        // ContactsChangedEvent goes last, so its handlers find the new maps already posted.
        App.saveLookupKeysToPhoneNumbers(keysToNumbers);
        App.savePhoneNumberOccurrencesMap(occurrences);
        App.saveLookupKeysToJids(keysToJids);
        App.getEventBus().postSticky(new LookupKeysToPhoneNumbers(keysToNumbers));
        App.getEventBus().postSticky(new PhoneNumberOccurrencesMap(occurrences));
        App.getEventBus().postSticky(new LookupKeysToJids(keysToJids));
        App.getEventBus().post(new ContactsChangedEvent());
    }

    /**
     * The phone-book contacts with a number, by lookup key, also set as App's contacts cache;
     * fills lookup key to msisdns and msisdn to the number of contacts holding it.
     */
    static ConcurrentHashMap<String, Contact> readPhoneBook(HashMap<String, Set<String>> keysToNumbers,
            HashMap<String, Integer> occurrences) {
        // Keys are lookup keys. On a miss, get scans all values for a matching phoneLookupUri,
        // which takes time in proportion to the number of contacts, and returns null when nothing
        // matches.
        ConcurrentHashMap<String, Contact> book = new ConcurrentHashMap<String, Contact>() {
            // also by the contact URI that PhoneContactDetails keeps after an edit
            @Override
            public Contact get(Object key) {
                Contact contact = super.get(key);
                return contact != null ? contact : values().stream()
                        .filter(c -> key.equals(c.getPhoneLookupUri())).findFirst().orElse(null);
            }
        };
        App app = App.getInstance();
        // Without READ_CONTACTS the cursor is null, the loop is skipped and an empty book still
        // replaces the cache. The order of the projection fixes the column indexes 0 to 3 used
        // below.
        Cursor c = !PermissionUtils.hasPermission(app, Manifest.permission.READ_CONTACTS) ? null
                : app.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.LOOKUP_KEY,
                        Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID}, null, null, null);
        while (c != null && c.moveToNext()) {
            String key = c.getString(0);
            String msisdn = toMsisdn(c.getString(2));
            // Rows without a lookup key, or whose number has no digits, are dropped.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(msisdn)) {
                continue;
            }
            // The first row of a key creates its contact, so the contact's name, JID and stored
            // number all come from that row; later rows only add numbers to the set.
            if (!keysToNumbers.containsKey(key)) {
                keysToNumbers.put(key, new HashSet<String>());
                Contact contact = new Contact(toJid(msisdn), c.getString(1));
                contact.setPhoneLookupKey(key);
                contact.setPhoneLookupUri(ContactsContract.Contacts.getLookupUri(c.getLong(3), key).toString());
                contact.setQuaderaPhoneNumberNormalized("+" + msisdn);
                book.put(key, contact);
            }
            // Set.add returns false for a number repeated within one contact, so occurrences
            // counts contacts per number. If contact A holds a number twice and contact B holds it
            // once, the count is 2.
            if (keysToNumbers.get(key).add(msisdn)) {
                occurrences.put(msisdn, occurrences.containsKey(msisdn) ? occurrences.get(msisdn) + 1 : 1);
            }
        }
        if (c != null) {
            c.close();
        }
        App.setContactsCache(book);
        return book;
    }

    /**
     * Posts the numbers and emails of the phone-book contact as PhoneContactDetailsList; its key
     * is the one the details screen shows.
     */
    public static void enterChat(final Context context, final String lookupKey) {
        // detailsKey is set before the thread starts, so a forced refresh right after this call
        // already sees the new key.
        detailsKey = lookupKey;
        // Both queries run off the caller's thread, and the list is posted sticky so a screen that
        // subscribes after the post still receives it.
        new Thread(() -> App.getEventBus().postSticky(new PhoneContactDetailsList(
                details(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.TYPE, lookupKey),
                details(context, Email.CONTENT_URI, Email.ADDRESS, Email.TYPE, lookupKey)))).start();
    }

    /** After an edit of the phone-book contact: its details again and the phone book reread. */
    public static void refreshChat(Context context, String lookupKey) {
        enterChat(context, lookupKey);
        // With false, only the phone book is reread: there is no server lookup and the shown
        // contact is not posted again.
        refreshContacts(false);
    }

    private static ArrayList<ContactDetail> details(Context context, Uri uri, String value, String type, String key) {
        ArrayList<ContactDetail> result = new ArrayList<>();
        Cursor c = context.getContentResolver().query(uri, new String[]{value, type}, Phone.LOOKUP_KEY + "=?",
                new String[]{String.valueOf(key)}, null);
        while (c != null && c.moveToNext()) {
            // uri is compared by reference, and callers pass the constants themselves, so
            // Phone.CONTENT_URI gives phone type labels and any other uri gives email labels. The
            // "" is the custom label used for custom types.
            result.add(new ContactDetail(c.getString(0), String.valueOf(uri == Phone.CONTENT_URI
                    ? Phone.getTypeLabel(context.getResources(), c.getInt(1), "")
                    : Email.getTypeLabel(context.getResources(), c.getInt(1), ""))));
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Opens the phone book's new-contact screen with the name and, for the user of that name, the
     * number of its JID, so that the next sync finds the user in the phone book.
     */
    public static void addContact(Context context, String name) {
        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name);
        // Every contact with exactly that name and a user JID sets the number, so with several
        // matches the last one iterated wins. A null name adds no number.
        for (Contact c : App.getContacts().values()) {
            if (name != null && name.equals(c.getName()) && isUserId(c.getJid())) {
                // The JID's local part is the msisdn, so adding "+" gives back the international
                // form.
                insert.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + XmppStringUtils.parseLocalpart(c.getJid()));
            }
        }
        context.startActivity(insert);
    }
}
