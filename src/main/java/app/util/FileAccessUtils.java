/*
 * Decodes a two-layer encrypted access token tied to a session, rejecting tokens older than three
 * hours. It also maps file open-mode strings to ParcelFileDescriptor flags.
 */
package app.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import crypto.KeystoreCipher;

public final class FileAccessUtils {

    public static final class ExpiredTokenException extends Exception {
    }

    public static String resolveToken(Context context, String sessionId, String token) throws ExpiredTokenException, ParseException {
        // A token without the "DP" prefix is not recognised and yields null, not an exception.
        if (!token.startsWith("DP"))
            return null;

        KeystoreCipher cipher = new KeystoreCipher(context);
        String decrypted = cipher.decrypt(token.substring(2), KeystoreCipher.buildIv(sessionId));

        DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);

        // The outer decrypt yields a 12-character yyyyMMddHHmm timestamp followed by the inner
        // ciphertext, whose IV is built from that timestamp string.
        String tokenDate = decrypted.substring(0, 12);
        Date date = fmt.parse(tokenDate);
        Calendar calInstance = Calendar.getInstance();
        // A timestamp earlier than now minus three hours throws. One made 3 hours 1 minute ago is
        // rejected; one made 2 hours 59 minutes ago passes.
        calInstance.add(Calendar.HOUR, -3);
        if (calInstance.getTime().after(date))
            throw new ExpiredTokenException();

        return cipher.decrypt(decrypted.substring(12), KeystoreCipher.buildIv(tokenDate));
    }

    public static int parseOpenMode(String mode) {
        // "w" and "wt" both truncate, "wa" appends and "rw" creates without truncating. Any other
        // string, null included, throws IllegalArgumentException.
        if ("r".equals(mode))
            return ParcelFileDescriptor.MODE_READ_ONLY;
        if ("w".equals(mode) || "wt".equals(mode))
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        if ("wa".equals(mode))
            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
        if ("rw".equals(mode))
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        if ("rwt".equals(mode))
            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }
}
