/*
 * An activity with no layout and no behavior beyond the base Activity setup.
 */
package com.galmelin.premiervideokiosk;

import android.app.Activity;
import android.os.Bundle;

@SuppressWarnings("unused")
public class FakeHome extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
