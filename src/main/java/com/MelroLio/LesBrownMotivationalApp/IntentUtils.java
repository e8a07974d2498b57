package com.MelroLio.LesBrownMotivationalApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an internal link, whose host names one of the app's screens (for example
     * andromo://Facebook69987). False when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** An intent that sends a message to the sms: or smsto: address. */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        // ACTION_SENDTO with the uri unchanged; the uri's own scheme picks the messaging app.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
