/*
 * Unlocks Play Games achievements from a comma-separated list of keys. On the UI thread it first
 * checks that the player is authenticated; if not, it logs and stops without unlocking anything.
 * Each key is then turned into a string resource name, and the achievement id stored in that
 * resource is unlocked.
 */
package com.telrolin.yesmyqueen;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;

/** Unlocks Play Games achievement ids; only a signed-in player unlocks anything. */
public final class YMQPlayGames {
  private static final String TAG = "YMQPlayGames";

  private YMQPlayGames() {}

  public static void report(Activity activity, String commaSeparatedIds) {
    // An empty list returns before any Play Games call is made.
    if (commaSeparatedIds.isEmpty()) return;
    activity.runOnUiThread(() ->
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(task -> {
          if (!task.isSuccessful() || !task.getResult().isAuthenticated()) {
            Log.i(TAG, "Not signed in to Play Games; achievements wait for the next launch");
            return;
          }
          AchievementsClient achievements = PlayGames.getAchievementsClient(activity);
          // Keys are not trimmed, so "GUARD, MIMIC" yields " MIMIC", whose resource name cannot be
          // found and is logged below.
          for (String id : commaSeparatedIds.split(",")) {
            // The lookup is by name at run time, so key GUARD resolves to ymq_achievement_GUARD;
            // getIdentifier returns 0 when no resource has that name.
            int resource = activity.getResources().getIdentifier(
                "ymq_achievement_" + id, "string", activity.getPackageName());
            if (resource == 0) {
              Log.w(TAG, "No Play Games ID for achievement " + id);
            } else {
              achievements.unlock(activity.getString(resource));
            }
          }
        }));
  }
}
