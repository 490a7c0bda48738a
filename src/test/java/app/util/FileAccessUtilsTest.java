package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileAccessUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String writeThrough(String mode, File file) throws Exception {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, FileAccessUtils.parseOpenMode(mode));
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write("xy".getBytes());
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openModesTruncateAppendOrKeep() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "abcd".getBytes());
        assertEquals("abcdxy", writeThrough("wa", file));
        assertEquals("xycdxy", writeThrough("rw", file));
        assertEquals("xy", writeThrough("w", file));
        assertEquals("xy", writeThrough("rwt", file));
        assertEquals(ParcelFileDescriptor.MODE_READ_ONLY, FileAccessUtils.parseOpenMode("r"));
        assertThrows(IllegalArgumentException.class, () -> FileAccessUtils.parseOpenMode("a"));
        assertThrows(IllegalArgumentException.class, () -> FileAccessUtils.parseOpenMode(null));
    }

    @Test
    public void stringByteMapKeepsFirstValueAndFixedCapacity() {
        StringByteMap map = new StringByteMap(2);
        map.put("zip", (byte) 3);
        map.put("zip", (byte) 7);
        assertEquals(3, map.getValue("zip"));
        assertEquals(0, map.getValue("rar"));
        assertThrows(IllegalArgumentException.class, () -> map.put("7z", (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> new StringByteMap(0));
    }
}
