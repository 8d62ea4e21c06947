/*
 * initialize picks the camera id, adds a SurfaceView and opens the camera. openCamera sets the
 * display orientation, the focus mode and, in mode 0, the largest picture size, then starts the
 * preview once surfaceChanged has provided a holder. startPhotoCapture takes a picture and hands
 * its bytes to writePhoto. writePhoto turns, scales and optionally greys the picture, writes it as
 * JPEG to the activity's native stream and ends the screen. For recording, the camera is unlocked
 * and given to the MediaRecorder. releaseCamera stops the preview, releases the device and clears
 * previewing.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * The capture controller over android.hardware.Camera, used below API 23 and where a camera
 * works only at the LEGACY level of camera2. The preview starts once the preview surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraOldImpl implements CaptureActivity.CaptureController, SurfaceHolder.Callback,
		Camera.ErrorCallback {

	private CaptureActivity activity;
	private int mode;
	private int quality;
	private int width;
	private int height;
	private boolean monochrome;

	private SurfaceView preview;
	/** Set while the preview surface exists */
	private SurfaceHolder holder;
	private Camera camera;
	private int cameraId;
	private boolean front;
	/**
	 * Set only by startPreview and reported by isReady. A photo capture clears it.
	 */
	private boolean previewing;

	public CameraOldImpl() {
	}

	public static boolean isCameraSupported() {
		return Camera.getNumberOfCameras() > 0;
	}

	public static boolean hasSeveralCameras() {
		return Camera.getNumberOfCameras() > 1;
	}

	public static boolean isSpecificDeviceCameraSupported(int type) {
		return findCamera(type) >= 0;
	}

	/**
	 * Picture sizes as width, height, width, height ...; null when the device has no such camera.
	 */
	public static int[] getSupportedCameraResolutions(int cameraType) {
		int id = findCamera(cameraType);
		if (id < 0)
			return null;
		// The camera is opened only to read its parameters, and the finally block releases it even
		// when that read fails.
		Camera camera = Camera.open(id);
		try {
			List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
			int[] result = new int[sizes.size() * 2];
			for (int i = 0; i < sizes.size(); i++) {
				result[i * 2] = sizes.get(i).width;
				result[i * 2 + 1] = sizes.get(i).height;
			}
			return result;
		} finally {
			camera.release();
		}
	}

	/** The id of the camera facing that way (Camera.CameraInfo.CAMERA_FACING_*), or -1 */
	private static int findCamera(int type) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == type)
				return id;
		}
		return -1;
	}

	/**
	 * Decodes the picture, turns it, fits it into width x height when both are above 0, makes it
	 * grey when asked, and writes it as JPEG to the engine's stream. Shared with CameraNewImpl.
	 */
	static void writePhoto(CaptureActivity activity, byte[] data, boolean front, int width,
			int height, int quality, boolean monochrome) {
		// Null data, or bytes that do not decode, finish with status 2.
		Bitmap picture = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		if (picture == null) {
			activity.finishWithStatus2();
			return;
		}
		Matrix matrix = new Matrix();
		// The angle is counter-clockwise; postRotate turns clockwise
		matrix.postRotate(-activity.getOrientationAngle(front));
		// For example, turning a 4000x3000 picture by -90 degrees maps its bounds to a 3000-wide,
		// 4000-tall box whose top is -4000. postTranslate then moves that box back to the origin.
		RectF bounds = new RectF(0, 0, picture.getWidth(), picture.getHeight());
		matrix.mapRect(bounds);
		float scale = 1;
		// The sizes are the sensor's, as the picture's before it is turned: the box turns with it
		if (width > 0 && height > 0)
			scale = Math.min(width / (float) picture.getWidth(), height / (float) picture.getHeight());
		matrix.postTranslate(-bounds.left, -bounds.top);
		matrix.postScale(scale, scale);

		// Kept at least 1x1 so that a tiny scale never asks for an empty bitmap.
		Bitmap photo = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width() * scale)),
				Math.max(1, Math.round(bounds.height() * scale)), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (monochrome) {
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(grey));
		}
		new Canvas(photo).drawBitmap(picture, matrix, paint);
		picture.recycle();

		// The stream closes on every path, and the photo is recycled on every path.
		// finishWithPhoto runs only after compression succeeds; failures finish with status 2.
		try (NativeFileOutputStream stream = activity.getNativeStream()) {
			if (!photo.compress(Bitmap.CompressFormat.JPEG, quality, stream))
				throw new IOException("JPEG compression failed");
		} catch (Exception e) {
			Utils.S("CameraOldImpl.writePhoto(): " + e);
			activity.finishWithStatus2();
			return;
		} finally {
			photo.recycle();
		}
		activity.finishWithPhoto();
	}

	@Override
	public void initialize(CaptureActivity activity, FrameLayout rootLayout, int cameraType,
			int mode, int quality, int width, int height, boolean monochrome) {
		this.activity = activity;
		this.mode = mode;
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.monochrome = monochrome;
		// A type no camera has gives -1, so camera 0 is used.
		cameraId = Math.max(findCamera(cameraType), 0);

		preview = new SurfaceView(activity);
		preview.getHolder().addCallback(this);
		// Beneath the layer that holds the buttons
		rootLayout.addView(preview, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		openCamera();
	}

	private void openCamera() {
		if (camera != null || activity.isFinishing())
			return;
		try {
			// No camera, or Camera.open throwing, finishes with status 1 and leaves camera null.
			if (Camera.getNumberOfCameras() == 0)
				throw new RuntimeException("no camera");
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Utils.S("CameraOldImpl.openCamera(): " + e);
			activity.finishWithStatus1();
			return;
		}
		camera.setErrorCallback(this);

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		int degrees = Utils.getRotation() * 90;
		// For example, a back camera with orientation 90 at rotation 1 (90 degrees) gives 0. A
		// front camera with orientation 270 at rotation 0 gives 90.
		camera.setDisplayOrientation(front ? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360);

		Camera.Parameters parameters = camera.getParameters();
		String focusMode = mode == 0 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
				: Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		List<String> focusModes = parameters.getSupportedFocusModes();
		// The continuous focus mode for the current mode is set only when the camera supports it.
		if (focusModes != null && focusModes.contains(focusMode))
			parameters.setFocusMode(focusMode);
		if (mode == 0) {
			Camera.Size largest = null;
			// The largest supported picture size is chosen by area.
			for (Camera.Size size : parameters.getSupportedPictureSizes())
				if (largest == null || size.width * size.height > largest.width * largest.height)
					largest = size;
			if (largest != null)
				parameters.setPictureSize(largest.width, largest.height);
		}
		camera.setParameters(parameters);
		// Returns without starting until surfaceChanged has set the holder.
		startPreview();
	}

	private void startPreview() {
		if (camera == null || holder == null || previewing)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			previewing = true;
		} catch (IOException | RuntimeException e) {
			Utils.S("CameraOldImpl.startPreview(): " + e);
			releaseCamera();
			activity.finishWithStatus1();
		}
	}

	private void stopPreview() {
		if (previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The error callback is cleared first, so releasing this camera cannot call onError.
			camera.setErrorCallback(null);
			stopPreview();
			camera.release();
			camera = null;
		}
		previewing = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.holder = holder;
		// The preview restarts on every surface change, so it follows the new holder and size.
		if (camera != null) {
			stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null)
			stopPreview();
		this.holder = null;
	}

	@Override
	public void onError(int error, Camera camera) {
		Utils.S("CameraOldImpl.onError(): " + error);
		releaseCamera();
		activity.finishWithStatus3();
	}

	@Override
	public void switchCamera() {
		releaseCamera();
		// Cycles through ids 0 to n-1. For example, id 1 of two cameras wraps to 0.
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		openCamera();
	}

	@Override
	public void onPause() {
		releaseCamera();
	}

	@Override
	public void onResume() {
		openCamera();
	}

	@Override
	public void onActivityFinish() {
		releaseCamera();
		preview.getHolder().removeCallback(this);
	}

	@Override
	public void startPhotoCapture() {
		try {
			// The camera stops its preview to take the picture
			previewing = false;
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					writePhoto(activity, data, front, width, height, quality, monochrome);
				}
			});
		} catch (RuntimeException e) {
			Utils.S("CameraOldImpl.startPhotoCapture(): " + e);
			activity.finishWithStatus2();
		}
	}

	@Override
	public boolean isReady() {
		return previewing;
	}

	@Override
	public void onRecorderCreated(MediaRecorder recorder) {
		// Unlocking lets MediaRecorder use the camera, which must be open here.
		camera.unlock();
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setProfile(CamcorderProfile.get(cameraId,
				quality == 0 ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH));
		recorder.setOrientationHint((360 - activity.getOrientationAngle(front)) % 360);
		// The recorder draws its preview on the current holder's surface, which must exist by now.
		recorder.setPreviewDisplay(holder.getSurface());
	}

	@Override
	public void onRecorderPrepared(MediaRecorder recorder) {
		// The recorder already owns the camera, so recording resumes without a new preview setup.
		activity.resumeRecording();
	}
}
