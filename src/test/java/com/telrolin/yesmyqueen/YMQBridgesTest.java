/*
 * Tests the YMQAppReview and YMQPlayGames bridges under Robolectric by checking what each logs
 * under its own tag and which achievement ids reach AchievementsClient. The Play Games classes on
 * the test classpath keep sign-in and unlock state in static fields that outlive a single test, so
 * signOut resets both before every test. Log reads first drain the main looper, so listeners on
 * completed tasks have run before any assertion.
 */
package com.telrolin.yesmyqueen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YMQBridgesTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * Without this reset, a test that sets signedIn or unlocks an id would leak that state into
   * later tests.
   */
  @Before
  public void signOut() {
    GamesSignInClient.signedIn = false;
    AchievementsClient.unlocked.clear();
  }

  private List<String> messages(String tag) {
    // Task callbacks are posted to the main looper, so their log lines only exist once it has run
    // idle.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
  }

  @Test
  public void reviewWithoutPlayStoreIsLoggedAndLaunchesNothing() {
    YMQAppReview.request(activity);
    assertEquals(List.of("In-app review unavailable"), messages("YMQAppReview"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void signedInPlayerUnlocksKnownIdsAndSkipsUnknownOnes() {
    GamesSignInClient.signedIn = true;
    // The input is a comma-separated list. YUKI has a ymq_achievement_ string resource and NOPE
    // has none, so one id is unlocked and one line is logged.
    YMQPlayGames.report(activity, "YUKI,NOPE");
    assertEquals(List.of("No Play Games ID for achievement NOPE"), messages("YMQPlayGames"));
    assertEquals(List.of(activity.getString(com.telrolin.yesmyqueen.playgames.R.string.ymq_achievement_YUKI)),
        AchievementsClient.unlocked);
  }

  @Test
  public void signedOutOrEmptyUnlocksNothing() {
    YMQPlayGames.report(activity, "YUKI");
    // Only the prefix is fixed, so the rest of the message may change freely.
    assertTrue(messages("YMQPlayGames").get(0).startsWith("Not signed in"));
    GamesSignInClient.signedIn = true;
    // The signed-out log is cleared so the empty-input call is checked on its own.
    ShadowLog.clear();
    YMQPlayGames.report(activity, "");
    assertEquals(List.of(), messages("YMQPlayGames"));
    assertEquals(List.of(), AchievementsClient.unlocked);
  }
}
