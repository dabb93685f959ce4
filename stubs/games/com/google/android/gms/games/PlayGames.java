// Stand-in for Play Games Services (not served here): hands out the two clients YMQPlayGames uses.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
  private PlayGames() {}

  public static GamesSignInClient getGamesSignInClient(Activity activity) {
    return new GamesSignInClient();
  }

  public static AchievementsClient getAchievementsClient(Activity activity) {
    return new AchievementsClient();
  }
}
