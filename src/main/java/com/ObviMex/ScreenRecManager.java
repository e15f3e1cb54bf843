/*
 * Records the device screen to an MPEG-4 file by mirroring the display through a MediaProjection
 * into the input surface of a MediaRecorder. One shared instance holds the projection, recorder
 * and virtual display between calls. setOutfilePath must be called before start, which needs the
 * result code and intent of a granted screen-capture request. stop takes the chain apart and
 * reports the file through the listener, while clean handles a projection that ends from outside.
 */
package com.ObviMex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecManager {
	private VirtualDisplay			mVirtualDisplay;
	private MediaProjection			mMediaProjection;				//미디어 이미지, 오디오, 또는 둘 다 캡쳐 할 수 있도록 한다.
	private MediaRecorder			mMediaRecorder;					//오디오 & 비디오 녹화를 관리하는 클라스
	private Activity				mActivity;
	private String 			mScreenRecordingFile;			//스크린녹화의 파일명 
	private Intent 			mScreenResultIntent;	
	private int				mScreenResultCode;
	private MediaProjection.Callback	mProjectionCallback;	// the one start registered, for stop to unregister
	public  ScreenRecManagerListener	mScreenRecManagerListener;

	private static ScreenRecManager mInstance = null;
	public static ScreenRecManager getInstance() {
		if (mInstance == null) {
			mInstance = new ScreenRecManager();
		}
		return mInstance;
	}
	
	public void setScreenRecManagerListener(ScreenRecManagerListener listener) {
		mScreenRecManagerListener = listener;
	}
	
	void setOutfilePath(String path) {
		mScreenRecordingFile = path;
	}
	
	@TargetApi(21)
	public void stop() {
		Log.d("bcwtest", "Video recode stop");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mVirtualDisplay != null) {
				try {
					// MediaRecorder.stop throws when nothing usable was recorded. Catching it lets
					// the release below run, and success is still reported with the file path.
					mMediaRecorder.stop();
				} catch (Exception e) {
					Log.i("bcwtest", "mMediaRecorder stop - " + e);
				}
				mMediaRecorder.release();
				mMediaRecorder = null;
				mVirtualDisplay.release();
				mVirtualDisplay = null;
				if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecSuccess(mScreenRecordingFile);
			}
			if (mMediaProjection != null) {
				try {
					// Unregistering first keeps this stop from also running clean through the
					// callback.
					mMediaProjection.unregisterCallback(mProjectionCallback);
					mMediaProjection.stop();
				} catch (Exception e) {
					Log.i("bcwtest", "mMediaProjection stop - " + e);
				}
				mMediaProjection = null;
			}
		}
	}
	
	/**
	 * 스크린 레코드를 시작한다
	 * @param context
	 * @param code
	 * @param data
	 */
	@TargetApi(21)
	public void start(Context context, int code, Intent data) {
		Log.d("bcwtest", "Video recode start");

		if (Build.VERSION.SDK_INT >= 21) {
			try {
				WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				mMediaProjection = mediaProjectionManager.getMediaProjection(code, data);
				// The callback runs on the main thread when the projection is stopped from outside
				// this class, and it drops the projection and the display.
				mMediaProjection.registerCallback(mProjectionCallback = new MediaProjection.Callback() {
					@Override    //MediaProjection.Callback의 구현부
					public void onStop() {
						clean();
					}
				}, new Handler(Looper.getMainLooper()));

				// 객체 초기화 및 설정
				mMediaRecorder = new MediaRecorder();
				// 캡쳐한 미디어를 저장할 파일의 크기(사이즈)를 얻어옵니다.
				DisplayMetrics metrics = new DisplayMetrics();
				// 기본 설정
				mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
				// MediaRecorder needs this order: source before output format, encoder and size
				// after the format, and prepare before start.
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mMediaRecorder.setOutputFile(mScreenRecordingFile);

				// 비트레이트 및 프레임레이트 설정
				mMediaRecorder.setVideoEncodingBitRate(3*1024*1024);
				// The bitrate above works out to 3,145,728 bits per second, with 15 frames per
				// second.
				mMediaRecorder.setVideoFrameRate(15);

				// From Android P the real metrics are used, which give the full display size
				// including system bars; earlier versions use getMetrics, which may leave out
				// system decorations.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					windowManager.getDefaultDisplay().getMetrics(metrics);
				} else {
					windowManager.getDefaultDisplay().getRealMetrics(metrics);
				}
				// 지정한 사이즈 설정
				mMediaRecorder.setVideoSize(metrics.widthPixels,metrics.heightPixels);
				// 지정한 형태의 비디오 인코더 설정
				mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

				//여기에서 스크린 레코딩 미리 준비
				mMediaRecorder.prepare();
				// 실제 기록 시작
				mMediaRecorder.start();
				
				// The display is created only after the recorder has started. It draws straight
				// into the recorder's surface at the same size and density, so each mirrored frame
				// is encoded.
				mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
						metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(),
						null, null);
				if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecStart();
			} catch (Exception e) {
				Log.e("bcwtest", "mMediaRecorder error1 - " + e);
				// Any setup failure releases and drops the recorder and reports the exception to
				// the listener.
				if (mMediaRecorder != null) {
					try {
						mMediaRecorder.release();
					} catch (Exception e2) {
						Log.i("bcwtest", "mMediaRecorder stop2 - " + e2);
					}
					mMediaRecorder = null;
				}
				if (mScreenRecManagerListener != null) mScreenRecManagerListener.onScreenRecException(e);
			}
		}
	}
	
	/**
	 * Called from the projection callback. It stops the projection if it is still held and
	 * releases the virtual display, and it does not touch the recorder.
	 */
	synchronized void clean() {
		if (mMediaProjection != null) {
			mMediaProjection.stop();
			mMediaProjection = null;
		}
		if (mVirtualDisplay != null) {
			mVirtualDisplay.release();
		}
	}
	
	/**
	 * onScreenRecStart fires after recording begins, onScreenRecSuccess fires from stop with the
	 * output path, and onScreenRecException fires with the error when start fails.
	 */
	public interface ScreenRecManagerListener {
		public void onScreenRecStart();
		public void onScreenRecSuccess(String path);
		public void onScreenRecException(Exception e);
	}
}
