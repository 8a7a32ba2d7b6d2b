package net.talvivex.mlandma.adam;

/**
 * Stand-in for the app's playback service, which is not part of this code: only the callbacks
 * that the playlist manager calls, keeping the playlist that playback knows of.
 */
public class AudioService {

  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist playlist) {
    AudioService.playlist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    AudioService.playlist = playlist;
  }
}
