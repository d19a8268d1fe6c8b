// Stand-in for the Facebook SDK's AppLinkData (facebook-applinks), a service not rebuilt here: the
// device was installed through no ad link, so there is no deferred link, unless a test has set one
// with setDeferredLink.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static Uri deferredLink;
    private Uri targetUri;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    /** The link of the ad the app was installed through; null (the default) for none. */
    public static void setDeferredLink(Uri link) {
        deferredLink = link;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        AppLinkData data = null;
        if (deferredLink != null) {
            data = new AppLinkData();
            data.targetUri = deferredLink;
        }
        handler.onDeferredAppLinkDataFetched(data);
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
