// Stand-in for the Play Games services client (old GoogleApiClient API): the signed-in player's
// account and id, leaderboards, achievements, events, player stats and video capture. Calls on a
// client that is not connected answer not signed in; scores and events that would go to the
// server are written to the log (tag "Games").
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.stats.Stats;
import com.google.android.gms.games.video.Videos;

public final class Games {
    private static final String TAG = "Games";

    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final Achievements Achievements = new Achievements();
    public static final Stats Stats = new Stats();
    public static final Videos Videos = new Videos();

    /** Null while the client is not connected. */
    public static String getCurrentAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    public static final class Players {
        /** Null while the client is not connected. */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (client.isConnected()) {
                Log.i(TAG, "submitScore " + leaderboardId + " " + score + " player " + client.getPlayerId());
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("leaderboardId", leaderboardId)
                    .putExtra("accountName", client.getAccountName());
        }
    }

    public static final class Events {
        public static void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            if (client.isConnected()) {
                Log.i(TAG, "increment " + eventId + " " + incrementAmount + " player " + client.getPlayerId());
            }
        }
    }
}
