/*
 * Runs the app's start-up as a Robolectric test. It creates the manifest's application, resolves
 * the launcher activity through the package manager and brings it through setup, then sends six
 * method names over native_method_channel and prints each answer instead of checking it. The
 * launcher must be a FlutterActivity with an engine, because the calls go through that engine's
 * binary messenger.
 */
package app.flash.small.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (run: mvn -B test -Dtest=StartApp): the manifest's application,
 * then the launcher activity, then the Dart side's calls on native_method_channel, each answer printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, so the run follows whichever activity the
        // manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("launcher activity: " + launcher.getName());

        String[] methods = {"getDeviceUid", "checkWxInstall", "getChannel", "isGEAndroid13", "startPay", "wxAuthorized"};
        for (String method : methods) {
            // Only startPay gets arguments, a single url entry; every other method is sent with
            // null.
            Object arguments = "startPay".equals(method) ? Collections.singletonMap("url", "https://pay.gamehub.example/order") : null;
            ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger().send("native_method_channel",
                    new MethodCall(method, arguments), answer -> System.out.println(method + " -> " + answer));
        }
        // Prints the activity startPay asked to open, or null if none was started.
        System.out.println("startPay -> started " + shadowOf(activity).getNextStartedActivity());
    }
}
