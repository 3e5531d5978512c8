/*
 * main runs the single test through JUnitCore and exits 0 on success or 1 otherwise, so the class
 * works as a command-line program. The test starts the activity the intent resolves to, runs the
 * looper for 1.5 s and saves the window. If that activity started another one, the test builds it
 * with faked storage, audio and page surface, and saves it with the surface drawn beneath the
 * window.
 */
package com.tormelor.omnilecture_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tormelor.omnilecture_player.playerview.LecPlayerCV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import tormelor.android.omninoteengine.write.WriteView;

/**
 * The host's part of a start, with Robolectric as the Android host: starts the home screen from the
 * package's MAIN/LAUNCHER intent, or with a .lec path (-Dlec=...) from the ACTION_VIEW intent that the
 * system sends for that file, runs the main looper past the intro and saves PNGs of the windows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartLauncher.class);
		// Only failure traces are printed, to stderr; a run with no failures prints nothing here.
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An empty value, the default, means a normal launch of the home screen.
		String lec = System.getProperty("lec", "");
		Intent intent = lec.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(lec)));
		if (!lec.isEmpty()) {
			// An ACTION_VIEW intent names no component, so it is matched against the manifest's
			// filters. If no activity handles the path, resolveActivity returns null and the start
			// fails here.
			intent.setComponent(context.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		}
		// setup drives create, start, resume and the first layout. The class is taken from the
		// intent, so either entry point works.
		Activity home = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		save(home, new File(dir, "home.png"), null);
		// Only an activity the home screen itself started is followed; with none, only home.png is
		// written.
		Intent next = shadowOf(home).getNextStartedActivity();
		if (next != null) {
			// the host's audio, storage and drawing surface for the player
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
			// Every media source reports 60 s.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			Activity player = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			// The player view appears only after work handed back to the main thread, so the
			// looper keeps running until a LecPlayerCV exists.
			Lectures.waitFor(() -> !Lectures.findAll(player.getWindow().getDecorView(), LecPlayerCV.class).isEmpty());
			// the system's compositor: the page's surface is a bitmap under the window, seen through the
			// hole that its SurfaceView punches
			WriteView page = Lectures.findAll(player.getWindow().getDecorView(), WriteView.class).get(0);
			Bitmap surface = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
			Field holder = WriteView.class.getDeclaredField("mHolder");
			holder.setAccessible(true);
			SurfaceHolder fake = (SurfaceHolder) holder.get(page);
			// The proxy sends lockCanvas to a Canvas over the surface bitmap and passes every
			// other call, including unlockCanvasAndPost, to the original holder.
			holder.set(page, Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : method.invoke(fake, args)));
			Field drawn = SurfaceView.class.getDeclaredField("mDrawFinished");
			drawn.setAccessible(true);
			drawn.set(page, true);
			// Surfaces are created only after the holder is swapped, so drawing started by these
			// callbacks goes through the proxy into the bitmap.
			Lectures.createSurfaces(player.getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int[] at = new int[2];
			// The page's offset in the window places the surface bitmap in the composite.
			page.getLocationInWindow(at);
			save(player, new File(dir, "player.png"), surface, at);
		}
	}

	/**
	 * at must hold two values whenever surface is given.
	 */
	private static void save(Activity activity, File png, Bitmap surface, int... at) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(window));
		Canvas canvas = new Canvas(bitmap);
		// The surface is drawn first and the window on top, so the window covers it except where
		// its pixels are transparent.
		if (surface != null) canvas.drawBitmap(surface, at[0], at[1], null);
		canvas.drawBitmap(window, 0, 0, null);
		// Parent folders are created, so a fresh screenshot.dir works.
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight() + " -> " + png.getAbsolutePath());
	}
}
