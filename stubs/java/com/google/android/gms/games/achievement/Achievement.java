// Stand-in for Play Games' Achievement: one achievement as the player last loaded it.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final String mName;
    private final int mState;

    Achievement(String id, String name, int state) {
        mId = id;
        mName = name;
        mState = state;
    }

    public String getAchievementId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getState() {
        return mState;
    }

    /** Only standard (not incremental) achievements are served. */
    public int getType() {
        return TYPE_STANDARD;
    }

    public int getCurrentSteps() {
        return 0;
    }

    /** A copy that stays valid once its buffer is released. */
    public Achievement freeze() {
        return new Achievement(mId, mName, mState);
    }
}
