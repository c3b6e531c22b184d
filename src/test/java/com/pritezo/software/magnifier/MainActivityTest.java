/*
 * Robolectric tests that start MainActivity through Start.launch with two fake cameras. They reach
 * CameraCallback through the preview surface's callbacks and check camera parameters, view
 * visibility, dialogs and toasts. The parameters field is taken from the back camera in setUp.
 * Tests change it to steer what the camera reports when it is opened again.
 */
package com.pritezo.software.magnifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import com.pritezo.software.magnifier.Data.Cache;
import com.pritezo.software.magnifier.Data.Data;
import com.pritezo.software.magnifier.setting.HelpSetting;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	// The back camera's; they stay with it when it is opened again.
	private Camera.Parameters parameters;

	@Before
	public void setUp() {
		controller = Start.launch();
		activity = controller.get();
		parameters = camera().getParameters();
	}

	/**
	 * The first callback registered on the preview surface is taken as the CameraCallback.
	 */
	private CameraCallback callback() {
		SurfaceView view = activity.findViewById(R.id.surfaceView1);
		return (CameraCallback) shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	private Camera camera() {
		return callback().camera;
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/**
	 * Idling runs any work the click posted before the test asserts.
	 */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(float x, float y) {
		// Sends only an ACTION_UP at (x, y), with no matching down event.
		activity.findViewById(R.id.surfaceView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void startsInSavedScene() {
		assertEquals(View.GONE, visibility(R.id.stationLayout));
		assertTrue(shadowOf(camera()).isPreviewing());
		// Written after the first launch, so the second launch starts in scene 2.
		Cache.getInstance(activity).write_int("scene", 2);
		activity = Start.launch().get();
		assertEquals(View.VISIBLE, visibility(R.id.stationLayout));
		assertEquals(View.GONE, visibility(R.id.scene2Layout));
	}

	@Test
	public void previewSizeIsSavedOneElseNearestRatio() {
		// Replaces the default sizes with three known ones. Switching twice reopens the back
		// camera so openCamera reads them.
		shadowOf(parameters).initSupportedPreviewSizes();
		shadowOf(parameters).addSupportedPreviewSize(640, 360);
		shadowOf(parameters).addSupportedPreviewSize(352, 288);
		shadowOf(parameters).addSupportedPreviewSize(320, 240);
		tap(R.id.camera_switch_btn);
		tap(R.id.camera_switch_btn);
		// 320 x 470 screen less the 112 px station: 358 / 320 is nearest to 352 / 288.
		assertEquals(352, parameters.getPreviewSize().width);
		assertEquals(320 * 352 / 288, activity.findViewById(R.id.surfaceView1).getHeight());
		Cache cache = Cache.getInstance(activity);
		cache.write_Boolean("hasSettingPreViewSize", true);
		cache.write_int("preViewWidth", 640);
		cache.write_int("preViewHeight", 360);
		// With a saved size, the nearest-ratio pick is skipped, giving 640x360.
		activity = Start.launch().get();
		assertEquals(360, camera().getParameters().getPreviewSize().height);
	}

	@Test
	public void takePictureSavesOnceAndToastsPath() throws Exception {
		// Two quick clicks must still save only one file. The loop polls for up to 200 times 10
		// ms, because the save runs on its own thread.
		activity.findViewById(R.id.camera_take_btn).performClick();
		activity.findViewById(R.id.camera_take_btn).performClick();
		for (int i = 0; i < 200 && !ShadowToast.showedToast("保存成功"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, files.length);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.tip_save_to) + files[0].getPath()));
		// Once saved, the preview is running again and the captured bitmap is hidden.
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(View.GONE, visibility(R.id.imageView1));
	}

	@Test
	public void switchCameraAndBack() {
		tap(R.id.camera_switch_btn);
		// Ids 0 and 1 are the back and front cameras, as registered by Start.launch.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("打开后摄像头", ((Button) activity.findViewById(R.id.camera_switch_btn)).getText());
		// The front camera hides the flash and zoom controls. Switching back shows the zoom again.
		assertEquals(View.GONE, visibility(R.id.flashMode));
		assertEquals(View.GONE, visibility(R.id.zoomLayout));
		tap(R.id.camera_switch_btn);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.VISIBLE, visibility(R.id.zoomLayout));
	}

	@Test
	public void flashCyclesAndTorchRestoresMode() {
		// Each tap moves to the next of auto, on and off, wrapping round.
		for (String mode : new String[] { "on", "off", "auto", "on" }) {
			tap(R.id.flashMode);
			assertEquals(mode, parameters.getFlashMode());
		}
		tap(R.id.flashLight);
		assertEquals("torch", parameters.getFlashMode());
		tap(R.id.flashLight);
		assertEquals("off", parameters.getFlashMode());
		// After the torch is turned off, the earlier "on" mode comes back within 200 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("on", parameters.getFlashMode());
	}

	@Test
	public void focusAtSceneCentreAndWhereTapped() {
		shadowOf(parameters).setMaxNumFocusAreas(1);
		tap(R.id.focus);
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		// Scene 0 focuses at (160, 470 * 0.28) of the 320 x 426 preview, turned 90 degrees.
		assertEquals(new Rect(-483, -100, -283, 100), parameters.getFocusAreas().get(0).rect);
		touch(0, 0);
		assertEquals(new Rect(-1000, 800, -800, 1000), parameters.getFocusAreas().get(0).rect);
		// On the front camera, a touch does not request autofocus.
		tap(R.id.camera_switch_btn);
		touch(100, 100);
		assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void zoomStaysWithinBounds() {
		// With a maximum of 2, the subtract at 0 and the third add are both dropped.
		parameters.set("max-zoom", 2);
		tap(R.id.btn_sub);
		assertEquals(0, parameters.getZoom());
		for (int i = 0; i < 3; i++) {
			tap(R.id.btn_add);
		}
		assertEquals(2, parameters.getZoom());
		tap(R.id.btn_sub);
		assertEquals(1, parameters.getZoom());
	}

	@Test
	public void stopAndResumePreview() {
		// The same button stops the preview and then starts it again.
		tap(R.id.btn_stop);
		assertFalse(shadowOf(camera()).isPreviewing());
		tap(R.id.btn_stop);
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void sceneModeDialogSetsChoice() {
		tap(R.id.btn_scene);
		// With no scene modes reported, only a toast is shown and no dialog.
		assertEquals("您的设备不支持场景切换", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		parameters.set("scene-mode-values", "auto,night,beach");
		parameters.setSceneMode("night");
		tap(R.id.btn_scene);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is "night" in the list auto, night, beach.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		assertEquals("beach", parameters.getSceneMode());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void settingsApplySceneAndPreviewSize() {
		tap(R.id.btn_option);
		// Builds the settings screen from the intent that the options button started.
		HelpSetting setting = Robolectric.buildActivity(HelpSetting.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		setting.findViewById(R.id.setting_scene).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(View.VISIBLE, visibility(R.id.stationLayout));
		setting.findViewById(R.id.setting_size).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the other of the first two sizes, so the checked item must be 0 or 1.
		int other = 1 - dialog.getListView().getCheckedItemPosition();
		shadowOf(dialog).clickOnItem(other);
		Camera.Size size = Data.preViewSizes.get(other);
		// Pausing, resuming and creating the surface again reopens the camera with the chosen
		// size.
		controller.pause().resume();
		Start.createSurface(activity);
		assertEquals(size.width, callback().preViewWidth);
		// Clearing the in-memory values shows that the relaunch reads them back from Cache.
		Data.scene = 0;
		Data.preViewWidth = 0;
		activity = Start.launch().get();
		assertEquals(2, Data.scene);
		assertEquals(size.height, camera().getParameters().getPreviewSize().height);
	}
}
