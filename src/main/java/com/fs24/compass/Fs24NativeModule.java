/*
 * Exposes native Android services to a JS page through bridge methods that answer with JSON
 * objects whose "code" string is "OK" on success and an error tag otherwise. Location lookups,
 * install launches and timeouts are posted to a Handler on the main looper, so listeners, timers
 * and intents share that thread. Two long-lived watchers keep module state. The theme watcher
 * holds one registered ComponentCallbacks and its JS callback. The compass holds one SensorManager
 * registration plus the latest readings. Each start stops the previous one, activity destruction
 * stops both, and one-shot answers go through reply while watcher pushes use invokeAndKeepAlive so
 * the same callback can fire again.
 */
package com.fs24.compass;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Native module: system theme, location, APK sha256/install and compass sensor. */
public class Fs24NativeModule extends UniModule {

  /**
   * Request code sent with the location permission request; getLocation learns of the grant by
   * polling permission state rather than by reading the request result.
   */
  private static final int PERMISSION_REQUEST = 2048;
  private static final String THEME_LIGHT = "light";
  private static final String THEME_DARK = "dark";

  /**
   * Null when the module has no SDK instance, which is why every bridge method checks it first and
   * answers "NO_CONTEXT".
   */
  private Context context() {
    return mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
  }

  /**
   * Base object for every answer; callers add their own fields, such as lat and lng on a
   * successful fix.
   */
  private static JSONObject result(String code) {
    JSONObject r = new JSONObject();
    r.put("code", code);
    return r;
  }

  /**
   * A null callback is allowed, since internal calls such as stopCompassSensor(null) pass one.
   * Exceptions thrown by the bridge are dropped so a failing JS callback cannot break the native
   * flow.
   */
  private static void reply(UniJSCallback cb, JSONObject result) {
    if (cb != null) {
      try {
        cb.invoke(result);
      } catch (Exception ignored) {}
    }
  }

  /** App version code and name. */
  @UniJSMethod(uiThread = false)
  public JSONObject getAppVersion() {
    // Returned synchronously as the method's value rather than through a callback. On failure the
    // exception text goes in "message", and String.valueOf turns a null message into the text
    // "null".
    JSONObject r = new JSONObject();
    try {
      Context ctx = context();
      if (ctx == null) {
        return result("NO_CONTEXT");
      }
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      r.put("code", "OK");
      r.put("versionCode", pi.versionCode);
      r.put("versionName", pi.versionName);
    } catch (Exception e) {
      r.put("code", "VERSION_FAIL");
      r.put("message", String.valueOf(e.getMessage()));
    }
    return r;
  }

  // -------------------- system theme light/dark --------------------

  private static int nightMaskOf(Configuration c) {
    // A null configuration yields 0, the same as UI_MODE_NIGHT_UNDEFINED, so it matches neither
    // NIGHT_YES nor NIGHT_NO and that source has no say in the decision.
    if (c == null) {
      return 0;
    }
    return (c.uiMode & Configuration.UI_MODE_NIGHT_MASK);
  }

