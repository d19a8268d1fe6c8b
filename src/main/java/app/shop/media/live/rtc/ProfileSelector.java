package app.shop.media.live.rtc;

/**
 * The broadcaster's chosen video profile index and whether stats are shown.
 */
public class ProfileSelector {
    private int profileIndex;
    private boolean statsEnabled;

    public int getProfileIndex() {
        return profileIndex;
    }

    public void setProfileIndex(int profileIndex) {
        this.profileIndex = profileIndex;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }
}
