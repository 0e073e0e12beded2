// Stand-in for the campaigns SDK's campaign store: each user's inbox messages (in memory) with their observers, and the push inbox records.
package com.helpshift.campaigns.storage;

import com.helpshift.campaigns.controllers.CampaignsManager;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.models.InboxMessageData;
import com.helpshift.campaigns.models.StoredInboxMessage;
import com.helpshift.campaigns.observers.CampaignsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampaignStore {
    public static final class Holder {
        public static final CampaignStore instance = new CampaignStore();
    }

    public final InboxStorage inboxStorage = new InboxStorage();
    public final PushInboxStorage pushInboxStorage = new PushInboxStorage();

    /**
     * For tests: delivers an inbox message to the current user, as the campaigns server would.
     * textA is what the engine reads as data type 2, textB as data type 1.
     */
    public static StoredInboxMessage deliverInboxMessageForTest(String messageId, String textA, String textB) {
        StoredInboxMessage message = new StoredInboxMessage(messageId, textA, textB);
        Holder.instance.inboxStorage.addMessage(message, CampaignsManager.Holder.instance.userController.currentUser.identifier);
        return message;
    }

    /** Inbox messages per user, in arrival order; observers hear of each change. */
    public static final class InboxStorage {
        private final Map<String, List<InboxMessage>> messages = new HashMap<>();
        private final List<CampaignsCallback> observers = new CopyOnWriteArrayList<>();

        public void addObserver(CampaignsCallback observer) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void removeObserver(CampaignsCallback observer) {
            observers.remove(observer);
        }

        public void addMessage(InboxMessage message, String userId) {
            synchronized (this) {
                List<InboxMessage> list = messages.get(userId);
                if (list == null) {
                    list = new ArrayList<>();
                    messages.put(userId, list);
                }
                list.add(message);
            }
            for (CampaignsCallback observer : observers) {
                observer.onInboxMessageAdded(message);
            }
        }

        /** A new list of the user's messages, or null when the user has none stored. */
        public synchronized List<InboxMessage> getMessages(String userId) {
            List<InboxMessage> list = messages.get(userId);
            return list != null ? new ArrayList<>(list) : null;
        }

        /** Deletes the message with this id. */
        public void deleteMessage(String messageId) {
            boolean deleted = false;
            synchronized (this) {
                for (List<InboxMessage> list : messages.values()) {
                    for (Iterator<InboxMessage> it = list.iterator(); it.hasNext(); ) {
                        if (messageId.equals(it.next().getIdentifier())) {
                            it.remove();
                            deleted = true;
                        }
                    }
                }
            }
            if (deleted) {
                for (CampaignsCallback observer : observers) {
                    observer.onInboxMessageDeleted(messageId);
                }
            }
        }
    }

    /** Push inbox records per user. */
    public static final class PushInboxStorage {
        private final Map<String, List<InboxMessageData>> messages = new HashMap<>();

        public synchronized void addMessage(InboxMessageData message, String userId) {
            List<InboxMessageData> list = messages.get(userId);
            if (list == null) {
                list = new ArrayList<>();
                messages.put(userId, list);
            }
            list.add(message);
        }

        public synchronized List<InboxMessageData> getMessages(String userId) {
            List<InboxMessageData> list = messages.get(userId);
            return list != null ? new ArrayList<>(list) : new ArrayList<InboxMessageData>();
        }
    }
}