  /**
   * Reads three independent signals, each in its own try so one failing source leaves the others
   * usable: the system resources mask, the application resources mask, and UiModeManager night
   * mode, which is -1 when the service is unavailable. Worked cases: sys NIGHT_YES gives dark
   * whatever the others say. sys NIGHT_NO with umm MODE_NIGHT_NO gives light even if the app mask
   * is NIGHT_YES. sys 0, umm MODE_NIGHT_AUTO and app NIGHT_YES gives dark. sys NIGHT_NO, umm -1
   * and app 0 gives light.
   */
  private JSONObject readOsTheme(Context ctx) {
    int sys = 0;
    try {
      sys = nightMaskOf(Resources.getSystem().getConfiguration());
    } catch (Throwable ignored) {}
    int app = 0;
    try {
      app = nightMaskOf(ctx.getApplicationContext().getResources().getConfiguration());
    } catch (Throwable ignored) {}
    int umm = -1;
    try {
      Object uimodeSvc = ctx.getSystemService(Context.UI_MODE_SERVICE);
      if (uimodeSvc instanceof UiModeManager) {
        umm = ((UiModeManager) uimodeSvc).getNightMode();
      }
    } catch (Throwable ignored) {}
    // A dark system mask wins; a light system mask with night mode off forces
    // light; otherwise UiModeManager night mode or the app mask decide.
    boolean isDark = sys == Configuration.UI_MODE_NIGHT_YES
        || !(sys == Configuration.UI_MODE_NIGHT_NO && umm == UiModeManager.MODE_NIGHT_NO)
        && (umm == UiModeManager.MODE_NIGHT_YES || app == Configuration.UI_MODE_NIGHT_YES);
    JSONObject res = new JSONObject();
    res.put("code", "OK");
    res.put("theme", isDark ? THEME_DARK : THEME_LIGHT);
    res.put("sysMask", sys);
    res.put("appMask", app);
    res.put("ummMode", umm);
    return res;
  }

  /**
   * Synchronous variant; any Throwable from the read becomes "THEME_FAIL" instead of crossing the
   * bridge.
   */
  @UniJSMethod(uiThread = false)
  public JSONObject getSystemTheme() {
    Context ctx = context();
    if (ctx == null) {
      return result("NO_CONTEXT");
    }
    try {
      return readOsTheme(ctx);
    } catch (Throwable e) {
      return result("THEME_FAIL");
    }
  }

  // Theme watcher state; the ComponentCallbacks are registered on the
  // application context and report configuration changes.
  private UniJSCallback themeWatcher;
  /**
   * The registered callbacks object and the application context it was registered on are both
   * needed to unregister. stopThemeWatcher clears all three watcher fields together.
   */
  private ComponentCallbacks themeCallbacks;
  private Context themeAppContext;

  /**
   * Pushes the current theme right after registering, so JS gets an initial value without waiting
   * for a change. Every later configuration change, not only a night-mode change, re-reads and
   * pushes the theme, so JS may receive the same theme several times in a row.
   */
  @UniJSMethod(uiThread = true)
  public void watchSystemTheme(UniJSCallback cb) {
    Context ctx = context();
    if (ctx == null) {
      reply(cb, result("NO_CONTEXT"));
      return;
    }
    final Context app = ctx.getApplicationContext();
    if (app == null) {
      reply(cb, result("NO_CONTEXT"));
      return;
    }
    // Must run before the fields are overwritten, or the old callbacks would stay registered with
    // no reference left to unregister them.
    stopThemeWatcher();
    themeWatcher = cb;
    themeAppContext = app;
    themeCallbacks = new ComponentCallbacks() {
      @Override
      public void onConfigurationChanged(Configuration newConfig) {
        // The field is read at event time, so once stopThemeWatcher clears it any late event is
        // ignored.
        UniJSCallback themeCb = themeWatcher;
        Context cur = themeAppContext != null ? themeAppContext : app;
        if (themeCb == null || cur == null) {
          return;
        }
        try {
          themeCb.invokeAndKeepAlive(readOsTheme(cur));
        } catch (Exception ignored) {}
      }
      @Override
      public void onLowMemory() {}
    };
    try {
      app.registerComponentCallbacks(themeCallbacks);
    } catch (Exception e) {
      // Cleared so that a later stopThemeWatcher does not try to unregister callbacks that were
      // never registered.
      themeCallbacks = null;
      themeWatcher = null;
      themeAppContext = null;
      reply(cb, result("REGISTER_FAIL"));
      return;
    }
    try {
      cb.invokeAndKeepAlive(readOsTheme(app));
    } catch (Exception ignored) {}
  }

  /**
   * Always answers "OK", even when no watcher was active.
   */
  @UniJSMethod(uiThread = true)
  public void unwatchSystemTheme(UniJSCallback cb) {
    stopThemeWatcher();
    reply(cb, result("OK"));
  }

