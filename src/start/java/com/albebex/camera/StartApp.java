/*
 * Runs the app once for a look at it. It starts the local BackendServer on port 18080 and gives
 * the location manager a network fix from the lat and lon system properties. It then launches
 * MainFragmentActivity under Robolectric, runs the main looper for three seconds, prints every
 * visible text and draws the window to target/start.png at 480 by 800.
 */
package com.albebex.camera;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albebex.server.BackendServer;

/** The start (mvn -Pstart test): the backend replacement on this machine, then the launcher under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(18080);
		try {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			// The defaults are used when -Dlat or -Dlon is not given.
			fix.setLatitude(Double.parseDouble(System.getProperty("lat", "39.9087")));
			fix.setLongitude(Double.parseDouble(System.getProperty("lon", "116.3975")));
			// An enabled provider with a last known fix lets the app's location lookup answer at
			// once.
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// setup drives create, start, resume and visible.
			Activity activity = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
			View root = activity.getWindow().getDecorView();
			// three seconds of the app's clock, so its delayed refresh fires and the server's answer arrives
			for (int i = 0; i < 60; i++) {
				// Each step advances the looper clock by 50 ms and sleeps 50 ms of real time so
				// background threads can answer; 60 steps give 3000 ms.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			// Runs whatever the last sleep let arrive.
			shadowOf(Looper.getMainLooper()).idle();
			print(root);
			// An explicit measure and layout give a fixed 480 by 800 frame to draw, whatever size
			// the window was given.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(png));
			File out = new File("target/start.png");
			out.getParentFile().mkdirs();
			FileOutputStream os = new FileOutputStream(out);
			png.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("screen written to " + out.getAbsolutePath());
		} finally {
			// Stops the server even on failure, so the port is released.
			server.stop();
		}
	}

	/**
	 * Depth-first walk that skips hidden subtrees and prints each non-empty text.
	 */
	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
