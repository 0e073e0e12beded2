// Stand-in for the Branch deep link SDK: the content a link points to (canonical id, title, description, image URL, index mode, metadata).
package io.branch.indexing;

import io.branch.referral.BranchShortLinkBuilder;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    public String canonicalIdentifier;
    public String title;
    public String contentDescription;
    public String contentImageUrl;
    public CONTENT_INDEX_MODE indexMode;
    public final Map<String, String> metadata = new LinkedHashMap<>();

    /** Adds a metadata entry. */
    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /** Hands the content and the link properties to the link builder. */
    public BranchShortLinkBuilder getLinkBuilder(BranchShortLinkBuilder builder, LinkProperties properties) {
        builder.addParameter("channel", properties.channel).addParameter("feature", properties.feature)
                .addParameter("canonical_id", canonicalIdentifier).addParameter("title", title)
                .addParameter("description", contentDescription).addParameter("image_url", contentImageUrl);
        for (Map.Entry<String, String> entry : properties.controlParams.entrySet()) {
            builder.addParameter(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            builder.addParameter(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /** Index mode. */
    public enum CONTENT_INDEX_MODE { PUBLIC }
}
