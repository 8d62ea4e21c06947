/*
 * initialize adds a SurfaceView, picks a camera index and opens the camera. Each opening gets a
 * new StateCallback, and only callbacks from the current one, or sessions on the current device,
 * take effect. onOpened and surfaceChanged both try startPreviewSession, which runs only once the
 * device exists and the surface has the size that openCamera fixed. In mode 0 the session also
 * carries a JPEG ImageReader: startPhotoCapture sends it one still request, and onPicture passes
 * the bytes to CameraOldImpl.writePhoto. For recording, onRecorderPrepared rebuilds the session
 * with the recorder's surface. releaseCamera drops the session, device and reader.
 */
package com.e1c.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The capture controller over camera2, chosen on API 23 and up when no camera of the device works
 * at the LEGACY level. Camera callbacks run on the main thread.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CameraNewImpl implements CaptureActivity.CaptureController, SurfaceHolder.Callback {

	/** The preview is kept at or below this many pixels */
	private static final int MAX_PREVIEW_AREA = 1920 * 1080;

	/**
	 * Set by initialize. quality, width, height and monochrome go to writePhoto. Mode 0 adds a
	 * JPEG reader to the session.
	 */
	private CaptureActivity activity;
	private int mode;
	private int quality;
	private int width;
	private int height;
	private boolean monochrome;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read once in initialize. switchCamera cycles cameraIndex through this array.
	 */
	private String[] cameraIds;
	private int cameraIndex;
	private boolean front;

	private SurfaceView preview;
	/** The size the preview surface must have for the camera, null when any will do */
	private Size previewSize;
	/** The size of the preview surface, null while there is none */
	private Size surfaceSize;

	/** The callback of the camera being opened or in use; others are stale */
	private CameraDevice.StateCallback openCallback;
	private CameraDevice camera;
	private CameraCaptureSession session;
	private ImageReader imageReader;
	/**
	 * True once a repeating request runs. Cleared when a still capture starts and whenever the
	 * session closes.
	 */
	private boolean ready;

	public CameraNewImpl() {
	}

	private static CameraManager getManager() {
		// Requires App.sActivity to be set, so these static helpers work only while the activity
		// is alive.
		return (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
	}

	/** True when the device has cameras and none of them works at the LEGACY level */
	public static boolean isCamera2ApiSupported() {
		try {
			CameraManager manager = getManager();
			String[] ids = manager.getCameraIdList();
			for (String id : ids) {
				int level = manager.getCameraCharacteristics(id)
						.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
					return false;
			}
			// A device with no cameras gives false, as does any camera at the LEGACY level.
			return ids.length > 0;
		} catch (Exception e) {
			Utils.S("CameraNewImpl.isCamera2ApiSupported(): " + e);
			return false;
		}
	}

	public static boolean isCameraSupported() throws CameraAccessException {
		return getManager().getCameraIdList().length > 0;
	}

	public static boolean hasSeveralCameras() throws CameraAccessException {
		return getManager().getCameraIdList().length > 1;
	}

	public static boolean isSpecificDeviceCameraSupported(int type) throws CameraAccessException {
		return findCamera(getManager().getCameraIdList(), type) >= 0;
	}

	/**
	 * JPEG sizes as width, height, width, height ...; null when the device has no such camera.
	 */
	public static int[] getSupportedCameraResolutions(int cameraType) throws CameraAccessException {
		String[] ids = getManager().getCameraIdList();
		int index = findCamera(ids, cameraType);
		if (index < 0)
			return null;
		Size[] sizes = getMap(ids[index]).getOutputSizes(ImageFormat.JPEG);
		// For example, sizes 4032x3024 and 1920x1080 give [4032, 3024, 1920, 1080].
		int[] result = new int[sizes.length * 2];
		for (int i = 0; i < sizes.length; i++) {
			result[i * 2] = sizes[i].getWidth();
			result[i * 2 + 1] = sizes[i].getHeight();
		}
		return result;
	}

	private static StreamConfigurationMap getMap(String id) throws CameraAccessException {
		return getManager().getCameraCharacteristics(id)
				.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
	}

	/** The facing as Camera.CameraInfo.CAMERA_FACING_*, or -1 for an external camera */
	private static int getFacing(String id) throws CameraAccessException {
		Integer facing = getManager().getCameraCharacteristics(id)
				.get(CameraCharacteristics.LENS_FACING);
		if (facing == null)
			return -1;
		switch (facing) {
		case CameraCharacteristics.LENS_FACING_BACK:
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		case CameraCharacteristics.LENS_FACING_FRONT:
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Facings other than back and front map to -1, so a type of -1 finds the first such
		// camera.
		default:
			return -1;
		}
	}

	/** The index in ids of the camera facing that way, or -1 */
	private static int findCamera(String[] ids, int type) throws CameraAccessException {
		for (int i = 0; i < ids.length; i++)
			if (getFacing(ids[i]) == type)
				return i;
		return -1;
	}

	/** The largest size within maxArea pixels, or the smallest when none is within it */
	private static Size chooseSize(Size[] sizes, long maxArea) {
		// For example, with 4000x3000 (12,000,000), 1920x1080 (2,073,600) and 1280x720 (921,600)
		// and MAX_PREVIEW_AREA as the limit, the result is 1920x1080. If every size exceeded the
		// limit, the result would be 1280x720. A null or empty array gives null.
		Size best = null;
		Size smallest = null;
		if (sizes != null)
			for (Size size : sizes) {
				if (getArea(size) <= maxArea && (best == null || getArea(size) > getArea(best)))
					best = size;
				if (smallest == null || getArea(size) < getArea(smallest))
					smallest = size;
			}
		return best != null ? best : smallest;
	}

	private static long getArea(Size size) {
		// Widened to long before multiplying, so large sizes cannot overflow int.
		return (long) size.getWidth() * size.getHeight();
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

		preview = new SurfaceView(activity);
		preview.getHolder().addCallback(this);
		// Beneath the layer that holds the buttons
		rootLayout.addView(preview, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		try {
			cameraIds = getManager().getCameraIdList();
			// A type no camera has gives -1 from findCamera, so the first camera is used.
			cameraIndex = Math.max(findCamera(cameraIds, cameraType), 0);
		} catch (CameraAccessException e) {
			// An empty list makes openCamera fail and finish with status 1.
			cameraIds = new String[0];
		}
		openCamera();
	}

	private void openCamera() {
		// Skips when a camera is open, an opening is pending, or the activity is finishing, so the
		// device is never opened twice.
		if (camera != null || openCallback != null || activity.isFinishing())
			return;
		try {
			if (cameraIds.length == 0)
				throw new IllegalStateException("no camera");
			String id = cameraIds[cameraIndex];
			front = getFacing(id) == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// The surface is fixed to a supported preview size. startPreviewSession waits until
			// surfaceChanged reports that size.
			previewSize = chooseSize(getMap(id).getOutputSizes(SurfaceHolder.class), MAX_PREVIEW_AREA);
			if (previewSize != null)
				preview.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
			// A new callback instance marks this attempt as current. Any earlier callback becomes
			// stale and closes its device.
			openCallback = new StateCallback();
			getManager().openCamera(id, openCallback, handler);
		} catch (Exception e) {
			Utils.S("CameraNewImpl.openCamera(): " + e);
			// Cleared so that a later onResume can try again.
			openCallback = null;
			activity.finishWithStatus1();
		}
	}

	private class StateCallback extends CameraDevice.StateCallback {
		@Override
		public void onOpened(CameraDevice device) {
			// A device opened for a released or switched attempt is closed at once.
			if (openCallback != this) {
				device.close();
				return;
			}
			camera = device;
			startPreviewSession();
		}

		@Override
		public void onDisconnected(CameraDevice device) {
			onLost(device, "disconnected");
		}

		@Override
		public void onError(CameraDevice device, int error) {
			onLost(device, "error " + error);
		}

		/** A camera that fails while being opened could not be opened; later, it is lost */
		private void onLost(CameraDevice device, String reason) {
			// The device is closed even for a stale callback.
			device.close();
			if (openCallback != this)
				return;
			Utils.S("CameraNewImpl: the camera " + device.getId() + " is lost: " + reason);
			// A failure before onOpened finishes with status 1. Losing an open camera finishes
			// with status 3.
			boolean opened = camera != null;
			releaseCamera();
			if (opened)
				activity.finishWithStatus3();
			else
				activity.finishWithStatus1();
		}
	}

	/** Starts the preview once both the camera and a preview surface of the right size exist */
	private void startPreviewSession() {
		// For example, a surfaceChanged reporting 1080x1920 while previewSize is 1920x1080 leaves
		// the preview waiting for the next change that brings the fixed size.
		if (camera == null || session != null || surfaceSize == null
				|| (previewSize != null && !previewSize.equals(surfaceSize)))
			return;
		final Surface surface = preview.getHolder().getSurface();
		List<Surface> surfaces = new ArrayList<>();
		surfaces.add(surface);
		try {
			// The reader is made once per opened camera, at the largest JPEG size, because
			// Long.MAX_VALUE admits every area. It holds one image at a time.
			if (mode == 0 && imageReader == null) {
				Size size = chooseSize(getMap(camera.getId()).getOutputSizes(ImageFormat.JPEG),
						Long.MAX_VALUE);
				imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
						ImageFormat.JPEG, 1);
				imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
					@Override
					public void onImageAvailable(ImageReader reader) {
						onPicture(reader);
					}
				}, handler);
			}
			if (imageReader != null)
				surfaces.add(imageReader.getSurface());
			// Only the preview is a repeating target. The reader is a session output so that a
			// still request can target it later.
			createSession(surfaces, new Surface[] { surface }, CameraDevice.TEMPLATE_PREVIEW, null);
		} catch (Exception e) {
			Utils.S("CameraNewImpl.startPreviewSession(): " + e);
			releaseCamera();
			activity.finishWithStatus1();
		}
	}

	/**
	 * Opens a session on the outputs that repeats a request to the targets; then calls
	 * onStarted, if any. A session that cannot be configured ends the screen.
	 */
	private void createSession(List<Surface> outputs, final Surface[] targets, final int template,
			final Runnable onStarted) throws CameraAccessException {
		// Captured so that a callback for a session whose camera was since released or replaced
		// can tell and drop it.
		final CameraDevice device = camera;
		device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(CameraCaptureSession newSession) {
				if (device != camera) {
					newSession.close();
					return;
				}
				try {
					session = newSession;
					CaptureRequest.Builder builder = device.createCaptureRequest(template);
					for (Surface target : targets)
						builder.addTarget(target);
					newSession.setRepeatingRequest(builder.build(), null, handler);
					// isReady reports true only once the repeating request has been accepted.
					ready = true;
					if (onStarted != null)
						onStarted.run();
				} catch (Exception e) {
					// Any failure while starting the request is handled like a failed
					// configuration.
					onConfigureFailed(newSession);
				}
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession newSession) {
				if (device != camera)
					return;
				Utils.S("CameraNewImpl: the capture session failed");
				// Only the recording session passes onStarted, so its failure finishes with status
				// 3 and a preview failure with status 1.
				boolean recording = onStarted != null;
				releaseCamera();
				if (recording)
					activity.finishWithStatus3();
				else
					activity.finishWithStatus1();
			}
		}, handler);
	}

	private void onPicture(ImageReader reader) {
		// A null image means none is waiting, and nothing happens.
		Image image = reader.acquireLatestImage();
		if (image == null)
			return;
		// A JPEG image has one plane. Its bytes are copied out before close, because the buffer
		// belongs to the image.
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		image.close();
		CameraOldImpl.writePhoto(activity, data, front, width, height, quality, monochrome);
	}

	private void closeSession() {
		ready = false;
		if (session != null) {
			session.close();
			session = null;
		}
	}

	private void releaseCamera() {
		closeSession();
		// Clearing the callback makes any pending open or device callback stale.
		openCallback = null;
		if (camera != null) {
			camera.close();
			camera = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each change records the new size and retries the preview, which may be waiting for
		// exactly this size.
		surfaceSize = new Size(width, height);
		startPreviewSession();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceSize = null;
		// The session's surface is gone, so only the session closes. The camera stays open for the
		// next surface.
		closeSession();
	}

	@Override
	public void switchCamera() {
		releaseCamera();
		// For example, with three cameras index 2 wraps to 0.
		cameraIndex = (cameraIndex + 1) % cameraIds.length;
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
			// isReady stays false from here on, so the capture is not started twice.
			ready = false;
			CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			// Uses the reader that only mode 0 creates, and the session that startPreviewSession
			// opened.
			builder.addTarget(imageReader.getSurface());
			session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
						CaptureFailure failure) {
					activity.finishWithStatus2();
				}
			}, handler);
		} catch (Exception e) {
			Utils.S("CameraNewImpl.startPhotoCapture(): " + e);
			activity.finishWithStatus2();
		}
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void onRecorderCreated(MediaRecorder recorder) {
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		// The camera2 id string is parsed as the integer id that CamcorderProfile takes.
		recorder.setProfile(CamcorderProfile.get(Integer.parseInt(camera.getId()),
				quality == 0 ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH));
		// For example, an angle of 90 gives a hint of 270, and 0 gives 0.
		recorder.setOrientationHint((360 - activity.getOrientationAngle(front)) % 360);
	}

	@Override
	public void onRecorderPrepared(MediaRecorder recorder) {
		Surface surface = preview.getHolder().getSurface();
		Surface recorderSurface = recorder.getSurface();
		// The preview session closes before a session carrying both the preview and the recorder
		// surfaces replaces it.
		closeSession();
		try {
			createSession(Arrays.asList(surface, recorderSurface),
					new Surface[] { surface, recorderSurface }, CameraDevice.TEMPLATE_RECORD,
					new Runnable() {
						@Override
						public void run() {
							activity.resumeRecording();
						}
					});
		} catch (CameraAccessException e) {
			// Rethrown unchecked because this method declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
}
