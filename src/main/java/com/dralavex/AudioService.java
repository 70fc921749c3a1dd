/*
 * Keeps the latest playlist, whether freshly loaded or expanded, in one volatile field so that any
 * thread reads the newest one.
 */
package com.dralavex;

/**
 * Stand-in for the audio player service, which is not part of this project: it keeps the
 * playlist that the player is to play, and nothing more.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
