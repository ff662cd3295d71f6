/*
 * Runnable for a failed track info lookup. The activity's info fields and infoAvailable are not
 * touched, so dialog 2 is not opened and earlier values remain.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Audioplayer_1588467389_22cc5e9560_TrackInfoFailure
  implements Runnable
{
  final AudioplayerActivity outer;
  
  Audioplayer_1588467389_22cc5e9560_TrackInfoFailure(AudioplayerActivity outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
