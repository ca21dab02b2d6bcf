/*
 * Drives certificate reading under Robolectric. MainActivity starts a relay for result, the relay
 * starts a child with a KB extra (1 for standard, 2 for light), and the child decodes QR codes
 * from preview frames fed through the shadow camera. The child then checks the ticket and finishes
 * with MAKE, CLASSIFICATION, MODEL_YEAR and MODEL_NAME, which the test hands up by hand with
 * receiveResult. sub and main build the records, split and code turn them into codes, and
 * handFrame paints the codes into the frame's luminance. Every child is kept so closeChildren can
 * tear it down.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.StructuredAppendEncoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.CarRegistrationReadingActivity;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.CarRegistrationReadingChildActivity;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureBase;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureLight;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureStandard;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.front.FrontViewBase;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.login.LoginManager;

/**
 * The certificate's QR codes read by the camera fill the designation search. Frames are NV21
 * whose luminance holds the codes at the framing rects, handed in through the shadow camera.
 * Records follow the child's field layout: sub [3] designation, [4] category, [6] first
 * registration (era digit + year + month), [7] model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class CertificateReadingTest {

    private final List<ActivityController<?>> children = new ArrayList<>();

    /** A device always has an id, which the ticket check sends; Robolectric has none by itself. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1e0b0c0d0e0f10");
    }

    @After
    public void closeChildren() {
        for (ActivityController<?> c : children) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void readsBothCertificatesIntoDesignationSearch() throws Exception {
        // The stub databases and a stored login come first, so the search screen has car data to
        // resolve.
        MainActivity main = AppTestSupport.startWithData();
        // Kept to read the search parameters that the reading result fills in.
        SearchFragment search = (SearchFragment) main.getFragmentManager().findFragmentByTag("SearchFragment");
        main.findViewById(R.id.btn_make_classification).performClick();

        // standard certificate: sub record over three codes, main over two
        main.findViewById(R.id.car_registration_reading).performClick();
        // The relay is built from the exact intent MainActivity started, so its result can be
        // matched back to that request.
        IntentForResult toRelay = shadowOf(main).getNextStartedActivityForResult();
        Activity relay = Robolectric.buildActivity(CarRegistrationReadingActivity.class, toRelay.intent).setup().get();
        // The relay's first child must be KB 1, the standard certificate.
        CarRegistrationReadingChildActivity child = child(relay, 1);
        // First registration 42105 is era digit 4, year 21, month 05, which the search shows below
        // as 2009.
        String sub = sub("15530", "0001", "42105", "DAA-ZVW30", 19);
        // Five codes in frame order: the three sub parts, then the two main parts.
        handFrame(child, split(sub, 3), split(main(6), 2));
        // All five texts are filled, so every part was read before the child finished.
        for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 }) {
            assertTrue(text(child, id).length() > 0);
        }
        passUp(child, relay);
        shadowOf(main).receiveResult(toRelay.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
        // The car code is resolved after the result arrives, so this waits until the stub data
        // gives 1001 for this designation.
        AppTestSupport.waitFor("car 1001", () -> "1001".equals(search.getValueFromSearchParam("formCarCd")), 10000);
        assertEquals("15530", text(main, R.id.make_edt));
        assertEquals("0001", text(main, R.id.classification_edt));
        assertEquals("DAA-ZVW30", text(main, R.id.model_textview));
        assertEquals(2009, search.getValueFromSearchParam("getYear"));

        // light certificate, reached with the switch button: one code per record
        main.findViewById(R.id.car_registration_reading).performClick();
        toRelay = shadowOf(main).getNextStartedActivityForResult();
        relay = Robolectric.buildActivity(CarRegistrationReadingActivity.class, toRelay.intent).setup().get();
        child = child(relay, 1);
        // The switch button finishes the KB 1 child, so the relay goes on to start a KB 2 child.
        child.findViewById(R.id.button_switch).performClick();
        passUp(child, relay);
        child = child(relay, 2);
        // On the light certificate each record is one whole code, and its main record has 7
        // fields.
        handFrame(child, code(sub("17040", "0001", "50312", "DBA-GK3", 19)), code(main(7)));
        passUp(child, relay);
        shadowOf(main).receiveResult(toRelay.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
        AppTestSupport.waitFor("car 3001", () -> "3001".equals(search.getValueFromSearchParam("formCarCd")), 10000);
        assertEquals("17040", text(main, R.id.make_edt));
        assertEquals("DBA-GK3", text(main, R.id.model_textview));
        // 50312 is era digit 5, year 03, month 12, giving 2021.
        assertEquals(2021, search.getValueFromSearchParam("getYear"));

        // a result without a model leaves the model's hint, not the text "null"
        main.findViewById(R.id.car_registration_reading).performClick();
        toRelay = shadowOf(main).getNextStartedActivityForResult();
        // The result is given straight to MainActivity, with no relay and no MODEL_NAME extra.
        shadowOf(main).receiveResult(toRelay.intent, Activity.RESULT_OK,
                new Intent().putExtra("MAKE", "15530").putExtra("CLASSIFICATION", "0001"));
        assertEquals(main.getString(R.string.search_typenm_hint), text(main, R.id.model_textview));
    }

    @Test
    public void submitNeedsEighteenOrNineteenSubFieldsAndSixOrSevenMainFields() throws Exception {
        // No camera is needed, since only the child's text views and a capture's isSubmit are
        // used.
        Activity standard = child(1, false);
        // Joined, the three sub texts give fields a to s (19), and the two main texts give 1 to 6
        // (6).
        String[] sub = { "a/b/c/d/e/f/g/", "h/i/j/k/l/m/", "n/o/p/q/r/s" };
        assertTrue(submittable(standard, sub[0], sub[1], sub[2], "1/2/3", "/4/5/6"));
        // 18: a last field left empty is dropped by split
        assertTrue(submittable(standard, sub[0], sub[1], "n/o/p/q/r/", "1/2/3", "/4/5/6"));
        // 7 + 6 + 4 = 17 sub fields are refused.
        assertFalse(submittable(standard, sub[0], sub[1], "n/o/p/q", "1/2/3", "/4/5/6"));
        // 20 sub fields are refused.
        assertFalse(submittable(standard, sub[0], sub[1], "n/o/p/q/r/s/t", "1/2/3", "/4/5/6"));
        // A standard certificate refuses a 7-field main record.
        assertFalse(submittable(standard, sub[0], sub[1], sub[2], "1/2/3", "/4/5/6/7"));

        Activity light = child(2, false);
        String sub19 = sub("1", "2", "3", "4", 19);
        // The light certificate takes 19 sub fields with 7 main fields, but refuses 6 main fields
        // or the two records in swapped order.
        assertTrue(submittable(light, sub19, main(7)));
        assertFalse(submittable(light, sub19, main(6)));
        assertFalse(submittable(light, main(7), sub19));
    }

    @Test
    public void framingRectsOnA1280x720Screen() throws Exception {
        // The camera is opened so that CameraManager has worked out the screen size and framing
        // rects.
        child(1, true);
        // w640dp by h360dp at xhdpi's factor of 2 gives 1280 by 720.
        assertEquals(new Point(1280, 720), CameraManager.get().getScreenResolution());
        // side 1280 / 6.7 = 191, gap 191 * 0.7 = 133, starting half a side in, centred vertically
        assertEquals(Arrays.asList(new Rect(95, 264, 286, 455), new Rect(286, 264, 477, 455),
                new Rect(477, 264, 668, 455), new Rect(801, 264, 992, 455), new Rect(992, 264, 1183, 455)),
                CameraManager.get().getFramingRect());
        // Closed here and removed, so the light child below sets up its own camera and @After does
        // not close this one twice.
        children.remove(0).pause().stop().destroy();

        // 100dp squares (200px at xhdpi) 40dp apart around the centre
        child(2, true);
        // 200 + 80 + 200 = 480px centred on x 640 starts at 400, and (720 - 200) / 2 = 260 gives
        // the top.
        assertEquals(Arrays.asList(new Rect(400, 260, 600, 460), new Rect(680, 260, 880, 460)),
                CameraManager.get().getFramingRect());
    }

    @Test
    public void fieldsComeFromTheRecordAndPartsFromTheirAppendPosition() throws Exception {
        CarRegistrationReadingChildActivity child = child(1, true);
        // a part of another certificate (other parity) clears the parts read before it
        BitMatrix[] other = split(sub("17810", "0003", "42901", "DBA-AGH30", 19), 3);
        // Only two of the other record's three parts are read, so it never completes.
        handFrame(child, other[0], other[1]);
        // parts shown in the wrong frames go to the text of their position; 18 sub fields, 昭和63年
        BitMatrix[] sub = split(sub("16780", "0002", "36312", "DAA-HFC26", 18), 3);
        BitMatrix[] main = split(main(6), 2);
        // null leaves frames 0 and 1 blank, sub[2] lands in frame 2, and the main parts are
        // swapped between frames 3 and 4.
        handFrame(child, null, null, sub[2], main[1], main[0]);
        // text1 is still empty because part 0 of the new sub record has not been read yet.
        assertEquals("", text(child, R.id.text1));
        assertFalse(child.isFinishing());
        // The last two sub parts, also in swapped frames, complete the set, and the child
        // finishes.
        handFrame(child, sub[1], sub[0]);
        AppTestSupport.waitFor("the result", child::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        Intent data = shadowOf(child).getResultIntent();
        assertEquals("16780", data.getStringExtra("MAKE"));
        assertEquals("0002", data.getStringExtra("CLASSIFICATION"));
        // 36312 is era digit 3, year 63, month 12, giving 1988.
        assertEquals(1988, data.getIntExtra("MODEL_YEAR", -1));
        assertEquals("DAA-HFC26", data.getStringExtra("MODEL_NAME"));

        // no first registration: year 0, the other three still sent
        child = child(2, true);
        // "-" stands for no first registration.
        handFrame(child, code(sub("16600", "0001", "-", "ABA-JK36L", 19)), code(main(7)));
        AppTestSupport.waitFor("the result", child::isFinishing, 10000);
        data = shadowOf(child).getResultIntent();
        assertEquals(0, data.getIntExtra("MODEL_YEAR", -1));
        assertEquals("ABA-JK36L", data.getStringExtra("MODEL_NAME"));
    }

    @Test
    public void blankFramesTouchAndRefusedTicket() throws Exception {
        CarRegistrationReadingChildActivity child = child(2, true);
        BitMatrix sub = code(sub("16970", "0001", "42601", "DAA-NHP10", 19));
        // A blank frame fills no text.
        handFrame(child);
        assertEquals("", text(child, R.id.text1) + text(child, R.id.text2));
        handFrame(child, sub);
        // The whole sub record is read into text1 at once, beginning with its first two fields.
        assertTrue(text(child, R.id.text1).startsWith("2/T123/"));

        // a touched frame is highlighted and read again
        Rect first = CameraManager.get().getFramingRect().get(0);
        long t = SystemClock.uptimeMillis();
        FrontViewBase front = child.findViewById(R.id.front);
        // A touch at the centre of the first framing rect.
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), 0));
        // The touch clears that frame's text.
        assertEquals("", text(child, R.id.text1));
        // The front view holds the touched rect as its highlight.
        assertEquals(first, ReflectionHelpers.getField(front, "rect"));
        handFrame(child, sub);
        // Reading the frame again clears the highlight.
        assertEquals(null, ReflectionHelpers.getField(front, "rect"));

        // the ticket is checked once all is read: a refused one gives 20, which the relay passes up
        AppConfig.getInstance().setTicket("0123456789abcdef");
        // A relay built with no starting intent.
        Activity relay = Robolectric.buildActivity(CarRegistrationReadingActivity.class).setup().get();
        child = child(relay, 1);
        handFrame(child, split(sub("15530", "0002", "42105", "DAA-ZVW30", 19), 3), split(main(6), 2));
        passUp(child, relay);
        // The refusal's code 20 is passed up by the relay unchanged.
        assertEquals(20, shadowOf(relay).getResultCode());
        assertTrue(relay.isFinishing());
    }

    // ---- records, codes and frames

    /** A sub record of 18 or 19 fields (18: the last one empty, so split drops it). */
    static String sub(String make, String classification, String firstRegistration, String model, int fields) {
        // Index 3 is make, 4 classification, 6 first registration and 7 model. The other fields
        // are fixed values.
        String[] f = { "2", "T123", "ZVW30-1234567", make, classification, "270531", firstRegistration, model,
                "0690", "-", "0690", "-", "76", "96", "FF", "-", "-", "0.05", "0.005" };
        if (fields == 18) {
            // An empty last field makes the joined record end in "/", which split drops, leaving
            // 18 fields.
            f[18] = "";
        }
        return String.join("/", f);
    }

    static String main(int fields) {
        String[] f = { "1", "2ZR", "20130101", "A123456", "1", "0", "9" };
        // copyOf cuts the fixed fields down to 6 or 7.
        return String.join("/", Arrays.copyOf(f, fields));
    }

    /** A record in parts of structured append, each a code. */
    static BitMatrix[] split(String record, int parts) throws Exception {
        // The XOR of every byte of the whole record, written into every part, so parts of one
        // record share a parity and parts of another differ.
        int parity = 0;
        for (byte b : record.getBytes(StandardCharsets.ISO_8859_1)) {
            parity ^= b & 0xFF;
        }
        BitMatrix[] codes = new BitMatrix[parts];
        // Ceiling division. For example, length 10 in 3 parts gives step 4 and parts [0,4), [4,8)
        // and [8,10).
        int step = (record.length() + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            String part = record.substring(i * step, Math.min(record.length(), (i + 1) * step));
            // Each part carries its 0-based position and the total number of parts.
            ByteMatrix m = StructuredAppendEncoder.encode(part, i, parts, parity);
            codes[i] = new BitMatrix(m.getWidth());
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    // A cell of 1 is a dark module, so each dark cell becomes one set bit.
                    if (m.get(x, y) == 1) {
                        codes[i].set(x, y);
                    }
                }
            }
        }
        return codes;
    }

    /** A whole record in one code, from ZXing's writer at one pixel a module. */
    static BitMatrix code(String record) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Margin 0 with a requested size of 0 gives one pixel per module and no quiet zone;
        // handFrame leaves white space around each code.
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        return new QRCodeWriter().encode(record, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    // ---- driving the activities

    /** Builds the child the relay started, checks its KB and opens its camera. */
    private CarRegistrationReadingChildActivity child(Activity relay, int kb) {
        IntentForResult started = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(kb, started.intent.getIntExtra("KB", 0));
        // The camera is always opened for children started by a relay.
        return open(started.intent, true);
    }

    /** A child of its own, logged in at the stub; its camera opened when asked. */
    private CarRegistrationReadingChildActivity child(int kb, boolean camera) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // storeLogin fetches a stub ticket first, so LoginManager is initialised with a stored
        // login.
        AppTestSupport.storeLogin(context);
        LoginManager.getInstance().init(context);
        return open(new Intent(context, CarRegistrationReadingChildActivity.class).putExtra("KB", kb), camera);
    }

    private CarRegistrationReadingChildActivity open(Intent intent, boolean camera) {
        ActivityController<CarRegistrationReadingChildActivity> c = Robolectric
                .buildActivity(CarRegistrationReadingChildActivity.class, intent).setup();
        children.add(c);
        if (!camera) {
            return c.get();
        }
        SurfaceView view = c.get().findViewById(R.id.preview_view);
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself, so surfaceCreated is called on a copy
        // of the callback list, which lets callbacks change the list meanwhile.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return c.get();
    }

    /** The child's result handed to the relay, once the child has finished. */
    private void passUp(Activity child, Activity relay) {
        // The child's result is only final once it is finishing.
        AppTestSupport.waitFor("the child's result", child::isFinishing, 10000);
        // The child's own intent serves as the request the relay is answered for.
        shadowOf(relay).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Hands the child one preview frame: white, with codes[i] (a flattened list of codes, null for
     * none) drawn into the preview's part of framing rect i, and waits for the codes' frames.
     */
    static void handFrame(Activity child, Object... codeGroups) {
        List<BitMatrix> codes = new ArrayList<>();
        for (Object g : codeGroups) {
            // A null argument is not a BitMatrix[], so it becomes a one-element list holding null,
            // and that frame is skipped.
            codes.addAll(g instanceof BitMatrix[] ? Arrays.asList((BitMatrix[]) g) : Arrays.asList((BitMatrix) g));
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Point screen = CameraManager.get().getScreenResolution();
        List<Rect> rects = CameraManager.get().getFramingRect();
        // NV21 is a full-size Y plane followed by interleaved chroma at half that size, hence 3/2.
        // Filling with 0xFF makes the whole frame white.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        for (int i = 0; i < codes.size(); i++) {
            BitMatrix code = codes.get(i);
            if (code == null) {
                continue;
            }
            Rect r = rects.get(i);
            // Framing rects are in screen pixels and are scaled to the preview. For example, at
            // 640 by 360 on a 1280 by 720 screen, the rect (95, 264, 286, 455) becomes left 47,
            // top 132, w 96, h 95.
            int left = r.left * size.width / screen.x;
            int top = r.top * size.height / screen.y;
            int w = r.right * size.width / screen.x - left;
            int h = r.bottom * size.height / screen.y - top;
            // Pixels per module, leaving room for at least one white module on each side. For
            // example, a 21-module code in 95px gets 95 / 23 = 4.
            int module = Math.min(w, h) / (code.getWidth() + 2);
            // Centres the code in the rect, in both directions.
            int x0 = left + (w - module * code.getWidth()) / 2;
            int y0 = top + (h - module * code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight() * module; y++) {
                for (int x = 0; x < code.getWidth() * module; x++) {
                    if (code.get(x / module, y / module)) {
                        // Luminance 0 paints a dark pixel.
                        nv21[(y0 + y) * size.width + x0 + x] = 0;
                    }
                }
            }
        }
        // Delivers the frame to the child's preview callback.
        shadowOf(camera).invokePreviewCallback(nv21);
        // decoded when the next frame is asked for, or when nothing more is asked
        Object callback = ReflectionHelpers.getField(CameraManager.get(), "previewCallback");
        // Done once the camera is asked for another frame, or once the child has no frame still
        // being decoded.
        AppTestSupport.waitFor("the frame decoded",
                () -> !((List<?>) ReflectionHelpers.getField(callback, "previewHandlers")).isEmpty()
                        || (Integer) ReflectionHelpers.getField(child, "pending") == 0, 10000);
    }

    /** isSubmit of the child's capture (five texts: standard, two: light) over the given texts. */
    private static boolean submittable(Activity child, String... texts) {
        // Five texts mean the standard certificate and any other count means light. The capture
        // gets empty lists.
        CaptureBase capture = texts.length == 5 ? new CaptureStandard(child, new ArrayList<>(), new ArrayList<>())
                : new CaptureLight(child, new ArrayList<>(), new ArrayList<>());
        int[] ids = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 };
        // Fills only the first texts.length views, leaving the rest unchanged.
        for (int i = 0; i < texts.length; i++) {
            ((TextView) child.findViewById(ids[i])).setText(texts[i]);
        }
        return capture.isSubmit();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
