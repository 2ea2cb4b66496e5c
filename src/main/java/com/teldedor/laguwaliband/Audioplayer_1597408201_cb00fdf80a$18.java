package com.teldedor.laguwaliband;

/**
 * Shows track info with only the title and URL, leaving the other fields empty.
 */
final class Audioplayer_1597408201_cb00fdf80a$18 implements Runnable {
               private final AudioItem item;
               
               Audioplayer_1597408201_cb00fdf80a$18(Audioplayer_1597408201_cb00fdf80a audioplayer, AudioItem item) {
                  
                   this.audioplayer = audioplayer;
                   this.item = item;
               }

               @Override
               public final void run() {

            	   // Unlike $17, this runs access$5500 before filling the fields rather than after
            	   // setting showingTrackInfo.
            	   audioplayer.removeDialog(3);
            	   Audioplayer_1597408201_cb00fdf80a.access$5300(audioplayer);
            	   Audioplayer_1597408201_cb00fdf80a.access$5500(audioplayer);
                   audioplayer.trackInfoTitle = item.title;
                   audioplayer.trackInfoArtist = "";
                   audioplayer.trackInfoAlbum = "";
                   audioplayer.trackInfoGenre = "";
                   audioplayer.trackInfoBitrate = "";
                   audioplayer.trackInfoUrl = item.path;
                   Audioplayer_1597408201_cb00fdf80a.access$5100(audioplayer);
                   audioplayer.showingTrackInfo = true;
                   audioplayer.showDialog(2);     

               }

               private final Audioplayer_1597408201_cb00fdf80a audioplayer;
           }
