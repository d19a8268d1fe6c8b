package app.shop.media.live.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Engine handler for the broadcaster's first engine; the screen handles the events it needs in
 * its own handler, so this one keeps the defaults.
 */
public class RtcEventListener extends IRtcEngineEventHandler {
}
