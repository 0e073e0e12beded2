// Stand-in for the campaigns SDK's login task: makes the given user current on the user controller.
package com.helpshift.campaigns.controllers;

public class LoginTask implements Runnable {
    private final UserController userController;
    private final String identifier;
    private final String name;
    private final String email;

    /** The caller passes its user controller twice (as controller and as listener); the stand-in needs it once. */
    public LoginTask(UserController userController, UserController listener, String identifier, String name, String email) {
        this.userController = userController;
        this.identifier = identifier;
        this.name = name;
        this.email = email;
    }

    @Override
    public void run() {
        userController.login(identifier, name, email);
    }
}
