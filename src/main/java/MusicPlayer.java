/*
 * Plays looping MIDI tracks on a background thread. Callers only set request flags through
 * queueTrack and requestRelease, and run polls them every 100 ms, so the Player is driven from the
 * polling thread alone. A release request is handled before a track request in the same poll, and
 * ending the loop releases the player on exit.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MusicPlayer extends Thread {
  public Player player = null;
  public int currentTrack;
  public boolean running = true;
  public boolean trackPending = false;
  public boolean stopPending;
  public int pendingTrack;

  /**
   * Runs this object's run method on a new wrapping thread instead of starting this Thread itself.
   */
  public void start() {
    this.running = true;
    (new Thread(this)).start();
  }

  public void stopThread() {
    this.running = false;
  }

  public void run() {
    while(this.running) {
      if(this.stopPending) {
        this.stopPending = false;
        this.releasePlayer();
      }

      if(this.trackPending) {
        this.trackPending = false;
        this.startTrack(this.pendingTrack);
      }

      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        ;
      }
    }

    this.releasePlayer();
  }

  public void queueTrack(int track) {
    this.pendingTrack = track;
    this.trackPending = true;
  }

  public void requestRelease() {
    this.stopPending = true;
  }

  public MusicPlayer() {
    this.running = true;
    this.currentTrack = 0;
  }

  private void startTrack(int track) {
    // With music off the request is dropped and any current player keeps playing.
    if(!stars.musicEnabled) {
      return;
    } else {
      String path = "";

      try {
        this.releasePlayer();
        switch(track) {
        case 1:
          path = "/main.mid";
          break;
        case 2:
          path = "/battle.mid";
        }

        this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
        this.player.realize();
        this.player.prefetch();
        // loop forever
        this.player.setLoopCount(-1);
        this.player.start();
        this.currentTrack = track;
      } catch (Exception e) {
        ;
      }
    }
  }

  private void releasePlayer() {
    if(this.player != null) {
      try {
        if(this.player.getState() == Player.STARTED) {
          this.player.stop();
        }

        this.player.deallocate();
        this.player.close();
        this.player = null;
        // currentTrack returns to 0 only when the release finished without a MediaException.
        this.currentTrack = 0;
      } catch (MediaException e) {
        ;
      }

    }
  }
}
