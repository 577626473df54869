/*
 * Tests the barcode scanner: the demo-use dialog, decoding a camera frame, and what follows for
 * known and unknown codes. scan accepts the demo dialog, makes the fake surface report a size so
 * CameraPreview starts the preview, then feeds a drawn EAN-13 frame to the camera's preview
 * callback. demoCount reads the remaining uses from cm_cfg, which a successful scan lowers by one
 * and a hidden continue button protects when it reaches zero.
 */
package ru.ralvirix.cheapmedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BarCodeTest extends AppTest {

    int demoCount() {
        // The count is read from the first row of cm_cfg.
        try (Cursor c = db().rawQuery("select demo_count from cm_cfg", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Продолжить в пробном окне, затем кадр камеры с кодом EAN-13 в формате Y800 */
    static Camera scan(BarCodeActivity scanner, String code) {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        CameraPreview view = (CameraPreview) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        // The activity's camera field is private, so it is read by reflection.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(0, size.width, size.height);
        assertTrue(shadowOf(camera).isPreviewing());

        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width, size.height);
        // One luminance byte per pixel plus half as much again, the size of a 4:2:0 frame, e.g.
        // 640×480 gives 307200 + 153600 bytes; only the luminance part is filled below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (bars.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        return camera;
    }

    @Test
    public void knownCodeOpensAnalogsOfItsDrugAndTakesOneUse() {
        BarCodeActivity scanner = start(BarCodeActivity.class, null);
        // The fresh database leaves 10 demo uses, shown between the two text parts.
        assertEquals(scanner.getString(R.string.tv_demo_barcode_part1) + "10" + scanner.getString(R.string.tv_demo_barcode_part2),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_barcode_notfound)));
        Camera camera = scan(scanner, "4607000001011");
        // The scanner queued no callback buffers on the camera.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        // One successful scan takes one use, 10 becomes 9.
        assertEquals(9, demoCount());
        assertTrue(scanner.isFinishing());

        Intent intent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(IntentKeys.DRUG_ID, 0));
        assertEquals("Панадол", intent.getStringExtra(IntentKeys.DRUG_NAME));
        analogs screen = start(analogs.class, intent);
        assertEquals(3, ((ListView) screen.findViewById(R.id.lv_analogs)).getAdapter().getCount());
        screen.onBackPressed();
        // Back from analogs opened by the scanner returns to the scanner.
        assertEquals(BarCodeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownCodeIsSentAndCameraRestarts() throws Exception {
        BarCodeActivity scanner = start(BarCodeActivity.class, null);
        // Every request gets "app_ok", the marker DB_AddNew counts as success.
        try (TestServer server = new TestServer(r -> "app_ok")) {
            Camera first = scan(scanner, "4601234567893");
            assertEquals(scanner.getString(R.string.tv_notfound), text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_barcode_notfound)));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // The unknown code is reported as the drug with an empty analog.
            assertEquals("www.app-server.example/app1/add_new.php?d=4601234567893&a=", server.requests.get(0));
            assertEquals(scanner.getString(R.string.tv_addNew_OK), ShadowToast.getTextOfLatestToast());
            Camera restarted = ReflectionHelpers.getField(scanner, "mCamera");
            assertNotNull(restarted);
            // After the report the scanner holds a new Camera and stays open.
            assertNotSame(first, restarted);
        }
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void noUsesLeftOffersOnlyReturn() {
        db().execSQL("update cm_cfg set demo_count=0");
        BarCodeActivity scanner = start(BarCodeActivity.class, null);
        // With zero uses the continue button is hidden, so only return remains, and it leaves the
        // count at 0.
        assertFalse(dialogHas(DialogInterface.BUTTON_POSITIVE));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, demoCount());
        assertEquals(MainActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }
}
