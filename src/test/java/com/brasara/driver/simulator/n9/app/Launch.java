/*
 * Launches StartActivity twice with the launcher intent in one test, so the second pass sees the
 * files and preferences left by the first. For each pass it prints the dialog shown, each regular
 * file under the data and external storage directories, the 'state' preference and the next
 * activity.
 */
package com.brasara.driver.simulator.n9.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: launches StartActivity as Android's launcher does, twice, and prints what each launch did. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		for (int n = 1; n <= 2; n++) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, main).setup();
			// On pass two this can still be the first pass's dialog, already closed by destroy,
			// hence the isShowing check.
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("Launch " + n + ", dialog: "
					+ (d != null && d.isShowing() ? shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() : "none"));
			Intent next = StartActivityTest.next(c.get());
			for (File root : new File[] {StartActivityTest.DATA, Environment.getExternalStorageDirectory()}) {
				// Closing the walk stream releases its open directory handles.
				try (var files = Files.walk(root.toPath())) {
					files.filter(Files::isRegularFile).forEach(f -> System.out.println("  file " + f));
				}
			}
			System.out.println("  state=" + c.get().getSharedPreferences("ccdata", 0).getBoolean("state", false));
			System.out.println("  next activity: " + next.getComponent().getClassName());
			c.destroy();
		}
	}
}
