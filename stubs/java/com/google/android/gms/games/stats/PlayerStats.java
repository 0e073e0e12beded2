// Stand-in for Play Games' PlayerStats: what the service knows of the player, here built from the
// player's sessions (connects) in this process; values it has no data for are UNSET_VALUE.
package com.google.android.gms.games.stats;

import java.util.List;

public class PlayerStats {
    public static final float UNSET_VALUE = -1.0f;

    private final int mNumberOfSessions;
    private final float mAverageSessionLength;
    private final int mDaysSinceLastPlayed;

    /** sessions: {start, end} in ms, end 0 for the one still open. */
    PlayerStats(List<long[]> sessions) {
        long total = 0;
        long lastEnd = 0;
        int finished = 0;
        for (long[] session : sessions) {
            if (session[1] != 0) {
                total += session[1] - session[0];
                lastEnd = Math.max(lastEnd, session[1]);
                finished++;
            }
        }
        mNumberOfSessions = sessions.size();
        mAverageSessionLength = finished == 0 ? UNSET_VALUE : total / (float) finished / 60000.0f;
        mDaysSinceLastPlayed = finished == 0 ? (int) UNSET_VALUE : (int) ((System.currentTimeMillis() - lastEnd) / 86400000L);
    }

    /** In minutes. */
    public float getAverageSessionLength() {
        return mAverageSessionLength;
    }

    public int getDaysSinceLastPlayed() {
        return mDaysSinceLastPlayed;
    }

    public int getNumberOfSessions() {
        return mNumberOfSessions;
    }

    public int getNumberOfPurchases() {
        return (int) UNSET_VALUE;
    }

    public float getChurnProbability() {
        return UNSET_VALUE;
    }

    public float getSessionPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendPercentile() {
        return UNSET_VALUE;
    }

    public float getSpendProbability() {
        return UNSET_VALUE;
    }

    public float getTotalSpendNext28Days() {
        return UNSET_VALUE;
    }

    public float getHighSpenderProbability() {
        return UNSET_VALUE;
    }
}
