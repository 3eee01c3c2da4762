/**
 * Forwards sound playback, stopping and setting toggles to GameCanvas; setting 0 toggles sound, 1
 * toggles vibrate, and any other value is ignored.
 */
public final class GameControl {
    public static void playSound(int sound) {   
        GameCanvas.playSound(sound);
    }
    
    public static void stopSound() {
        GameCanvas.stopSound();
    }
    
    public static void toggleSetting(int setting) {
        if (setting==0) {
            GameCanvas.toggleSound();
        } else if (setting==1) {
            GameCanvas.toggleVibrate();
        }
    }
}
