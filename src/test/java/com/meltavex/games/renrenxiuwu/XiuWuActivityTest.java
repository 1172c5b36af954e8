/*
 * Launches XiuWuActivity under Robolectric through the package's launcher intent and checks its
 * window and GPU probe setup, foreground flag, voice recording and playback, APK update download,
 * reboot and memory figures. Messages meant for the game are seen through standard output: the
 * stub UnityPlayer prints each UnitySendMessage, and the setup step redirects output into a buffer
 * that count and sent search. Private members are reached by name through call and field, so
 * renaming one in the activity fails only when the test runs. Background work is awaited with
 * waitFor, which polls and drains the main looper until a deadline.
 */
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

	/**
	 * Collects everything printed during one test; count searches it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Kept so the after step can put the real stream back; otherwise later tests would print into
	 * a dead buffer.
	 */
	private PrintStream stdout;

	@Before
	public void captureMessagesAndResetProbe() throws Exception {
		stdout = System.out;
		// autoFlush is true so each println reaches the buffer at once.
		System.setOut(new PrintStream(out, true));
		// Resets the static flag before each test, so nothing an earlier test left in it can
		// change this test's outcome.
		field(XiuWuGpuInfo.class, "gotGPUInfo").set(null, false);
	}

	@After
	public void restoreStdout() {
		System.setOut(stdout);
	}

	@Test
	public void launcherStartsPlayerFullscreenWithGpuProbe() {
		XiuWuActivity activity = launch().get();

		ViewGroup player = player(activity);
		// Tests the FLAG_FULLSCREEN bit alone; other window flags may be set too.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The player's first child must be a 1x1 GLSurfaceView, the surface used for the GPU
		// probe.
		assertTrue(player.getChildAt(0) instanceof GLSurfaceView);
		assertEquals(1, player.getChildAt(0).getLayoutParams().width);
		assertEquals(1, player.getChildAt(0).getLayoutParams().height);
		// The singleton must hold this activity and the player view after launch.
		assertEquals(activity, WebViewInterface.GetInstance().activity);
		assertEquals(player, WebViewInterface.GetInstance().view);
	}

	@Test
	public void gpuExtensionsGoToGameThenProbeIsRemoved() throws Exception {
		ViewGroup player = player(launch().get());
		// Answers any call whose first argument equals GL_EXTENSIONS with two extension names and
		// gives null for everything else; the renderer is then taken from GLSurfaceView's private
		// mRenderer and called directly, so no GL thread is needed.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> (int) a[0] == GL10.GL_EXTENSIONS ? "GL_OES_a GL_EXT_b" : null);

		((GLSurfaceView.Renderer) field(GLSurfaceView.class, "mRenderer").get(player.getChildAt(0)))
				.onSurfaceCreated(gl, null);

		// Exactly one message, with the space-separated extension list passed on unchanged.
		assertEquals(1, sent("CommonScript/PlatformMgr GetGPUInfo GL_OES_a GL_EXT_b"));
		// The probe view is removed later on the main thread, so the looper is drained until the
		// player has no children.
		waitFor(() -> player.getChildCount() == 0);
	}

	@Test
	public void onStopClearsForegroundOnlyWhenProcessIsNotForeground() {
		ActivityController<XiuWuActivity> controller = launch();
		XiuWuActivity activity = controller.get();
		// Registers this package as a running process with pid 1, first marked foreground.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(List.of(process));

		// Stopping while the process is listed as foreground must leave isAppForeground true.
		controller.pause().stop();
		assertTrue(activity.isAppForeground);

		controller.restart().resume();
		// The same process object already given to the shadow is changed, so the next stop sees it
		// as cached.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		controller.pause().stop();
		assertFalse(activity.isAppForeground);
	}

	@Test
	public void recordsMonoAmrAndCopiesItToTheGivenFileOnly() throws Exception {
		XiuWuActivity activity = launch().get();

		// Asks for 2 channels at 44100 Hz, yet the checks below expect 1 channel at 8000 Hz: the
		// arguments do not decide the recorder's settings.
		call(activity, "startRecord", 2, 44100);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(XiuWuActivity.class, "mediaRecorder").get(activity));
		assertEquals(1, recorder.getAudioChannels());
		assertEquals(8000, recorder.getAudioSamplingRate());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		File temp = new File(activity.getExternalFilesDir(null), "tempVoive");
		assertEquals(temp.getPath(), recorder.getOutputPath());

		// ShadowMediaRecorder writes no file, so the test writes known bytes to the temp path
		// itself; stopRecord must copy them byte for byte to the target.
		byte[] voice = { 35, 33, 65, 77, 82, 10, 1, 2, 3 };
		Files.write(temp.toPath(), voice);
		File target = new File(activity.getFilesDir(), "voice.amr");
		call(activity, "stopRecord", target.getPath());
		assertArrayEquals(voice, Files.readAllBytes(target.toPath()));
		// stopRecord must also release the recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

		// An empty target path copies nothing: the files dir still holds only voice.amr, and the
		// recorder field is cleared anyway.
		call(activity, "startRecord", 1, 8000);
		call(activity, "stopRecord", "");
		assertArrayEquals(new String[] { "voice.amr" }, activity.getFilesDir().list());
		assertNull(field(XiuWuActivity.class, "mediaRecorder").get(activity));
	}

	/**
	 * Installs UnpreparableRecorderShadow for this test only.
	 */
	@Test
	@Config(shadows = UnpreparableRecorderShadow.class)
	public void recordThatCannotBePreparedIsReleasedAndCopiesNothing() throws Exception {
		XiuWuActivity activity = launch().get();

		call(activity, "startRecord", 1, 8000);
		// After the failed prepare, startRecord must drop the recorder, leaving the field null.
		assertNull(field(XiuWuActivity.class, "mediaRecorder").get(activity));
		File target = new File(activity.getFilesDir(), "voice.amr");
		call(activity, "stopRecord", target.getPath());
		// With no recorder, stopRecord must create no file.
		assertFalse(target.exists());
	}

	@Test
	public void playTellsGameWhenItEndsOrFailsAndStops() throws Exception {
		XiuWuActivity activity = launch().get();
		// Every source reports a duration of 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// EMULATE makes calls in a wrong state take the error path as on a device, instead of
		// being ignored.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow
				.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		File voice = new File(activity.getFilesDir(), "voice.amr");
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });

		call(activity, "startPlay", voice.getPath());
		MediaPlayer player = (MediaPlayer) field(XiuWuActivity.class, "mediaPlayer").get(activity);
		assertTrue(player.isPlaying());
		assertEquals(0, sent("CommonScript/Chat OnPlatformPlayFinish"));
		// Advancing the clock 200 ms, past the 100 ms duration, completes playback; before that no
		// finish message may be sent.
		idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(1, sent("CommonScript/Chat OnPlatformPlayFinish"));

		call(activity, "startPlay", voice.getPath());
		// stopPlay must release the player, reaching END, and clear the field.
		call(activity, "stopPlay");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(field(XiuWuActivity.class, "mediaPlayer").get(activity));

		call(activity, "startPlay", new File(activity.getFilesDir(), "missing.amr").getPath());
		idleMainLooper();
		// The total rises from 1 to 2: one more finish message was sent after the first.
		assertEquals(2, sent("CommonScript/Chat OnPlatformPlayFinish"));
	}

	@Test
	public void updateResumesCutDownloadThenStartsInstallerEachTime() throws Exception {
		XiuWuActivity activity = launch().get();
		byte[] apk = new byte[5000];
		// Each byte holds i mod 256, so a chunk written at the wrong offset shows up as a
		// mismatch.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		// The first answer from byte 0 stops after 2500 of the 5000 bytes, so only a resumed
		// download can finish the file.
		HttpServer server = serve(apk);
		try {
			File file = new File(activity.getExternalFilesDir(null), "game.apk");
			activity.downloadLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
			activity.downloadfilePath = file.getPath();
			activity.downloadProcessTitle = "Downloading";

			// Runs twice; on the second run the file is already complete, and a request from byte
			// 5000 gets a 206 with an empty body because 5000 is not above the length.
			for (int run = 1; run <= 2; run++) {
				activity.update();

				// The installer intent appears only after the download ends, so poll for it.
				Intent installer = waitForStartedActivity(activity);
				// The latest dialog is the progress dialog, which must already be dismissed.
				ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
				assertEquals("Downloading", shadowOf(progress).getTitle());
				assertTrue(shadowOf(progress).hasBeenDismissed());
				assertEquals(Intent.ACTION_VIEW, installer.getAction());
				assertEquals(Uri.parse("file://" + file.getPath()), installer.getData());
				assertEquals("application/vnd.android.package-archive", installer.getType());
				assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedUpdateShowsErrorDialogWhoseButtonsTellGameOrRetry() throws Exception {
		XiuWuActivity activity = launch().get();
		byte[] apk = { 80, 75, 3, 4 };
		HttpServer server = serve(apk);
		try {
			int closedPort;
			// Binds a free port and closes it again, leaving a port nothing listens on, so every
			// connection to it is refused.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			File file = new File(activity.getExternalFilesDir(null), "game.apk");
			activity.downloadLink = "http://127.0.0.1:" + closedPort + "/game.apk";
			activity.downloadfilePath = file.getPath();
			activity.errorTitle = "Update failed";
			activity.errorMessage = "Check the network";
			activity.errorPositiveMsg = "Retry";
			activity.errorNegativeMsg = "Later";

			activity.update();
			// Two dialogs: the progress dialog first, then the error dialog at index 1.
			waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
			AlertDialog error = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
			// The activity prints that text six times before showing the error.
			assertEquals(6, count("downloadAPK addr="));
			assertEquals("Update failed", shadowOf(error).getTitle());
			assertEquals("Check the network", shadowOf(error).getMessage());
			assertEquals("Retry", error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertEquals("Later", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

			error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idleMainLooper();
			// The trailing space is the separator before an empty argument in the stub's printed
			// line.
			assertEquals(1, sent("CommonScript/PlatformMgr AndroidCheckUpdateCallBack "));

			// Pointing the link at the live server lets the retry button succeed: 4 / 2 = 2 bytes
			// come first, the cut follows, and the resumed request delivers the other 2.
			activity.downloadLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
			error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(Intent.ACTION_VIEW, waitForStartedActivity(activity).getAction());
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void rebootSetsAlarmGoesHomeExitsAndAlarmStartsGameAgain() throws Exception {
		XiuWuActivity activity = launch().get();
		List<Integer> exits = new ArrayList<>();
		// Read before and after the call to bound the alarm time.
		long before = Calendar.getInstance().getTimeInMillis();
		// Records each System.exit status and throws, so the JVM survives; the empty
		// checkPermission allows everything else, including removing the manager later.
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
			// Removed in finally, so later tests run without it even if reboot throws.
			System.setSecurityManager(null);
		}
		long after = Calendar.getInstance().getTimeInMillis();

		// Exit must be called exactly once, with status 0.
		assertEquals(List.of(0), exits);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC, alarms.get(0).getType());
		// The alarm must fire 1000 ms after a moment between the two samples.
		assertTrue(alarms.get(0).getTriggerAtMs() >= before + 1000 && alarms.get(0).getTriggerAtMs() <= after + 1000);

		// Sending the alarm's PendingIntent and draining the looper must start XiuWuActivity from
		// the application context, as RebootReceiver does.
		alarms.get(0).operation.send();
		idleMainLooper();
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(XiuWuActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	@Config(shadows = ProcessMemoryShadow.class)
	public void reportsFreeSystemMemoryAndThisProcessTotalPss() throws Exception {
		XiuWuActivity activity = launch().get();
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789L;
		shadowOf(manager).setMemoryInfo(memory);
		// Only pid 42 belongs to this package; pid 7 belongs to another app.
		shadowOf(manager).setProcesses(List.of(
				new ActivityManager.RunningAppProcessInfo("other.app", 7, null),
				new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 42, null)));

		assertEquals(123456789L, activity.GetFreeMemory());
		// The shadow puts the pid into each of the three PSS parts, so 42 * 3 = 126 shows that the
		// activity's own pid was used; pid 7 would give 21.
		assertEquals(42 * 3, activity.GetTotalMemory());
	}

	/** Answers getProcessMemoryInfo as Android would, which Robolectric leaves null: a PSS made of three parts per pid. */
	@Implements(ActivityManager.class)
	public static class ProcessMemoryShadow extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			// Only pids[0] is read, and a single entry is returned whatever the array's length.
			info.dalvikPss = pids[0];
			info.nativePss = pids[0];
			info.otherPss = pids[0];
			return new Debug.MemoryInfo[] { info };
		}
	}

	/** A recorder that Android cannot prepare: prepare fails, and start and stop then refuse, as Android's do. */
	@Implements(MediaRecorder.class)
	public static class UnpreparableRecorderShadow extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("prepare failed");
		}

		@Implementation
		protected void start() {
			throw new IllegalStateException("start called in an invalid state");
		}

		@Implementation
		protected void stop() {
			throw new IllegalStateException("stop called in an invalid state");
		}
	}

	/**
	 * Uses the manifest's launcher intent and checks that it targets XiuWuActivity; setup() then
	 * runs create, start, postCreate, resume and makes the activity visible.
	 */
	private static ActivityController<XiuWuActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(XiuWuActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(XiuWuActivity.class, intent).setup();
	}

	/**
	 * The first child of the content frame, which these tests treat as the game player.
	 */
	private static ViewGroup player(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Serves body from the requested Range; the answer from byte 0 is cut halfway, so a download must resume. */
	private static HttpServer serve(byte[] body) throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.apk", exchange -> {
			// Keeps only the digits of the Range header, so "bytes=2500-" gives 2500.
			int from = Integer.parseInt(exchange.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
			// A start past the end gets 416 with no body.
			if (from > body.length) {
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			// A length of 0 means a chunked body of unknown length.
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, 0);
			// From byte 0 of 5000 it writes 2500 bytes; from 2500 it writes the remaining 2500.
			exchange.getResponseBody().write(body, from, from == 0 ? body.length / 2 : body.length - from);
			exchange.getResponseBody().flush();
			if (from == 0) {
				// Throwing instead of closing leaves the chunked body without its end, so the
				// client sees a cut transfer.
				throw new IOException("connection cut");
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private int count(String text) {
		String all = out.toString();
		int n = 0;
		// Restarting the search at i + 1 also counts overlapping matches.
		for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1)) n++;
		return n;
	}

	private int sent(String message) {
		// The prefix matches the line the stub UnityPlayer prints.
		return count("UnitySendMessage " + message);
	}

	private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one found is kept in the
		// array for the caller.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds; each round sleeps 10 ms and then runs due main-looper tasks,
		// so work posted from background threads gets done.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !condition.getAsBoolean();) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(10);
			idleMainLooper();
		}
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count; overloads of equal
		// arity are not told apart, inherited methods are not searched, and invoke unboxes
		// arguments such as 2 into int parameters.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Finds only fields declared in that class, not inherited ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
