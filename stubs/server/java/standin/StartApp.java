/*
 * The README's start command (not a test): starts the backend stand-in, points the app's server
 * setting at it, launches the manifest's launcher activity under Robolectric and prints what the
 * screen shows; where the machine can draw (x86_64: native graphics), it also saves
 * target/screens/start.png.
 */
package standin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {

    @Test
    public void start() {
        boolean desenha = System.getProperty("os.arch").matches("amd64|x86_64");
        Result r = JUnitCore.runClasses(desenha ? Desenhando.class : Tela.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        assertTrue(r.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Desenhando extends Tela {}

    @RunWith(RobolectricTestRunner.class)
    public static class Tela {
        @Test
        public void abrir() throws Exception {
            StandIn server = new StandIn();
            Context c = RuntimeEnvironment.getApplication();
            c.getSharedPreferences("norrivel_session", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.start()).commit();
            Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("Stand-in: " + server.url() + "  (seed users: README.md)");
            System.out.println("Screen " + cls.getSimpleName() + ":");
            imprimir(a.getWindow().getDecorView(), "  ");
            if (getClass() == Desenhando.class) {
                View v = a.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                File f = new File("target/screens/start.png");
                f.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
                System.out.println("Screenshot: " + f.getAbsolutePath());
            }
            server.stop();
        }

        private static void imprimir(View v, String recuo) {
            if (!v.isShown()) return;
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                CharSequence h = ((TextView) v).getHint();
                if (t.length() > 0) System.out.println(recuo + "[" + v.getClass().getSimpleName() + "] " + t);
                else if (h != null) System.out.println(recuo + "[" + v.getClass().getSimpleName() + "] (" + h + ")");
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i), recuo);
        }
    }
}
