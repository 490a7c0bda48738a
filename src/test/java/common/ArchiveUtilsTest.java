/*
 * Covers the small helpers behind archive paths and settings: flag tests, path splitting and
 * joining, number parsing, natural name order, file masks turned into regular expressions, and
 * settings that must survive a save and reload. The root check depends on the static rootMode, so
 * the order inside settingsSurviveReload matters.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

import ru.dornezo.zarchiver.ZApp;
import settings.Settings;
import util.PathUtil;

@RunWith(RobolectricTestRunner.class)
public class ArchiveUtilsTest {

    @Test
    public void flagsAndPaths() {
        // hasFlag needs every bit of a mask, hasAnyFlag one of them
        assertTrue(ArchiveUtils.hasFlag(0x9000 | 1, 36864));
        // 0x8000 has only one of the two bits, so hasFlag fails.
        assertFalse(ArchiveUtils.hasFlag(0x8000, 36864));
        assertTrue(ArchiveUtils.hasAnyFlag(4, 6));
        // 9 is binary 1001 and 6 is 0110; they share no bit.
        assertFalse(ArchiveUtils.hasAnyFlag(9, 6));

        // A trailing slash is dropped and the name keeps its case.
        assertEquals("b.ZIP", ArchiveUtils.getName("/a/b.ZIP/"));
        // The extension comes from the last name only and is lower-cased, so the dot in "a.d" does
        // not count.
        assertEquals("zip", ArchiveUtils.getExtension("/a.d/b.ZIP"));
        assertEquals("", ArchiveUtils.getExtension("/a.d/b"));
        // A trailing slash is ignored, and the parent of a top-level name is "/".
        assertEquals("/a", ArchiveUtils.getParent("/a/b/"));
        assertEquals("/", ArchiveUtils.getParent("/a"));
        // A doubled slash at the join collapses to one.
        assertEquals("/a/b", ArchiveUtils.joinPath("/a/", "/b"));
        assertEquals("/a/b", ArchiveUtils.joinPath("/a", "b"));
        assertNull(ArchiveUtils.joinPath(null, "b"));
        // Unparsable text gives back the default passed first.
        assertEquals(-1, ArchiveUtils.parseInt(-1, "x1"));
        // Names compare without case and by number value, so 2 sorts before 10.
        assertTrue(ArchiveUtils.compareNames("File2", "file10") < 0);
        // "02" reads as 2, which is greater than 1, whatever the case.
        assertTrue(ArchiveUtils.compareNames("file02", "File1") > 0);
    }

    @Test
    public void masksMatchLowerCasedNames() {
        // With true the mask splits into two parts, "*" and a regular expression for the
        // extension.
        String[] shell = PathUtil.splitMask("*.JPG", true);
        assertEquals("*", shell[0]);
        // The mask is upper case yet matches the lower-cased name, and the dot must be a real dot.
        assertTrue(Pattern.matches(shell[1], "photo.jpg"));
        assertFalse(Pattern.matches(shell[1], "photo.jpeg"));
        assertFalse(Pattern.matches(shell[1], "photoxjpg"));
        // With false a single pattern comes back, and "?" stands for exactly one character with
        // nothing before it.
        String regex = PathUtil.splitMask("a?c", false)[0];
        assertTrue(Pattern.matches(regex, "abc"));
        assertFalse(Pattern.matches(regex, "xabc"));
        // without wildcards a mask matches any name containing it
        assertTrue(Pattern.matches(PathUtil.splitMask("Note", false)[0], "my notes.txt"));
        // Empty fields between separators are kept.
        assertArrayEquals(new String[] {"~", "", "5"}, PathUtil.split("~\t\t5", '\t'));
    }

    @Test
    public void settingsSurviveReload() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ctx instanceof ZApp);
        Settings.setFlag(ctx, 32);
        Settings.saveEditor(ctx, 3, 20, true, false);
        // The -1 values of this second call leave the font size 20 from the first call in place.
        Settings.saveEditor(ctx, -1, -1, true, true);
        // The cached statics are cleared, so the assertions below can only pass if load reads the
        // saved values back.
        Settings.flags = 0;
        Settings.editorFlags = 0;
        Settings.editorFontSize = 0;
        Settings.load(ctx, true, null);
        assertTrue(Settings.hasFlag(32));
        assertEquals(0x33, Settings.editorFlags);
        assertEquals(20, Settings.editorFontSize);

        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With the default root mode no path needs root.
        assertFalse(Settings.needsRoot("/data/local"));
        Settings.rootMode = 1;
        // Once rootMode is 1, a system path needs root but a path under external storage does not.
        assertTrue(Settings.needsRoot("/data/local"));
        assertFalse(Settings.needsRoot(storage + "/Download"));
    }
}
