/*
 * Exercises App's contact store rules and the per-JID files it writes in the app's private
 * "Contacts" directory. Group contacts are created only for some roles, hidden contacts come from
 * chat items, vCards create only the own contact, and contacts are deactivated and hidden in bulk.
 * setUp waits for App's start thread and stores OWN as the registration JID, which the store
 * compares against to recognise the own contact. Events collects what the store posts on the bus,
 * so tests can check which events fired.
 */
package com.quadera.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadera.android.App;
import com.quadera.android.dao.ChatItem;
import com.quadera.android.event.ContactHiddenEvent;
import com.quadera.android.event.VCardUpdatedEvent;
import com.quadera.android.model.Contact;
import com.quadera.android.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact store's rules in App: group contacts, hidden contacts, vCards of the own JID,
 * deactivating and hiding.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {

    private static final String OWN = "me@localhost";
    private static final String GROUP = "team@conference.localhost";

    /** Collects the events the store posts. */
    public static class Events {
        /**
         * Handlers add under the instance lock, and tests read inside synchronized(events), since
         * posts may arrive from another thread.
         */
        final List<Object> received = new ArrayList<>();

        public synchronized void onEvent(VCardUpdatedEvent event) {
            received.add(event);
        }

        public synchronized void onEvent(ContactHiddenEvent event) {
            received.add(event);
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // Waits for App's start thread, so its reload does not run against this test's saves.
        AppStartTest.awaitStartThread(1);
        PreferenceUtils.putString("registration_jid", OWN);
        App.getEventBus().register(events);
    }

    @After
    public void tearDown() {
        App.getEventBus().unregister(events);
    }

    /**
     * A one-entry role map that gives the bob JID the role passed in.
     */
    private static HashMap<String, String> roles(String role) {
        HashMap<String, String> roles = new HashMap<>();
        roles.put("bob@localhost", role);
        return roles;
    }

    private static File fileOf(String jid) {
        // The store keeps one file per JID in the private "Contacts" directory, so exists() shows
        // whether a contact was persisted.
        return new File(RuntimeEnvironment.getApplication().getDir("Contacts", Context.MODE_PRIVATE), jid);
    }

    @Test
    public void groupContactIsCreatedOnlyForMemberOrOwner() {
        HashMap<String, String> names = new HashMap<>();
        names.put("bob@localhost", "Bob");
        // With role "none" nothing is created, kept in memory or written to a file.
        assertNull(App.createOrUpdateGroupContact(GROUP, "Team", roles("none"), names));
        assertNull(App.getContact(GROUP));
        assertFalse(fileOf(GROUP).exists());

        // Role "member" creates an active, visible group contact and writes its file.
        Contact group = App.createOrUpdateGroupContact(GROUP, "Team", roles("member"), names);
        assertNotNull(group);
        assertTrue(group.isActive());
        assertFalse(group.isHidden());
        assertTrue(fileOf(GROUP).exists());

        // an existing group contact is updated and made visible whatever the roles
        group.setIsHidden(true);
        App.saveContact(group);
        // Role "none" again, but the contact now exists, so the update path runs: the name changes
        // and the contact is unhidden.
        Contact again = App.createOrUpdateGroupContact(GROUP, "Team 2", roles("none"), names);
        assertNotNull(again);
        assertFalse(again.isHidden());
    }

    @Test
    public void hiddenGroupContactsForChatAndParticipant() {
        ChatItem item = new ChatItem();
        item.jid = OWN;
        item.name = "Me";
        item.participantJid = "pat@localhost";
        item.participantName = "Pat";
        // Creates one hidden contact for the item's jid and one for its participant: two in all,
        // since neither exists yet.
        ArrayList<Contact> created = App.createHiddenGroupContacts(item);
        assertEquals(2, created.size());
        Contact own = App.getContact(OWN);
        assertTrue(own.isHidden());
        assertFalse("own JID is inactive", own.isActive());
        Contact pat = App.getContact("pat@localhost");
        assertTrue(pat.isHidden());
        // The participant stays active; only the own JID is made inactive.
        assertTrue(pat.isActive());
        // existing contacts are left alone
        assertEquals(0, App.createHiddenGroupContacts(item).size());
    }

    @Test
    public void vCardCreatesOnlyTheOwnContact() {
        VCard vCard = new VCard();
        vCard.setNickName("Myself");
        // Not the own JID and not an existing contact, so the vCard is ignored and no contact
        // appears.
        App.updateContactFromVCard("stranger@localhost", vCard, "5");
        assertNull(App.getContact("stranger@localhost"));

        // For OWN, a hidden, inactive contact is created from the vCard and written to its file.
        App.updateContactFromVCard(OWN, vCard, "5");
        Contact own = App.getContact(OWN);
        assertNotNull(own);
        assertTrue(own.isHidden());
        assertFalse(own.isActive());
        assertTrue(fileOf(OWN).exists());
        synchronized (events) {
            // The last event received must be the VCardUpdatedEvent for the own JID.
            assertEquals(OWN, ((VCardUpdatedEvent) events.received.get(events.received.size() - 1)).jid);
        }
    }

    @Test
    public void deactivateTouchesUsersOnlyAndHideFiresEvents() {
        Contact user = new Contact("carol@localhost", "Carol");
        user.setActive(true);
        App.saveContact(user);
        Contact dave = new Contact("dave@localhost", "Dave");
        dave.setActive(true);
        App.saveContact(dave);
        Contact group = new Contact(GROUP, "Team", null);
        group.setActive(true);
        App.saveContact(group);

        // The list mixes a user, a group, an empty string and an unknown JID. Only the user
        // becomes inactive, the group stays active, and the other two pass without failing.
        App.deactivateContacts(Arrays.asList("carol@localhost", GROUP, "", "nobody@localhost"));
        assertFalse(App.getContact("carol@localhost").isActive());
        assertTrue(App.getContact(GROUP).isActive());

        // Every stored contact missing from the list is hidden, groups included; the listed user
        // stays visible.
        App.hideContactsNotIn(new LinkedList<>(Arrays.asList("carol@localhost")));
        assertFalse(App.getContact("carol@localhost").isHidden());
        assertTrue(App.getContact("dave@localhost").isHidden());
        assertTrue(App.getContact(GROUP).isHidden());
        synchronized (events) {
            int hidden = 0;
            for (Object event : events.received)
                if (event instanceof ContactHiddenEvent)
                    hidden++;
            // The test only asks for at least two (dave and the group), since other stored
            // contacts may be hidden by the same call.
            assertTrue(hidden >= 2);
        }
    }
}
