package com.teldedor.laguwaliband;

import android.widget.Toast;

/**
 * Failure path: the dialog is dismissed and a long toast reports that track info could not be
 * fetched.
 */
final class Audioplayer_1597408201_cb00fdf80a$19 implements Runnable {
	
	 Audioplayer_1597408201_cb00fdf80a$19(Audioplayer_1597408201_cb00fdf80a audioplayer) {
               this.audioplayer = audioplayer;
           }
	
	@Override
	public final void run() {
               audioplayer.removeDialog(3);
               Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();

	}

	private final Audioplayer_1597408201_cb00fdf80a audioplayer;
}
