/*
 * Tests the ship design screen, opened by game menu choice 3 and FIRE. Arrow keys move between
 * fields and step their values. The tests check that cost, balance, price and speed follow each
 * edit, that only researched part types are offered, and that a design whose balance goes below
 * zero is refused as a build task.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DesignTest extends GameTest {
  Ship editFirstDesign() {
    this.newGame();
    this.game.chooseGameMenu(3);
    this.press(Canvas.FIRE);
    assertEquals(Game.DESIGN, this.game.screen);
    return this.game.design;
  }

  @Test
  public void anEditChangesCostBalanceAndStats() {
    Ship ship = this.editFirstDesign();
    int cost = ship.getCost();
    int speed = ship.getSpeed();
    this.press(Canvas.DOWN);
    // One RIGHT on the second row leaves field 12 at 2 and adds engines[0].value to the cost,
    // while the balance stays at hulls[0].value minus the cost.
    this.press(Canvas.RIGHT);
    assertEquals(2, ship.getField(12));
    assertEquals(cost + this.game.engines[0].value, ship.getCost());
    assertEquals(this.game.hulls[0].value - ship.getCost(), ship.getBalance());
    assertTrue(ship.getSpeed() > speed);
    int price = ship.getPrice(0);
    this.press(Canvas.DOWN);
    this.press(Canvas.DOWN);
    this.press(Canvas.RIGHT);
    assertEquals(price + this.game.shields[0].index, ship.getPrice(0));
    this.key(Canvas.KEY_POUND);
    this.press(Canvas.UP);
    this.press(Canvas.FIRE);
    assertEquals("ТКАУТ", ship.name);
  }

  @Test
  public void onlyResearchedTypesAreOffered() {
    Ship ship = this.editFirstDesign();
    this.press(Canvas.DOWN);
    this.press(Canvas.DOWN);
    this.press(Canvas.RIGHT);
    assertEquals(0, ship.getField(20));
    // Once flag 4 is set, two RIGHT presses leave field 20 at 1. With part 5 selected, flag 7 does
    // the same for field 24.
    this.game.homeColony.setFlag(4);
    this.press(Canvas.RIGHT);
    this.press(Canvas.RIGHT);
    assertEquals(1, ship.getField(20));
    this.game.part = 5;
    this.press(Canvas.RIGHT);
    assertEquals(0, ship.getField(24));
    this.game.homeColony.setFlag(7);
    this.press(Canvas.RIGHT);
    assertEquals(1, ship.getField(24));
  }

  @Test
  public void anUnbuildableDesignIsRefusedAsATask() {
    Ship ship = this.editFirstDesign();
    this.game.part = 3;
    // RIGHT is pressed until the balance turns negative, which makes the design unbuildable.
    while(ship.getBalance() >= 0) {
      this.press(Canvas.RIGHT);
    }
    int[] tasks = this.game.tasks(this.game.slots[0]);
    assertEquals(4096, tasks[tasks.length - 4]);
  }
}
