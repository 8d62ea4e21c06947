/*
 * Drives CaptureActivity under Robolectric in photo, audio and video modes (mode 0, 1 and 2 in
 * show) and through its error codes, reading the engine calls from EngineLog. Hardware is
 * simulated: DeviceCamera returns a test-supplied JPEG for old-API cameras, ShadowCamera lists
 * those cameras and ShadowCameraManager provides camera2 devices. setUp clears CaptureActivity's
 * chosen camera class and the camera list, so the choice between the two APIs is made afresh from
 * what each test registers.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.DeviceCamera.class)
public class CaptureActivityTest {
	/** The device's old-API camera, delivering the picture the test gives it */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Set by a test before it takes a picture; the error test sets an empty array to make the
		 * shot fail.
		 */
		static byte[] picture;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, synchronously and with no camera object.
			jpeg.onPictureTaken(picture, null);
		}
	}

	App app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(App.class).setup().get();
		// Without this, the camera class picked by an earlier test would be reused.
		ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Registers an old-API camera whose facing equals its id, so 0 is a back camera and 1 a front
	 * one.
	 */
	static void addCamera(int id) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = id;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Shows the screen as the engine does; the device then brings up the preview surface */
	CaptureActivity show(long h, int mode, int width, int height, boolean monochrome) {
		// show only starts the activity through App; the test then builds it from the intent that
		// App started.
		CaptureActivity.show(h, mode, 0, width, height, 80, monochrome);
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The preview is the first child of rootLayout; only a SurfaceView preview needs its
		// surface change emitted by hand, here at 640x480.
		View preview = ((ViewGroup) ReflectionHelpers.getField(a, "rootLayout")).getChildAt(0);
		if (preview instanceof SurfaceView)
			shadowOf((SurfaceView) preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
		// Runs everything the activity posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void tap(CaptureActivity a) {
		((View) ReflectionHelpers.getField(a, "startButton")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photo() throws Exception {
		addCamera(0);
		// Upright, the back sensor's left (blue) is the top
		Bitmap picture = Bitmap.createScaledBitmap(Bitmap.createBitmap(new int[] { Color.BLUE, Color.YELLOW },
				2, 1, Bitmap.Config.ARGB_8888), 64, 48, false);
		// Compressed to JPEG because the camera delivers JPEG bytes.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		DeviceCamera.picture = jpeg.toByteArray();
		try (EngineLog log = new EngineLog()) {
			// size holds the width and height reported for camera 0, and the photo is asked for at
			// exactly that size.
			int[] size = CaptureActivity.getSupportedCameraResolutions(0);
			CaptureActivity a = show(5, 0, size[0], size[1], true);
			// A single camera gives no button for switching cameras.
			assertNull(ReflectionHelpers.getField(a, "changeButton"));
			tap(a);
			// Code 0 with a null path: the picture goes through the stream from NativeGetStream,
			// whose third word is the file's path.
			assertEquals("NativeOnResult 5 null image/jpeg 0", log.find("NativeOnResult"));
			byte[] file = Files.readAllBytes(Paths.get(log.find("NativeGetStream 5").split(" ")[2]));
			Bitmap photo = BitmapFactory.decodeByteArray(file, 0, file.length);
			// Width and height swap: the landscape sensor image is turned upright, so a W x H
			// request gives an H x W photo.
			assertEquals(size[1], photo.getWidth());
			assertEquals(size[0], photo.getHeight());
			// Middle column, a quarter of the way down, lies in the top half, which came from the
			// blue left half of the sensor image.
			int c = photo.getPixel(size[1] / 2, size[0] / 4);
			assertEquals(18, Color.red(c), 8); // blue in grey
			// Equal channels within 4 show that monochrome removed the colour.
			assertEquals(Color.red(c), Color.green(c), 4);
			assertEquals(Color.red(c), Color.blue(c), 4);
		}
	}

	@Test
	public void back() {
		addCamera(0);
		try (EngineLog log = new EngineLog()) {
			CaptureActivity a = show(6, 0, 0, 0, false);
			// Leaving without a shot reports a null path, a null type and code 0, and finishes the
			// activity.
			a.onBackPressed();
			assertEquals("NativeOnResult 6 null null 0", log.find("NativeOnResult"));
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void audio() {
		try (EngineLog log = new EngineLog()) {
			// Audio mode needs no camera; the two taps start and end the recording.
			CaptureActivity a = show(7, 1, 0, 0, false);
			tap(a);
			tap(a);
			assertTrue(log.find("NativeOnResult").matches("NativeOnResult 7 /.*/multimedia/audio/[^/]*\\.3gp audio/3gpp 0"));
		}
	}

	@Test
	public void video() {
		addCamera(0);
		// A QUALITY_HIGH profile for camera 0: 640x480 video at 30 fps and 2000000 bit/s.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
		try (EngineLog log = new EngineLog()) {
			CaptureActivity a = show(8, 2, 0, 0, false);
			tap(a);
			tap(a);
			assertTrue(log.find("NativeOnResult").matches("NativeOnResult 8 /.*/multimedia/video/[^/]*\\.mp4 video/mp4 0"));
		}
	}

	/** camera2 cameras that are not LEGACY: queries answer from them, a lost camera ends with 3 */
	@Test
	public void camera2Queries() {
		ShadowCameraManager manager = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
		// Camera 0 faces back with JPEG size 1600x1200, camera 1 faces front with 800x600, since
		// the factor 2 - i halves the size for the second.
		for (int i = 0; i < 2; i++) {
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			ShadowCameraCharacteristics sc = shadowOf(c);
			// FULL rather than LEGACY, so CaptureActivity uses camera2 for these devices.
			sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
			sc.set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
			sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
					.addOutputSize(0x21 /* BLOB: JPEG */, new Size(800 * (2 - i), 600 * (2 - i))).build());
			manager.addCamera("" + i, c);
		}
		assertTrue(CaptureActivity.isCameraSupported());
		assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
		// Camera 1's only JPEG size comes back as width then height.
		assertArrayEquals(new int[] { 800, 600 }, CaptureActivity.getSupportedCameraResolutions(1));
		try (EngineLog log = new EngineLog()) {
			CaptureActivity a = show(11, 0, 0, 0, false);
			// With two cameras the switch button is present.
			assertNotNull(ReflectionHelpers.getField(a, "changeButton"));
			// Losing the cameras during the preview ends the capture with code 3.
			manager.triggerDisconnect();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("NativeOnResult 11 null null 3", log.find("NativeOnResult"));
		}
	}

	/** Old-API cameras: queries; no camera ends with 1, a picture that fails with 2 */
	@Test
	public void oldCameraQueriesAndErrors() {
		try (EngineLog log = new EngineLog()) {
			// With no camera registered, support is false and there are no resolutions.
			assertFalse(CaptureActivity.isCameraSupported());
			assertNull(CaptureActivity.getSupportedCameraResolutions(0));
			// Showing the screen with no camera reports code 1 straight away.
			show(9, 0, 0, 0, false);
			assertEquals("NativeOnResult 9 null null 1", log.find("NativeOnResult 9"));
			addCamera(0);
			assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
			assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
			assertNull(CaptureActivity.getSupportedCameraResolutions(1));
			// An empty picture makes the shot fail with code 2.
			DeviceCamera.picture = new byte[0];
			tap(show(10, 0, 0, 0, false));
			assertEquals("NativeOnResult 10 null null 2", log.find("NativeOnResult 10"));
		}
	}
}
