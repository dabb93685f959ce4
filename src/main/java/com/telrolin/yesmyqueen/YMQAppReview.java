/*
 * Asks Play's in-app review service for a review flow on the UI thread and, if the request
 * succeeds, launches it over the given activity; a failed request is only logged.
 */
package com.telrolin.yesmyqueen;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/** Bridge to Play's in-app review. */
public final class YMQAppReview {
  private static final String TAG = "YMQAppReview";

  private YMQAppReview() {}

  public static void request(Activity activity) {
    activity.runOnUiThread(() -> {
      ReviewManager manager = ReviewManagerFactory.create(activity);
      manager.requestReviewFlow().addOnCompleteListener(task -> {
        if (!task.isSuccessful()) {
          Log.w(TAG, "In-app review unavailable", task.getException());
          return;
        }
        // The request completes later, so the activity may have closed by then; the flow is
        // launched only while it is still alive.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          manager.launchReviewFlow(activity, task.getResult());
        }
      });
    });
  }
}
