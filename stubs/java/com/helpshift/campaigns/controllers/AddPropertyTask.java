// Stand-in for the campaigns SDK's add-property task: sets the property on the current user when its key was valid.
package com.helpshift.campaigns.controllers;

import com.helpshift.campaigns.models.PropertyValue;

public class AddPropertyTask implements Runnable {
    private final UserController userController;
    private final boolean valid;
    private final String key;
    private final PropertyValue value;

    /** The caller passes its user controller twice (as controller and as listener); the stand-in needs it once. */
    public AddPropertyTask(UserController userController, boolean valid, String key, PropertyValue value, UserController listener) {
        this.userController = userController;
        this.valid = valid;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        if (valid) {
            userController.addProperty(key, value);
        }
    }
}
