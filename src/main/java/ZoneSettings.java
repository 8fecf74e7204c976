/**
 * Sets the current zone; GameView's constructor uses it for its side effect only.
 */
public final class ZoneSettings {
    public ZoneSettings(int zone) {
        GameView.zone = zone;
    }
}
