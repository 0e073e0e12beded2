// Stand-in for Play Games' achievements API: the game's achievements (which a test defines, as the
// game's console would) and which of them each player has unlocked.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Achievements {
    private static final Map<String, String> sDefined = new LinkedHashMap<>();
    private static final Map<String, Set<String>> sUnlocked = new HashMap<>();

    public static class LoadAchievementsResult implements com.google.android.gms.common.api.Result {
        private final Status mStatus;
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements) {
            mStatus = status;
            mAchievements = achievements;
        }

        public Status getStatus() {
            return mStatus;
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }

        public void release() {
            mAchievements.release();
        }
    }

    /** For tests: an achievement the game has, as set up in its console. */
    public static void defineForTest(String achievementId, String name) {
        sDefined.put(achievementId, name);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .putExtra("accountName", client.getAccountName());
    }

    /** Ignored while not connected and for ids the game does not have. */
    public void unlock(GoogleApiClient client, String id) {
        if (client.isConnected() && sDefined.containsKey(id)) {
            if (!sUnlocked.containsKey(client.getPlayerId())) {
                sUnlocked.put(client.getPlayerId(), new HashSet<String>());
            }
            sUnlocked.get(client.getPlayerId()).add(id);
        }
    }

    /**
     * forceReload is ignored: the list is always rebuilt from the in-process maps, where the real
     * client may answer from its cache unless forced.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        if (!client.isConnected()) {
            return new PendingResult<>(new LoadAchievementsResult(new Status(ConnectionResult.SIGN_IN_REQUIRED), new AchievementBuffer(achievements)));
        }
        Set<String> unlocked = sUnlocked.get(client.getPlayerId());
        for (Map.Entry<String, String> entry : sDefined.entrySet()) {
            boolean isUnlocked = unlocked != null && unlocked.contains(entry.getKey());
            // Every achievement not yet unlocked comes back revealed, since this stub has no
            // hidden state, unlike the real API.
            achievements.add(new Achievement(entry.getKey(), entry.getValue(), isUnlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
        }
        return new PendingResult<>(new LoadAchievementsResult(new Status(ConnectionResult.SUCCESS), new AchievementBuffer(achievements)));
    }
}
