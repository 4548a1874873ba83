/*
 * Tests how units move and what follows over turn ends. A colonist sent through the target list
 * settles a free star. A warship takes an undefended rival star, and both sides get a message.
 * Debt and low morale each remove a unit. Other empires give their idle units targets, a colonist
 * toward an unoccupied star.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FleetTest extends GameTest {
  @Test
  public void aColonistSentToAFreeStarExploresAndSettlesIt() {
    this.newGame();
    Unit colonist = this.unit(0, 5, 1, 1);
    // FIRE on the map with the new unit opens the target list, window mode 9. Selection 4 there
    // picks slots[4].
    this.press(Canvas.FIRE);
    assertEquals(Game.TARGETS, this.game.screen);
    assertEquals(9, this.game.window.mode);
    Slot free = this.game.slots[4];
    this.game.window.selection = 4;
    this.press(Canvas.FIRE);
    assertEquals(free.getCol(), colonist.getTargetX());
    // The loop stops as soon as the colonist leaves the unit list. It is capped at ten turns, so a
    // unit that never arrives fails the assertion instead of looping forever.
    for(int turn = 0; turn < 10 && this.game.units.contains(colonist); ++turn) {
      this.game.endTurn();
    }
    assertFalse(this.game.units.contains(colonist));
    assertEquals(0, free.occupant.id);
    assertTrue(free.hasFlag(0));
    Colony home = this.game.homeColony;
    assertEquals(7, home.messageType(0));
    assertEquals(free, this.game.findSlot(((Option)home.messages.elementAt(0)).limit));
  }

  @Test
  public void aWarshipTakesAnUndefendedStar() {
    this.newGame();
    Slot rival = this.game.slots[1];
    this.unit(0, 0, rival.getCol(), rival.getRow());
    this.game.endTurn();
    assertEquals(0, rival.occupant.id);
    assertEquals(9, this.game.homeColony.messageType(this.game.homeColony.messageCount() - 1));
    assertEquals(10, this.game.empires[1].messageType(this.game.empires[1].messageCount() - 1));
  }

  @Test
  public void debtSellsTheDearestUnitAndLowMoraleLosesOne() {
    this.newGame();
    Unit scout = this.unit(0, 0, 1, 1);
    this.unit(0, 1, 1, 1);
    // At -20 money the turn end sells the dearer unit, the dreadnought, with message type 31, and
    // keeps the scout. On the next turn, morale 100 loses the scout with message type 30.
    this.game.homeColony.money = -20;
    this.game.endTurn();
    assertEquals(31, this.game.homeColony.messageType(0));
    assertTrue(this.game.homeColony.describeMessage(0).indexOf("ДРЕДНОУТ") > 0);
    assertTrue(this.game.units.contains(scout));
    this.game.homeColony.money = 100;
    this.game.slots[0].occupant.morale = 100;
    this.game.endTurn();
    assertEquals(30, this.game.homeColony.messageType(this.game.homeColony.messageCount() - 1));
    assertFalse(this.game.units.contains(scout));
  }

  @Test
  public void otherEmpiresSendTheirIdleUnitsOut() {
    this.newGame();
    Slot rival = this.game.slots[2];
    Unit warship = this.unit(2, 0, rival.getCol(), rival.getRow());
    Unit colonist = this.unit(2, 5, rival.getCol(), rival.getRow());
    this.game.endTurn();
    assertTrue(warship.hasMoved() || warship.getX() != rival.getCol() || warship.getY() != rival.getRow());
    assertEquals(null, this.game.getSlot(colonist.getTargetX(), colonist.getTargetY()).occupant);
  }
}
