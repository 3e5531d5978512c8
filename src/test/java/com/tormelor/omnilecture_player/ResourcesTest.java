/*
 * Checks that the launcher intent starts the home screen, and scans every main source file for
 * R.type.name references. Each reference is resolved through the generated R class, and the
 * resource's type and entry name in the built apk must match what the source wrote.
 */
package com.tormelor.omnilecture_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void launcherIntentStartsTheHomeScreen() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals("com.tormelor.omnilecture_player.main.OmniLecturePlayerActivity", launch.getComponent().getClassName());
	}

	/** Each R.type.name that a source file uses resolves in the apk to its own type and name. */
	@Test
	public void everyReferencedResourceResolvesToItsName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The lookbehind skips matches preceded by a word character or a dot, such as
		// android.R.string.x or MyR.id.y, so only bare R references are checked.
		Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		Pattern pkg = Pattern.compile("^package ([\\w.]+);", Pattern.MULTILINE);
		List<Path> files;
		// The path is relative, so the test must run from the module folder; a missing folder
		// makes Files.walk throw.
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
			files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		int checked = 0;
		for (Path file : files) {
			String text = new String(Files.readAllBytes(file), "UTF-8");
			Matcher imp = Pattern.compile("^import ([\\w.]+)\\.R;", Pattern.MULTILINE).matcher(text);
			Matcher own = pkg.matcher(text);
			// The R package comes from an explicit import of some package's R, otherwise from the
			// file's own package. With neither, Class.forName gets a bare class name and fails.
			String rPackage = imp.find() ? imp.group(1) : (own.find() ? own.group(1) : "");
			Matcher m = ref.matcher(text);
			while (m.find()) {
				// Example: R.string.ok in package p is looked up as class p.R$string, field ok.
				Class<?> type = Class.forName(rPackage + ".R$" + m.group(1));
				int id = type.getField(m.group(2)).getInt(null);
				assertEquals(file + ": R." + m.group(1) + "." + m.group(2), m.group(1) + "/" + m.group(2),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				checked++;
			}
		}
		// Guards against a scan that passes by finding almost nothing.
		assertTrue(checked > 100);
	}
}
