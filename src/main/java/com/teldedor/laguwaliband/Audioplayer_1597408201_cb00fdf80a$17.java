package com.teldedor.laguwaliband;

final class Audioplayer_1597408201_cb00fdf80a$17 implements TrackInfoListener {
                private final AudioItem item;
               
               Audioplayer_1597408201_cb00fdf80a$17(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {
                   this.audioplayer = audioplayer;
                   this.item = item;
               }

               @Override
               public final void onTrackInfo(TrackInfo p) {

	               audioplayer.removeDialog(3);
	               Audioplayer_1597408201_cb00fdf80a.access$5300(audioplayer);
	               
                       audioplayer.trackInfoTitle = item.title;
                       // Fall back to empty strings when no info was returned.
                       if (p != null) {
                               audioplayer.trackInfoArtist = p.artist;
                               audioplayer.trackInfoAlbum = p.album;
                               audioplayer.trackInfoGenre = p.genre;
                       } else {
                               audioplayer.trackInfoArtist = "";
                               audioplayer.trackInfoAlbum = "";
                               audioplayer.trackInfoGenre = "";
                       }
                       audioplayer.trackInfoBitrate = "";
                       audioplayer.trackInfoUrl = item.path;
                       Audioplayer_1597408201_cb00fdf80a.access$5100(audioplayer);
                       audioplayer.showingTrackInfo = true;
                       Audioplayer_1597408201_cb00fdf80a.access$5500(audioplayer);
                       // The info dialog is shown only after showingTrackInfo is set and every
                       // field is filled in.
                       audioplayer.showDialog(2);      
                       
                       
               }

	private final Audioplayer_1597408201_cb00fdf80a audioplayer;
}
