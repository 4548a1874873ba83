/*
 * Tests saving through game menu choice 6 and loading through the second main menu entry after a
 * restart. Money, flags, a design's name and shield, a renamed star, a planet's building and
 * level, a unit with its target, and the turn all come back unchanged. A damaged record is
 * refused, and the empires stay null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameTest {
  void saveAndRestart() {
    this.key(Canvas.KEY_NUM0);
    this.game.window.selection = 6;
    this.press(Canvas.FIRE);
    assertEquals("ИГРА СОХРАНЕНА", this.game.notice);
    this.restart();
    assertEquals("ПРОДОЛЖИТЬ", this.game.window.items[1]);
    // DOWN moves to the continue entry; each caller then presses FIRE to load.
    this.press(Canvas.DOWN);
  }

  @Test
  public void continuingGivesBackTheSavedGame() {
    this.newGame();
    Colony colony = this.game.homeColony;
    colony.money = 77;
    colony.setFlag(5);
    colony.designs[2].name = "ЯСТРЕБ";
    colony.designs[2].addShield();
    this.game.slots[3].setName("НОВА");
    this.game.slots[0].occupant.setFlag(4);
    this.game.slots[0].occupant.raiseLevel();
    // A unit of design 2 is expected to come back carrying that design's saved name.
    Unit unit = this.unit(0, 2, 1, 1);
    unit.setTarget(5, 6);
    int turn = this.game.turn;
    this.saveAndRestart();
    this.press(Canvas.FIRE);
    assertEquals(Game.MAP, this.game.screen);
    colony = this.game.homeColony;
    assertEquals("АБ", colony.title);
    assertEquals(77, colony.money);
    assertTrue(colony.hasFlag(5));
    assertEquals("ЯСТРЕБ", colony.designs[2].name);
    assertEquals(4, colony.designs[2].getField(0));
    assertEquals("НОВА", this.game.slots[3].getName());
    assertEquals(3, this.game.slots[3].occupant.id);
    assertTrue(this.game.slots[0].occupant.hasFlag(4));
    assertEquals(2, this.game.slots[0].occupant.getSecondStat());
    unit = (Unit)this.game.units.elementAt(0);
    assertEquals(1, unit.getX());
    assertEquals(6, unit.getTargetY());
    assertEquals(2, unit.getDesign());
    assertEquals("ЯСТРЕБ", unit.getName());
    assertEquals(turn, this.game.turn);
  }

  @Test
  public void aDamagedSaveIsRefused() throws Exception {
    this.newGame();
    this.saveAndRestart();
    RecordStore store = RecordStore.openRecordStore("stars", false);
    // Record 5 is overwritten with six bytes. Loading then fails with the read error notice and
    // stays in the menu.
    store.setRecord(5, new byte[] { 0, 0, 0, 1, 0, 0 }, 0, 6);
    store.closeRecordStore();
    this.press(Canvas.FIRE);
    assertEquals("ОШИБКА ЧТЕНИЯ", this.game.notice);
    assertEquals(Game.MENU, this.game.screen);
    assertEquals(null, this.game.empires);
  }
}
