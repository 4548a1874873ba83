/*
 * Tests combat during a turn end. Units of two empires placed on one cell fight, and the loser is
 * removed. The tests check the winner's experience and fatigue, the war flags of both sides, the
 * order in which a shooter picks its target, and that a colonist does not fire. Units are placed
 * through the unit helper of GameTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTest {
  @Test
  public void theWeakerUnitIsDestroyedAndTheWinnerGainsExperienceAndFatigue() {
    this.newGame();
    // Owner 0 gets design 1 and owner 1 gets design 0, both on cell 3,5, so ending the turn sets
    // them against each other.
    Unit dreadnought = this.unit(0, 1, 3, 5);
    Unit scout = this.unit(1, 0, 3, 5);
    this.game.endTurn();
    assertFalse(this.game.units.contains(scout));
    assertTrue(this.game.units.contains(dreadnought));
    assertEquals(1, dreadnought.experience);
    assertEquals(10, dreadnought.fatigue);
    assertTrue(this.game.homeColony.atWar && this.game.empires[1].atWar);
  }

  @Test
  public void targetingPicksTheFewestHitsLeftThenTheNearestThreat() {
    this.newGame();
    this.unit(1, 0, 3, 5);
    this.unit(1, 0, 3, 5);
    this.unit(0, 4, 3, 5);
    this.unit(0, 4, 3, 5);
    this.unit(1, 1, 3, 5);
    Unit far = (Unit)this.game.units.elementAt(0);
    this.game.setupBattle(far.packedPos);
    Combatant shooter = (Combatant)this.game.sides[1].elementAt(1);
    shooter.posX = 8;
    assertEquals(this.game.sides[0].elementAt(1), this.game.pickTarget(shooter, this.game.sides[0]));
    ((Combatant)this.game.sides[0].elementAt(0)).takeDamage(5);
    assertEquals(this.game.sides[0].elementAt(0), this.game.pickTarget(shooter, this.game.sides[0]));
  }

  @Test
  public void aColonistDoesNotFire() {
    this.newGame();
    Unit scout = this.unit(1, 0, 3, 5);
    Unit colonist = this.unit(0, 5, 3, 5);
    this.game.endTurn();
    assertFalse(this.game.units.contains(colonist));
    assertEquals(0, scout.fatigue);
  }
}
