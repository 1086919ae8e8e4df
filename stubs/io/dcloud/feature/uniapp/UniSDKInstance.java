// Stand-in for the uni-app runtime: the SDK instance that the runtime gives each module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  /** The page's context, as the runtime handed it over. */
  public Context getContext() {
    return context;
  }
}
