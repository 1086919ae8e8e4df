// Stand-in for the uni-app runtime: the base class of a native JS module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
  /** Set by the runtime when it creates the module. */
  public UniSDKInstance mUniSDKInstance;

  /** Called by the runtime when the page's Activity is destroyed. */
  public void onActivityDestroy() {}
}
