package app.shop.addons;

import android.content.Context;
import android.content.Intent;

import app.core.model.FeatureFlags;

import com.qualaro.robin.activity.HTMLActivity;

import org.json.JSONObject;

/**
 * The loyalty rewards add-on: its page (addonconfig.reward: url, after_load_js, after_inject_js)
 * opens in HTMLActivity as the reward page.
 */
public class AddonInitializer {

    private static String rewardUrl = "";
    private static String afterLoadJs = "";
    private static String afterInjectJs = "";

    /**
     * Reads the add-on settings from FeatureFlags.addonConfigJson, so it runs after that is set.
     */
    public static void initAddons() {
        JSONObject reward = FeatureFlags.addonConfigJson != null ? FeatureFlags.addonConfigJson.optJSONObject("reward") : null;
        rewardUrl = reward != null ? reward.optString("url") : "";
        afterLoadJs = reward != null ? reward.optString("after_load_js") : "";
        afterInjectJs = reward != null ? reward.optString("after_inject_js") : "";
    }

    /**
     * Opens the rewards page; nothing opens while no page is configured.
     */
    public static void initialize(Context context) {
        if (rewardUrl.length() == 0) {
            return;
        }
        Intent intent = new Intent(context, HTMLActivity.class);
        intent.putExtra("url", rewardUrl);
        intent.putExtra("after_load_js", afterLoadJs);
        intent.putExtra("after_inject_js", afterInjectJs);
        intent.putExtra("reward_page_flag", true);
        intent.putExtra("hide_titlebar", true);
        intent.putExtra("progresswheel_enabled", true);
        intent.putExtra("title", "");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
