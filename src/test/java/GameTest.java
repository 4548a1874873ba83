/*
 * Base class for every game test. Before each test it builds MicroEmulator's headless device once
 * per run, with in-memory record stores. It then deletes the saved game and makes a fresh Game
 * that loads its resources and opens the main menu. Helpers send actions or raw keys, type in a
 * new game, and place units for any empire directly.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device as its headless start does, then a loaded Game with a new game
 * typed in through its keys.
 */
public abstract class GameTest {
  /**
   * Static, so the emulator built by the first test is shared by all later tests, which skip the
   * setup.
   */
  static Common emulator;
  Game game;

  @Before
  public void startGame() {
    if(emulator == null) {
      EmulatorContext context = new EmulatorContext() {
        DisplayComponent component = new NoUiDisplayComponent();
        InputMethod input = new J2SEInputMethod();
        DeviceDisplay display = new J2SEDeviceDisplay(this);
        FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return this.component;
        }

        public InputMethod getDeviceInputMethod() {
          return this.input;
        }

        public DeviceDisplay getDeviceDisplay() {
          return this.display;
        }

        public FontManager getDeviceFontManager() {
          return this.fonts;
        }

        public InputStream getResourceAsStream(String name) {
          return Game.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          return false;
        }
      };
      emulator = new Common(context);
      List params = new ArrayList();
      params.add("--rms");
      params.add("memory");
      emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // the device finds resources beside the running MIDlet
      MIDletBridge.setCurrentMIDlet(new stars());
    }

    try {
      // The store "stars" holds the save. Deleting it starts each test with no saved game, and the
      // exception thrown when the store does not exist yet is ignored.
      RecordStore.deleteRecordStore("stars");
    } catch (RecordStoreException e) {
    }

    this.restart();
  }

  void restart() {
    // The Game gets no MIDlet and is driven directly by the test. Load runs in the test's own
    // thread before the menu opens.
    this.game = new Game(null);
    this.game.load();
    this.game.openMainMenu();
  }

  void press(int action) {
    // Maps a game action such as FIRE or UP to the device's key code. The key helper below sends
    // raw codes such as digits.
    this.game.keyPressed(this.game.getKeyCode(action));
  }

  void key(int key) {
    this.game.keyPressed(key);
  }

  // НОВАЯ ИГРА, a title typed letter by letter, the first empire type
  void newGame() {
    this.press(Canvas.FIRE);
    this.press(Canvas.UP);
    this.press(Canvas.RIGHT);
    this.press(Canvas.UP);
    this.press(Canvas.UP);
    this.press(Canvas.FIRE);
    this.press(Canvas.FIRE);
  }

  /**
   * Design 5 places colonists through settleColonists; any other design goes through annexSector
   * with false. The unit is then taken as the last element of the unit list.
   */
  Unit unit(int owner, int design, int col, int row) {
    Colony colony = this.game.empires[owner];
    if(design == 5) {
      this.game.settleColonists(colony, col, row);
    } else {
      this.game.annexSector(colony, design, col, row, false);
    }

    return (Unit)this.game.units.lastElement();
  }
}
