/*
 * Hosts a full-screen capture screen for photo (mode 0), audio (mode 1) or video (mode 2), which
 * native code opens through the static show method and which reports back through NativeOnResult
 * with the handle it was given. show packs the arguments into intent extras. onCreate reads them
 * and builds either a microphone-and-chronometer layout for audio, or a camera layout with a
 * shutter button and an optional switch button. For camera modes it hands the root layout to a
 * CaptureController whose class is picked once, by reflection, according to the SDK level. Audio
 * is recorded here with MediaRecorder; for video the recorder is created and prepared here, and
 * resumeRecording starts it. Orientation is tracked in static angle fields that
 * getOrientationAngle exposes, and every reporting path zeroes nativeHandle so a result is sent at
 * most once.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class CaptureActivity extends Activity implements View.OnClickListener {

	/**
	 * Implemented by the class chosen in getCameraImpl and created by createController; camera
	 * modes call initialize once in onCreate, and the other methods track the activity's lifecycle
	 * and button taps.
	 */
	public static interface CaptureController {
		public void initialize(CaptureActivity activity,
				FrameLayout rootLayout,
				int cameraType,
				int mode,
				int quality,
				int width,
				int height,
				boolean monochrome);
		public void switchCamera();
		public void onPause();
		public void onResume();
		public void onActivityFinish();
		public void startPhotoCapture();
		public boolean isReady();

		/// Эти методы применяются только для видео
		public void onRecorderCreated(MediaRecorder recorder);
		public void onRecorderPrepared(MediaRecorder recorder);
	}

	/**
	 * 0 photo, 1 audio, 2 video, read from the extras; it decides which layout onCreate builds and
	 * which branch onClick takes.
	 */
	private int mode;
	/**
	 * Passed to every native call; set to zero once a result has been reported, which turns later
	 * reporting calls into no-ops.
	 */
	private long nativeHandle;

	/**
	 * Calls the method of the same name on the chosen camera class by reflection; any exception,
	 * including a null class or a missing method, gives null.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int cameraType) {
		try {
			Class<?> cls = getCameraImpl();
			Method method = cls.getDeclaredMethod("getSupportedCameraResolutions", int.class);

			return (int[])method.invoke(cls, cameraType);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Same reflective pattern as getSupportedCameraResolutions, but any exception gives false; the
	 * three methods below work the same way.
	 */
	private static boolean hasSeveralCameras() {
		try {
			Class<?> cls = getCameraImpl();
			Method method = cls.getDeclaredMethod("hasSeveralCameras");

			return (Boolean)method.invoke(cls);
		} catch (Exception e) {
		}

		return false;
	}

	@Keep
	public static boolean isCameraSupported() {
		try {
			Class<?> cls = getCameraImpl();
			Method method = cls.getDeclaredMethod("isCameraSupported");

			return (Boolean)method.invoke(cls);
		} catch (Exception e) {
		}

		return false;
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int type) {
		try {
			Class<?> cls = getCameraImpl();
			Method method = cls.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class);

			return (Boolean)method.invoke(cls, type);
		} catch (Exception e) {
		}

		return false;
	}

	private int quality;
	private int width;
	private int height;
	private boolean monochrome;

	private String outputPath;

	private CaptureController controller;

	private FrameLayout rootLayout;
	/**
	 * Root layout on Android N and later, so the multi-window listener in onCreate can turn the
	 * whole UI; setRotation only stores the angle, and onMeasure applies it.
	 */
	static class RotatableLayout extends FrameLayout {

		public RotatableLayout(Context context) {
			super(context);
		}

		float rotation;

		@SuppressLint("NewApi")
		@Override
		public void setRotation(float rotation) {
			this.rotation = rotation;
			// requestLayout makes onMeasure run, and onMeasure is where the stored angle reaches
			// the view.
			requestLayout();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			float w = MeasureSpec.getSize(widthMeasureSpec);
			float h = MeasureSpec.getSize(heightMeasureSpec);
			// For -90 and -270 the specs are swapped so the children are measured for the turned
			// frame, and the pivot keeps the turned box inside the parent. Example: in a 1000x600
			// area at -90 the view measures 600x1000 and pivots at (300,300), so after turning it
			// covers 1000x600 again.
			if (rotation == -90) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
				super.setPivotX(h / 2);
				super.setPivotY(h / 2);
			} else if (rotation == -270) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
				super.setPivotX(w / 2);
				super.setPivotY(w / 2);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				super.setPivotX(w / 2);
				super.setPivotY(h / 2);
			}
			// Calls super because this class's own setRotation only stores the value.
			super.setRotation(rotation);
		}

	}

	/** Кнопка запуска/остановки */
	private ImageButton startButton;
	/** Кнопка смены камеры */
	private ImageButton changeButton;
	private OrientationEventListener orientationEventListener;

	/**
	 * Set by the first click in any mode; once true, the orientation listener ignores every later
	 * sensor event, so the buttons stop turning.
	 */
	private boolean tapped = false;
	private MediaRecorder recorder;
	/**
	 * True once prepare has succeeded in startVideoRecording; it tells releaseRecorder to reset
	 * the recorder before releasing it.
	 */
	private boolean previewing;
	private boolean isRecording;
	private Chronometer chronometer;
	/**
	 * Time the audio layout was built; onClick uses it to shift the chronometer so it counts from
	 * the moment recording starts.
	 */
	private long startTime;

	/**
	 * Не изменяется в процессе срока жизни активити
	 * (раскладка)
	 */
	private static boolean defaultPortraitOrientation = true;
	// Локальная информация о текущей ориентации
	private static int cameraRotation, lastAngle, currentAngle;

	/**
	 * Folds 360 to 0; callers pass multiples of 90 from 0 to 360.
	 */
	private int normalizeAngle(int angle) {
		return angle == 360 ? 0 : angle;
	}

	private void rotateButtons(int oldAngle, int newAngle) {
		if (!defaultPortraitOrientation) {
			// Компенсация локального поворота
			oldAngle = normalizeAngle(oldAngle + 90);
			newAngle = normalizeAngle(newAngle + 90);
		}
		Animation rotation = createRotation(oldAngle, newAngle);

		// Only photo mode turns the shutter button; video turns only the switch button, if there
		// is one.
		if (mode == 0)
			startButton.startAnimation(rotation);
		if (changeButton != null)
			changeButton.startAnimation(rotation);
	}

	@SuppressLint("RtlHardcoded")
	private int gravityForAngle(int angle) {
		// Maps an angle to a screen corner: 0 top-right, 90 bottom-right, 180 bottom-left, 270
		// top-left, and any other value top-right.
		switch (angle) {
		case 270:
			return Gravity.TOP | Gravity.LEFT;
		case 180:
			return Gravity.LEFT | Gravity.BOTTOM;
		case 90:
			return Gravity.BOTTOM | Gravity.RIGHT;
		default:
			break;
		}
		return Gravity.RIGHT | Gravity.TOP;
	}

	private void updateButtonGravity(int angle) {
		// The existing params are changed and set back, because the new gravity takes effect only
		// when they are set again.
		if (changeButton != null) {
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) changeButton
					.getLayoutParams();
			layout.gravity = gravityForAngle(angle);
			changeButton.setLayoutParams(layout);
		}
	}

	private Animation createRotation(int oldAngle, int newAngle) {
		// Going through 360 makes the 0/270 pair animate 90 degrees instead of 270 degrees: 0 to
		// 270 runs from 360 to 270, and 270 to 0 runs from 270 to 360.
		if (oldAngle == 0 && newAngle == 270) {
			oldAngle = 360;
		} else if (oldAngle == 270 && newAngle == 0) {
			newAngle = 360;
		}

		// The pivot is the shutter's centre; the same animation also drives the switch button,
		// which is created with the same Utils.r(this, 60) size.
		Animation rotation = new RotateAnimation(oldAngle, newAngle, startButton.getWidth() / 2,
				startButton.getHeight() / 2);
		rotation.setDuration(300);
		// Fill-after holds the button at the end angle after 300 ms instead of letting it snap
		// back.
		rotation.setFillAfter(true);
		rotation.setFillEnabled(true);

		return rotation;
	}

	/**
	 * Serves the shutter button in all three modes; setting tapped first freezes button rotation
	 * from the first tap on.
	 */
	@Override
	public void onClick(View view) {
		tapped = true;
		switch (mode) {
		case 0: // Photo
			// Photo: taps are ignored until the controller is ready, and then both buttons are
			// hidden and detached so a second capture cannot start.
			if (controller.isReady()) {
				startButton.setOnClickListener(null);
				startButton.setVisibility(View.GONE);
				if (changeButton != null)
					changeButton.setVisibility(View.GONE);
				controller.startPhotoCapture();
			}
			break;
		case 1: // Audio
			// Audio: the first tap starts recording and shows the stop icon; the next tap,
			// recognised by isRecording, stops the chronometer and reports the file. If
			// startAudioRecording fails, nothing changes and the next tap tries again.
			if (isRecording) {
				startButton.setOnClickListener(null);
				startButton.setVisibility(View.GONE);
				chronometer.stop();
				finishWithAudio();
			} else if (view == startButton)
				if (startAudioRecording()) {
					startButton.setImageBitmap(Utils
							.j(this,
									"mobui/camera_stop_btn.png"));
					// Example: if the layout was built at t=10 s and recording starts at t=13 s,
					// the base moves 3 s later, so the display starts near 0:00.
					chronometer
							.setBase(chronometer.getBase()
									+ System.currentTimeMillis()
									- startTime);
					chronometer.start();
				}
			break;
		case 2: // Video
			// Video: the first ready tap prepares the recorder and hides the switch button; once
			// resumeRecording has set isRecording, a tap stops the recording and reports the file.
			if (controller.isReady()) {
				if (!isRecording) {
					if (startVideoRecording()) {
						if (changeButton != null)
							changeButton.setVisibility(View.GONE);
						startButton.setImageBitmap(Utils.j(this,
								"mobui/camera_stop_btn.png"));
					}
				} else {
					startButton.setOnClickListener(null);
					startButton.setVisibility(View.GONE);
					finishWithVideo();
				}
			}

			break;
		}
	}

	/**
	 * The starting corner comes from cameraRotation, which show sets, times 90, passed through
	 * gravityForAngle.
	 */
	private void addSwitchButton(ViewGroup rootLayout) {
		changeButton = new ImageButton(this);
		changeButton.setImageBitmap(Utils.j(this, "mobui/camera_change_btn.png"));
		changeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int size = Utils.r(this, 60);
		FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(size, size);
		buttonLayout.gravity = gravityForAngle(cameraRotation * 90);
		rootLayout.addView(changeButton, buttonLayout);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.switchCamera();
			}
		});
	}

	/**
	 * Photo gets the photo icon, audio and video the start icon. Camera modes get a square button
	 * at the bottom centre; audio gets a full-width bar whose side margins are a quarter of
	 * Utils.kN().
	 */
	private void addShutterButton(ViewGroup rootLayout) {
		startButton = new ImageButton(this);
		startButton.setImageBitmap(Utils.j(this, mode == 2 ? "mobui/camera_start_btn.png" :
			(mode == 0 ? "mobui/camera_photo_btn.png" : "mobui/camera_start_btn.png")));
		startButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams shutterButtonLayout;
		if (mode != 1) {
			int size = Utils.r(this, 60);
			shutterButtonLayout = new FrameLayout.LayoutParams(size, size);
			shutterButtonLayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
		} else {
			shutterButtonLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Utils.r(this, 50));
			shutterButtonLayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
			shutterButtonLayout.leftMargin = shutterButtonLayout.rightMargin = Utils.kN() / 4;
		}
		rootLayout.addView(startButton, shutterButtonLayout);
		startButton.setOnClickListener(this);
	}
	
	/**
	 * Source, output format and encoder are set in the order MediaRecorder needs before
	 * setOutputFile and prepare. On any exception the half-built recorder is released and false is
	 * returned, so onClick leaves the UI unchanged.
	 */
	private boolean startAudioRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			outputPath = Utils.b("multimedia/audio", ".3gp");
			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorder.start();
			isRecording = true;
			startButton.setOnClickListener(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			return false;
		}
	}

	/**
	 * Does nothing when there is no recorder, so finish, onPause and the failure paths can all
	 * call it.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			if (isRecording) {
				try {
					// stop throws RuntimeException when no valid data was recorded; the path is
					// then cleared so the finish methods report null instead of an unusable file.
					recorder.stop();
				} catch (RuntimeException e) {
					outputPath = null; // Файл записан некорректно
				}
				isRecording = false;
			}
			if (previewing) {
				recorder.reset(); // Clear recorder configuration
				previewing = false;
			}
			recorder.release(); // Release the recorder
			recorder = null;
			// Clears the keep-screen-on flag that startVideoRecording sets.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Only the output file is set here; the rest of the setup is left to the controller's
	 * onRecorderCreated. The recorder is prepared but not started, so isRecording stays false
	 * until resumeRecording.
	 */
	private boolean startVideoRecording() {
		try {
			// The listener is removed so taps are ignored until resumeRecording, or a failure
			// below, restores it.
			startButton.setOnClickListener(null);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			recorder = new MediaRecorder();
			controller.onRecorderCreated(recorder);

			outputPath = Utils.b("multimedia/video", ".mp4");
			recorder.setOutputFile(outputPath);

			recorder.prepare();
			previewing = true;

			controller.onRecorderPrepared(recorder);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			startButton.setOnClickListener(this);
			return false;
		}
	}

	/**
	 * Cached for the process; it stays null if neither class loads, and then each call tries
	 * again.
	 */
	private static Class<?> cameraImplClass;
	private static Class<?> getCameraImpl()  {
		if (cameraImplClass == null) {
			try {
				// On Android M and later CameraNewImpl is used only if its isCamera2ApiSupported
				// returns true; otherwise, and on older versions, CameraOldImpl is loaded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Class<?> cls = Class.forName("com.e1c.mobile.CameraNewImpl");
					Method method = cls.getDeclaredMethod("isCamera2ApiSupported");
					if ((Boolean)method.invoke(cls))
						cameraImplClass = cls;
				}
				if (cameraImplClass == null)
					cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return cameraImplClass;
	}

	/**
	 * Creates a new instance through the no-argument constructor, or returns null on any failure.
	 */
	static CaptureController createController() {
		try {
			return (CaptureController) getCameraImpl().getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * requestWindowFeature must run before setContentView, which is why onCreate calls this before
	 * building a layout.
	 */
	private void requestFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * The audio screen: a microphone image, a chronometer near the bottom and the shutter bar.
	 * This mode creates no controller and no orientation listener.
	 */
	private void setupAudioLayout() {
		ImageView imageView = new ImageView(this);
		{
			int p = Utils.r(this, 20);
			if (Utils.kO())
				imageView.setPadding(p, 0, p, 0);
			else
				imageView.setPadding(p, p, p, p);
		}
		imageView.setAdjustViewBounds(true);
		imageView.setImageBitmap(Utils.j(this, "mobui/microphone.png"));
		FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		imageViewLayout.gravity = Gravity.CENTER;
		imageViewLayout.bottomMargin = Utils.r(this, 30);
		rootLayout.addView(imageView, imageViewLayout);

		chronometer = new Chronometer(this);
		// Taken here so onClick can take out of the chronometer the time spent before recording
		// started.
		startTime = System.currentTimeMillis();
		chronometer.setTextSize(60);
		chronometer.setGravity(Gravity.CENTER);
		chronometer.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams chronometerLayout = new FrameLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		chronometerLayout.gravity = Gravity.BOTTOM | Gravity.CENTER;
		chronometerLayout.bottomMargin = Utils.r(this, 50);
		rootLayout.addView(chronometer, chronometerLayout);

		addShutterButton(rootLayout);
		rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(rootLayout);
	}
	
	/**
	 * The buttons go into a full-size child frame with an almost transparent background; the
	 * switch button is added only when hasSeveralCameras returns true.
	 */
	private void addCameraSurfaceLayout() {
		FrameLayout placeholderLayout = new FrameLayout(getApplicationContext());
		placeholderLayout.setBackgroundColor(Color.argb(1, 0, 0, 0));
		FrameLayout.LayoutParams placeholderLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.addView(placeholderLayout, placeholderLayoutParams);
		addShutterButton(placeholderLayout);
		if (hasSeveralCameras()) {
			addSwitchButton(placeholderLayout);
		}
	}

	private void setupOrientationListener() {
		// Created once; onStart enables it and onStop disables it.
		if (orientationEventListener == null)
			orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
				// Starts from lastAngle as set in onCreate, so a first reading equal to that angle
				// does not count as a change.
				int lastChangedAngle = lastAngle;
				long lastTime = 0;

				@Override
				public void onOrientationChanged(int angle) {
					if (tapped)
						return;
					if (angle != OrientationEventListener.ORIENTATION_UNKNOWN) {
						// Snaps the reading to a quarter turn counted the other way: 90 gives
						// (405-90)/90*90 = 270, and 10 gives 395/90*90 = 360, which is normalized
						// to 0.
						currentAngle = normalizeAngle((360 + 45 - angle)
								/ 90 * 90);
						// A new angle restarts the 150 ms timer; ORIENTATION_UNKNOWN readings
						// leave the angle and the timer as they were.
						if (lastChangedAngle != currentAngle) {
							lastTime = System.currentTimeMillis();
							lastChangedAngle = currentAngle;
						}
					}

					// Поворот применяется, когда угол держится дольше 150 мс
					if (lastTime != 0
							&& (System.currentTimeMillis() - lastTime) > 150) {
						// Zeroing lastTime makes this block run once for each settled angle.
						lastTime = 0;
						if (lastAngle != currentAngle) {
							Utils.R(this
									+ ".onOrientationChanged() mPreviousAngle = "
									+ lastAngle + ", mCurrentAngle = "
									+ currentAngle);
							// The gravity changes at once, while the icons animate from the
							// previous angle.
							updateButtonGravity(currentAngle);
							rotateButtons(lastAngle, currentAngle);
							lastAngle = currentAngle;
						}
					}
				}
			};
	}

	/**
	 * Called from native code: it stores the current screen rotation and starts this activity from
	 * App.sActivity with the arguments as extras. Photo stores size, quality and monochrome, video
	 * stores camera type and quality, and audio stores only the handle and mode. SINGLE_TOP means
	 * no second instance is launched when one is already on top.
	 */
	@Keep
	public static void show(long nativeHandle,
				   int mode,
				   int cameraType,
				   int width,
				   int height,
				   int quality,
				   boolean monochrome) {
		cameraRotation = Utils.getRotation();
		Activity activity = App.sActivity;
		Intent intent = new Intent(activity, CaptureActivity.class);

		Bundle bundle = new Bundle();
		bundle.putLong("native", nativeHandle);
		bundle.putInt("mode", mode);
		switch (mode) {
		case 0:
			bundle.putInt("camera_type", cameraType);
			bundle.putInt("width", width);
			bundle.putInt("height", height);
			bundle.putInt("quality", quality);
			bundle.putBoolean("monochrome", monochrome);
			break;
		case 2:
			bundle.putInt("camera_type", cameraType);
			bundle.putInt("quality", quality);
			break;
		}
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void finish() {
		// Releasing the recorder here is what lets finishWithAudio and finishWithVideo see whether
		// the stop succeeded.
		releaseRecorder();
		if (controller != null)
			controller.onActivityFinish();
		super.finish();
	}

	void finishWithVideo() {
		if (nativeHandle != 0) {
			// finish runs first because it stops the recorder; a failed stop clears outputPath, so
			// native code gets null instead of the path of a broken file.
			finish();
			NativeOnResult(nativeHandle, outputPath, "video/mp4", 0);
			nativeHandle = 0;
		}
	}

	/**
	 * Starts the recorder that startVideoRecording prepared and re-attaches the shutter, so the
	 * next tap stops recording; it needs a successful startVideoRecording first, or recorder is
	 * null.
	 */
	public void resumeRecording() {
		recorder.start();
		isRecording = true;
		startButton.setOnClickListener(this);
	}

	NativeFileOutputStream getNativeStream() {
		// Returns null once a result has been reported.
		return nativeHandle != 0 ? NativeGetStream(nativeHandle) : null;
	}

	/**
	 * The status methods report no path and no type, with the code passed as is; they report
	 * before finish because no path depends on stopping the recorder.
	 */
	void finishWithStatus1() {
		if (nativeHandle != 0) {
			NativeOnResult(nativeHandle, null, null, 1);
			finish();
			nativeHandle = 0;
		}
	}

	void finishWithStatus3() {
		if (nativeHandle != 0) {
			NativeOnResult(nativeHandle, null, null, 3);
			finish();
			nativeHandle = 0;
		}
	}

	void finishWithStatus2() {
		if (nativeHandle != 0) {
			NativeOnResult(nativeHandle, null, null, 2);
			finish();
			nativeHandle = 0;
		}
	}

	/**
	 * Reports success with the image/jpeg type and a null path.
	 */
	void finishWithPhoto() {
		if (nativeHandle != 0) {
			NativeOnResult(nativeHandle, null, "image/jpeg", 0);
			finish();
			nativeHandle = 0;
		}
	}

	/**
	 * Same order as finishWithVideo, so a failed stop clears outputPath before it is reported.
	 */
	void finishWithAudio() {
		if (nativeHandle != 0) {
			finish();
			NativeOnResult(nativeHandle, outputPath, "audio/3gpp", 0);
			nativeHandle = 0;
		}
	}

	@Override
	public void onBackPressed() {
		// Reports code 0 with no path, then closes; super is not called, so once the handle is
		// zero Back does nothing.
		if (nativeHandle != 0) {
			NativeOnResult(nativeHandle, null, null, 0);
			finish();
			nativeHandle = 0;
		}
	}

	/**
	 * Returns the camera type for photo and video, and -1 for audio or when there are no extras,
	 * while filling nativeHandle, mode and the capture settings; with no extras mode stays 0.
	 */
	private int readIntentExtras() {
		int cameraIndex = -1;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			nativeHandle = bundle.getLong("native");
			mode = bundle.getInt("mode");

			switch (mode) {
			case 0: // Photo
				cameraIndex = bundle.getInt("camera_type");
				width = bundle.getInt("width");
				height = bundle.getInt("height");
				quality = bundle.getInt("quality");
				monochrome = bundle.getBoolean("monochrome");
				break;
			case 2: // Video
				cameraIndex = bundle.getInt("camera_type");
				quality = bundle.getInt("quality");
				break;
			}
		}
		return cameraIndex;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If NativeFake throws anything, the activity closes through super.finish, which skips
		// this class's finish and sends no report.
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable unused_ex) {
			super.finish();
			return;
		}

		// The static angles are reset for each new screen; when Utils.kR() returns false, the
		// listener starts from 270 instead of 0.
		currentAngle = lastAngle = 0;
		// The activity stays in portrait; turns of the device are followed by moving and animating
		// the buttons, not by a new layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		defaultPortraitOrientation = Utils.kR();
		if (!defaultPortraitOrientation)
			lastAngle = 270;

		requestFullscreen();
		int cameraIndex = readIntentExtras();
		rootLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? new RotatableLayout(this)
				: new FrameLayout(this);
		if (mode == 1)
			setupAudioLayout();
		else
		{
			addCameraSurfaceLayout();

			rootLayout.setBackgroundColor(Color.BLACK);
			setContentView(rootLayout);
			setupOrientationListener();
			controller = createController();
			controller.initialize(this, rootLayout, cameraIndex, mode,
					quality, width, height, monochrome);
		}
		// Only in multi-window mode is the root rotated, according to the orientation constant
		// from Utils.kS(). lastRotation starts at -1, so the first layout always applies a
		// rotation and later layouts act only on a change.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {
							if (CaptureActivity.this.isInMultiWindowMode()) {
								int rotation = Utils.kS();
								if (lastRotation != rotation) {
									switch (rotation) {
									case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
										rootLayout.setRotation(-90);
										break;
									case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
										rootLayout.setRotation(0);
										break;
									case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
										rootLayout.setRotation(-270);
										break;
									case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
										rootLayout.setRotation(-180);
										break;
									}
									lastRotation = rotation;
								}
							}
						}
					});
		}
	}
	
	private int lastRotation = -1;

	@Override
	public void onDestroy() {
		controller = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pausing drops a recording in progress without reporting it; in camera modes the buttons
		// stay hidden and the controller paused until onResume.
		releaseRecorder();
		if (mode != 1) {
			startButton.setOnClickListener(this);

			startButton.setVisibility(View.GONE);
			if (changeButton != null)
				changeButton.setVisibility(View.GONE);
			controller.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mode != 1) {
			controller.onResume();

			// The icon is reset because a started video recording leaves the stop icon in place.
			startButton.setImageBitmap(Utils.j(this, mode == 0 ? "mobui/camera_photo_btn.png" :
				"mobui/camera_start_btn.png"));
			startButton.setOnClickListener(this);

			startButton.setVisibility(View.VISIBLE);
			if (changeButton != null)
				changeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (orientationEventListener != null)
			orientationEventListener.enable();
	}

	@Override
	protected void onStop() {
		if (orientationEventListener != null)
			orientationEventListener.disable();
		super.onStop();
	}

	/**
	 * Turns currentAngle into a rotation for camera output, with front and back giving opposite
	 * values in the quarter-turn cases. Example: currentAngle 0 with a portrait default gives 90
	 * for front and 270 for back; with a landscape default it gives 0 for both. Any other angle
	 * gives 0.
	 */
	public int getOrientationAngle(boolean front) {
		switch (currentAngle) {
		case 0: // portrait
			return defaultPortraitOrientation ? (front ? 90 : 270) : 0;
		case 90: // landscape
			return defaultPortraitOrientation ? 0 : (front ? 270 : 90);
		case 180: // reverse portrait
			return defaultPortraitOrientation ? (front ? 270 : 90) : 180;
		case 270: // reverse landscape
			return defaultPortraitOrientation ? 180 : (front ? 90 : 270);
		default:
			break;
		}
		return 0;
	}

	static native NativeFileOutputStream NativeGetStream(long handle);
	static native void NativeOnResult(long handle, String path, String mimeType, int resultCode);

}
