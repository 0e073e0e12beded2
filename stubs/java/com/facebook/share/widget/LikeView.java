// Stand-in for the Facebook SDK's LikeView: the Like button for a page; it names the page it likes
// in its content description.
package com.facebook.share.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {
    public enum ObjectType {
        PAGE
    }

    public LikeView(Context context) {
        super(context);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        setContentDescription("Like " + objectType.name().toLowerCase() + " " + objectId);
    }
}
