/*
 * Holds one remote user's delays, audio loss and audio quality label next to the inherited video
 * fields. The setters only store values, and toString adds them as lines below the base overlay
 * text.
 */
package app.shop.media.live.stats;

import java.util.Locale;

/**
 * Stats of one remote user's audio and video.
 */
public class RemoteUserStats extends StatsData {
    private int networkDelay;
    private int jitterDelay;
    private int audioLossRate;
    /**
     * Starts empty rather than null, so toString prints a blank label, not "null", before the
     * first quality update.
     */
    private String audioQuality = "";
    private int delay;

    public void setNetworkDelay(int networkDelay) {
        this.networkDelay = networkDelay;
    }

    public void setJitterDelay(int jitterDelay) {
        this.jitterDelay = jitterDelay;
    }

    public void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        // delay goes on its own video line, while networkDelay and jitterDelay share the audio
        // line; 120 and 30 give "Audio net delay/jitter: 120ms / 30ms".
        return super.toString() + String.format(Locale.US,
                "\nVideo delay: %dms\nAudio net delay/jitter: %dms / %dms\nAudio loss: %d%%\nAudio quality: %s",
                delay, networkDelay, jitterDelay, audioLossRate, audioQuality);
    }
}
