// Stand-in for Stripe's Android SDK token (payments-core is not usable in this build): the id that a
// successful tokenization would hand AddCreditCardPage. The stand-in client never makes one.
package com.stripe.android.model;

public class Token {
  private final String id;

  public Token(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
