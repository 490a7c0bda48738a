/*
 * Runnable that starts an activity for a result from the given Activity, using the stored request
 * code. If no activity can handle the intent, it shows errorMessage when one was given and
 * otherwise does nothing. Any other throwable is printed and reported with its message.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import ru.dornezo.zarchiver.ZApp;

public final class StartActivityForResultTask implements Runnable {

    public final Activity activity;
    public final Intent intent;
    public final int requestCode;
    public final String errorMessage;

    public StartActivityForResultTask(Activity activity, Intent intent, int requestCode, String errorMessage) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (errorMessage != null)
                ZApp.showMessage(errorMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            ZApp.showMessage("Failed to start activity: " + e.getMessage());
        }
    }
}
