package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obsanex.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import support.AppHarness;

/**
 * Runs the app in its host, Robolectric, as the system would: the server stand-in and the keys stand-in (by
 * AppHarness), the Application (AppController, its checks in force), then the launcher LoginActivity. Prints
 * what the screen shows and saves it as target/screen-login.png. With -Dlauncher.user, -Dlauncher.password and
 * -Dlauncher.short it logs in and does the same for the screen the app opens next.
 * Run: mvn test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppHarness {

    @Test
    public void run() throws Exception {
        LoginActivity login = launch();
        show(login, "login");
        String user = System.getProperty("launcher.user");
        if (user != null) {
            typeLogin(login, System.getProperty("launcher.short", "demo"), user, System.getProperty("launcher.password", ""));
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                System.out.println("== stays at the login screen: " + toast());
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = start(type, next);
            waitFor(() -> false);
            show(screen, type.getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
