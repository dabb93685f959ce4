// Stand-in for Play Games achievements: records each unlocked id instead of sending it.
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class AchievementsClient {
  public static final List<String> unlocked = new ArrayList<>();

  public void unlock(String id) {
    unlocked.add(id);
  }
}
