/*
 * Tests the start. After load the tables and images are ready and the main menu shows. A typed
 * title with the second empire type starts the game with four empires on their home cells, and an
 * empty title is refused. The second menu entry toggles music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTest {
  @Test
  public void startsLoadedWithTheMainMenu() {
    assertEquals(100, this.game.loadProgress);
    assertEquals(31, this.game.techs.length);
    assertNotNull(this.game.planetImages[5]);
    assertEquals(Game.MENU, this.game.screen);
    assertEquals("НОВАЯ ИГРА", this.game.window.items[0]);
  }

  @Test
  public void typedTitleStartsTheGameAndAnEmptyOneIsRefused() {
    this.press(Canvas.FIRE);
    // FIRE with no title typed is refused with a prompt, and the screen stays on NAME.
    this.press(Canvas.FIRE);
    assertEquals(Game.NAME, this.game.screen);
    assertEquals("ВВЕДИТЕ ИМЯ", this.game.notice);
    this.press(Canvas.UP);
    this.press(Canvas.RIGHT);
    this.press(Canvas.UP);
    this.press(Canvas.UP);
    this.press(Canvas.FIRE);
    assertEquals(Game.KIND, this.game.screen);
    this.press(Canvas.DOWN);
    this.press(Canvas.FIRE);
    assertEquals(Game.MAP, this.game.screen);
    assertEquals("АБ", this.game.homeColony.title);
    assertEquals(1, this.game.homeColony.type);
    for(int index = 0; index < 4; ++index) {
      // homeCells holds column and row pairs, so empire index sits at entries 2*index and
      // 2*index+1.
      assertEquals(index, this.game.getSlot(Game.homeCells[2 * index], Game.homeCells[2 * index + 1]).occupant.id);
    }
  }

  @Test
  public void musicSwitchesOffAndOn() {
    this.press(Canvas.DOWN);
    this.press(Canvas.FIRE);
    assertTrue(!stars.musicEnabled);
    this.press(Canvas.FIRE);
    assertTrue(stars.musicEnabled);
  }
}
