// Stand-in for the Branch deep link SDK: the content a link points to (a id, b title, c description, d image URL, e index mode, metadata).
package io.branch.indexing;

import io.branch.referral.h;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    public String a;
    public String b;
    public String c;
    public String d;
    public a_2 e;
    public final Map<String, String> metadata = new LinkedHashMap<>();

    /** Adds a metadata entry. */
    public BranchUniversalObject a(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /** Hands the content and the link properties to the link builder. */
    public h a(h builder, LinkProperties properties) {
        builder.a("channel", properties.g).a("feature", properties.b)
                .a("canonical_id", a).a("title", b).a("description", c).a("image_url", d);
        for (Map.Entry<String, String> entry : properties.controlParams.entrySet()) {
            builder.a(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            builder.a(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /** Index mode. */
    public enum a_2 { a }
}
