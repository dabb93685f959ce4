// Stand-in for Play Games sign-in: nobody is signed in unless a test sets signedIn.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
  public static boolean signedIn;

  public Task<AuthenticationResult> isAuthenticated() {
    return Tasks.forResult(new AuthenticationResult(signedIn));
  }
}
