/*
 * Runs a full-screen camera activity. onCreate loads stored settings into the static Data fields
 * and then builds the screen. initView attaches a new CameraCallback to the SurfaceView, and
 * onClick sends each button press to that callback (take picture, switch camera, flash, focus,
 * zoom, scene, stop preview). The saved flag and mHandler make sure only one picture is requested
 * at a time. mFlashMode and mPreFlashMode track the flash cycle and the flash light. Public
 * methods and the static getInstance let other code update the image, surface size and save
 * dialog.
 */
package com.pritezo.software.magnifier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritezo.software.magnifier.Data.Cache;
import com.pritezo.software.magnifier.Data.Data;
import com.pritezo.software.magnifier.View.CustomDialog;
import com.pritezo.software.magnifier.setting.HelpSetting;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Values of msg.what that mHandler tells apart.
	 */
	public static final int MESSAGE_SVAE_SUCCESS = 0;
	public static final int MESSAGE_SVAE_ERROR = 1;
	/**
	 * Created with the activity, so it handles messages on the main thread. Every message,
	 * including any code other than the two cases, re-enables picture taking.
	 */
	private Handler mHandler =new Handler() {
		public void handleMessage(Message msg) {
			saved = true;
			switch (msg.what) {
			case MESSAGE_SVAE_SUCCESS:
				Toast.makeText(MainActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_SVAE_ERROR:
				Toast.makeText(MainActivity.this, "保存不成功", Toast.LENGTH_SHORT).show();
			
			}
		
		};
	};
	/**
	 * Set in onCreate and never cleared, so getInstance returns null before the first onCreate and
	 * the latest activity afterwards.
	 */
	private static MainActivity instance = null;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private ImageButton mFocusButton;
	private ImageButton mTakePicButton;
	private ImageButton mflashButton;
	private ImageButton mflashLightButton;
	private ImageButton mSceneButton;
	private Button mSwitchButton;
	private ImageButton mOptionButton;
	private ImageButton mStopPreViewButton;
	private ImageButton mBtnAdd;
	private ImageButton mBtnSub;
	private View mZoomLayout;
	private CameraCallback mCallback;
	private ImageView mImageView;
	/**
	 * When true, touch focus is skipped and the flash and zoom controls are hidden.
	 */
	private boolean isFrontCamera;
	private RelativeLayout mStationLayout;
	private RelativeLayout mMainLayout;
	private RelativeLayout mScene2Layout;
	/**
	 * Focus point used by the focus button, computed by initFocuspoint from the screen size and
	 * scene.
	 */
	private float centX;
	private float centY;

	/**
	 * Cleared just before takePicture and set back by mHandler, so presses made while a picture is
	 * pending are ignored.
	 */
	private boolean saved=true;
	private boolean isStopPreView;

	/**
	 * Values 0 to 2 are the cycled flash modes and 3 means the flash light is on; mPreFlashMode
	 * keeps the mode to restore when the light goes off.
	 */
	private int mPreFlashMode = 0;
	private int mFlashMode = 0;
	private ProgressDialog progressDialog = null;
	public static MainActivity getInstance(){
		return instance;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. readSetting runs before
		// initView because initScene reads Data.scene.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = this.getWindow();
		myWindow.setFlags(flag, flag);
		readSetting();
		instance = this;
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("onResume", "onResume");
		// When Data's preview size differs from the callback's, the whole layout and a new
		// CameraCallback are built again.
		if(Data.preViewWidth!=mCallback.preViewWidth||Data.preViewHeight!=mCallback.preViewHeight) {
			Log.d("onResume", "initView");
			initView();
		}
	}


	/**
	 * Scene defaults to 0. The preview size is loaded only when the flag is set; otherwise Data
	 * keeps its previous values.
	 */
	private void readSetting() {
		Cache cache = Cache.getInstance(this);
		Data.scene = cache.read_int("scene", 0);
		Data.hasSettingPreViewSize=cache.read_Boolean("hasSettingPreViewSize", false);
		if(Data.hasSettingPreViewSize) {
			Data.preViewWidth = cache.read_int("preViewWidth", 0);
			Data.preViewHeight=cache.read_int("preViewHeight", 0);
		}
	}

	
	/**
	 * Each call replaces the content view and every view reference, and registers a new
	 * CameraCallback on the new surface.
	 */
	private void initView() {

		setContentView(R.layout.main);

		mTakePicButton = (ImageButton) findViewById(R.id.camera_take_btn);
		mTakePicButton.setOnClickListener(this);
		mSwitchButton = (Button) findViewById(R.id.camera_switch_btn);
		mSwitchButton.setOnClickListener(this);
		mflashButton = (ImageButton) findViewById(R.id.flashMode);
		mflashButton.setOnClickListener(this);
		mflashLightButton=(ImageButton)findViewById(R.id.flashLight);
		mflashLightButton.setOnClickListener(this);
		mFocusButton = (ImageButton) findViewById(R.id.focus);
		mFocusButton.setOnClickListener(this);
		mStopPreViewButton = (ImageButton) findViewById(R.id.btn_stop);
		mStopPreViewButton.setOnClickListener(this);
		mSceneButton = (ImageButton) findViewById(R.id.btn_scene);
		mSceneButton.setOnClickListener(this);
		mOptionButton = (ImageButton) findViewById(R.id.btn_option);
		mOptionButton.setOnClickListener(this);
		
		
		mMainLayout=(RelativeLayout)findViewById(R.id.mainLayout);
		mStationLayout = (RelativeLayout) findViewById(R.id.stationLayout);
		mScene2Layout = (RelativeLayout) findViewById(R.id.scene2Layout);
		
		
		mBtnAdd = (ImageButton)findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(this);
		mBtnSub = (ImageButton) findViewById(R.id.btn_sub);
		mBtnSub.setOnClickListener(this);
		mZoomLayout = findViewById(R.id.zoomLayout);

		initSurfaceView();
		 initScene(Data.scene);
	}
	 
	/**
	 * Decides whether the station layout stays shown after its first layout pass.
	 */
	private boolean isStationLayoutVisible=false;
	public void initScene(int scene) {
		// The station layout is made visible first so it is laid out and has a height; the
		// listener hides it afterwards for scene 0. Scene values other than 0 to 2 leave the
		// background and scene2 layout unchanged.
		mStationLayout.setVisibility(View.VISIBLE);	
		if (scene == 0) {
			isStationLayoutVisible=false;
			mMainLayout.setBackgroundResource(R.drawable.background1);
			mScene2Layout.setVisibility(View.GONE);
		} else if (scene == 1) {
			isStationLayoutVisible=true;
			mMainLayout.setBackgroundDrawable(null);
			mScene2Layout.setVisibility(View.VISIBLE);
		} else if (scene == 2) {
			isStationLayoutVisible=true;
			mMainLayout.setBackgroundResource(R.drawable.background3);
			mScene2Layout.setVisibility(View.GONE);
		}

		ViewTreeObserver vto = mStationLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes it run once per initScene call.
				mStationLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				// Ratio of the screen height left under the station bar to the screen width. For
				// example, a 1080x1920 screen with a 240 px bar gives (1920-240)/1080 ≈ 1.556.
				Data.preViewShowHeightRate=(float) (metric.heightPixels-mStationLayout.getHeight())/(float)metric.widthPixels;
				Log.d("onGlobalLayout", mStationLayout.getHeight()+"");
				if(!isStationLayoutVisible) {
					mStationLayout.setVisibility(View.GONE);
				}
			}
		});
		
		
		Log.d("mStationLayout", mStationLayout.getMeasuredHeight()+"");
		Log.d("mStationLayout", mStationLayout.getLayoutParams().height+"");

		initFocuspoint();
	}

	/**
	 * Keeps the focus point centred horizontally and puts it at a scene-dependent fraction of the
	 * height. For example, scene 1 on a 1920 px screen gives centY = 614.4; any other scene value
	 * keeps the previous centY.
	 */
	private void initFocuspoint() {
		 DisplayMetrics metric = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(metric);
	     float width = (float)metric.widthPixels/2;
	     float heigh=centY;
		 if(Data.scene==0){
			 heigh= metric.heightPixels*0.28f;
		 }else if(Data.scene==1){
			 heigh= metric.heightPixels*0.32f;
		 }else if(Data.scene==2){
			 heigh=metric.heightPixels*0.36f;
		 }

		 centX = width;
		 centY = heigh;

	}
	
	public int getScreenWidth() {
		 DisplayMetrics metric = new DisplayMetrics();
	     getWindowManager().getDefaultDisplay().getMetrics(metric);
	     return metric.widthPixels;
	}
	


	private void initSurfaceView() {
		mSurfaceView = (SurfaceView) this.findViewById(R.id.surfaceView1);
		mHolder = mSurfaceView.getHolder();
		// Required by old Android versions for camera preview surfaces and ignored by newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mCallback = new CameraCallback(this);
		mHolder.addCallback(mCallback);

		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!isFrontCamera) {
						View view = findViewById(R.id.RelativeLayout1);
						mCallback.autoFocus(view, event.getX(),
								event.getY());
					}
				}
				// Returning true consumes ACTION_DOWN too, which is needed for ACTION_UP to be
				// delivered to this listener.
				return true;
			}
		});

		mImageView = (ImageView) this.findViewById(R.id.imageView1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_take_btn:
			 if(saved) {
				 saved = false;
				 mCallback.takePicture(mHandler);
			 }
			break;
		case R.id.camera_switch_btn:
			// Flips the camera and hides the flash and zoom controls while the front camera is
			// used.
			isFrontCamera = isFrontCamera ? false : true;
			if (isFrontCamera) {
				mSwitchButton.setText("打开后摄像头");
				mflashButton.setVisibility(View.GONE);
				mZoomLayout.setVisibility(View.GONE);
			} else {
				mSwitchButton.setText("打开前摄像头");
				mflashButton.setVisibility(View.VISIBLE);
				mZoomLayout.setVisibility(View.VISIBLE);
			}
			mCallback.switchCamera(mSurfaceView, isFrontCamera);
			break;
		case R.id.flashMode:
		 { 
			// Advances the flash mode 0→1→2→0, updates the icon, applies the mode and re-enables
			// the button.
			final Runnable opreator =new Runnable() {
				@Override
				public void run() {
					mFlashMode = (mFlashMode +1) % 3;
					switch (mFlashMode) {
					case 0:
						mflashButton.setImageResource(R.drawable.btn_light_auto);
						break;
					case 1:
						mflashButton.setImageResource(R.drawable.btn_light_open);
						break;
					case 2:
						mflashButton.setImageResource(R.drawable.btn_light_close);
						break;
					}
					mCallback.SetFlashMode(mFlashMode);
					mflashButton.setEnabled(true);
				}
			};
			
			// If the light is on, the flash is first set to mode 2, the mode saved before the
			// light is restored, and the cycle step runs 200 ms later with the button disabled.
			// For example, with a saved mode of 1 the flash becomes mode 2 after the delay.
			if(mFlashMode ==3) {
				 mCallback.SetFlashMode(2);
				 mflashLightButton.setBackgroundResource(R.drawable.flash_closed);
				 mFlashMode = mPreFlashMode;
				 mflashButton.setEnabled(false);
				 new Handler().postDelayed(opreator, 200);
			}else{
			  opreator.run();
			}
			}
			break;
			
		case R.id.flashLight: {
			// Turning the light on remembers the current mode. Turning it off sets mode 2 first,
			// then restores the remembered mode after 200 ms, with the button disabled in between.
			if (mFlashMode < 3) {
				mflashLightButton.setBackgroundResource(R.drawable.flash_open);
				mPreFlashMode = mFlashMode;
				mFlashMode = 3;
				mCallback.SetFlashMode(mFlashMode);
			} else {
				mCallback.SetFlashMode(2);
				mflashLightButton.setEnabled(false);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mflashLightButton.setBackgroundResource(R.drawable.flash_closed);
						mFlashMode = mPreFlashMode;
						mCallback.SetFlashMode(mFlashMode);
						mflashLightButton.setEnabled(true);
					}
				}, 200);
			}
		}
		break;
		case R.id.focus:
			View view = findViewById(R.id.RelativeLayout1);
			mCallback.autoFocus(view, centX, centY);
			break;
		case R.id.btn_add:
			mCallback.addScale();
			break;
		case R.id.btn_scene:
			// A null result means the device has no scene modes. Otherwise the index of the
			// current mode is found so the dialog can preselect it.
			final String[] supportedSceneModes= mCallback.getSupportedSceneModes();
			if(supportedSceneModes==null) {
				Toast.makeText(MainActivity.this, "您的设备不支持场景切换", Toast.LENGTH_LONG).show();
			}else {
				
				String currentSceneMode = mCallback.getSceneMode();
				int selectedSceneIndex = 0;
				while(!TextUtils.equals(currentSceneMode, supportedSceneModes[selectedSceneIndex])) {
					selectedSceneIndex++;
				}
		    	CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle("选择场景")
						.setItems(supportedSceneModes,selectedSceneIndex,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.d("scene",supportedSceneModes[which]);
								mCallback.setSceneMode(supportedSceneModes[which]);
								dialog.dismiss();
							}
						})
						.setPositiveButton(null, null)
						.setNegativeButton(null,null)
						.create()
						.show();
			}
			
			break;

		case R.id.btn_option:
			Intent intent = new Intent(this,HelpSetting.class);
			startActivity(intent);
			break;
			
		case R.id.btn_stop:
			// Toggles the preview off and on, keeping the button image in step with the state.
			if(!isStopPreView) {
				isStopPreView=true;
				mStopPreViewButton.setImageResource(R.drawable.btn_stop_down);
				mCallback.stopPreView();
			}else {
				isStopPreView=false;
				mStopPreViewButton.setImageResource(R.drawable.btn_stop_up);
				mCallback.startPreview();
			}
			break;
		case R.id.btn_sub:
			mCallback.subScale();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows a bitmap in the overlay image view, which onSetBitmapVisible shows or hides.
	 */
	public void onSetBitmap(Bitmap bmp) {
		mImageView.setImageBitmap(bmp);
	}

	public void onSetBitmapVisible(boolean visible) {
		if (visible) {
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * New RelativeLayout params carry no layout rules, so any placement rules from the XML are
	 * dropped; the float sizes are truncated to ints.
	 */
	public void setSize(float pw, float ph) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) pw, (int) ph);
		mSurfaceView.setLayoutParams(layoutParams);
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread; the dialog is indeterminate and
	 * cancelable.
	 */
	public void showDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(MainActivity.this, null, "正在保存图片...", true, true);
				
			}
		});
	}
	
	/**
	 * Runs on the UI thread. It shows the saved path or a failure message, dismisses the progress
	 * dialog if one exists, then restarts the preview.
	 */
	public void hideDialog(final boolean success, final String file_path){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(success){
					Toast.makeText(MainActivity.getInstance(), getInstance().getResources().getString(R.string.tip_save_to)+file_path, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(MainActivity.getInstance(), getInstance().getResources().getString(R.string.tip_sava_no), Toast.LENGTH_LONG).show();
				}
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				mCallback.startPreview();
			}
		});
	}


}
