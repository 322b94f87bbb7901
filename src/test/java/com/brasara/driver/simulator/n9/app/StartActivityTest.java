/*
 * Checks StartActivity under Robolectric. A first launch shows a non-cancelable dialog, writes
 * files to the data directory and external storage without overwriting one already there, sets the
 * 'state' preference and opens the Unity player. A set flag or an app without its own assets goes
 * straight to the player, and a failed write leaves the flag unset. clean wipes the data directory
 * before each test, and next waits for background work.
 */
package com.brasara.driver.simulator.n9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import com.brasara.driver.simulator.Manifest;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * Data directory of the app package, removed before each test and checked afterwards for
	 * written files.
	 */
	static final File DATA = new File("/data/data/com.brasara.driver.simulator");

	/**
	 * Hands StartActivity the system's assets in place of the app's own, so none of the app's
	 * asset files can be found.
	 */
	public static class NoArchivesActivity extends StartActivity {
		@Override
		public AssetManager getAssets() {
			return Resources.getSystem().getAssets();
		}
	}

	@Before
	public void clean() {
		delete(DATA);
	}

	/**
	 * Children go first because File.delete fails on a non-empty directory; listFiles gives null
	 * for a plain file or missing path, which is then just deleted, with a false result ignored.
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Idles the main looper until the worker is done and the activity has started the next one. */
	static Intent next(Activity a) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about five seconds, idling the main looper so work
		// posted back to it runs; peek leaves the intent queued.
		for (int i = 0; i < 200 && shadowOf(a).peekNextStartedActivity() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Takes the intent off the queue, or gives null if nothing started in time.
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertOpensPlayerAtOnce(Activity a) {
		assertEquals(UnityPlayerNativeActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstLaunchUnzipsBothArchivesAndKeepsFilesOnDisk() throws Exception {
		// A file already on disk with known content shows whether writing files overwrites it.
		File kept = new File(DATA, "placeholder/readme.txt");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "mine".getBytes());
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("游戏提示", shadowOf(d).getTitle());
		assertFalse(shadowOf(d).isCancelable());

		assertEquals(UnityPlayerNativeActivity.class.getName(), next(c.get()).getComponent().getClassName());
		assertEquals("mine", new String(Files.readAllBytes(kept.toPath())));
		assertTrue(new File(DATA, "placeholder/version.txt").isFile());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "placeholder/readme.txt").isFile());
		assertTrue(c.get().getSharedPreferences("ccdata", 0).getBoolean("state", false));
		assertTrue(c.get().isFinishing());
		c.destroy();
		// Destroying the activity must also dismiss its dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void failedExtractionIsNotMarkedDone() throws Exception {
		DATA.mkdirs();
		// A plain file named placeholder blocks creating the directory of that name, so writing
		// files must fail.
		new File(DATA, "placeholder").createNewFile();
		next(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", 0).getBoolean("state", false));
	}

	@Test
	public void laterLaunchOpensPlayerAtOnce() {
		// commit writes the flag synchronously, so the activity built next already sees a finished
		// first launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", 0).edit().putBoolean("state", true).commit();
		assertOpensPlayerAtOnce(Robolectric.buildActivity(StartActivity.class).setup().get());
		// clean removed the directory, so its absence shows nothing was written.
		assertFalse(DATA.exists());
	}

	@Test
	public void appWithoutArchivesOpensPlayerAtOnce() {
		assertOpensPlayerAtOnce(Robolectric.buildActivity(NoArchivesActivity.class).setup().get());
	}

	@Test
	public void manifestDeclaresThePermission() throws Exception {
		PermissionInfo p = RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals("com.brasara.driver.simulator", p.packageName);
	}
}
