package jp.co.calvadex.datalinepro;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import stub.StubServer;

/**
 * What the screen tests share: the stub server, a stub login, the stub's databases in the app's
 * databases folder, waiting for the main looper, and a screen written to a PNG.
 */
public final class AppTestSupport {

    public static final String USER = "demo";
    public static final String PASSWORD = "demo1234";

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A ticket issued by the stub's sign-in for the given account. */
    public static String stubTicket(String user, String password) throws Exception {
        StubServer.start();
        String body = post("https://api.service.example/dlpapi/webapp/loginApi.php",
                "userId=" + user + "&password=" + password + "&udid=test");
        Matcher m = Pattern.compile("<ticket_id>([^<]*)</ticket_id>").matcher(body);
        if (!m.find()) {
            throw new AssertionError("no ticket: " + body);
        }
        return m.group(1);
    }

    /**
     * Stores a stub-issued ticket, the account and the update dates as a finished login and
     * download leave them, so that MainActivity logs in by itself.
     */
    public static void storeLogin(Context context) throws Exception {
        AppConfig config = AppConfig.getInstance();
        config.init(context);
        config.setTicket(stubTicket(USER, PASSWORD));
        config.setUser(USER);
        config.setPassword(PASSWORD);
        long today = jp.co.calvadex.datalinepro.util.DateUtil.clearTime(new java.util.Date()).getTime();
        context.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE).edit()
                .putBoolean("ver_2_1_update_master", true)
                .putLong("auction_update_datetime", today - 24L * 60 * 60 * 1000)
                .putLong("master_update_datetime", today)
                .commit();
    }

    /** Puts the stub's Auction.dldb and Master.dldb into the app's databases folder. */
    public static void installDatabases(Context context) throws Exception {
        StubServer.start();
        File dir = new File(context.getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        unzip(new URL("http://staging.example/initialDataDownloadApi.php"), dir);
        unzip(new URL("http://staging.example/Master.dldb.zip"), dir);
    }

    /** Builds MainActivity after a stored login, with the stub's databases in place. */
    public static MainActivity startWithData() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        installDatabases(context);
        storeLogin(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws the activity's whole window into a PNG file. */
    public static File writeScreen(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "Shift_JIS");
        }
    }

    private static void unzip(URL url, File dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, e.getName()))) {
                    zip.transferTo(out);
                }
            }
        }
    }
}
