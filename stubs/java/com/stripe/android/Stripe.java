// Stand-in for Stripe's Android SDK (payments-core is not usable in this build: its AAR needs layouts
// that this aapt can't read). It REFUSES every tokenization: payments aren't available here, so the
// callback's onError is called (on the main thread, after the call returns, as the real client does).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

public class Stripe {
  private final Context context;
  private final String publishableKey;

  public Stripe(Context context, String publishableKey) {
    this.context = context;
    this.publishableKey = publishableKey;
  }

  public void createCardToken(CardParams cardParams, String idempotencyKey, String stripeAccountId,
      final ApiResultCallback<Token> callback) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        callback.onError(new IllegalStateException("payments aren't available here"));
      }
    });
  }
}
