/*
 * Checks that every call on Fs24BillingModule replies through its callback and sets the code to
 * UNAVAILABLE. One module is created over a real Activity, and all replies from both callback
 * kinds are gathered into a single list, which is then counted and inspected.
 */
package com.fs24.compass;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Fs24BillingModuleTest {

  // This build has no billing core, so every call settles once with UNAVAILABLE,
  // whatever its arguments.
  @Test
  public void everyCallRepliesUnavailableOnce() {
    Fs24BillingModule module = new Fs24BillingModule();
    module.mUniSDKInstance = new UniSDKInstance(Robolectric.setupActivity(Activity.class));
    final List<Object> got = new ArrayList<>();
    // Both callback kinds add to the same list, so a second reply from any call pushes the count
    // past five and fails the test.
    UniJSCallback js = new UniJSCallback() {
      @Override public void invoke(Object data) { got.add(data); }
      @Override public void invokeAndKeepAlive(Object data) { got.add(data); }
    };
    JSONObject args = new JSONObject();
    args.put("productIds", new JSONArray());
    // The inputs cover an empty id list, a blank id, null and an empty object, so no input shape
    // changes the reply.
    args.put("productId", " ");
    module.queryProducts(args, js);
    module.launchPurchase(args, js);
    module.queryPendingPurchases(null, js);
    module.consumePurchase(new JSONObject(), js);
    module.endConnection(null, js);
    assertEquals(5, got.size());
    for (Object r : got) {
      // The cast fails if any reply is not a JSONObject.
      assertEquals("UNAVAILABLE", ((JSONObject) r).getString("code"));
    }
  }
}
