// Stand-in for the Facebook SDK's GraphRequest (facebook-core), a sign-in service not rebuilt here:
// "/me" answers the profile held by the access token, with the fields asked for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The callback runs later on the main thread. */
    public void executeAsync() {
        JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }

    private JSONObject me() {
        if (accessToken == null) return null;
        Map<String, String> profile = new LinkedHashMap<>();
        profile.put("id", accessToken.userId);
        profile.put("first_name", accessToken.firstName);
        profile.put("last_name", accessToken.lastName);
        profile.put("email", accessToken.email);
        profile.put("name", accessToken.firstName + " " + accessToken.lastName);
        // Without "fields" the profile gives id and name; "picture.width(200)" names a field it lacks.
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        for (String field : fields.split(",")) {
            String name = field.trim().split("[.{(]")[0];
            if (profile.get(name) != null) {
                try {
                    me.put(name, profile.get(name));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return me;
    }
}
