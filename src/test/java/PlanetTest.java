/*
 * Tests the home star's planet screen, opened by FIRE on the map after a new game. Digit keys
 * shift workers between stats and set tax, industry sold, auto buy and the governor. LEFT and
 * RIGHT step the build task held in status, and FIRE buys it. A last test renames a star from the
 * star list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlanetTest extends GameTest {
  Character openHomePlanet() {
    this.newGame();
    this.press(Canvas.FIRE);
    assertEquals(Game.PLANET, this.game.screen);
    return this.game.planet.occupant;
  }

  @Test
  public void workersShiftAndTasksStep() {
    Character home = this.openHomePlanet();
    // Keys 1, 3 and 2 each shift one worker. The counts asserted after each press show where that
    // worker went.
    this.key(Canvas.KEY_NUM1);
    assertEquals(2, home.getSecondStat());
    assertEquals(0, home.getThirdStat());
    this.key(Canvas.KEY_NUM3);
    assertEquals(1, home.getSecondStat());
    assertEquals(2, home.getFourthStat());
    this.key(Canvas.KEY_NUM2);
    assertEquals(1, home.getThirdStat());
    this.press(Canvas.RIGHT);
    assertEquals(767, home.status);
    this.press(Canvas.LEFT);
    this.press(Canvas.LEFT);
    assertEquals(255, home.status);
    this.press(Canvas.LEFT);
    assertEquals(23, home.status);
  }

  @Test
  public void aPurchaseIsPaidAndOneBeyondTheMoneyRefused() {
    Character home = this.openHomePlanet();
    // Status 0 selects the first building, techs[0]. With 10 money the purchase is refused and
    // nothing is paid.
    home.status = 0;
    this.game.homeColony.money = 10;
    this.press(Canvas.FIRE);
    assertEquals("НЕ ХВАТАЕТ ДЕНЕГ", this.game.notice);
    assertEquals(10, this.game.homeColony.money);
    this.game.homeColony.money = 100;
    int production = this.game.planet.getIndustry(this.game.homeColony);
    this.press(Canvas.FIRE);
    // A purchase costs four times the building's price and puts that price into production. The
    // turn end then completes the building, and production falls back to the planet's industry.
    assertEquals(100 - 4 * this.game.techs[0].price, this.game.homeColony.money);
    assertEquals(this.game.techs[0].price, home.production);
    this.game.endTurn();
    assertTrue(home.hasFlag(0));
    assertEquals(production, home.production);
  }

  @Test
  public void theTaxAndTheIndustrySoldMoveInStepsOfTenWithinTheirLimits() {
    this.openHomePlanet();
    Colony colony = this.game.homeColony;
    // Five presses of key 6 raise the tax by 10 each, to 50. The gain above the starting 100 is
    // then compared with a restart at tax 0 and stage 90.
    for(int index = 0; index < 5; ++index) {
      this.key(Canvas.KEY_NUM6);
    }
    assertEquals(50, colony.tax);
    this.game.endTurn();
    int taxed = colony.money - 100;
    this.restart();
    this.openHomePlanet();
    colony = this.game.homeColony;
    this.key(Canvas.KEY_NUM4);
    this.key(Canvas.KEY_NUM4);
    assertEquals(0, colony.tax);
    this.key(Canvas.KEY_NUM5);
    assertEquals(0, colony.stage);
    // Key 8 raises stage by 10, and eleven presses show it stops at 100. Key 5 then lowers it to
    // 90.
    for(int index = 0; index < 11; ++index) {
      this.key(Canvas.KEY_NUM8);
    }
    assertEquals(100, colony.stage);
    this.key(Canvas.KEY_NUM5);
    assertEquals(90, colony.stage);
    this.game.endTurn();
    assertTrue(taxed > colony.money - 100);
  }

  @Test
  public void autoBuyAndTheGovernor() {
    Character home = this.openHomePlanet();
    this.key(Canvas.KEY_NUM7);
    assertTrue(home.autoBuy);
    home.status = 4095;
    home.production = 90;
    // With autoBuy on, nothing is bought while production is 90. With production 0, the first
    // design's ship is bought at four times its price.
    this.game.planet.tryAutoUpgrade(this.game.homeColony);
    assertEquals(100, this.game.homeColony.money);
    assertEquals(90, home.production);
    home.production = 0;
    this.game.planet.tryAutoUpgrade(this.game.homeColony);
    assertEquals(this.game.homeColony.designs[0].getPrice(0), home.production);
    assertEquals(100 - 4 * home.production, this.game.homeColony.money);
    this.key(Canvas.KEY_NUM9);
    assertTrue(home.status != 511);
  }

  @Test
  public void aStarIsRenamedFromTheStarList() {
    this.newGame();
    this.key(Canvas.KEY_NUM0);
    this.press(Canvas.DOWN);
    this.press(Canvas.FIRE);
    assertEquals(Game.STARS, this.game.screen);
    this.key(Canvas.KEY_POUND);
    assertEquals(10, this.game.window.mode);
    this.key(Canvas.KEY_NUM1);
    this.press(Canvas.RIGHT);
    this.press(Canvas.RIGHT);
    this.press(Canvas.RIGHT);
    this.press(Canvas.UP);
    this.press(Canvas.FIRE);
    assertEquals("СОЛА", this.game.slots[0].getName());
    this.game.homeColony.addMessage(7, this.game.slots[0].dims, "");
    assertTrue(this.game.homeColony.describeMessage(0).endsWith("СОЛА"));
    this.press(Canvas.FIRE);
    assertEquals(Game.PLANET, this.game.screen);
  }
}
