/*
 * Builds the Home activity through its full start-up and runs pending main-thread work. It then
 * renders the window's root view into a bitmap and saves it as a PNG. The test passes when the
 * file is not empty.
 */
package cn.com.jalrenia.batterysaver;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import cn.com.jalrenia.batterysaver.activity.Home;

/**
 * The start: launches the manifest's launcher activity and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensHomeAndWritesScreenshot() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        AppCompatActivity activity = controller.get();
        // Drains posted work so layout has run and the decor view has a size before the bitmap is
        // made from it.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // The target directory has to exist relative to the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }
}
