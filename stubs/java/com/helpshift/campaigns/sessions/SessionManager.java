// Stand-in for the campaigns SDK's session manager singleton; initialization only creates it.
package com.helpshift.campaigns.sessions;

public class SessionManager {
    public static final class Holder {
        public static final SessionManager instance = new SessionManager();
    }
}
