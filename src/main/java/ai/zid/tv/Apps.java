package ai.zid.tv;

/** The default home apps, in tile order; only the ones installed and launchable show. */
final class Apps {
    static final String[] LIST = {
        "com.google.android.youtube.tv",
        "com.netflix.ninja",
        "com.amazon.amazonvideo.livingroom",
        "com.disney.disneyplus",
        "com.apple.atve.androidtv.appletv",
        "com.google.android.youtube.tvmusic",
        "com.spotify.tv.android",
        "com.plexapp.android",
        "org.xbmc.kodi",
        "org.videolan.vlc",
    };
}
