/*
 * Runnable that starts an activity for an intent and turns failures into a user message instead of
 * an exception. The only constructor leaves fallbackMessage null, so a missing target activity
 * passes silently. Any other throwable is printed and shown with its message.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import ru.dornezo.zarchiver.ZApp;

public final class LaunchActivityTask implements Runnable {

    public final Context context;
    public final Intent intent;
    public final String fallbackMessage;

    public LaunchActivityTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        this.fallbackMessage = null;
    }

    @Override
    public void run() {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (fallbackMessage != null)
                ZApp.showMessage(fallbackMessage);
        } catch (Throwable e) {
            e.printStackTrace();
            ZApp.showMessage("Failed to start activity: " + e.getMessage());
        }
    }
}
