// Does the uni-app runtime's part, under Robolectric: reads the app's plugin registration,
// creates each registered module on a page (an Activity) and runs a script of JS calls.
// Run: mvn -B test -Dtest=HostExample -Dexample.script=example/calls.txt

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/**
 * Each script line may change device state that later lines see: granted permissions, added
 * sensors, configuration and the looper clock all persist for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  /**
   * Keyed by each plugin's "name" from the registration; a later plugin with the same name
   * replaces the earlier module.
   */
  private final Map<String, UniModule> modules = new HashMap<>();
  /**
   * One Activity backs every module's SDK instance, and device lines take their system services
   * from it.
   */
  private Activity page;

  /** Prints what a module hands back to JS. */
  private final UniJSCallback js = new UniJSCallback() {
    @Override public void invoke(Object data) { System.out.println("invoke " + data); }

    @Override public void invokeAndKeepAlive(Object data) {
      System.out.println("invokeAndKeepAlive " + data);
    }
  };

  @Test
  public void run() throws Exception {
    // setupActivity drives the Activity to the resumed state, so modules get a live page context.
    page = Robolectric.setupActivity(Activity.class);
    // This read is outside the per-line try, so a missing or malformed registration file fails the
    // test before any script line runs.
    try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
      JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      for (Object group : registration.getJSONArray("nativePlugins")) {
        for (Object p : ((JSONObject) group).getJSONArray("plugins")) {
          JSONObject plugin = (JSONObject) p;
          // The class must extend UniModule and have a no-argument constructor reachable here;
          // otherwise the cast or newInstance throws and the run stops.
          UniModule module = (UniModule) Class.forName(plugin.getString("class"))
              .getDeclaredConstructor().newInstance();
          // The SDK instance is set before any call, because module methods read their context
          // through it; each module gets its own instance over the same page.
          module.mUniSDKInstance = new UniSDKInstance(page);
          modules.put(plugin.getString("name"), module);
        }
      }
    }
    String script = System.getProperty("example.script", "example/calls.txt");
    for (String line : Files.readAllLines(Paths.get(script))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      // Any exception from a line is printed as "error ..." and the script goes on with the next
      // line.
      try {
        if (line.startsWith("device ")) {
          // Device lines split on every run of whitespace, while calls split into at most three
          // words so the JSON keeps its spaces; for example `nav getLocation {"timeout": 2000}`
          // yields w[2] = `{"timeout": 2000}`.
          device(line.split("\\s+"));
        } else {
          call(line.split("\\s+", 3));
        }
        // This runs tasks already posted to the main looper without moving the clock, so immediate
        // replies print under their own line; delayed ones need "device wait".
        shadowOf(getMainLooper()).idle();
        // This drains every Intent the page started since the previous line.
        for (Intent i; (i = shadowOf(page).getNextStartedActivity()) != null; ) {
          System.out.println("started " + i.getAction() + " " + i.getData() + " " + i.getType());
        }
      } catch (Exception e) {
        System.out.println("error " + e);
      }
    }
  }

  /** Module method [json]: calls the module's @UniJSMethod of that name. */
  private void call(String[] w) throws Exception {
    // A line with only one word makes w[1] throw out of bounds, which run prints as an error.
    UniModule module = modules.get(w[0]);
    if (module == null) {
      throw new IllegalArgumentException("no module " + w[0]);
    }
    Method method = null;
    // getMethods covers public inherited methods, in no set order, so with overloads of one name
    // the match kept is not fixed.
    for (Method m : module.getClass().getMethods()) {
      if (m.getName().equals(w[1]) && m.isAnnotationPresent(UniJSMethod.class)) {
        method = m;
      }
    }
    if (method == null) {
      throw new NoSuchMethodException(w[0] + " " + w[1]);
    }
    // Without a third word, JSONObject parameters get null; text that is not JSON throws here.
    JSONObject options = w.length > 2 ? JSON.parseObject(w[2]) : null;
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      // Parameters are filled by type alone: options go to JSONObject, the shared printing
      // callback to UniJSCallback, and null to anything else, which makes invoke throw for a
      // primitive parameter.
      args[i] = types[i] == JSONObject.class ? options : types[i] == UniJSCallback.class ? js : null;
    }
    // Exceptions thrown inside the module arrive wrapped in InvocationTargetException and are
    // printed by run.
    Object out = method.invoke(module, args);
    if (out != null) {
      System.out.println("return " + out);
    }
  }

  /** device ...: plays the phone through Robolectric's shadows. */
  private void device(String[] w) {
    Application app = page.getApplication();
    SensorManager sensors = (SensorManager) page.getSystemService(Context.SENSOR_SERVICE);
    // A bare "device" line throws out of bounds here and is reported as an error.
    switch (w[1]) {
      case "grant":
        shadowOf(app).grantPermissions(w[2]);
        break;
      case "location":
        // Word 2 is the provider, words 3 and 4 are latitude and longitude; the time comes from
        // the shadow clock so the fix counts as current.
        Location fix = new Location(w[2]);
        fix.setLatitude(Double.parseDouble(w[3]));
        fix.setLongitude(Double.parseDouble(w[4]));
        fix.setTime(ShadowSystem.currentTimeMillis());
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE))
            .simulateLocation(fix);
        break;
      case "night":
        // Only "yes" selects night. Dispatching the configuration to the Application is what lets
        // registered callbacks see the change.
        RuntimeEnvironment.setQualifiers(w[2].equals("yes") ? "+night" : "+notnight");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        break;
      case "sensor":
        // Word 2 is the integer Sensor.TYPE_* value.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Integer.parseInt(w[2])));
        break;
      case "event":
        // Every word after the type is one float value, and the sensor of that type must already
        // have been added by a "sensor" line.
        float[] values = new float[w.length - 3];
        for (int i = 0; i < values.length; i++) {
          values[i] = Float.parseFloat(w[i + 3]);
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Integer.parseInt(w[2]))).setValues(values).build());
        break;
      case "close":
        // Only the modules are told that the page is gone; the page itself stays alive, so later
        // calls still work.
        for (UniModule module : modules.values()) {
          module.onActivityDestroy();
        }
        break;
      case "wait":
        // This advances the clock by word 2 milliseconds and runs each task that falls due, such
        // as timeouts and polls.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[2])));
        break;
      default:
        throw new IllegalArgumentException("unknown device line");
    }
    // "ok" is printed only when the device line did not throw.
    System.out.println("ok");
  }
}
