package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import com.spbmacademy.courses.R;
import support.AppTest;

/**
 * The start command (README): runs the app in its host. Starts the backend stand-in, launches the
 * manifest's launcher activity under Robolectric, follows every activity the app starts and prints
 * each screen (activity and visible texts), writing a PNG of it to target/screens. With
 * -Dstart.email and -Dstart.password it types them into the login screen and presses log in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + AppTest.backend().baseUrl());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int screen = 1; launcher != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            launcher = settle();
            show(screen, activity);
            if (launcher == null && activity.findViewById(R.id.login_button) != null && System.getProperty("start.email") != null) {
                ((EditText) activity.findViewById(R.id.email)).setText(System.getProperty("start.email"));
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                activity.findViewById(R.id.login_button).performClick();
                System.out.println("   (typed " + System.getProperty("start.email") + " and pressed log in)");
                launcher = settle();
                if (launcher == null)
                    show(screen, activity);
            }
        }
    }

    /** Lets background work and the main looper run until an activity is started or all is quiet. */
    private static Intent settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void show(int screen, Activity activity) {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
        for (String text : AppTest.visibleTexts(activity))
            System.out.println("   " + text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("   [alert] " + shadowOf(dialog).getMessage());
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, screen + "-" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   png: " + png.getPath());
        } catch (Throwable e) {
            System.out.println("   (no png: " + e + ")");
        }
    }
}
