package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched. It closes dialog 3 and shows a message.
 */
final class Audioplayer_1588467390_6ec6f6a7fe$19
  implements Runnable
{
  final AudioplayerActivity this$0;

  Audioplayer_1588467390_6ec6f6a7fe$19(AudioplayerActivity paramAudioplayer) {
    this.this$0 = paramAudioplayer;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
