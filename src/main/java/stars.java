import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one Game on the first start, shows it and starts its thread.
 */
public class stars extends MIDlet {
  public static boolean musicEnabled = true;
  public Game game = null;

  public void startApp() {
    // Only the first start makes the Game; a start after pauseApp keeps the same one and its
    // thread.
    if(this.game == null) {
      this.game = new Game(this);
      Display.getDisplay(this).setCurrent(this.game);
      (new Thread(this.game)).start();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if(this.game != null && this.game.music != null) {
      this.game.music.stopThread();
    }
  }
}
