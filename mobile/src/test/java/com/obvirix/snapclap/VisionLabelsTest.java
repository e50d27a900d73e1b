/*
 * Checks the Cloud Vision labels shown on the camera screen. A local HTTP server answers the
 * vision requests, a JPEG is fed to the preview's picture callback, and the label text is read
 * back from the visionKeywords view. A second test calls the private formatLabels by reflection to
 * pin down its rounding and spacing.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.obvirix.snapclap.camera.CameraPreview;
import com.obvirix.snapclap.vision.VisionResponse;
import com.obvirix.stubs.vision.VisionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** Cloud Vision labels on the camera screen, against the endpoint's stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VisionLabelsTest extends CameraTestBase {
    static HttpServer server;

    @BeforeClass
    public static void visionServer() throws Exception {
        server = VisionServer.start(0);
        // The vision URL is built from the port the started server reports, so no fixed port is
        // assumed.
        System.setProperty("snapclap.vision.url", "http://127.0.0.1:" + server.getAddress().getPort());
        ReflectionHelpers.setStaticField(AcraApplication.class, "visionApi", null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The camera delivers a photo: a blue JPEG. */
    void photo() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 48; i++) {
            // Index i walks the image row by row: i = 70 sets pixel (6, 1), and 0x0000FF is pure
            // blue in RGB.
            image.setRGB(i % 64, i / 64, 0x0000FF);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        // The preview's private pictureCallback is fetched and called as the camera would call it
        // after a shot.
        Camera.PictureCallback saved = ReflectionHelpers.getField(activity.cameraPreview, "pictureCallback");
        saved.onPictureTaken(jpeg.toByteArray(), camera());
    }

    @Test
    public void photoIsLabelledAndAFailedRequestKeepsTheLabels() throws Exception {
        start();
        activity.cameraPreview.cloudVisionEnabled = true;
        photo();
        await(() -> text(R.id.visionKeywords).length() > 0);
        // Each label is written as description, space, whole percent, then two spaces, with the
        // trailing spaces kept.
        assertEquals("blue 100  dark 100  ", text(R.id.visionKeywords));

        server.stop(0);
        photo();
        // Clearing the one-shot preview callback first means the later wait for a non-null one
        // passes only once a new callback has been set after the failure.
        camera().setOneShotPreviewCallback(null);
        await(() -> ShadowLog.getLogsForTag("CameraPreview").stream().anyMatch(l -> l.msg.startsWith("onFailure request features")));
        assertEquals("blue 100  dark 100  ", text(R.id.visionKeywords));
        // after the failure the camera goes on with the next frame
        await(() -> ReflectionHelpers.getField(shadowOf(camera()), "previewCallback") != null);

        activity.cameraPreview.previewReady = false;
        new FlingGestureListener(activity).onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("", text(R.id.visionKeywords));
    }

    static String format(String json) {
        return ReflectionHelpers.callStaticMethod(CameraPreview.class, "formatLabels",
                ReflectionHelpers.ClassParameter.from(VisionResponse.class, new Gson().fromJson(json, VisionResponse.class)));
    }

    @Test
    public void labelsAreRoundedToWholePercents() {
        // 0.876 becomes 88, 0.125 becomes 13 because 12.5 rounds up, and 0.004 becomes 0; a label
        // is kept even at 0.
        assertEquals("sky 88  sea 13  sand 0  ", format("{\"responses\":[{\"labelAnnotations\":[{\"description\":\"sky\",\"score\":0.876},"
                + "{\"description\":\"sea\",\"score\":0.125},{\"description\":\"sand\",\"score\":0.004}]}]}"));
        // A response without labelAnnotations gives an empty string.
        assertEquals("", format("{\"responses\":[{}]}"));
    }
}
