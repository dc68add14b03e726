// Stands in for the Android device and launcher under Robolectric: installs the test build, starts the
// app's activities and its download service as Android would, and reports what the screen shows.
package stubstart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;

import id.brivavel.ebireader.R;
import id.brivavel.ebireader.net.EBIDownloadServiceHB;
import jp.zensatec.ebireader.AppConfig;
import jp.zensatec.ebireader.bookshelf.BookshelfActivity;
import jp.zensatec.ebireader.db.EBookSettingsDao;
import jp.zensatec.ebireader.download.EBIDownloadHB;
import jp.zensatec.ebireader.download.EBIDownloadHBStub;
import jp.zensatec.ebireader.ebiReaderActivity;
import jp.zensatec.ebireader.prefs.AppPreferences;
import jp.zensatec.ebireader.prefs.ViewEULA;
import lib.shared.util.crypto.CryptoUtils;
import stubserver.StubServer;

public class AppHost {
	/** The env id this device reports in test mode (test.envid). */
	public static final String ENV_ID = "STUBENV0000000000000000000000001";

	public final StubServer server = StubServer.get();
	public final Application app = RuntimeEnvironment.getApplication();
	/** Activities on the back stack, the top last, with the request code each was started with. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Crashes that reached the system's handler. */
	public final List<Throwable> crashes = new ArrayList<>();
	/** Intents the app sent to other apps (browser, share). */
	public final List<Intent> outside = new ArrayList<>();
	private ServiceController<EBIDownloadServiceHB> download;
	private final Map<WebView, String> loaded = new WeakHashMap<>();
	/** The surface size each GLSurfaceView's renderer was last told. */
	private final Map<GLSurfaceView, Long> surfaces = new WeakHashMap<>();
	/** The GL context: takes every call and draws nothing (GLUtils is a no-op under Robolectric). */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(p, m, a) -> m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == boolean.class ? (Object) false : null);
	private int startId;

	/** The device of the test before (the sandbox outlives a test, so its app's threads and receivers would too). */
	private static AppHost previous;

	public AppHost() {
		if (previous != null) {
			previous.switchOff();
		}
		previous = this;
		server.reset();
	}

	/**
	 * The device is switched off: the download service's work stops, the activities are destroyed (top first)
	 * and the service too, so nothing of this device's app acts on the next one.
	 */
	public void switchOff() {
		try {
			if (download != null) {
				EBIDownloadHB service = EBIDownloadHBStub.asInterface(download.get().onBind(new Intent()));
				service.cancelDownload();
				// the page worker's download ends with the process too
				service.cancelPartial(null);
			}
		} catch (Throwable e) {
			// the device goes off anyway
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.remove(i);
			requestCodes.remove(i);
			try {
				if (i == stack.size() && !c.get().isFinishing()) {
					c.pause().stop();
				}
				c.destroy();
			} catch (Throwable e) {
				// the device goes off anyway
			}
		}
		try {
			if (download != null) {
				download.destroy();
			}
		} catch (Throwable e) {
			// the device goes off anyway
		}
	}

	/**
	 * The end of a test: its device is switched off and, as Android ends the app's process, the app's
	 * background work is let run out (woken from its sleeps, the server emptied) so that none of it
	 * reaches the next test's device. HostRunner calls this while the test's app is still in place. A
	 * thread that waits for ever, swallowing interrupts, is left after two seconds.
	 */
	public static void endOfTest() {
		if (previous == null) {
			return;
		}
		previous.switchOff();
		previous.server.reset();
		previous = null;
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey() != Thread.currentThread() && runsApp(t.getValue())) {
					busy = true;
					t.getKey().interrupt();
				}
			}
			if (!busy) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean runsApp(StackTraceElement[] stack) {
		for (StackTraceElement e : stack) {
			if (e.getClassName().startsWith("jp.zensatec.") || e.getClassName().startsWith("id.brivavel.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The device with the app's test build installed: package version x.x.x.99, permissions granted,
	 * storage mounted, and the test-mode marker and settings that point the app at the stand-in server.
	 */
	public AppHost install(String... settings) throws Exception {
		// a new process: the app's folders start as its class sets them, on this device's storage
		AppConfig.appDirectory = Environment.getExternalStorageDirectory() + File.separator + "example.vendor";
		AppConfig.testDirectory = Environment.getExternalStorageDirectory() + File.separator + "example.vendor.test";
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = info.versionName.substring(0, info.versionName.lastIndexOf('.') + 1) + "99";
		app.onCreate();
		// the system's last-resort handler: Android ends the app's process, here the crash is kept
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crashes.add(e);
			e.printStackTrace();
		});
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File storage : app.getExternalFilesDirs(null)) {
			storage.mkdirs();
			ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		}
		// the device's storage: 1 GB, half of it free
		ShadowStatFs.registerStats("/", 262144, 131072, 131072);
		File dir = new File(AppConfig.testDirectory);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "envID.txt"))) {
			out.write(MARKER.getBytes("ASCII"));
		}
		Properties p = new Properties();
		p.setProperty("test.trunk.server", server.trunkUrl());
		p.setProperty("test.log.server", server.logUrl());
		p.setProperty("test.shop.url", server.shopUrl());
		p.setProperty("test.buy.url", server.buyUrl());
		p.setProperty("test.envid", ENV_ID);
		for (int i = 0; i + 1 < settings.length; i += 2) {
			if (settings[i + 1] == null) {
				p.remove(settings[i]);
			} else {
				p.setProperty(settings[i], settings[i + 1]);
			}
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "test.properties"))) {
			p.store(out, null);
		}
		download = Robolectric.buildService(EBIDownloadServiceHB.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), EBIDownloadServiceHB.class.getName()),
				download.get().onBind(new Intent()));
		return this;
	}

	/** The test build's marker file content, the one the app's test-mode check compares. */
	private static final String MARKER = "5f666f725f4d49445f323030395f4542490000486962691f696e74656c5f4d6f626c696e5f4c696e75785f44656d6f1f4c696e75782d65626930390000000000000000312e30301f6562692e7578426f6f6b52656164657200f0f0f0f0f0f01f";

	/** The person taps the app's icon: the launcher activity starts. */
	public ebiReaderActivity launch() {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (ebiReaderActivity) open(main, -1);
	}

	/**
	 * The start up to the bookshelf, the person accepting the licence on the way; each new screen is
	 * printed when print is set.
	 */
	public BookshelfActivity launchToShelf(boolean print) {
		launch();
		String last = null;
		long end = System.currentTimeMillis() + 60000;
		while (!(current() instanceof BookshelfActivity) && System.currentTimeMillis() < end) {
			run(100);
			String now = current() == null ? "(no activity)" : current().getClass().getSimpleName() + ": " + screen();
			if (print && !now.equals(last)) {
				System.out.println(now);
			}
			last = now;
			if (current() instanceof ViewEULA) {
				View ok = current().findViewById(R.id.button_ok);
				if (ok.getVisibility() == View.VISIBLE) {
					if (print) System.out.println("  (OK pressed)");
					ok.performClick();
				}
			}
		}
		run(500);
		if (print) System.out.println(current() == null ? "(no activity)" : current().getClass().getSimpleName() + ": " + screen());
		return current() instanceof BookshelfActivity ? (BookshelfActivity) current() : null;
	}

	/** An account that signed in on this device in an earlier run: the server knows it, the app has stored it. */
	public AppHost signedIn(String email, String password) throws Exception {
		server.addAccount(email, password);
		EBookSettingsDao.saveSettings(app, email, CryptoUtils.hash(password.toLowerCase(Locale.US), "SHA"), password.length());
		AppPreferences.getAppPreferences(app).edit().putString("plain_password", password.toLowerCase(Locale.US)).commit();
		return this;
	}

	/** Starts the activity the intent names, on top of the stack. */
	public Activity open(Intent intent, int requestCode) {
		ActivityController<? extends Activity> running = bringToFront(intent);
		if (running != null) {
			return running.get();
		}
		if (!stack.isEmpty()) {
			top().pause().stop();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
		return c.get();
	}

	/**
	 * The launch modes: an activity of launchMode singleTask, or named with FLAG_ACTIVITY_CLEAR_TOP, that is
	 * already on the stack has those above it finished; it gets the intent (onNewIntent) when it is singleTask or
	 * single-top, else it is finished too and made anew (null is returned, as when nothing is on the stack).
	 */
	private ActivityController<? extends Activity> bringToFront(Intent intent) {
		int mode;
		try {
			mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (Exception e) {
			return null;
		}
		boolean singleTask = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		int at = stack.size() - 1;
		while (at >= 0 && (stack.get(at).get().isFinishing()
				|| !stack.get(at).get().getClass().getName().equals(intent.getComponent().getClassName()))) {
			at--;
		}
		if (at < 0 || !(singleTask || clearTop || singleTop && at == stack.size() - 1)) {
			return null;
		}
		boolean reuse = singleTask || singleTop;
		int keep = reuse ? at : at - 1;
		boolean wasTop = at == stack.size() - 1;
		for (boolean top = true; stack.size() - 1 > keep; top = false) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			requestCodes.remove(requestCodes.size() - 1);
			if (top) {
				c.pause().stop();
			}
			c.destroy();
		}
		if (!reuse) {
			if (!stack.isEmpty()) {
				top().restart().start().resume();
			}
			return null;
		}
		ActivityController<? extends Activity> c = top();
		if (wasTop) {
			c.pause().newIntent(intent).resume();
		} else {
			c.restart().start().newIntent(intent).resume();
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	/**
	 * Lets the app run, as the device would, until the condition holds: the main thread's messages, the
	 * background tasks, activities started or finished, the download service's starts. False on timeout.
	 */
	public boolean until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	public boolean until(BooleanSupplier condition) {
		return until(condition, 20000);
	}

	/** Runs for the given time. */
	public void run(long ms) {
		until(() -> false, ms);
	}

	/** The device's clock moves on: what the main thread had scheduled within the time runs. */
	public void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		step();
	}

	/** One round of the device's work. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (download != null && EBIDownloadServiceHB.class.getName().equals(
					service.getComponent() == null ? null : service.getComponent().getClassName())) {
				download.get().onStartCommand(service, 0, ++startId);
			}
		}
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			if (intent.getComponent() == null) {
				ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
				if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
					outside.add(intent);
					continue;
				}
				intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
			}
			open(intent, started.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) {
				finish(i);
			}
		}
		if (current() != null) {
			loadPages(current().getWindow().getDecorView());
			drawFrames(current().getWindow().getDecorView());
		}
	}

	/**
	 * The GL thread: a laid-out GLSurfaceView gets its surface (onSurfaceCreated, onSurfaceChanged at its
	 * size, again when the size changes) and one frame per step, from this thread.
	 */
	private void drawFrames(View v) {
		if (v instanceof GLSurfaceView && v.getWidth() > 0 && v.getHeight() > 0) {
			GLSurfaceView.Renderer r = ReflectionHelpers.getField(v, "mRenderer");
			if (r != null) {
				long size = (long) v.getWidth() << 32 | v.getHeight();
				Long was = surfaces.put((GLSurfaceView) v, size);
				if (was == null) {
					r.onSurfaceCreated(gl, null);
				}
				if (was == null || was != size) {
					r.onSurfaceChanged(gl, v.getWidth(), v.getHeight());
				}
				r.onDrawFrame(gl);
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				drawFrames(g.getChildAt(i));
			}
		}
	}

	/** The web engine: a page the app asked a WebView to load finishes loading. */
	private void loadPages(View v) {
		if (v instanceof WebView) {
			WebView w = (WebView) v;
			String url = shadowOf(w).getLastLoadedUrl();
			if (url != null && !url.equals(loaded.put(w, url))) {
				WebViewClient client = shadowOf(w).getWebViewClient();
				if (client != null) {
					client.onPageStarted(w, url, null);
					client.onPageFinished(w, url);
				}
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				loadPages(g.getChildAt(i));
			}
		}
	}

	private void finish(int index) {
		ActivityController<? extends Activity> c = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		boolean wasTop = index == stack.size();
		Activity a = c.get();
		if (wasTop) {
			c.pause().stop();
		}
		c.destroy();
		if (wasTop && !stack.isEmpty()) {
			Activity below = current();
			if (requestCode >= 0) {
				ShadowActivity s = shadowOf(a);
				ReflectionHelpers.callInstanceMethod(below, "onActivityResult",
						ReflectionHelpers.ClassParameter.from(int.class, requestCode),
						ReflectionHelpers.ClassParameter.from(int.class, s.getResultCode()),
						ReflectionHelpers.ClassParameter.from(Intent.class, s.getResultIntent()));
			}
			top().restart().start().resume();
		}
	}

	/** The person presses Back. */
	public void back() {
		current().onBackPressed();
		step();
	}

	/** The dialog on screen (the last shown of those still showing), or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The person taps one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE etc.). */
	public void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		step();
	}

	/** The texts a person sees: the visible text views of the screen, then those of any dialog. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		if (current() != null) {
			collect(current().getWindow().getDecorView(), out);
		}
		Dialog d = dialog();
		if (d != null) {
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	public String screen() {
		return String.join(" | ", texts());
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			out.add("[page " + shadowOf((WebView) v).getLastLoadedUrl() + "]");
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The download service, once installed. */
	public EBIDownloadServiceHB downloadService() {
		return download.get();
	}
}
