package com.meltavex.games.renrenxiuwu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Plays the game's scripts: calls XiuWuActivity's methods by name, as launched from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class XiuWuActivityTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void captureMessagesAndResetProbe() throws Exception {
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
		field(XiuWuGpuInfo.class, "getGPUInfo").set(null, false);
	}

	@After
	public void restoreStdout() {
		System.setOut(stdout);
	}

	@Test
	public void launcherStartsPlayerFullscreenWithGpuProbe() {
		XiuWuActivity activity = launch().get();

		ViewGroup player = player(activity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(player.getChildAt(0) instanceof GLSurfaceView);
		assertEquals(1, player.getChildAt(0).getLayoutParams().width);
		assertEquals(1, player.getChildAt(0).getLayoutParams().height);
		assertEquals(activity, WebViewInterface.GetInstance().activity);
		assertEquals(player, WebViewInterface.GetInstance().view);
	}

	@Test
	public void gpuExtensionsGoToGameThenProbeIsRemoved() throws Exception {
		ViewGroup player = player(launch().get());
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> (int) a[0] == GL10.GL_EXTENSIONS ? "GL_OES_a GL_EXT_b" : null);

		((GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer").get(player.getChildAt(0)))
				.onSurfaceCreated(gl, null);

		assertEquals(1, sent("CommonScript/PlatformMgr GetGPUInfo GL_OES_a GL_EXT_b"));
		waitFor(() -> player.getChildCount() == 0);
	}

	@Test
	public void rebootSetsAlarmGoesHomeExitsAndAlarmStartsGameAgain() throws Exception {
		XiuWuActivity activity = launch().get();
		List<Integer> exits = new ArrayList<>();
		long before = Calendar.getInstance().getTimeInMillis();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit refused by the test");
			}
		});
		try {
			activity.reboot();
		} finally {
			System.setSecurityManager(null);
		}
		long after = Calendar.getInstance().getTimeInMillis();

		assertEquals(List.of(0), exits);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC, alarms.get(0).getType());
		assertTrue(alarms.get(0).getTriggerAtMs() >= before + 1000 && alarms.get(0).getTriggerAtMs() <= after + 1000);

		alarms.get(0).operation.send();
		idleMainLooper();
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(XiuWuActivity.class.getName(), restart.getComponent().getClassName());
	}

	private static ActivityController<XiuWuActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(XiuWuActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(XiuWuActivity.class, intent).setup();
	}

	private static ViewGroup player(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private int count(String text) {
		String all = out.toString();
		int n = 0;
		for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1)) n++;
		return n;
	}

	private int sent(String message) {
		return count("UnitySendMessage " + message);
	}

	private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !condition.getAsBoolean();) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(10);
			idleMainLooper();
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
