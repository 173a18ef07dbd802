// Stand-in for Stripe's Android SDK (payments-core is not usable in this build: its AAR needs layouts
// that this aapt can't read). Only what AddCreditCardPage calls: the tokenization result callback.
package com.stripe.android;

public interface ApiResultCallback<R> {
  void onSuccess(R result);

  void onError(Exception e);
}
