/*
 * Exposes one event bus API in two forms. One wraps the shared server event bus; the other is a
 * disconnected bus that does nothing, used when the server bus class cannot be loaded. SHARED is
 * chosen once during class initialization, and GLOBAL_TOKEN is then read from it. RealEventBus
 * forwards every call and converts incoming map events into Event objects. Event is a read-only
 * Map view over four fields keyed channel, action, sender and data. DisconnectedEventBus drops
 * published events and answers each subscribe right away with an "unsubscribed" event.
 */
package csdk.starlightmetrics.eventbus;

import androidx.annotation.NonNull;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event Bus abstraction. A <em>disconnected</em> implementation will be provided if the real library is not present.
 */
public abstract class GluEventBus {
    /**
     * Real event bus implementation.
     */
    public static class RealEventBus extends GluEventBus {
        /**
         * The wrapped server bus; every operation of this class forwards to it.
         */
        private final IServerEventBus mEventBus;

        /**
         * Construct an instance with the provided real event bus object.
         *
         * @param eventBus Real implementation.
         */
        public RealEventBus(IServerEventBus eventBus) {
            this.mEventBus = eventBus;
        }

        @Override
        public Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            // Returns true in every case, because this class is only built once
            // ServerEventBus.getShared() has succeeded.
            return true;
        }

        @Override
        public void publish(Object globalToken, Event event) {
            // The Event is handed over as it is; it implements Map with the four event keys.
            mEventBus.publish(globalToken, event);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object subscribe(final Object globalToken, String sender, Collection<String> keys, final IEventHandler handler) {
            // A null handler stays null and is passed to the server bus as null.
            IServerEventHandler serverHandler = null;

            if (handler != null) {
                // The adapter rebuilds an Event from the map by reading the four keys, and a null
                // map gives a null Event. A value of the wrong type throws ClassCastException out
                // of handleEvent.
                serverHandler = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object globalToken, String sender, Map<String, Object> event) throws Exception {
                        Event e = null;

                        if (event != null) {
                            e = new Event();

                            e.channel = (String) event.get(EVT_CHANNEL);
                            e.action = (String) event.get(EVT_ACTION);
                            e.sender = (String) event.get(EVT_SENDER);
                            e.data = (Map<String, Object>) event.get(EVT_DATA);
                        }

                        // Passes the wrapper, not the server bus, so handlers always see a
                        // GluEventBus.
                        handler.handleEvent(RealEventBus.this, globalToken, sender, e);
                    }
                };
            }

