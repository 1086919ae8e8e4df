/*
 * Drives Fs24NativeModule under Robolectric through app version, system theme, location, settings
 * screens, APK hashing and installing, and the compass stream. Each test gets a fresh Activity and
 * a module whose SDK instance wraps it, plus one recording callback whose replies the asserts read
 * in arrival order. Device state is set through shadows: permissions, location fixes, resource
 * qualifiers and UI mode, and sensors. The main looper's clock is advanced explicitly, so polls,
 * timeouts and throttled pushes fire at known times.
 */
package com.fs24.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class Fs24NativeModuleTest {

  /** Records what the module hands to JS. */
  static class Js implements UniJSCallback {
    /**
     * Replies from both invoke kinds go into one list in arrival order, so tests count all replies
     * alike.
     */
    final List<JSONObject> got = new ArrayList<>();

    /**
     * The cast means a reply that is not a JSONObject throws inside the module's call.
     */
    @Override public void invoke(Object data) { got.add((JSONObject) data); }

    @Override public void invokeAndKeepAlive(Object data) { got.add((JSONObject) data); }

    JSONObject last() { return got.isEmpty() ? null : got.get(got.size() - 1); }

    /**
     * This is null before any reply, which tests use to assert "no answer yet"; it is also null
     * when the last reply has no "code".
     */
    String code() { return got.isEmpty() ? null : last().getString("code"); }
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Activity activity;
  private Fs24NativeModule module;
  /**
   * This callback is shared for a whole test; tests needing a separate count make a new Js.
   */
  private final Js js = new Js();

  @Before
  public void setUp() {
    activity = Robolectric.setupActivity(Activity.class);
    module = new Fs24NativeModule();
    module.mUniSDKInstance = new UniSDKInstance(activity);
  }

  /**
   * This moves the shadow clock forward by ms and runs every task due by then; idle(0) runs only
   * tasks already due.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private Application app() {
    return RuntimeEnvironment.getApplication();
  }

  private void grantLocation() {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private ShadowLocationManager location() {
    return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
  }

  /**
   * The fix time is passed in so a test can make a fix fresh or stale against the shadow clock.
   */
  private static Location fix(double lat, double lng, long time) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setTime(time);
    return l;
  }

  private JSONObject path(File f) {
    JSONObject o = new JSONObject();
    o.put("path", f.getPath());
    return o;
  }

  private File apk() throws Exception {
    File f = tmp.newFile("app.apk");
    // The file holds the three bytes "abc", whose SHA-256 in lowercase hex is ABC_SHA256.
    Files.write(f.toPath(), "abc".getBytes("UTF-8"));
    return f;
  }

  private static final String ABC_SHA256 =
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

  private void night(boolean on) {
    RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
    // Dispatching the configuration to the Application is what reaches callbacks registered by
    // watchSystemTheme.
    app().onConfigurationChanged(app().getResources().getConfiguration());
  }

  private void appMask(int night) {
    Configuration c = app().getResources().getConfiguration();
    // Only the night bits of the app resources' uiMode are replaced; the other bits are kept.
    c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
    app().getResources().updateConfiguration(c, null);
  }

  private UiModeManager umm() {
    return (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
  }

  private ShadowSensorManager sensors() {
    return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
  }

  private Sensor addSensor(int type) {
    Sensor s = ShadowSensor.newInstance(type);
    sensors().addSensor(s);
    return s;
  }

  /**
   * Events go synchronously to registered listeners, so a push is visible right after send
   * returns.
   */
  private void send(Sensor s, float... values) {
    sensors().sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(s).setValues(values).build());
  }

  @Test
  public void getAppVersionReadsThePackage() {
    JSONObject r = module.getAppVersion();
    assertEquals("OK", r.getString("code"));
    assertEquals(210, r.getIntValue("versionCode"));
    assertEquals("2.10", r.getString("versionName"));
  }

  // A dark system mask wins over night mode off and a light app mask.
  @Test
  public void getSystemThemeReadsADarkSystem() {
    RuntimeEnvironment.setQualifiers("+night");
    umm().setNightMode(UiModeManager.MODE_NIGHT_NO);
    appMask(Configuration.UI_MODE_NIGHT_NO);
    assertEquals("dark", module.getSystemTheme().getString("theme"));
  }

  @Test
  public void aLightSystemWithNightModeOffForcesLightOverTheAppMask() {
    // Without a night qualifier the system configuration is light, and the reply reports both
    // masks while the theme follows the system.
    umm().setNightMode(UiModeManager.MODE_NIGHT_NO);
    appMask(Configuration.UI_MODE_NIGHT_YES);
    JSONObject r = module.getSystemTheme();
    assertEquals(Configuration.UI_MODE_NIGHT_NO, r.getIntValue("sysMask"));
    assertEquals(Configuration.UI_MODE_NIGHT_YES, r.getIntValue("appMask"));
    assertEquals("light", r.getString("theme"));
  }

  @Test
  public void watchSystemThemePushesChangesUntilUnwatched() {
    // Expected counts: watching answers at once (1), night on pushes (2), and night off after
    // unwatching adds none (still 2).
    module.watchSystemTheme(js);
    assertEquals("light", js.last().getString("theme"));
    night(true);
    assertEquals(2, js.got.size());
    assertEquals("dark", js.last().getString("theme"));
    Js done = new Js();
    module.unwatchSystemTheme(done);
    assertEquals("OK", done.code());
    night(false);
    assertEquals(2, js.got.size());
    // A page closed while watching stops the pushes.
    module.watchSystemTheme(js);
    module.onActivityDestroy();
    night(true);
    assertEquals(3, js.got.size());
  }

  @Test
  public void getLocationAsksPermissionThenAnswersWithALiveFix() {
    module.getLocation(new JSONObject(), js);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    grantLocation();
    // Even with the permission granted and 250 ms gone, no reply comes yet, because the module
    // waits for a live fix.
    idle(250);
    assertNull(js.code());
    // The fix is stamped with the shadow clock's now, and idle(0) delivers it; exactly one reply
    // follows.
    location().simulateLocation(fix(52.5, 13.4, ShadowSystem.currentTimeMillis()));
    idle(0);
    assertEquals("OK", js.code());
    assertEquals(52.5, js.last().getDoubleValue("lat"), 1e-9);
    assertEquals(13.4, js.last().getDoubleValue("lng"), 1e-9);
    assertEquals(1, js.got.size());
  }

  @Test
  public void getLocationErrors() {
    // Permission never granted: the poll gives up after 8 s.
    module.getLocation(null, js);
    // Timeline: nothing at 7.9 s, and PERMISSION_DENIED by 8.4 s.
    idle(7900);
    assertNull(js.code());
    idle(500);
    assertEquals("PERMISSION_DENIED", js.code());
    // Location switched off.
    grantLocation();
    location().setLocationEnabled(false);
    Js off = new Js();
    module.getLocation(null, off);
    // A disabled provider is answered synchronously, without idling.
    assertEquals("LOCATION_SWITCH_OFF", off.code());
    // No fix within the timeout.
    location().setLocationEnabled(true);
    Js late = new Js();
    JSONObject opt = new JSONObject();
    opt.put("timeout", 2000);
    module.getLocation(opt, late);
    // With a 2000 ms timeout, there is no reply at 1999 ms and a reply at exactly 2000 ms.
    idle(1999);
    assertNull(late.code());
    idle(1);
    assertEquals("LOCATION_TIMEOUT", late.code());
  }

  @Test
  public void getLocationTakesOnlyAFreshCachedFix() {
    grantLocation();
    long now = ShadowSystem.currentTimeMillis();
    location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1, 2, now - 61000));
    module.getLocation(null, js);
    // A fix 61 s old is ignored and the call waits, while one 1 s old answers at once with its
    // coordinates; the freshness limit lies between the two.
    assertNull(js.code());
    location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(3, 4, now - 1000));
    Js fresh = new Js();
    module.getLocation(null, fresh);
    assertEquals("OK", fresh.code());
    assertEquals(3, fresh.last().getDoubleValue("lat"), 1e-9);
  }

  @Test
  public void openLocationSettingsStartsTheSettingsScreen() {
    module.openLocationSettings(js);
    assertEquals("OK", js.code());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void openAppSettingsStartsThisAppsDetails() {
    module.openAppSettings(js);
    assertEquals("OK", js.code());
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals("package:com.fs24.compass", i.getDataString());
  }

  @Test
  public void sha256ApkHashesTheFile() throws Exception {
    File f = apk();
    JSONObject opt = new JSONObject();
    opt.put("path", "file://" + f.getPath());
    module.sha256Apk(opt, js);
    assertEquals("OK", js.code());
    assertEquals(ABC_SHA256, js.last().getString("sha256"));
    // size is the byte count of the file, here 3.
    assertEquals(3, js.last().getIntValue("size"));
  }

  @Test
  public void fileErrors() throws Exception {
    module.sha256Apk(new JSONObject(), js);
    assertEquals("EMPTY_PATH", js.code());
    module.sha256Apk(path(new File(tmp.getRoot(), "none.apk")), js);
    assertEquals("FILE_NOT_FOUND", js.code());
    // A zero-byte file is also reported as FILE_NOT_FOUND.
    module.installApk(path(tmp.newFile("empty.apk")), js);
    assertEquals("FILE_NOT_FOUND", js.code());
    JSONObject opt = path(apk());
    // Changing 'b' to 'c' guarantees a wrong expected hash. The mismatch comes only after idle(0),
    // carries the real hash as "actual", and starts no installer.
    opt.put("sha256", ABC_SHA256.replace('b', 'c'));
    module.installApk(opt, js);
    idle(0);
    assertEquals("SHA_MISMATCH", js.code());
    assertEquals(ABC_SHA256, js.last().getString("actual"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void installApkVerifiesThenStartsTheInstaller() throws Exception {
    File f = apk();
    JSONObject opt = path(f);
    // An uppercase expected hash still passes, so the comparison ignores case.
    opt.put("sha256", ABC_SHA256.toUpperCase());
    module.installApk(opt, js);
    idle(0);
    assertEquals("OK", js.code());
    Intent i = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertEquals("content", i.getData().getScheme());
    // The file is shared as a content URI under the package's ".dc.fileprovider" authority, with
    // read permission granted to the receiving installer.
    assertEquals("com.fs24.compass.dc.fileprovider", i.getData().getAuthority());
    assertTrue(i.getData().getPath().endsWith(f.getPath()));
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void compassStreamsAzimuthUntilStopped() {
    Sensor rv = addSensor(Sensor.TYPE_ROTATION_VECTOR);
    module.startCompassSensor(null, js);
    assertEquals("OK", js.code());
    assertTrue(js.last().getBooleanValue("rv"));
    // A quarter turn about the vertical axis.
    float h = (float) Math.sqrt(0.5);
    // (x, y, z, w) = (0, 0, √½, √½) is a 90° rotation about the vertical axis and is reported as
    // azimuth 270; the identity (0, 0, 0, 1) gives 0.
    send(rv, 0f, 0f, h, h);
    assertEquals(2, js.got.size());
    assertEquals(270.0, js.last().getDoubleValue("azimuth"), 0.01);
    assertEquals("rv", js.last().getString("source"));
    // At most one push each 40 ms.
    send(rv, 0f, 0f, 0f, 1f);
    // The event inside the 40 ms window is dropped, not delayed; the next event after idle(40) is
    // pushed.
    assertEquals(2, js.got.size());
    idle(40);
    send(rv, 0f, 0f, 0f, 1f);
    assertEquals(3, js.got.size());
    assertEquals(0.0, js.last().getDoubleValue("azimuth"), 0.01);
    Js done = new Js();
    module.stopCompassSensor(done);
    assertEquals("OK", done.code());
    // Stopping unregisters every sensor listener.
    assertTrue(sensors().getListeners().isEmpty());
    // A page closed with the compass on releases the sensors.
    module.startCompassSensor(null, js);
    module.onActivityDestroy();
    assertTrue(sensors().getListeners().isEmpty());
  }

  @Test
  public void compassNeedsARotationVectorOrBothMagAndAcc() {
    addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    module.startCompassSensor(null, js);
    // A magnetometer without an accelerometer is refused at once.
    assertEquals("NO_COMPASS_SENSOR", js.code());
  }

  @Test
  public void compassAccuracyIsEstimatedFromFieldStrength() {
    Sensor mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
    module.startCompassSensor(null, js);
    // The start reply flags which sensors were found. idle(40) before each send clears the push
    // throttle.
    assertTrue(js.last().getBooleanValue("acc"));
    send(acc, 0f, 0f, 9.81f);
    idle(40);
    send(mag, 0f, 100f, 0f);
    assertEquals("am", js.last().getString("source"));
    assertEquals("low", js.last().getString("accuracy"));
    idle(40);
    send(mag, 0f, 30f, -40f);
    // A field of (0, 30, -40) has magnitude √(900 + 1600) = 50, rated "medium", while a field of
    // 100 was rated "low".
    assertEquals(50.0, js.last().getDoubleValue("field"), 0.01);
    assertEquals("medium", js.last().getString("accuracy"));
  }

  @Test
  public void withoutAnSdkInstanceThereIsNoContext() {
    // With no SDK instance, both the synchronous and the callback methods answer NO_CONTEXT
    // immediately.
    module.mUniSDKInstance = null;
    assertEquals("NO_CONTEXT", module.getAppVersion().getString("code"));
    module.getLocation(null, js);
    assertEquals("NO_CONTEXT", js.code());
    module.startCompassSensor(null, js);
    assertEquals("NO_CONTEXT", js.code());
  }
}
