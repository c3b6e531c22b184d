/*
 * Opens the camera facing the side chosen by isFrontCamera when the preview surface is created,
 * and releases it when the surface is destroyed; switchCamera does both in turn. On each opening,
 * the preview size is either the one saved in Data or the supported size closest in ratio, and the
 * activity is resized to keep that ratio. All other public methods use an open camera, so they
 * need camera to be non-null. They read the camera's Parameters, change one setting and write them
 * back. takePicture shows the shot at once, then saves the JPEG on its own thread and reports
 * through the handler.
 */
package com.pritezo.software.magnifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.pritezo.software.magnifier.Data.Data;

/** Opens the camera on the preview's surface and carries out the main screen's camera actions. */
public class CameraCallback implements SurfaceHolder.Callback {
	/**
	 * Indexed by SetFlashMode's mode, so the order must stay auto, on, off, torch.
	 */
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
			Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH };
	private final MainActivity activity;
	/**
	 * Package-visible so the tests can read it. It is null until a camera with the wanted facing
	 * is found, and again after release.
	 */
	Camera camera;
	private boolean isFrontCamera;
	/**
	 * The size used by the current preview, copied from Data on every opening.
	 */
	public int preViewWidth;
	public int preViewHeight;

	public CameraCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void openCamera(SurfaceHolder holder) {
		int facing = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Takes the first camera whose facing matches. If none matches, camera stays null and no
		// preview is started.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				camera = Camera.open(i);
				break;
			}
		}
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Kept so that the settings screen can list the sizes.
		Data.preViewSizes = parameters.getSupportedPreviewSizes();
		if (!Data.hasSettingPreViewSize) {
			// The size whose width over height is nearest to the shown area's height over width.
			float best = Float.MAX_VALUE;
			for (Camera.Size size : Data.preViewSizes) {
				// With the shown area at 358 by 320, the rate is about 1.119. For 352x288 the
				// difference is 0.103, for 320x240 it is 0.214 and for 640x360 it is 0.659, so
				// 352x288 wins. Because the test is a strict "<", the first of two equal sizes is
				// kept.
				float diff = Math.abs((float) size.width / size.height - Data.preViewShowHeightRate);
				if (diff < best) {
					best = diff;
					Data.preViewWidth = size.width;
					Data.preViewHeight = size.height;
				}
			}
		}
		preViewWidth = Data.preViewWidth;
		preViewHeight = Data.preViewHeight;
		parameters.setPreviewSize(preViewWidth, preViewHeight);
		camera.setParameters(parameters);
		// The preview is turned 90 degrees, so its width runs down the screen. That is why the
		// height below is width times preViewWidth over preViewHeight: a 320-wide screen with
		// 352x288 gives about 391.
		camera.setDisplayOrientation(90);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraCallback", "setPreviewDisplay", e);
		}
		float width = activity.getScreenWidth();
		activity.setSize(width, width * preViewWidth / preViewHeight);
		// Also hides any captured bitmap shown over the preview.
		startPreview();
	}

	private void releaseCamera() {
		// The null check makes a second release, or a release after a failed open, do nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void switchCamera(SurfaceView view, boolean front) {
		releaseCamera();
		// Set between release and open so that openCamera looks for the new facing.
		isFrontCamera = front;
		openCamera(view.getHolder());
	}

	public void startPreview() {
		camera.startPreview();
		activity.onSetBitmapVisible(false);
	}

	public void stopPreView() {
		camera.stopPreview();
	}

	public void takePicture(final Handler handler) {
		activity.showDialog();
		// Only the JPEG callback is given. The decoded shot is shown over the preview before the
		// file is written.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(final byte[] data, Camera c) {
				activity.onSetBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				activity.onSetBitmapVisible(true);
				// The write runs off the calling thread. hideDialog and the handler message are
				// both sent from this thread.
				new Thread() {
					@Override
					public void run() {
						File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
								System.currentTimeMillis() + ".jpg");
						boolean success = true;
						try {
							FileOutputStream out = new FileOutputStream(file);
							out.write(data);
							out.close();
						} catch (IOException e) {
							// Any write failure reports MESSAGE_SVAE_ERROR, still with the
							// intended path.
							success = false;
						}
						activity.hideDialog(success, file.getPath());
						handler.sendEmptyMessage(success ? MainActivity.MESSAGE_SVAE_SUCCESS : MainActivity.MESSAGE_SVAE_ERROR);
					}
				}.start();
			}
		});
	}

	/** 0 auto, 1 on, 2 off, 3 torch. */
	public void SetFlashMode(int mode) {
		Camera.Parameters parameters = camera.getParameters();
		// A mode outside 0..3 throws ArrayIndexOutOfBoundsException.
		parameters.setFlashMode(FLASH_MODES[mode]);
		camera.setParameters(parameters);
	}

	public void addScale() {
		zoom(1);
	}

	public void subScale() {
		zoom(-1);
	}

	private void zoom(int step) {
		Camera.Parameters parameters = camera.getParameters();
		int zoom = parameters.getZoom() + step;
		// Steps past either end are dropped. With a maximum of 2, adding at 2 or subtracting at 0
		// leaves the zoom unchanged.
		if (zoom >= 0 && zoom <= parameters.getMaxZoom()) {
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}
	}

	public String[] getSupportedSceneModes() {
		List<String> modes = camera.getParameters().getSupportedSceneModes();
		// Null when the camera reports no scene modes, so callers must check for it.
		return modes == null ? null : modes.toArray(new String[0]);
	}

	public String getSceneMode() {
		return camera.getParameters().getSceneMode();
	}

	public void setSceneMode(String mode) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setSceneMode(mode);
		camera.setParameters(parameters);
	}

	/** Focuses on (x, y), a point in view, which wraps the preview. */
	public void autoFocus(View view, float x, float y) {
		Camera.Parameters parameters = camera.getParameters();
		// Areas are set only when the camera supports them. Autofocus runs either way.
		if (parameters.getMaxNumFocusAreas() > 0) {
			// The preview is turned 90 degrees: the view's y runs along the camera's x, its x against
			// the camera's y. The area's centre stays 100 inside the camera's -1000..1000 bounds.
			int cameraX = Math.max(-900, Math.min(900, (int) (y / view.getHeight() * 2000) - 1000));
			int cameraY = Math.max(-900, Math.min(900, 1000 - (int) (x / view.getWidth() * 2000)));
			Rect rect = new Rect(cameraX - 100, cameraY - 100, cameraX + 100, cameraY + 100);
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
			camera.setParameters(parameters);
		}
		// With a null callback, the focus result is not reported.
		camera.autoFocus(null);
	}
}
