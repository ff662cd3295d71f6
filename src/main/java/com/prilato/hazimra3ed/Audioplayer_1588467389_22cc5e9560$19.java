package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audioplayer_1588467389_22cc5e9560$19
  implements Runnable
{
  final AudioplayerActivity outer;
  
  Audioplayer_1588467389_22cc5e9560$19(AudioplayerActivity paramAudioplayer)
  {
    this.outer = paramAudioplayer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
