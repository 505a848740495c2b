package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.util.MimeTypes;

/*
 * Stand-in for ExoPlayer 2.7's DefaultRenderersFactory: one video, one audio and one text renderer, in that
 * order. A renderer handles the formats of its own track type; video adapts seamlessly, audio not seamlessly,
 * text not at all.
 */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    /**
     * All three arguments are ignored here; the library uses them for DRM and for extension
     * renderers.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<?> drmSessionManager, int extensionRendererMode) {
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler) {
        // Unlike the library, there is no metadata renderer, and support is decided by MIME type
        // alone, not by the device's decoders.
        return new Renderer[] {
                new TypeRenderer(C.TRACK_TYPE_VIDEO, RendererCapabilities.ADAPTIVE_SEAMLESS),
                new TypeRenderer(C.TRACK_TYPE_AUDIO, RendererCapabilities.ADAPTIVE_NOT_SEAMLESS),
                new TypeRenderer(C.TRACK_TYPE_TEXT, RendererCapabilities.ADAPTIVE_NOT_SUPPORTED)};
    }

    private static final class TypeRenderer implements Renderer {
        private final int trackType;
        private final int adaptiveSupport;

        TypeRenderer(int trackType, int adaptiveSupport) {
            this.trackType = trackType;
            this.adaptiveSupport = adaptiveSupport;
        }

        @Override
        public int getTrackType() {
            return trackType;
        }

        @Override
        public int supportsFormat(Format format) {
            return MimeTypes.getTrackType(format.sampleMimeType) == trackType
                    ? FORMAT_HANDLED | adaptiveSupport : FORMAT_UNSUPPORTED_TYPE;
        }
    }
}
