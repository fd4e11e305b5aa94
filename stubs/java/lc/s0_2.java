// Stand-in for an obfuscated copy of ExoPlayer's Util: delegates to the real ExoPlayer 2.19.1 helper.
package lc;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

/** ExoPlayer utilities. */
public final class s0_2 {
    private s0_2() {
    }

    /** The user agent "applicationName/version (Linux;Android x.y) ExoPlayerLib/..." */
    public static String p0(Context context, String applicationName) {
        return Util.getUserAgent(context, applicationName);
    }
}
