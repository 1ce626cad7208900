/*
 * Runs the three scan screens end to end, using frames built from codes that ZXing writers draw,
 * so real decoding takes place. frame turns a drawn code into the landscape frame a sensor would
 * deliver. surfaceCreated stands in for the system's surface callback so the scanner opens its
 * camera. feed pushes one frame through the preview callback, then runs the decode looper and
 * after it the main looper. Results are checked on the scan screen itself, or handed back to a
 * main screen through scanFromMain.
 */
package com.telvonix.lbq01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** A device whose camera service refuses to connect. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Replaces Camera.open for any test that names this shadow in Config. initCamera
            // catches the exception and passes it to the screen's listener.
            throw new RuntimeException("无法连接到相机");
        }
    }

    /** The sensor's landscape NV21 frame of a code drawn upright on a portrait screen. */
    static byte[] frame(BitMatrix code) {
        // Assumes the camera reports a 640 by 480 preview, the size ScanManager uses when
        // rotating. The upright image is therefore 480 wide and 640 tall.
        int w = 640, h = 480;
        byte[] portrait = new byte[w * h];
        Arrays.fill(portrait, (byte) 255);
        // Centres the code. For a 240 by 240 QR code, left is (480 - 240) / 2 = 120 and top is
        // (640 - 240) / 2 = 200.
        int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Portrait rows are h = 480 bytes wide; each set module becomes black on the
                    // white page.
                    portrait[(top + y) * h + left + x] = 0;
                }
            }
        }
        // NV21 is the Y plane followed by half as many chroma bytes; filling them with 128 means
        // no colour.
        byte[] sensor = new byte[w * h * 3 / 2];
        Arrays.fill(sensor, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // This is the inverse of ScanManager.rotate, which writes rotated[x * h + h - 1 -
                // y] from sensor[y * w + x], so rotating this frame gives the upright page back.
                sensor[y * w + x] = portrait[x * h + (h - 1 - y)];
            }
        }
        return sensor;
    }

    static byte[] barCode(String text) {
        return frame(new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 100));
    }

    static byte[] qrCode(String text) throws Exception {
        return frame(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240));
    }

    /** Plays the system's part: the preview surface comes up, and the scanner opens the camera. */
    static Camera surfaceCreated(Activity scan) {
        SurfaceView surfaceView = scan.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Calls every registered callback. ScanManager registered itself in onResume because no
        // surface existed yet.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return camera(scan);
    }

    /** The camera that the screen's scanner opened. */
    static Camera camera(Activity scan) {
        // Reads, by name, the screen's private scanManager field and that object's camera field;
        // renaming either one breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "scanManager"), "camera");
    }

    static void feed(Activity scan, byte[] frame) {
        // Delivers the frame to onPreviewFrame through the armed one-shot callback.
        shadowOf(camera(scan)).invokePreviewCallback(frame);
        HandlerThread decodeThread = ReflectionHelpers.getField(ReflectionHelpers.getField(scan, "scanManager"), "decodeThread");
        // The decode thread must run first so it can post its result; the main looper then runs
        // the camera check and the listener.
        shadowOf(decodeThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a scan from the main screen's button, reads the frame and hands the reply back. */
    static MainActivity scanFromMain(int button, Class<? extends Activity> screen, byte[] frame) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // The scan screen is built from the exact intent that was requested, so any extras in it
        // reach the screen.
        Activity scan = Robolectric.buildActivity(screen, request.intent).setup().get();
        surfaceCreated(scan);
        feed(scan, frame);
        assertTrue(scan.isFinishing());
        // Passes the scan screen's result code and intent back, as the system would.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return main;
    }

    static String code(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_code)).getText().toString();
    }

    @Test
    public void barCodeScreenReturnsTheCodeToTheMainScreen() {
        MainActivity main = scanFromMain(R.id.btn3, ScanBarCodeActivity.class, barCode("BOX-20261215"));
        assertEquals("BOX-20261215", code(main));
        // The main screen also shows the scanned code in a toast.
        assertEquals("BOX-20261215", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortBarCodeIsShownWithItsWarning() {
        MainActivity main = scanFromMain(R.id.btn3, ScanBarCodeActivity.class, barCode("1234"));
        assertEquals("1234", code(main));
        // A four-character code is still filled in, but it is shown with a warning image.
        assertEquals(R.drawable.wrong_logo_9, MainActivityTest.toastImage(ShadowToast.getLatestToast()));
    }

    @Test
    public void qrScreenReturnsTheTextToTheMainScreen() throws Exception {
        MainActivity main = scanFromMain(R.id.btn_qr, ScanQrCodeActivity.class, qrCode("QR-BOX-42"));
        assertEquals("QR-BOX-42", code(main));
    }

    @Test
    public void qrScreenIgnoresBarCodesAndKeepsScanning() {
        ScanQrCodeActivity scan = Robolectric.buildActivity(ScanQrCodeActivity.class).setup().get();
        Camera camera = surfaceCreated(scan);
        assertTrue(shadowOf(camera).isPreviewing());
        // The QR screen's reader holds only the QR format, so this bar code fails to decode, the
        // callback is re-armed and the screen stays open.
        feed(scan, barCode("BOX-20261215"));
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getResultIntent());
    }

    @Test
    public void allCodeScreenReturnsAllCodeWithResultFour() {
        ScanAllCodeActivity scan = Robolectric.buildActivity(ScanAllCodeActivity.class).setup().get();
        surfaceCreated(scan);
        feed(scan, barCode("ITEM-7"));
        assertTrue(scan.isFinishing());
        // The all-code screen answers with result code 4 and puts the text under the AllCode
        // extra.
        assertEquals(4, shadowOf(scan).getResultCode());
        assertEquals("ITEM-7", shadowOf(scan).getResultIntent().getStringExtra("AllCode"));
    }

    @Test
    public void backClosesWithoutResultAndLightTogglesTheTorch() {
        ScanBarCodeActivity scan = Robolectric.buildActivity(ScanBarCodeActivity.class).setup().get();
        Camera camera = surfaceCreated(scan);
        // switchLight turns the torch on from any other mode, and the second click turns it off.
        scan.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click a frame
        scan.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        shadowOf(Looper.getMainLooper()).idle();
        scan.findViewById(R.id.iv_back).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        ActivityController<ScanBarCodeActivity> controller =
                Robolectric.buildActivity(ScanBarCodeActivity.class).setup();
        Camera first = surfaceCreated(controller.get());
        // The fake surface is never destroyed, so hasSurface stays true and resume opens a new
        // camera directly.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        Camera second = camera(controller.get());
        assertTrue(second != first && shadowOf(second).isPreviewing());
        feed(controller.get(), barCode("BOX-20261215"));
        // The bar code screen answers with result code 2 after a scan on the reopened camera.
        assertEquals(2, shadowOf(controller.get()).getResultCode());
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void cameraThatFailsToOpenShowsItsErrorAndTheScreenStays() {
        ScanQrCodeActivity scan = Robolectric.buildActivity(ScanQrCodeActivity.class).setup().get();
        surfaceCreated(scan);
        // initCamera catches the failure and the screen shows the exception's message in a toast
        // without finishing.
        assertEquals("无法连接到相机", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }
}
