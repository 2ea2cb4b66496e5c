package com.teldedor.laguwaliband;

final class Audioplayer_1597408201_cb00fdf80a$16 implements AudioLookup.Callback {
       private final AudioItem item;
       
       Audioplayer_1597408201_cb00fdf80a$16(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {

               this.audioplayer = audioplayer;
               this.item = item;
       }



	// STATUS RESPONSE
	@Override
	public final void onResult(AudioLookupResult result) {
		Audioplayer_1597408201_cb00fdf80a.access$3300(audioplayer, item, result);
	}

	// REJECT RESPONSE
	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message; other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audioplayer.rejectMessage = message;
		}
	}

	private final Audioplayer_1597408201_cb00fdf80a audioplayer;
}
