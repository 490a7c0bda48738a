/*
 * Checks the provider's file access: open modes applied through a handed-out URI, the tokens that
 * name files in those URIs, and StringByteMap. A token wraps a minute stamp plus the path sealed
 * under an IV built from that stamp, and the whole is sealed again under the session id. A token
 * 178 minutes old still resolves, while the provider refuses one 181 minutes old, an altered one
 * and a plain path. The keystore provider is installed before each test so that KeystoreCipher can
 * seal and open tokens.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import crypto.KeystoreCipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.provider.FileProvider;

@RunWith(RobolectricTestRunner.class)
public class FileAccessUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void keyStore() {
        AndroidKeyStoreProvider.install();
    }

    /** Writes through the provider, opening the file's handed-out URI with the mode. */
    private String writeThrough(String mode, File file) throws Exception {
        // The URI comes from getUriForPath, and the mode is applied by the provider. The try block
        // closes both the stream and the descriptor before the file is read back.
        try (ParcelFileDescriptor pfd = ZApp.getResolver().openFileDescriptor(FileProvider.getUriForPath(file.getPath()), mode);
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write("xy".getBytes());
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openModesTruncateAppendOrKeep() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "abcd".getBytes());
        // Starting from "abcd": "wa" appends to give abcdxy, "rw" overwrites from the start to
        // give xycdxy, and "w" and "rwt" truncate to give xy.
        assertEquals("abcdxy", writeThrough("wa", file));
        assertEquals("xycdxy", writeThrough("rw", file));
        assertEquals("xy", writeThrough("w", file));
        assertEquals("xy", writeThrough("rwt", file));
        assertEquals(ParcelFileDescriptor.MODE_READ_ONLY, FileAccessUtils.parseOpenMode("r"));
        // An unknown mode and a null mode both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FileAccessUtils.parseOpenMode("a"));
        assertThrows(IllegalArgumentException.class, () -> FileAccessUtils.parseOpenMode(null));
    }

    /** A token sealed as FileProvider seals one, with a stamp the given minutes old. */
    private static String token(String path, int minutesOld) {
        KeystoreCipher cipher = new KeystoreCipher(ZApp.getContext());
        // The stamp has minute precision and an English locale, and is moved back by minutesOld
        // times 60000 ms.
        String stamp = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - minutesOld * 60000L));
        return "DP" + cipher.encrypt(stamp + cipher.encrypt(path, KeystoreCipher.buildIv(stamp)), KeystoreCipher.buildIv(ZApp.sessionId));
    }

    @Test
    public void alteredPlainAndExpiredUrisAreRefused() throws Exception {
        String path = tmp.newFile().getPath();
        ContentResolver resolver = ZApp.getResolver();
        Uri base = Uri.parse("content://ru.dornezo.zarchiver.external");
        String handed = FileProvider.getUriForPath(path).getLastPathSegment();
        assertEquals(path, FileAccessUtils.resolveToken(ZApp.getContext(), ZApp.sessionId, handed));
        assertEquals(path, FileAccessUtils.resolveToken(ZApp.getContext(), ZApp.sessionId, token(path, 178)));
        // each sealing takes a nonce of its own, so the same text never seals the same way twice
        KeystoreCipher cipher = new KeystoreCipher(ZApp.getContext());
        assertNotEquals(cipher.encrypt(path, KeystoreCipher.buildIv(path)), cipher.encrypt(path, KeystoreCipher.buildIv(path)));
        // Swapping the character at index 9 between A and B yields a token that differs from the
        // handed one in exactly one place.
        char c = handed.charAt(9);
        for (Uri uri : new Uri[] {
                base.buildUpon().appendPath(handed.substring(0, 9) + (c == 'A' ? 'B' : 'A') + handed.substring(10)).build(),
                base.buildUpon().path(path).build(),
                base.buildUpon().appendPath(token(path, 181)).build()}) {
            // Each bad URI is refused both ways: opening it throws FileNotFoundException and
            // querying it returns null.
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
            assertNull(resolver.query(uri, null, null, null, null));
        }
    }

    @Test
    public void stringByteMapKeepsFirstValueAndFixedCapacity() {
        // A map of capacity 2. A second put of the same key keeps the first value, 3, and a
        // missing key reads as 0.
        StringByteMap map = new StringByteMap(2);
        map.put("zip", (byte) 3);
        map.put("zip", (byte) 7);
        assertEquals(3, map.getValue("zip"));
        assertEquals(0, map.getValue("rar"));
        // Two puts fill the map even though both used one key, so a third put throws, as does a
        // capacity of 0.
        assertThrows(IllegalArgumentException.class, () -> map.put("7z", (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> new StringByteMap(0));
    }
}
