/*
 * Static helpers around Android platform calls: storage and install permission checks, receiver
 * registration, starting and binding a service, and launching an intent as a queued task. When no
 * context is given, the checks fall back to the app-wide ZApp.instance.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import ru.dornezo.zarchiver.AppReceiver;
import ru.dornezo.zarchiver.ZApp;
import ui.AppStorage;
import worker.BackgroundTask;

public final class AndroidUtils {

    public static boolean hasStoragePermission(Context context) {
        final int api = Build.VERSION.SDK_INT;
        // A null context is replaced by ZApp.instance; if that is also null the check answers true
        // instead of failing.
        if (context == null)
            context = ZApp.instance;
        if (context == null)
            return true;
        // Below API R, or below Tiramisu when the app uses legacy storage, both the read and the
        // write runtime permissions must be granted; otherwise only all-files access counts.
        if (api < Build.VERSION_CODES.R || (api < Build.VERSION_CODES.TIRAMISU && AppStorage.usesLegacyStorage(context))) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED &&
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
        } else {
            return Environment.isExternalStorageManager();
        }
    }

    public static boolean canInstallPackages() {
        Context context = ZApp.instance;
        if (context == null) {
            // Without an application instance there is no PackageManager to ask, so the answer is
            // false.
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        return pm.canRequestPackageInstalls();
    }

    public static void registerReceiverCompat(Context context, AppReceiver receiver, IntentFilter filter) {
        // On O and above the receiver is registered as not exported, so broadcasts from other apps
        // do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static Handler startAndBindService(Context context, Intent intent, ServiceConnection connection) {
        // Returns null when start and bind both succeed. If either throws IllegalStateException or
        // SecurityException, one retry is posted to the main looper 700 ms later and its Handler
        // is returned; a failed retry is only printed.
        try {
            context.startService(intent);
            context.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);

            return null;
        } catch (IllegalStateException | SecurityException e) {
            // retry once on the main thread after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.startService(intent);
                        context.bindService(intent, connection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT);
                    } catch (IllegalStateException | SecurityException ex) {
                        ex.printStackTrace();
                    }

                }
            }, 700);

            return handler;
        }
    }

    public static void launchIntent(Context context, Intent intent) {
        // The start itself runs inside LaunchActivityTask, which turns failures into a message.
        BackgroundTask.post(new LaunchActivityTask(context, intent));
    }

}
