package com.teldedor.laguwaliband;

final class AudioplayerActivity$16 implements AudioLookup.Callback {
  final AudioplayerActivity owner;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioLookupResult result)
  {
    AudioplayerActivity.access$3300(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 store the message; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.owner.errorMessage = message;
    }
  }
}
