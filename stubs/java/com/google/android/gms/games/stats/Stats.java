// Stand-in for Play Games' stats API: loads the signed-in player's PlayerStats.
package com.google.android.gms.games.stats;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Stats {
    public static class LoadPlayerStatsResult implements com.google.android.gms.common.api.Result {
        private final Status mStatus;
        private final PlayerStats mPlayerStats;

        LoadPlayerStatsResult(Status status, PlayerStats playerStats) {
            mStatus = status;
            mPlayerStats = playerStats;
        }

        public Status getStatus() {
            return mStatus;
        }

        /** Null unless the load succeeded. */
        public PlayerStats getPlayerStats() {
            return mPlayerStats;
        }
    }

    /**
     * forceReload is ignored: stats are always recomputed from this process's sessions.
     */
    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
        if (!client.isConnected()) {
            return new PendingResult<>(new LoadPlayerStatsResult(new Status(ConnectionResult.SIGN_IN_REQUIRED), null));
        }
        return new PendingResult<>(new LoadPlayerStatsResult(new Status(ConnectionResult.SUCCESS), new PlayerStats(client.getSessions())));
    }
}
