// Stand-in for the video renderer factory of the native video engine (not served):
// CreateRenderer as InCallConference:820 calls it. Gives a plain SurfaceView that SipService
// gets as the call's video window.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public final class ViERenderer {

    private ViERenderer() {
    }

    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }
}
