package app.shop.media.live;

import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Video sizes a broadcaster can choose, indexed by the stored profile index (default 2).
 */
public class VideoProfiles {
    public static final VideoEncoderConfiguration.VideoDimensions[] PROFILES = {
            new VideoEncoderConfiguration.VideoDimensions(320, 240),
            new VideoEncoderConfiguration.VideoDimensions(480, 360),
            new VideoEncoderConfiguration.VideoDimensions(640, 360),
            new VideoEncoderConfiguration.VideoDimensions(640, 480),
            new VideoEncoderConfiguration.VideoDimensions(960, 540),
            new VideoEncoderConfiguration.VideoDimensions(1280, 720)
    };
}
