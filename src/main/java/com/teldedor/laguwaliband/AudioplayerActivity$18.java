package com.teldedor.laguwaliband;

final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity owner;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback when no track info is available: it fills the same fields as the listener, with
    // only the item's title and path.
    this.owner.removeDialog(3);
    AudioplayerActivity.access$5300(this.owner);
    AudioplayerActivity.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    AudioplayerActivity.access$5100(this.owner);
    this.owner.showingInfo = true;
    this.owner.showDialog(2);
  }
}
