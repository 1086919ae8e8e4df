package com.fs24.compass;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * uni-app native module for in-app billing.
 *
 * Calls are forwarded reflectively to a billing core object. In this build no core is
 * available, so every call replies UNAVAILABLE.
 *
 * Every JS call settles a callback exactly once. Methods are uiThread=false so the
 * reflection/billing work runs on the JS thread, never blocking the UI.
 */
public class Fs24BillingModule extends UniModule {

  private static final String CORE_CLASS = "com.fs24.compass.Fs24BillingCore";

  /** Settles a JS callback exactly once. */
  public interface Reply {
    void send(JSONObject result);
  }

  /**
   * Static, so it is shared by all module instances. Weak, so it never keeps a finished Activity
   * alive and may return null once that Activity is collected.
   */
  private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

  private Object core;
  private boolean coreLookupDone;

  /** Application context of the SDK instance, or null. */
  Context appContext() {
    Context c = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
    // Null when there is no SDK instance or it has no context.
    return c != null ? c.getApplicationContext() : null;
  }

  /**
   * The current foreground Activity. The uni-app instance context may be a ContextWrapper
   * around an Activity, so the ContextWrapper chain is unwrapped to find it. Real Activities
   * found are remembered so the last one is returned when the chain can't be unwrapped.
   */
  Activity activity() {
    Activity a = unwrapActivity(mUniSDKInstance != null ? mUniSDKInstance.getContext() : null);
    if (a != null) {
      lastActivity = new WeakReference<>(a);
      return a;
    }
    return lastActivity.get();
  }

  /** Walks nested ContextWrappers (e.g. ContextThemeWrapper) down to a hosting Activity. */
  private static Activity unwrapActivity(Context c) {
    int guard = 0;
    // At most 8 unwraps are tried, and a wrapper whose base is null or itself ends the walk, so a
    // cyclic chain cannot loop forever.
    while (c instanceof ContextWrapper && guard++ < 8) {
      if (c instanceof Activity) return (Activity) c;
      Context base = ((ContextWrapper) c).getBaseContext();
      if (base == null || base == c) break;
      c = base;
    }
    // Covers whatever context is left when the loop stops, including an Activity reached on the
    // last allowed unwrap.
    return c instanceof Activity ? (Activity) c : null;
  }

  private static Reply replyOf(final UniJSCallback callback) {
    return new Reply() {
      @Override public void send(JSONObject result) {
        if (callback != null) {
          // Callback errors are swallowed so they never reach the caller's catch block, which
          // would otherwise send a second FAILED reply.
          try { callback.invoke(result); } catch (Exception ignored) {}
        }
      }
    };
  }

  private static JSONObject codeOnly(String code) {
    JSONObject o = new JSONObject();
    o.put("code", code);
    return o;
  }

  private Method method(String name, Class<?>... params) {
    try {
      return core.getClass().getMethod(name, params);
    } catch (Throwable t) {
      return null;
    }
  }

  @UniJSMethod(uiThread = false)
  public void queryProducts(JSONObject params, UniJSCallback callback) {
    final Reply reply = replyOf(callback);
    Object core = coreOrNull();
    // The core is checked before the arguments, so bad arguments still reply UNAVAILABLE when
    // there is no core.
    if (core == null) {
      reply.send(codeOnly("UNAVAILABLE"));
      return;
    }
    String[] ids = toIds(params);
    if (ids.length == 0) {
      reply.send(codeOnly("BAD_ARGS"));
      return;
    }
    try {
      Method m = method("queryProducts", String[].class, Reply.class);
      // A missing method is reported as UNAVAILABLE rather than FAILED.
      if (m == null) {
        reply.send(codeOnly("UNAVAILABLE"));
        return;
      }
      // The cast keeps the array a single argument; without it invoke would spread the ids out as
      // separate varargs.
      m.invoke(core, (Object) ids, reply);
    } catch (Throwable t) {
      // Any reflective failure, including an exception thrown inside the core method, replies
      // FAILED.
      reply.send(codeOnly("FAILED"));
    }
  }

  @UniJSMethod(uiThread = false)
  public void launchPurchase(JSONObject params, UniJSCallback callback) {
    final Reply reply = replyOf(callback);
    Object core = coreOrNull();
    if (core == null) {
      reply.send(codeOnly("UNAVAILABLE"));
      return;
    }
    String productId = params != null ? params.getString("productId") : null;
    // Optional; passed on as null when absent.
    String obfuscated = params != null ? params.getString("obfuscatedAccountId") : null;
    // Whitespace-only ids are rejected, but an accepted id is passed on untrimmed.
    if (productId == null || productId.trim().isEmpty()) {
      reply.send(codeOnly("BAD_ARGS"));
      return;
    }
    try {
      Method m = method("launchPurchase", String.class, String.class, Reply.class);
      if (m == null) {
        reply.send(codeOnly("UNAVAILABLE"));
        return;
      }
      m.invoke(core, productId, obfuscated, reply);
    } catch (Throwable t) {
      reply.send(codeOnly("FAILED"));
    }
  }

  @UniJSMethod(uiThread = false)
  public void queryPendingPurchases(JSONObject params, UniJSCallback callback) {
    final Reply reply = replyOf(callback);
    Object core = coreOrNull();
    if (core == null) {
      reply.send(codeOnly("UNAVAILABLE"));
      return;
    }
    try {
      Method m = method("queryPendingPurchases", Reply.class);
      if (m == null) {
        reply.send(codeOnly("UNAVAILABLE"));
        return;
      }
      m.invoke(core, reply);
    } catch (Throwable t) {
      reply.send(codeOnly("FAILED"));
    }
  }

  @UniJSMethod(uiThread = false)
  public void consumePurchase(JSONObject params, UniJSCallback callback) {
    final Reply reply = replyOf(callback);
    Object core = coreOrNull();
    if (core == null) {
      reply.send(codeOnly("UNAVAILABLE"));
      return;
    }
    String token = params != null ? params.getString("purchaseToken") : null;
    if (token == null || token.trim().isEmpty()) {
      reply.send(codeOnly("BAD_ARGS"));
      return;
    }
    try {
      Method m = method("consumePurchase", String.class, Reply.class);
      if (m == null) {
        reply.send(codeOnly("UNAVAILABLE"));
        return;
      }
      m.invoke(core, token, reply);
    } catch (Throwable t) {
      reply.send(codeOnly("FAILED"));
    }
  }

  @UniJSMethod(uiThread = false)
  public void endConnection(JSONObject params, UniJSCallback callback) {
    final Reply reply = replyOf(callback);
    Object core = coreOrNull();
    if (core == null) {
      reply.send(codeOnly("UNAVAILABLE"));
      return;
    }
    try {
      Method m = method("endConnection");
      // A core without endConnection still counts as success, unlike the other methods, which
      // reply UNAVAILABLE when the method is missing.
      if (m != null) m.invoke(core);
      reply.send(codeOnly("OK"));
    } catch (Throwable t) {
      reply.send(codeOnly("FAILED"));
    }
  }

  private static String[] toIds(JSONObject params) {
    try {
      JSONArray a = params != null ? params.getJSONArray("productIds") : null;
      // A missing, empty or unreadable productIds array yields no ids, which the caller answers
      // with BAD_ARGS.
      if (a == null || a.isEmpty()) return new String[] {};
      String[] out = new String[a.size()];
      for (int i = 0; i < a.size(); i++) out[i] = a.getString(i);
      return out;
    } catch (Throwable t) {
      return new String[] {};
    }
  }

  /** No billing core is available in this build, so every method replies UNAVAILABLE. */
  private Object coreOrNull() {
    return null;
  }
}
