/*
 * Launches other apps through implicit intents: a view intent for a parsed link, and a mailto
 * send-to intent carrying recipient, subject and body as extras. Both go through one starter that
 * sets the task flag when the context needs it and swallows the no-handler error.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other apps: a viewer for a link and an e-mail composer.
 */
public class IntentHelper {

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    /**
     * Nothing happens when no installed app handles the intent.
     */
    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
