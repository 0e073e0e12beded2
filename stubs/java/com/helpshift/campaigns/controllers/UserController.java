// Stand-in for the campaigns SDK's user controller: the current user (anonymous until a login), each user's properties, and the task runner for user work.
package com.helpshift.campaigns.controllers;

import com.helpshift.campaigns.models.PropertyValue;
import com.helpshift.util.concurrent.TaskRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserController {
    /** A campaigns user: identifier, name, email and the properties set for it. */
    public static final class User {
        public final String identifier;
        public volatile String name;
        public volatile String email;
        public final Map<String, PropertyValue> properties = new ConcurrentHashMap<>();

        User(String identifier) { this.identifier = identifier; }
    }

    private final Map<String, User> users = new HashMap<>();
    private final User anonymousUser = new User(UUID.randomUUID().toString());
    public volatile User currentUser = anonymousUser;
    public final TaskRunner executor = new TaskRunner();

    /** Makes the user with this identifier current, creating it on first login. */
    public synchronized void login(String identifier, String name, String email) {
        User user = users.get(identifier);
        if (user == null) {
            user = new User(identifier);
            users.put(identifier, user);
        }
        user.name = name;
        user.email = email;
        currentUser = user;
    }

    /** Makes the anonymous user current again. */
    public void logout() {
        currentUser = anonymousUser;
    }

    /** Sets a property on the current user. */
    public void addProperty(String key, PropertyValue value) {
        currentUser.properties.put(key, value);
    }
}
