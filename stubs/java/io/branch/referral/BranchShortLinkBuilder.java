// Stand-in for the Branch deep link SDK: the link builder; the link carries every parameter handed to it as a query parameter.
package io.branch.referral;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BranchShortLinkBuilder {
    /** Every link built, in order. */
    public static final List<String> links = new CopyOnWriteArrayList<>();

    private final Uri.Builder builder;

    public BranchShortLinkBuilder(Context context) {
        builder = new Uri.Builder().scheme("https").authority(context.getPackageName() + ".app.link").path("/");
    }

    /** Adds a link parameter; a null value is left out. */
    public BranchShortLinkBuilder addParameter(String key, String value) {
        if (value != null) {
            builder.appendQueryParameter(key, value);
        }
        return this;
    }

    /** Builds the link and hands it to the listener. */
    public void generateShortUrl(Branch.BranchLinkCreateListener listener) {
        String url = builder.build().toString();
        links.add(url);
        listener.onLinkCreate(url, null);
    }
}
