/*
 * Holds what the app knows about one JID and derives what it shows. getName picks the label
 * through a fallback chain; group membership lives in two maps kept in step by addParticipants and
 * updateParticipants; isVCardOutdated turns the stored timestamp string into a reload decision.
 * Instances are serialized, so field changes affect files already saved.
 */
package com.quadera.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.quadera.android.lite.R;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PreferenceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user, group or channel the app knows, stored by App as one serialized file per JID. Hidden
 * contacts are not among the user's contacts (e.g. strangers of a group chat); inactive ones no
 * longer have an account or membership.
 */
public class Contact implements Serializable {

    /**
     * Fixed so contacts saved earlier still deserialize; changing it makes those files unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Final, because the JID identifies the contact and its stored file.
     */
    private final String jid;
    private String firstName;
    private String groupName;
    private boolean groupContact;
    /**
     * New contacts start active until set otherwise.
     */
    private boolean active = true;
    private boolean hidden;
    private boolean blocked;
    private boolean facebookContact;
    private String avatarBackgroundHtmlColor;
    private String imageLink;
    private String vCardTimeStamp;
    private String groupMembersTimestamp;
    private String messageInputState;
    private String quaderaPhoneNumberNormalized;
    private String phoneLookupKey;
    private String phoneLookupUri;
    private ArrayList<ContactDetail> contactDetailsPhoneNumbers;
    private ArrayList<ContactDetail> contactDetailsEmails;
    /** Group members: JID to role (owner, admin or member) and JID to display name. */
    private final HashMap<String, String> participantRoles = new HashMap<>();
    /**
     * Updated in step with participantRoles by every method here.
     */
    private final HashMap<String, String> participantNames = new HashMap<>();

    public Contact(String jid, String name) {
        this.jid = jid;
        // groupContact stays false, though isGroupContact can still be true from the JID.
        this.firstName = name;
    }

    /**
     * A group contact with its group name and avatar image link (may be null).
     */
    public Contact(String jid, String groupName, String imageLink) {
        // firstName stays null here, so a group without a name falls back to the phone number,
        // then the JID's local part.
        this.jid = jid;
        this.groupName = groupName;
        this.imageLink = imageLink;
        this.groupContact = true;
    }

    public String getJid() {
        return jid;
    }

