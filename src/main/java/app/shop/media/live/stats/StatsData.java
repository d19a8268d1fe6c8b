package app.shop.media.live.stats;

import java.util.Locale;

/**
 * Stats of one uid shown over its video: network quality both ways and the video size and frame
 * rate. toString renders the overlay text.
 */
public abstract class StatsData {
    private String txQuality = "";
    private String rxQuality = "";
    private int width;
    private int height;
    private int frameRate;

    public void setTxQuality(String txQuality) {
        this.txQuality = txQuality;
    }

    public void setRxQuality(String rxQuality) {
        this.rxQuality = rxQuality;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%dx%d %dfps\nQuality tx/rx: %s / %s", width, height, frameRate, txQuality, rxQuality);
    }
}
