/*
 * Stand-in for the phone: runs the app in its host, Robolectric 4.18.1 on Android SDK 35, the way
 * Android starts it. Robolectric creates BaseApplication from the manifest, then the launcher
 * IntroActivity is started; the user allows the permissions it asks for and Bluetooth is on, and
 * the intro opens MainActivity. The backend replacement (BackendServer) runs on this machine and
 * the app's server setting points at it, and one stand-in lock is in range. The screen that shows
 * is printed with its texts, and a screenshot is saved under target/ where Robolectric's native
 * graphics run.
 * Run with: mvn -B -ntp test-compile exec:exec@start
 */
package stubs;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import kr.co.obriria.smartashley.intro.IntroActivity;
import kr.co.obriria.smartashley.model.DataBaseModel;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            BackendServer server = new BackendServer();
            server.start(0);
            DataBaseModel.getInstance(app).setServerUrl(server.baseUrl());
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            new StandInLock("YD12AB34", "AA:BB:CC:DD:EE:01", StandInLock.TYPE_KEYPAD, "1234", "123456").comeInRange();

            Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // Zeros are PackageManager.PERMISSION_GRANTED, so every permission asked for counts as
            // allowed. On a phone, Android calls this itself once the user has answered.
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            // Robolectric's main looper clock moves only when it is idled, unlike a phone, where
            // time passes by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            Intent next = shadowOf(intro).getNextStartedActivityForResult().intent;
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(screen, next).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            View root = main.getWindow().getDecorView();
            System.out.println("Screen: " + main.getClass().getSimpleName());
            printTexts(root);
            try {
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screenshot: target/screen.png");
            } catch (Throwable e) {
                System.out.println("No screenshot: " + e);
            }
            server.stop();
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
