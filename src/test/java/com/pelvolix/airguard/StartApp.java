/*
 * Builds the manifest's launcher activity under Robolectric and prints its view tree as text, as a
 * quick look at the first screen. launcher() is shared with LoginActivityTest. The print walks the
 * tree depth-first, showing edit fields by their hint and other text views by their text.
 */
package com.pelvolix.airguard;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the first screen shows.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AirGuardTestBase.useLoopback();
		Activity screen = Robolectric.buildActivity(launcher()).setup().get();
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		print(screen.getWindow().getDecorView());
	}

	/** The manifest's MAIN/LAUNCHER activity. */
	static Class<? extends Activity> launcher() throws ClassNotFoundException {
		// Resolves MAIN with LAUNCHER, limited to this app's package. If the manifest declares no
		// such activity, info is null and the next line throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(main, 0);
		return Class.forName(info.activityInfo.name).asSubclass(Activity.class);
	}

	private static void print(View view) {
		// EditText extends TextView, so it is tested first, or its text would print instead of its
		// hint. A TextView with empty text and a plain View print nothing.
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
