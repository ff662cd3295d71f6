/*
 * Uses a long toast with the unable_to_get_track_info string; the activity's info fields and
 * infoAvailable are not changed.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched. It closes dialog 3 and shows a message.
 */
final class Audioplayer_1588467390_6ec6f6a7fe_TrackInfoFailure
  implements Runnable
{
  final AudioplayerActivity outer;

  Audioplayer_1588467390_6ec6f6a7fe_TrackInfoFailure(AudioplayerActivity outer) {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
