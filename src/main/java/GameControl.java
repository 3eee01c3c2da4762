public final class GameControl {
    public static void setScreen(int inputs) {   
        GameCanvas.playSound(inputs);
    }
    
    public static void restart() {
        GameCanvas.stopSound();
    }
    
    public static void handleAction(int eventID) {
        if (eventID==0) {
            GameCanvas.toggleSound();
        } else if (eventID==1) {
            GameCanvas.toggleVibrate();
        }
    }
}
