/*
 * Lists chat entries in a RecyclerView and keeps that list current. onCreateView builds the
 * adapter and registers on the event bus, each refresh queries the DAO again lazily and hands the
 * list to the adapter, and onDestroyView unregisters, closes the last list and drops the adapter.
 * refresh does nothing while adapter is null, so events or resumes outside the view's life are
 * ignored. Each refresh also recounts the chats with unread messages and, only when Home hosts the
 * fragment, sends that count to badge 0.
 */
package com.quadera.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadera.android.App;
import com.quadera.android.activity.Chat;
import com.quadera.android.activity.Home;
import com.quadera.android.adapter.ChatListAdapter;
import com.quadera.android.dao.ChatEntry;
import com.quadera.android.dao.ChatEntryDao;
import com.quadera.android.event.ChatItemsDeletedEvent;
import com.quadera.android.event.MessagesFromArchiveReceivedEvent;
import com.quadera.android.event.MessagesReceivedEvent;
import com.quadera.android.event.MessagesSentEvent;
import com.quadera.android.event.VCardUpdatedEvent;
import com.quadera.android.lite.R;
import com.quadera.android.util.AvatarImageUtils;

import de.greenrobot.dao.query.LazyList;

/**
 * The chats tab: the chat entries from the DAO, newest first. A tap opens the chat; the number of
 * chats with unread messages goes to the tab's badge. It reloads when messages arrive or a
 * contact's vCard changes.
 */
public class ChatsFragment extends RefreshableFragment implements View.OnClickListener {

    private ChatListAdapter adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        RecyclerView chatList = (RecyclerView) view.findViewById(R.id.chatList);
        chatList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with no chats; refresh supplies the first list. This fragment is the
        // click listener, and onClick expects each clicked view's tag to be its ChatEntry.
        adapter = new ChatListAdapter(getActivity(), this, null);
        chatList.setAdapter(adapter);
        emptyView = view.findViewById(R.id.chatListEmpty);
        // Registering before the first refresh means no event posted after view creation is
        // missed; onDestroyView unregisters to match.
        App.getEventBus().register(this);
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        App.getEventBus().unregister(this);
        // Closes the cursor of the last list.
        adapter.setChats(null, 0);
        ChatListAdapter.releaseAds();
        // With the adapter null, later refresh calls return at once until the view is created
        // again.
        adapter = null;
        super.onDestroyView();
    }

    /**
     * Unread counts change while a chat is open, so coming back reloads.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Every bus event that can change entries, order or unread counts reloads the whole list;
     * onEventMainThread runs the reload on the UI thread, which the view updates require.
     */
    public void onEventMainThread(MessagesReceivedEvent event) {
        refresh();
    }

    public void onEventMainThread(MessagesSentEvent event) {
        refresh();
    }

    public void onEventMainThread(MessagesFromArchiveReceivedEvent event) {
        refresh();
    }

    public void onEventMainThread(ChatItemsDeletedEvent event) {
        refresh();
    }

    /** A contact's new vCard: its chat entry takes the contact's picture and colour. */
    public void onEventMainThread(VCardUpdatedEvent event) {
        AvatarImageUtils.updateChatEntry(App.getContact(event.jid));
        refresh();
    }

    @Override
    public void refresh() {
        if (adapter == null) {
            return;
        }
        // listLazy loads rows on access over an open cursor, which is why the previous list goes
        // back through setChats and the last one is closed in onDestroyView; SortKey descending
        // puts the newest chat first.
        LazyList<ChatEntry> chats = App.getDaoSession().chatEntryDao.queryBuilder()
                .orderDesc(ChatEntryDao.Properties.SortKey).build().listLazy();
        adapter.setChats(chats, 0);
        emptyView.setVisibility(chats.size() == 0 ? View.VISIBLE : View.GONE);
        // Chats are counted, not messages: entries with unread counts 3, 0 and 1 give unreadChats
        // = 2. Iterating the lazy list loads every entry.
        int unreadChats = 0;
        for (ChatEntry entry : chats) {
            if (entry.unreadCount > 0) {
                unreadChats++;
            }
        }
        // Only Home has a badge; under any other host the count is dropped.
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).updateBadge(0, unreadChats);
        }
    }

    @Override
    public void onClick(View v) {
        ChatEntry entry = (ChatEntry) v.getTag();
        // The chat is opened by the entry's contactId, passed as the "contact" extra.
        startActivity(new Intent(getActivity(), Chat.class).putExtra("contact", entry.contactId));
    }
}
