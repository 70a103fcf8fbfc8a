package jp.obtarel.lib.voicerecorde;

public final class R {
  private R() {
  }
}
