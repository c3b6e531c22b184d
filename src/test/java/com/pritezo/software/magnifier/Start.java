/*
 * Test helpers that start MainActivity with two fake cameras and then fire the preview surface's
 * callbacks by hand. Those callbacks are what open the camera. The start test renders the launched
 * window and writes it to a PNG.
 */
package com.pritezo.software.magnifier;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** Starts the app with Robolectric as its host: `mvn -q test -Dtest=Start` writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static ActivityController<MainActivity> launch() {
		// Cleared first so that repeated launches within one test do not add duplicate cameras.
		ShadowCamera.clearCameraInfo();
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Facing 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT, so each camera's id
			// equals its facing.
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		createSurface(controller.get());
		return controller;
	}

	static void createSurface(MainActivity activity) {
		// Idling first lets layout finish, so the view's width and height are set before
		// surfaceChanged receives them.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView view = activity.findViewById(R.id.surfaceView1);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
		}
		// Runs the work that the callbacks posted, such as resizing the preview.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		View window = launch().get().getWindow().getDecorView();
		// The bitmap takes the size the decor view got from layout.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
