package app.shop.media.live.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Stats per uid while enabled: CallStats for the local user, RemoteUserStats for the others.
 * VideoGridContainer adds and removes the entries with the video surfaces.
 */
public class StatsManager {
    private static final String[] QUALITY_LABELS = {"Unknown", "Excellent", "Good", "Poor", "Bad", "Very bad", "Down"};

    private final Map<Integer, StatsData> stats = new HashMap<>();
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void addUserStats(int uid, boolean isLocal) {
        if (!stats.containsKey(uid)) {
            stats.put(uid, isLocal ? new CallStats() : new RemoteUserStats());
        }
    }

    public synchronized void removeUserStats(int uid) {
        stats.remove(uid);
    }

    /**
     * Null for a uid that has no entry.
     */
    public synchronized StatsData getStats(int uid) {
        return stats.get(uid);
    }

    /**
     * Agora's quality values 0 to 6, from unknown to down.
     */
    public String qualityLabel(int quality) {
        return quality >= 0 && quality < QUALITY_LABELS.length ? QUALITY_LABELS[quality] : QUALITY_LABELS[0];
    }

    public synchronized void reset() {
        stats.clear();
    }
}
