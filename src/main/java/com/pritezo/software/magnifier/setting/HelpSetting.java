/*
 * Each of the two rows opens a single-choice dialog. A scene choice is stored in Data, saved to
 * Cache and applied at once to the main screen through MainActivity.getInstance(). A size choice
 * is only stored and saved. It takes effect the next time the camera opens, because openCamera
 * then skips the nearest-ratio pick.
 */
package com.pritezo.software.magnifier.setting;

import java.util.List;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import com.pritezo.software.magnifier.MainActivity;
import com.pritezo.software.magnifier.R;
import com.pritezo.software.magnifier.Data.Cache;
import com.pritezo.software.magnifier.Data.Data;
import com.pritezo.software.magnifier.View.CustomDialog;

/** Help text, and the choice of the main screen's scene and of the preview size. */
public class HelpSetting extends Activity implements View.OnClickListener {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		findViewById(R.id.setting_scene).setOnClickListener(this);
		findViewById(R.id.setting_size).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The listeners below capture this instance to save the choice.
		final Cache cache = Cache.getInstance(this);
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		if (v.getId() == R.id.setting_scene) {
			builder.setTitle(getString(R.string.scene))
					.setItems(getResources().getStringArray(R.array.scenes), Data.scene, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Data.scene = which;
							cache.write_int("scene", which);
							// Needs a live main screen, since getInstance is called without a
							// check.
							MainActivity.getInstance().initScene(which);
							dialog.dismiss();
						}
					});
		} else {
			// The sizes reported by the last camera opening. If no camera has opened, the list is
			// empty and so is the dialog.
			final List<Camera.Size> sizes = Data.preViewSizes;
			String[] items = new String[sizes.size()];
			// Stays -1, checking nothing, when the current size is not in the list.
			int checked = -1;
			for (int i = 0; i < items.length; i++) {
				Camera.Size size = sizes.get(i);
				items[i] = size.width + "x" + size.height;
				if (size.width == Data.preViewWidth && size.height == Data.preViewHeight) {
					checked = i;
				}
			}
			builder.setTitle(getString(R.string.preview_size))
					.setItems(items, checked, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The running preview keeps its size. CameraCallback reads these
							// fields on its next opening.
							Data.preViewWidth = sizes.get(which).width;
							Data.preViewHeight = sizes.get(which).height;
							Data.hasSettingPreViewSize = true;
							cache.write_int("preViewWidth", Data.preViewWidth);
							cache.write_int("preViewHeight", Data.preViewHeight);
							// Saved so that later launches skip the nearest-ratio choice.
							cache.write_Boolean("hasSettingPreViewSize", true);
							dialog.dismiss();
						}
					});
		}
		builder.create().show();
	}
}
