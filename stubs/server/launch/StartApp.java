package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardalio.AppTestCase;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start on this machine (README, "Start"): the stand-in servers, then MainActivity under
 * Robolectric; prints the texts on screen and writes a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        startApp();
        waitFor(() -> texts(activity.getWindow().getDecorView()).size() > 10);
        long posters = System.currentTimeMillis() + 3000; // the posters come on Fresco's own threads
        waitFor(() -> System.currentTimeMillis() > posters);
        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen: " + texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot)); // starts the posters' fade-in, which runs on the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