  /**
   * With nothing registered, only the fields are cleared, so repeated calls are harmless.
   */
  private void stopThemeWatcher() {
    if (themeCallbacks != null && themeAppContext != null) {
      try {
        themeAppContext.unregisterComponentCallbacks(themeCallbacks);
      } catch (Exception ignored) {}
    }
    themeCallbacks = null;
    themeWatcher = null;
    themeAppContext = null;
  }

  // -------------------- location --------------------

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Either a fine or a coarse grant is enough. A check that throws counts as not granted.
   */
  private boolean hasLocationPermission(Context ctx) {
    try {
      return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
          || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
    } catch (Exception e) {
      return false;
    }
  }

  @UniJSMethod(uiThread = true)
  public void getLocation(final JSONObject options, final UniJSCallback cb) {
    final Context ctx = context();
    if (ctx == null) {
      reply(cb, result("NO_CONTEXT"));
      return;
    }
    // Options without a timeout give getIntValue 0, which the next line turns into the 9000 ms
    // default, the same as null options.
    int t = options != null ? options.getIntValue("timeout") : 9000;
    // Clamped to 1..15000 ms: 20000 becomes 15000, while 0 or -5 become 9000.
    final int timeout = t > 0 ? Math.min(t, 15000) : 9000;

    if (!hasLocationPermission(ctx)) {
      try {
        // The dialog can only be shown from an Activity context. Any other context answers
        // "PERMISSION_DENIED" at once without asking.
        if (ctx instanceof Activity) {
          ActivityCompat.requestPermissions(
              (Activity) ctx,
              new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
              },
              PERMISSION_REQUEST
          );
        } else {
          reply(cb, result("PERMISSION_DENIED"));
          return;
        }
      } catch (Exception e) {
        reply(cb, result("PERMISSION_DENIED"));
        return;
      }
      // requestPermissions returns while the dialog is still open, so the grant is detected by
      // polling measured from this start time.
      waitPermissionThenLocate(ctx, cb, timeout, System.currentTimeMillis());
      return;
    }
    resolveLocation(ctx, cb, timeout);
  }

  // Poll permission grant (auto-detects after dialog), max 8s.
  private void waitPermissionThenLocate(
      final Context ctx,
      final UniJSCallback cb,
      final int timeout,
      final long started
  ) {
    // Once granted, locating gets at least 3000 ms; a requested 1000 ms timeout is raised to 3000.
    if (hasLocationPermission(ctx)) {
      resolveLocation(ctx, cb, Math.max(timeout, 3000));
      return;
    }
    // Polling every 250 ms for about 8 s gives roughly 32 checks. A user who answers the dialog
    // later than that still gets "PERMISSION_DENIED", even if they then grant.
    if (System.currentTimeMillis() - started > 8000) {
      reply(cb, result("PERMISSION_DENIED"));
      return;
    }
    // Posted on the main looper, so each check runs on the same thread as the later location
    // listener and timeout.
    mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        waitPermissionThenLocate(ctx, cb, timeout, started);
      }
    }, 250);
  }

  // Recent cached fix first, then active updates settled by a timeout.
  private void resolveLocation(Context ctx, final UniJSCallback cb, final int timeout) {
    final LocationManager lm;
    try {
      lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    } catch (Exception e) {
      reply(cb, result("NO_LOCATION_SERVICE"));
      return;
    }
    if (lm == null) {
      reply(cb, result("NO_LOCATION_SERVICE"));
      return;
    }

    // GPS is listed before network, so when both hold a recent cached fix the GPS one is returned.
    List<String> providers = new ArrayList<String>();
    try {
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        providers.add(LocationManager.GPS_PROVIDER);
      }
    } catch (Exception ignored) {}
    try {
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        providers.add(LocationManager.NETWORK_PROVIDER);
      }
    } catch (Exception ignored) {}

    // Neither provider is enabled; JS can follow up with openLocationSettings.
    if (providers.isEmpty()) {
      reply(cb, result("LOCATION_SWITCH_OFF"));
      return;
    }

    // Fallback: last known fix within 60s → return immediately.
    for (String p : providers) {
      try {
        Location last = lm.getLastKnownLocation(p);
        // Age is the wall clock minus Location.getTime(). A fix 45 s old is returned as is; one 61
        // s old is skipped and the next provider is tried.
        if (last != null && System.currentTimeMillis() - last.getTime() < 60000) {
          JSONObject ok = result("OK");
          ok.put("lat", last.getLatitude());
          ok.put("lng", last.getLongitude());
          ok.put("provider", p);
          reply(cb, ok);
          return;
        }
      } catch (SecurityException e) {
        // A SecurityException here ends the lookup with "PERMISSION_DENIED", even though the
        // caller already checked the permission.
        reply(cb, result("PERMISSION_DENIED"));
        return;
      } catch (Exception ignored) {}
    }

    // Single-element arrays let the anonymous listener and the timeout Runnable share state that a
    // plain final local could not change. Both run on the main looper, so the flag is never
    // touched from two threads at once.
    final boolean[] done = {false};
    final Runnable[] timeoutTask = new Runnable[1];

    final LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // Guarantees exactly one reply, even when several providers deliver fixes or the timeout
        // already fired.
        if (done[0] || location == null) {
          return;
        }
        done[0] = true;
        if (timeoutTask[0] != null) {
          mainHandler.removeCallbacks(timeoutTask[0]);
        }
        try {
          // The one listener is registered with every provider, and removeUpdates drops all of
          // those registrations together.
          lm.removeUpdates(this);
        } catch (Exception ignored) {}
        JSONObject ok = result("OK");
        ok.put("lat", location.getLatitude());
        ok.put("lng", location.getLongitude());
        // Reports the provider of the live fix, which may differ from the first one in the list.
        ok.put("provider", String.valueOf(location.getProvider()));
        reply(cb, ok);
      }
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
      @Override
      public void onProviderEnabled(String provider) {}
      @Override
      public void onProviderDisabled(String provider) {}
    };

    // Runs only if no fix arrived within the clamped timeout; it unregisters the listener before
    // answering "LOCATION_TIMEOUT".
    timeoutTask[0] = new Runnable() {
      @Override
      public void run() {
        if (done[0]) {
          return;
        }
        done[0] = true;
        try {
          lm.removeUpdates(listener);
        } catch (Exception ignored) {}
        reply(cb, result("LOCATION_TIMEOUT"));
      }
    };
    // Posted before registering, so the time limit also covers registration. It is cancelled below
    // if no provider registers.
    mainHandler.postDelayed(timeoutTask[0], timeout);

    int registered = 0;
    for (String p : providers) {
      try {
        lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper());
        registered++;
      } catch (Exception ignored) {}
    }
    // Every registration failed, so no fix can arrive. The timer is cancelled and done is set so
    // nothing else replies.
    if (registered == 0) {
      mainHandler.removeCallbacks(timeoutTask[0]);
      done[0] = true;
      reply(cb, result("NO_LOCATION_PROVIDER"));
    }
  }

  /**
   * "OK" only means the settings screen was started, not that location was switched on.
   */
  @UniJSMethod(uiThread = true)
  public void openLocationSettings(UniJSCallback cb) {
    try {
      Context ctx = context();
      if (ctx == null) {
        reply(cb, result("NO_CONTEXT"));
        return;
      }
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      reply(cb, result("OK"));
    } catch (Exception e) {
      reply(cb, result("OPEN_FAIL"));
    }
  }

  @UniJSMethod(uiThread = true)
  public void openAppSettings(UniJSCallback cb) {
    try {
      Context ctx = context();
      if (ctx == null) {
        reply(cb, result("NO_CONTEXT"));
        return;
      }
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      // The package URI selects this app's own details page, where a denied permission can be
      // granted by hand.
      intent.setData(Uri.parse("package:" + ctx.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
      reply(cb, result("OK"));
    } catch (Exception e) {
      reply(cb, result("OPEN_FAIL"));
    }
  }

  // -------------------- SHA-256 + APK in-app install --------------------

  private static String sha256Of(File file) {
    // Streams the file in 64 KiB chunks, so large APKs are hashed without being loaded whole. Any
    // failure, such as a read error, returns null, and the stream is closed in finally either way.
    FileInputStream in = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      in = new FileInputStream(file);
      byte[] buf = new byte[65536];
      int len;
      while ((len = in.read(buf)) > 0) {
        md.update(buf, 0, len);
      }
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // Masking with 0xff maps signed bytes to 0..255, so (byte)-1 gives "ff". A single-digit
        // value such as 0x0a gives "a" and is padded to "0a", so the result is always 64 lowercase
        // hex characters.
        String h = Integer.toHexString(b & 0xff);
        if (h.length() == 1) {
          sb.append('0');
        }
        sb.append(h);
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Runs with uiThread=false, so the whole-file read happens off the UI thread. A successful
   * answer carries the digest and the size in bytes.
   */
  @UniJSMethod(uiThread = false)
  public void sha256Apk(final JSONObject options, final UniJSCallback cb) {
    try {
      String path = options != null ? options.getString("path") : null;
      if (path == null || path.length() == 0) {
        reply(cb, result("EMPTY_PATH"));
        return;
      }
      if (path.startsWith("file://")) {
        path = path.substring(7);
      }
      File file = new File(path);
      // Empty files are rejected the same way as missing ones.
      if (!file.exists() || file.length() <= 0) {
        reply(cb, result("FILE_NOT_FOUND"));
        return;
      }
      String hex = sha256Of(file);
      if (hex == null) {
        reply(cb, result("HASH_FAIL"));
        return;
      }
      JSONObject ok = result("OK");
      ok.put("sha256", hex);
      ok.put("size", file.length());
      reply(cb, ok);
    } catch (Exception e) {
      reply(cb, result("HASH_FAIL"));
    }
  }

  /**
   * "OK" means the system installer screen was launched, not that installation finished.
   */
  @UniJSMethod(uiThread = false)
  public void installApk(final JSONObject options, final UniJSCallback cb) {
    final Context ctx = context();
    if (ctx == null) {
      reply(cb, result("NO_CONTEXT"));
      return;
    }
    String path = options != null ? options.getString("path") : null;
    String expect = options != null ? options.getString("sha256") : null;
    if (path == null || path.length() == 0) {
      reply(cb, result("EMPTY_PATH"));
      return;
    }
    if (path.startsWith("file://")) {
      path = path.substring(7);
    }
    final File apk = new File(path);
    if (!apk.exists() || apk.length() <= 0) {
      reply(cb, result("FILE_NOT_FOUND"));
      return;
    }

    // Optional SHA-256 check when a 64-char hex digest is given.
    if (expect != null && expect.length() == 64) {
      // The comparison ignores case, so an uppercase expected digest still matches. An expected
      // string of any other length, including empty, skips this check altogether.
      String actual = sha256Of(apk);
      if (actual == null) {
        reply(cb, result("HASH_FAIL"));
        return;
      }
      if (!actual.equalsIgnoreCase(expect)) {
        // A mismatch returns the actual digest and the size so JS can report or retry, and the
        // installer is never launched.
        JSONObject bad = result("SHA_MISMATCH");
        bad.put("actual", actual);
        bad.put("size", apk.length());
        reply(cb, bad);
        return;
      }
    }

    // Launch the installer on the main thread.
    mainHandler.post(new Runnable() {
      // Runs on the main looper, because installApk itself is called off the UI thread.
      @Override
      public void run() {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          Uri uri;
          // From API 24 a plain file URI cannot be handed to another app, so FileProvider builds a
          // content URI with a read grant. The authority is the package name plus
          // ".dc.fileprovider" and must match a provider declared for this app. Otherwise
          // getUriForFile throws and the answer is "INSTALL_FAIL".
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                ctx,
                ctx.getPackageName() + ".dc.fileprovider",
                apk
            );
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          } else {
            uri = Uri.fromFile(apk);
          }
          intent.setDataAndType(uri, "application/vnd.android.package-archive");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          ctx.startActivity(intent);
          reply(cb, result("OK"));
        } catch (Exception e) {
          JSONObject bad = result("INSTALL_FAIL");
          bad.put("message", String.valueOf(e.getMessage()));
          reply(cb, bad);
        }
      }
    });
  }

  // -------------------- Compass sensor --------------------
  //
  // Pushes azimuth (0-360), pitch and roll to JS. Uses the rotation vector when
  // available, otherwise accelerometer + magnetometer.
  //
  private static final int COMPASS_EMIT_GAP_MS = 40; // ≤25 Hz

  /**
   * Non-null exactly while the compass listener is registered; stopCompassSensor uses it to
   * unregister.
   */
  private SensorManager compassManager;
  private UniJSCallback compassCallback;
  /**
   * Set when a magnetometer exists, so accuracyLevel only judges field strength when a reading is
   * possible.
   */
  private boolean compassMagAvailable;
  /**
   * Wall-clock time of the last push. It is reset to 0 on start, so the first usable sample always
   * passes the gap check.
   */
  private long compassLastEmit;
  private int compassAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  private boolean compassAccuracySeen;
  /**
   * Magnitude of the latest magnetic reading, 0 until the first one arrives.
   */
  private float compassField;

  // Latest sensor readings and scratch matrices.
  private final float[] compassRvVec = new float[5];
  private final float[] compassAcc = new float[3];
  private final float[] compassMag = new float[3];
  private final float[] compassRot = new float[9];
  private final float[] compassRemap = new float[9];
  private final float[] compassOri = new float[3];
  /**
   * Each flag is set by the first sample of its kind and reset on every start. emitCompass needs
   * either a rotation vector or both acc and mag readings before it can compute.
   */
  private boolean compassHasRv;
  private boolean compassHasMag;
  private boolean compassHasAcc;

  /**
   * Keeps only the latest values per sensor type and tries a push after each accepted sample.
   */
  private final SensorEventListener compassListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (event == null || event.sensor == null || event.values == null) {
        return;
      }
      int t = event.sensor.getType();
      if (t == Sensor.TYPE_ROTATION_VECTOR) {
        // Rotation vector carries up to 5 values.
        compassHasRv = true;
        // Copies at most five values; a shorter array leaves the later elements as they were.
        System.arraycopy(event.values, 0, compassRvVec, 0,
            Math.min(5, event.values.length));
      } else if (t == Sensor.TYPE_MAGNETIC_FIELD) {
        compassHasMag = true;
        System.arraycopy(event.values, 0, compassMag, 0, Math.min(3, event.values.length));
        // field magnitude for 20–80 µT level rule
        float m0 = compassMag[0], m1 = compassMag[1], m2 = compassMag[2];
        // Readings (30, 0, 40) give 50 µT, inside the 20–80 band.
        compassField = (float) Math.sqrt(m0 * m0 + m1 * m1 + m2 * m2);
      } else if (t == Sensor.TYPE_ACCELEROMETER) {
        compassHasAcc = true;
        System.arraycopy(event.values, 0, compassAcc, 0, Math.min(3, event.values.length));
      } else {
        // Other sensor types stop here without a push.
        return;
      }
      emitCompass();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      if (sensor == null) {
        return;
      }
      int t = sensor.getType();
      // Only rotation-vector and magnetometer accuracy count. Both write the same field, so the
      // latest report from either sensor wins.
      if (t == Sensor.TYPE_ROTATION_VECTOR || t == Sensor.TYPE_MAGNETIC_FIELD) {
        compassAccuracy = accuracy;
        compassAccuracySeen = true;
      }
    }
  };

  /** Remaps the rotation matrix to the current display rotation. */
  private void remapForDisplay() {
    // If the display cannot be read, rotation stays ROTATION_0 and the matrix is copied unchanged.
    // getOrientation must read compassRemap, never compassRot, so this call has to run on every
    // push.
    int rotation = Surface.ROTATION_0;
    try {
      Context ctx = context();
      WindowManager wm = ctx == null
          ? null
          : (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      if (wm != null && wm.getDefaultDisplay() != null) {
        rotation = wm.getDefaultDisplay().getRotation();
      }
    } catch (Exception ignored) {}
    // Each case names which device axes act as the screen's X and Y; at ROTATION_90, device Y
    // serves as X and device -X serves as Y.
    switch (rotation) {
      case Surface.ROTATION_90:
        SensorManager.remapCoordinateSystem(compassRot,
            SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, compassRemap);
        break;
      case Surface.ROTATION_180:
        SensorManager.remapCoordinateSystem(compassRot,
            SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, compassRemap);
        break;
      case Surface.ROTATION_270:
        SensorManager.remapCoordinateSystem(compassRot,
            SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, compassRemap);
        break;
      default:
        SensorManager.remapCoordinateSystem(compassRot,
            SensorManager.AXIS_X, SensorManager.AXIS_Y, compassRemap);
        break;
    }
  }

  /**
   * A reported accuracy wins once any arrives; SENSOR_STATUS_ACCURACY_HIGH gives "high". Without
   * one, a field outside 20–80, such as 15 or 95, gives "low", while a field inside the band, or
   * no magnetometer reading yet (field 0), gives "medium".
   */
  private String accuracyLevel() {
    if (compassAccuracySeen) {
      return accuracyText(compassAccuracy);
    }
    // Without an accuracy report, estimate from the field strength.
    if (compassMagAvailable && compassField > 0
        && !(compassField >= 20f && compassField <= 80f)) {
      return "low";
    }
    return "medium";
  }

  /**
   * Any unknown code falls through to "unreliable", the same as SENSOR_STATUS_UNRELIABLE.
   */
  private static String accuracyText(int acc) {
    switch (acc) {
      case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
        return "high";
      case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
        return "medium";
      case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
        return "low";
      case SensorManager.SENSOR_STATUS_UNRELIABLE:
      default:
        return "unreliable";
    }
  }

  /**
   * Throttles pushes, builds a rotation matrix from the best available input, remaps it for the
   * display, converts it to degrees and sends the result through invokeAndKeepAlive.
   */
  private void emitCompass() {
    UniJSCallback cb = compassCallback;
    if (cb == null) return;
    long now = System.currentTimeMillis();
    // After a push at t=1000, a sample at 1030 is dropped and one at 1040 passes, so pushes come
    // at most 25 times a second.
    if (now - compassLastEmit < COMPASS_EMIT_GAP_MS) {
      return;
    }
    // Stamped before the matrix is built, so a sample that cannot yet give a matrix still uses up
    // the 40 ms slot.
    compassLastEmit = now;
    try {
      boolean ok = false;
      // The rotation vector takes priority once any RV sample has arrived. When an RV sensor
      // exists, the accelerometer is never registered.
      if (compassHasRv) {
        // Rotation matrix from the fused rotation vector.
        SensorManager.getRotationMatrixFromVector(compassRot, compassRvVec);
        ok = true;
      } else if (compassHasAcc && compassHasMag) {
        // getRotationMatrix returns false when the readings cannot form a matrix, for example in
        // free fall; that sample is skipped.
        ok = SensorManager.getRotationMatrix(compassRot, null, compassAcc, compassMag);
      }
      if (!ok) {
        return;
      }
      remapForDisplay();
      SensorManager.getOrientation(compassRemap, compassOri);
      // The azimuth from getOrientation lies in -π..π radians. Adding 360 and taking the remainder
      // maps -30° to 330° and leaves 45° as 45°, so azimuth always falls in [0, 360).
      float az = (float) ((Math.toDegrees(compassOri[0]) + 360d) % 360d);
      JSONObject out = result("OK");
      out.put("azimuth", az);
      out.put("pitch", Math.toDegrees(compassOri[1]));
      out.put("roll", Math.toDegrees(compassOri[2]));
      out.put("accuracy", accuracyLevel());
      // This is the latest magnetometer magnitude even on the rotation-vector path, or 0 before
      // any magnetic sample.
      out.put("field", compassField);
      out.put("source", compassHasRv ? "rv" : "am");
      cb.invokeAndKeepAlive(out);
    } catch (Exception ignored) {
      // Skip this sample on error.
    }
  }

  /**
   * opt is not read. Any earlier session is stopped first, so listeners never stack.
   */
  @UniJSMethod(uiThread = true)
  public void startCompassSensor(final JSONObject opt, final UniJSCallback cb) {
    stopCompassSensor(null);
    Context ctx = context();
    if (ctx == null) {
      reply(cb, result("NO_CONTEXT"));
      return;
    }
    SensorManager sm;
    try {
      sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    } catch (Exception e) {
      sm = null;
    }
    if (sm == null) {
      reply(cb, result("NO_SENSOR_SERVICE"));
      return;
    }
    Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    Sensor mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // Requires either a rotation vector or both magnetometer and accelerometer; a magnetometer
    // alone with no RV answers "NO_COMPASS_SENSOR".
    if (rv == null && (mag == null || acc == null)) {
      reply(cb, result("NO_COMPASS_SENSOR"));
      return;
    }
    // State is reset before registering, so readings from an earlier session cannot mix with new
    // samples.
    compassManager = sm;
    compassCallback = cb;
    compassHasRv = false;
    compassHasMag = false;
    compassHasAcc = false;
    compassAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
    compassAccuracySeen = false;
    // The magnetometer is registered even alongside the rotation vector, so the field magnitude
    // and its accuracy reports stay available.
    compassMagAvailable = mag != null;
    compassField = 0;
    compassLastEmit = 0;
    // The non-short-circuit | still registers each later sensor after an earlier success, and the
    // start counts as successful if any single registration did.
    boolean reg = false;
    try {
      if (rv != null) {
        reg = sm.registerListener(compassListener, rv, SensorManager.SENSOR_DELAY_GAME, 0);
      }
      if (mag != null) {
        reg = reg | sm.registerListener(compassListener, mag, SensorManager.SENSOR_DELAY_GAME, 0);
      }
      // The accelerometer is only needed when there is no rotation vector.
      if (acc != null && rv == null) {
        reg = reg | sm.registerListener(compassListener, acc, SensorManager.SENSOR_DELAY_GAME, 0);
      }
    } catch (Exception e) {
      reg = false;
    }
    if (!reg) {
      compassCallback = null;
      compassManager = null;
      reply(cb, result("REGISTER_FAIL"));
      return;
    }
    // Tells JS which sensors feed the compass; "acc" is true only on the
    // accelerometer-plus-magnetometer path.
    JSONObject ok = result("OK");
    ok.put("rv", rv != null);
    ok.put("mag", mag != null);
    ok.put("acc", rv == null && acc != null);
    ok.put("gapMs", COMPASS_EMIT_GAP_MS);
    try {
      cb.invokeAndKeepAlive(ok);
    } catch (Exception ignored) {}
  }

  @UniJSMethod(uiThread = true)
  public void stopCompassSensor(UniJSCallback cb) {
    // Readings and has-flags are left as they are, because startCompassSensor resets them before
    // the next session.
    SensorManager sm = compassManager;
    if (sm != null) {
      try {
        sm.unregisterListener(compassListener);
      } catch (Exception ignored) {}
    }
    compassManager = null;
    compassCallback = null;
    reply(cb, result("OK"));
  }

  // The page is gone: release what its JS may not have stopped.
  @Override
  public void onActivityDestroy() {
    // Unregisters both the configuration callbacks and the sensor listener, so neither keeps
    // pushing to a page that is gone.
    stopThemeWatcher();
    stopCompassSensor(null);
  }
}
