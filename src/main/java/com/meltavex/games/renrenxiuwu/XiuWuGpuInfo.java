/*
 * Reads the GL extension string once at startup and sends it to Unity's "CommonScript/PlatformMgr"
 * GetGPUInfo. makeView adds a 1x1 GLSurfaceView to the given root, and its renderer reports the
 * string when the surface is created and sets a shared flag. A polling thread checks that flag
 * every 10 ms and then posts to a handler that removes the temporary view.
 */
package com.meltavex.games.renrenxiuwu;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class XiuWuGpuInfo {
	public static String GL_EXTENSIONS = "";
	/**
	 * Volatile, so the polling thread sees the write made on the GL renderer thread.
	 */
	private static volatile boolean gotGPUInfo = false;

	public static void makeView(Context context, final ViewGroup rootView) {
		// 1x1 的临时 GL 视图，仅用于读取 GL 扩展信息
		final GLSurfaceView gs = new GLSurfaceView(context);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(1,1);    
		gs.setLayoutParams(params);
		
		gs.setRenderer(new GLSurfaceView.Renderer() {

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				
				System.out.println("android logcat XiuWuNativeActivity onSurfaceCreated");
				String ex = gl.glGetString(GL10.GL_EXTENSIONS);
				
				System.out.println("android logcat XiuWuNativeActivity ex=" + ex);
				
				// A null or empty string leaves the flag false, so the polling thread keeps
				// waiting and the view stays in place.
				if (ex != null && !ex.equals("")) {
					gotGPUInfo = true;
					UnityPlayer.UnitySendMessage("CommonScript/PlatformMgr",
							"GetGPUInfo", ex);
				}
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				System.out.println("android logcat XiuWuNativeActivity onSurfaceChanged");
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				System.out.println("android logcat XiuWuNativeActivity onDrawFrame");
				
			}
		});
		rootView.addView(gs);
		
		// The no-argument Handler binds to the calling thread's looper, so makeView must be called
		// on a looper thread such as the UI thread in onCreate, where removeView has to run.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					
					rootView.removeView(gs);
					System.out.println("android logcat XiuWuNativeActivity handleMessage");
				}
			}
		};

		// 等待取得 GPU 信息后移除临时视图
		Thread thread = new Thread() {

			@Override
			public void run() {
				System.out.println("android logcat XiuWuNativeActivity ");
				while (!gotGPUInfo) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}
}