    /**
     * The group name for groups and for other users not in the phone book (their vCard nickname),
     * else the first name; then the phone number, then the JID's local part.
     */
    public String getName() {
        // A contact counts as nickname-only when it has no phone-book lookup key and is not the
        // user's own JID.
        boolean nickname = TextUtils.isEmpty(phoneLookupKey) && !TextUtils.equals(jid, PreferenceUtils.getOwnJid());
        // E.g. a stranger with groupName "Bob" and firstName "Robert" shows "Bob"; once in the
        // phone book it shows "Robert".
        String name = (isGroupContact() || nickname) && !TextUtils.isEmpty(groupName) ? groupName : firstName;
        if (TextUtils.isEmpty(name)) {
            // E.g. jid "12345@host" with no name or number gives "12345"; a null JID gives "".
            name = !TextUtils.isEmpty(quaderaPhoneNumberNormalized) ? quaderaPhoneNumberNormalized
                    : jid == null ? "" : jid.split("@")[0];
        }
        return name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isGroupContact() {
        // True for contacts made with the group constructor, or whenever ChatUtils.isGroupJid
        // accepts the JID.
        return groupContact || ChatUtils.isGroupJid(jid);
    }

    /**
     * Adds the members of a group: only owners, admins and members are kept; the own JID is
     * named "you".
     */
    public void addParticipants(Context context, HashMap<String, String> jid2Role, HashMap<String, String> jid2Name) {
        String ownJid = PreferenceUtils.getOwnJid();
        for (Map.Entry<String, String> e : jid2Role.entrySet()) {
            String member = e.getKey();
            String role = e.getValue();
            // Any other role string removes the member, so one call can both add and drop members;
            // e.g. {a: "admin", b: "none"} keeps a and removes b.
            if ("owner".equals(role) || "admin".equals(role) || "member".equals(role)) {
                participantRoles.put(member, role);
                // A null jid2Name, or a member missing from it, stores a null name.
                String name = jid2Name == null ? null : jid2Name.get(member);
                participantNames.put(member, member.equals(ownJid) ? context.getString(R.string.group_members_you) : name);
            } else {
                participantRoles.remove(member);
                participantNames.remove(member);
            }
        }
    }

    /**
     * Replaces the members by the given full list (same rules as addParticipants).
     */
    public void updateParticipants(Context context, HashMap<String, String> jid2Role, HashMap<String, String> jid2Name) {
        // Clearing first drops members absent from the new list, which addParticipants alone would
        // keep.
        participantRoles.clear();
        participantNames.clear();
        addParticipants(context, jid2Role, jid2Name);
    }

    /** The members' names by JID (the own JID named "you"). */
    public Map<String, String> getParticipantNames() {
        // Returns the field itself, not a copy, so callers see later updates and their changes
        // alter this contact.
        return participantNames;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setIsHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isFacebookContact() {
        return facebookContact;
    }

    public String getAvatarBackgroundHtmlColor() {
        return avatarBackgroundHtmlColor;
    }

    public void setAvatarBackgroundHtmlColor(String avatarBackgroundHtmlColor) {
        this.avatarBackgroundHtmlColor = avatarBackgroundHtmlColor;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /** "" when cleared, "-1" marks contacts whose vCard is to be fetched again. */
    public void setVCardTimeStamp(String vCardTimeStamp) {
        this.vCardTimeStamp = vCardTimeStamp;
    }

    /** The vCard was never loaded, is marked "-1" for a reload, or was loaded over a day ago. */
    public boolean isVCardOutdated() {
        try {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; a timestamp from two hours ago differs by
            // 7,200,000 and counts as current, while "-1" makes the difference exceed a day.
            return System.currentTimeMillis() - Long.parseLong(vCardTimeStamp) > 24 * 60 * 60 * 1000L;
        } catch (NumberFormatException e) {
            // null and "" fail to parse and land here, counting as outdated.
            return true;
        }
    }

    public void setGroupMembersTimestamp(String groupMembersTimestamp) {
        this.groupMembersTimestamp = groupMembersTimestamp;
    }

    /** The unsent draft of the chat. */
    public String getMessageInputState() {
        return messageInputState;
    }

    public void setMessageInputState(String messageInputState) {
        this.messageInputState = messageInputState;
    }

    public String getQuaderaPhoneNumberNormalized() {
        return quaderaPhoneNumberNormalized;
    }

    public void setQuaderaPhoneNumberNormalized(String quaderaPhoneNumberNormalized) {
        this.quaderaPhoneNumberNormalized = quaderaPhoneNumberNormalized;
    }

    /** ContactsContract lookup key of the phone-book contact. */
    public String getPhoneLookupKey() {
        return phoneLookupKey;
    }

    public void setPhoneLookupKey(String phoneLookupKey) {
        this.phoneLookupKey = phoneLookupKey;
    }

    public String getPhoneLookupUri() {
        return phoneLookupUri;
    }

    public void setPhoneLookupUri(String phoneLookupUri) {
        this.phoneLookupUri = phoneLookupUri;
    }

    public ArrayList<ContactDetail> getContactDetailsPhoneNumbers() {
        return contactDetailsPhoneNumbers;
    }

    public void setContactDetailsPhoneNumbers(ArrayList<ContactDetail> contactDetailsPhoneNumbers) {
        this.contactDetailsPhoneNumbers = contactDetailsPhoneNumbers;
    }

    public ArrayList<ContactDetail> getContactDetailsEmails() {
        return contactDetailsEmails;
    }

    public void setContactDetailsEmails(ArrayList<ContactDetail> contactDetailsEmails) {
        this.contactDetailsEmails = contactDetailsEmails;
    }
}
