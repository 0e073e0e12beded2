// Stand-in for the campaigns SDK's inbox message; members under the names its caller uses: a() and b() the two texts (the engine's data types 2 and 1), getIdentifier() the message id.
package com.helpshift.campaigns.models;

public interface InboxMessage {
    String a();
    String b();
    String getIdentifier();
}
