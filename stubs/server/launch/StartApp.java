package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gardalio.AppTestCase;

import java.io.FileOutputStream;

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
        View screen = activity.getWindow().getDecorView();
        System.out.println("On screen: " + texts(screen));
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
