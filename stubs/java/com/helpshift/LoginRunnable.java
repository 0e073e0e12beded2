// Stand-in for the support desk SDK's login step: logs the user in through the bridge's campaign filter (identifier, name, email).
package com.helpshift;

public class LoginRunnable implements Runnable {
    private final String name;
    private final String identifier;
    private final String email;

    public LoginRunnable(String name, String identifier, String email) {
        this.name = name;
        this.identifier = identifier;
        this.email = email;
    }

    @Override
    public void run() {
        Core.bridge.setCampaignFilter(identifier, name, email);
    }
}
