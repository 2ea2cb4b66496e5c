package com.teldedor.laguwaliband;

final class AudioplayerActivity$17 implements TrackInfoListener {
  final AudioplayerActivity owner;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Closes the progress dialog (id 3) before showing the info dialog (id 2), so both are never
    // shown at once.
    this.owner.removeDialog(3);
    AudioplayerActivity.access$5300(this.owner);
    // The title always comes from the item; empty strings stand in for the other tag fields when
    // no info arrived.
    this.owner.infoTitle = this.item.title;
    if (info != null)
    {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoYear = info.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    AudioplayerActivity.access$5100(this.owner);
    // Set before showDialog so that code run while building the dialog sees the info as shown.
    this.owner.showingInfo = true;
    AudioplayerActivity.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
