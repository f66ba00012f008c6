/*
 * Launches the app as the launcher would and writes screenshots of its window. The launcher
 * activity class is resolved from the package's launch intent, built with that intent and settled.
 * Its decor view is then drawn into PNG files under target, first the home screen and then with
 * the drawer open. Native graphics mode and fixed screen qualifiers give real pixels at a known
 * size.
 */
package music.free.utubemp3music.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does (the manifest's launch intent), on a
 * device with three generated songs in two folders and the stand-in web server, then writes
 * screenshots of its window: the home screen and the open drawer. Run it with
 * `mvn -q test -Dtest=StartApp`; it prints the files' paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.install();
        Device.addSong("Rock", "Highway Lights", "The Wanderers", "Night Roads", 30000);
        Device.addSong("Rock", "Stone Garden", "Amber Fields", "Open Sky", 45000);
        Device.addSong("Jazz", "Blue Corner", "Lena Marsh", "Late Sets", 60000);
        Device.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity, so the test follows the manifest rather
        // than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        settle();
        View decor = controller.get().getWindow().getDecorView();
        shoot(decor, "home.png");
        ((DrawerLayout) decor.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle();
        shoot(decor, "drawer.png");
        // The server is stopped only when both shots succeed.
        Device.stopServer();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Device.settle();
    }

    private static void shoot(View decor, String name) throws Exception {
        // The bitmap takes the decor view's measured size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
