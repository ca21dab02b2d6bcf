/*
 * Starts MainActivity against the stub server on a fixed 360x640dp xhdpi screen with native
 * graphics, checks that the login fields, the login and feedback buttons and the version text are
 * visible, and renders the screen to target/start.png.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.os.Looper;
import android.widget.TextView;

import stub.StubServer;

/**
 * The start: MainActivity with the stub server running opens on Login, and its screen is written
 * to target/start.png. README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void opensOnLoginAndWritesItsScreen() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the start posted so the login screen is attached before its views are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] { R.id.et_input_user, R.id.et_input_pass, R.id.btn_login_auth, R.id.btn_feedback }) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("Apps Version 1.0.0", ((TextView) activity.findViewById(R.id.app_ver)).getText().toString());

        File png = AppTestSupport.writeScreen(activity, "target/start.png");
        // A non-empty file shows the screen was actually rendered and written.
        assertTrue(png.length() > 0);
    }
}
