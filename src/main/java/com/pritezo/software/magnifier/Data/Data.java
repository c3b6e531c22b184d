/*
 * The static fields hold the current settings in memory for the life of the process. Cache keeps
 * them across launches.
 */
package com.pritezo.software.magnifier.Data;

import java.util.ArrayList;
import java.util.List;

import android.hardware.Camera;

/** Settings shared by the main screen, the camera and the settings screen. */
public class Data {
	public static int scene;
	public static boolean hasSettingPreViewSize;
	public static int preViewWidth;
	public static int preViewHeight;
	/**
	 * CameraCallback compares preview sizes' width over height with this value.
	 */
	public static float preViewShowHeightRate;
	public static List<Camera.Size> preViewSizes = new ArrayList<Camera.Size>();
}
