package com.amazon.device.iap.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.billingclient.a.a_2;
import com.amazon.device.iap.internal.util.b_2;

/**
 * Receiver for billing response intents. Each intent is passed to the current handler, if any.
 */
public final class BillingResponseReceiver extends BroadcastReceiver {

  private static final String TAG = BillingResponseReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      a_2 receiverHandler = a_2.a();
      // When a_2.a() returns null, the intent is dropped with no other effect.
      if (receiverHandler != null) {
        receiverHandler.a(intent);
      }
    } catch (Exception ex) {
      // The exception goes to b_2.b with the tag and is not rethrown from onReceive.
      b_2.b(TAG, "Error in onReceive: " + ex);
    }
  }
}
