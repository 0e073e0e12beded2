// Stand-in for the campaigns SDK's stored inbox message: its id (field a) and its two texts.
package com.helpshift.campaigns.i;

import com.helpshift.campaigns.models.InboxMessage;

public class d_2 implements InboxMessage {
    /** The message id. */
    public final String a;
    private final String textA;
    private final String textB;

    public d_2(String id, String textA, String textB) {
        this.a = id;
        this.textA = textA;
        this.textB = textB;
    }

    @Override public String a() { return textA; }
    @Override public String b() { return textB; }
    @Override public String c() { return a; }
}