            // The returned token is what a caller later passes to unsubscribe.
            return mEventBus.subscribe(globalToken, sender, keys, serverHandler);
        }

        @Override
        public void unsubscribe(Object token) {
            mEventBus.unsubscribe(token);
        }
    }

    /**
     * Must be declared before SHARED, because createEventBus returns this field; initialized
     * later, it would still be null at that point.
     */
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();

    private static final String EVT_ACTION = "action";
    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_DATA = "data";
    private static final String EVT_SENDER = "sender";
    /**
     * Only NoClassDefFoundError, thrown when the server library is not present, triggers the
     * fallback. Any other failure from getShared propagates out of class initialization.
     */
    private static GluEventBus createEventBus() {
        try {
            final IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch (NoClassDefFoundError e) {
            // ignore
        }

        return GluEventBus.DISCONNECTED;
    }

    /**
     * The returned mutable set becomes KEYS, and every Event's keySet returns it directly.
     */
    private static Set<String> createKeys() {
        HashSet<String> keys = new HashSet<>();

        keys.add(EVT_CHANNEL);
        keys.add(EVT_ACTION);
        keys.add(EVT_SENDER);
        keys.add(EVT_DATA);

        return keys;
    }
    public abstract Object globalToken();

    public abstract boolean isConnected();

    public abstract void publish(Object globalToken, Event event);

    public abstract Object subscribe(Object globalToken, String sender, Collection<String> keys, IEventHandler handler);

    public abstract void unsubscribe(Object token);

    /**
     * Default disconnected implementation.
     */
    public static class DisconnectedEventBus extends GluEventBus {
        /**
         * Private, so instances can only be made inside GluEventBus; DISCONNECTED is the one
         * instance the code creates.
         */
        private DisconnectedEventBus() {
        }

        @Override
        public Object globalToken() {
            // The bus itself serves as the token, so GLOBAL_TOKEN equals DISCONNECTED when the
            // server library is absent.
            return this;
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void publish(Object globalToken, Event event) {
        }

        @Override
        public Object subscribe(Object globalToken, String sender, Collection<String> keys, IEventHandler handler) {
            if (handler != null) {
                try {
                    // The handler learns at once that the subscription is not live. Exceptions it
                    // throws are swallowed, and the null token returned below is accepted by the
                    // no-op unsubscribe.
                    handler.handleEvent(this, globalToken, sender, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception ex) {
                }
            }

            return null;
        }

        @Override
        public void unsubscribe(Object token) {
        }
    }

    /**
     * Publish/subscribe event data model.
     */
    public static class Event implements Map<String, Object> {
        /**
         * Public mutable fields; the Map methods read them at call time.
         */
        public String action;
        public String channel;
        public String sender;
        public Map<String, Object> data;

        /**
         * Construct an empty instance.
         */
        public Event() {
        }

        /**
         * Fully initialized constructor.
         *
         * @param channel Channel.
         * @param action  Action.
         * @param sender  Sender.
         * @param data    Data.
         */
        public Event(String channel, String action, String sender, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public void clear() {
            // The Map view is read-only, and every mutator throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean containsKey(Object key) {
            // Checks key names only, so it is true for all four keys even when a field is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            // Null fields are included, so containsValue(null) is true whenever any field is
            // unset.
            return values().contains(value);
        }

        @Override
        @NonNull
        public Set<Entry<String, Object>> entrySet() {
            // Builds a fresh snapshot on each call; later changes to the fields do not show up in
            // it.
            Set<Entry<String, Object>> entries = new HashSet<>();

            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));

            return entries;
        }

        @Override
        public Object get(Object key) {
            if (key == null) {
                return null;
            }

            if (key.equals(EVT_CHANNEL)) {
                return channel;
            }

            if (key.equals(EVT_ACTION)) {
                return action;
            }

            if (key.equals(EVT_SENDER)) {
                return sender;
            }

            if (key.equals(EVT_DATA)) {
                return data;
            }

            return null;
        }

        @Override
        public boolean isEmpty() {
            // With KEYS holding four names, size is 4, so this returns false whatever the field
            // values are.
            return size() == 0;
        }

        @Override
        @NonNull
        public Set<String> keySet() {
            // Returns the shared KEYS set itself, not a copy. Changing it would change keySet,
            // size and containsKey for every Event.
            return KEYS;
        }

        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(@NonNull Map<? extends String, ?> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        @NonNull
        public Collection<Object> values() {
            // A fixed-size list in the order channel, action, sender, data, created anew on each
            // call.
            return Arrays.asList(new Object[]{channel, action, sender, data});
        }
    }

    /**
     * Event handler.
     */
    public interface IEventHandler {
        /**
         * Event handler body.
         *
         * @param eventBus    Event Bus reference. May be the disconnected instance.
         * @param globalToken The global token received on {@code subscribe}.
         * @param sender      The sender received on {@code subscribe}.
         * @param event       Event to handle, or {@code null}.
         * @throws Exception On any error.
         */
        void handleEvent(GluEventBus eventBus, Object globalToken, String sender, Event event) throws Exception;
    }

    /**
     * Shared event bus; the disconnected instance if the real library is not present.
     */
    public static final GluEventBus SHARED = createEventBus();
    /**
     * Initialized after SHARED, and KEYS after both. Event's keySet, size and containsKey
     * therefore see a null KEYS if they are called while SHARED is being created.
     */
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();
    private static final Set<String> KEYS = createKeys();
}
