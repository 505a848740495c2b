/*
 * Enumerates the selectable players, each with an int code that PlayerUtil uses as the activity
 * request code, and a display name from toString() used in error messages.
 */
package tv.iptv.stream.player;

public enum PlayerType {
    exoplayer(0), mxplayer(1), vlc(2);
    private final int code;

    PlayerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        switch (this) {
            case exoplayer:
                return "ExoPlayer";
            case mxplayer:
                return "MX Player";
            case vlc:
                return "VLC Media Player";
            default:
                return null;
        }
    }
}
