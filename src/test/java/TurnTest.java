/*
 * Tests the turn end. A task that reaches its price becomes a building, with news. Another
 * empire's governor picks a task and splits its workers while the human star keeps its order. Type
 * 2 keeps three quarters of its gain. News scrolls and closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TurnTest extends GameTest {
  @Test
  public void aTaskThatReachesItsPriceBecomesABuilding() {
    this.newGame();
    Character home = this.game.slots[0].occupant;
    home.status = 0;
    // With production one short of the price, game menu choice 0 completes the building and moves
    // status on to 511.
    home.production = this.game.techs[0].price - 1;
    this.game.chooseGameMenu(0);
    assertTrue(home.hasFlag(0));
    assertEquals(511, home.status);
    assertEquals(Game.NEWS, this.game.screen);
    assertEquals(6, this.game.homeColony.messageType(0));
    assertTrue(this.game.homeColony.describeMessage(0).endsWith("ФЕРМЫ"));
    // Status 767 with production 99 leads the next turn to a message naming the colonist ship.
    home.status = 767;
    home.production = 99;
    this.game.endTurn();
    assertTrue(this.game.homeColony.describeMessage(0).endsWith("КОРАБЛЯ КОЛОНИСТ"));
  }

  @Test
  public void anotherEmpiresGovernorPicksATaskAndTheHumansStarKeepsItsOrder() {
    this.newGame();
    this.game.empires[1].type = 0;
    this.game.endTurn();
    Character rival = this.game.slots[1].occupant;
    assertTrue(rival.status != 511);
    // The governor keeps the worker total, so the first stat equals the sum of the other three.
    assertEquals(rival.getFirstStat(), rival.getSecondStat() + rival.getThirdStat() + rival.getFourthStat());
    assertEquals(511, this.game.slots[0].occupant.status);
    assertEquals(this.game.empires[1], this.game.findColony(rival.id));
    assertEquals(this.game.homeColony, this.game.player);
  }

  @Test
  public void aTypeWithAMoneyMalusGainsThreeQuartersOfWhatItsStarsGive() {
    this.newGame();
    this.game.endTurn();
    int gain = this.game.homeColony.money - 100;
    this.restart();
    this.newGame();
    this.game.homeColony.type = 2;
    this.game.endTurn();
    assertTrue(gain > 0);
    // For example, a gain of 40 leaves type 2 at 100 + 40 - 10, which is 130.
    assertEquals(100 + gain - gain / 4, this.game.homeColony.money);
  }

  @Test
  public void newsScrollsAndCloses() {
    this.newGame();
    // Message type 2 at the home star's dims reads as a population drop. With two messages, DOWN
    // scrolls to 1.
    this.game.homeColony.addMessage(22, 0, "");
    this.game.homeColony.addMessage(2, this.game.slots[0].dims, "");
    assertTrue(this.game.homeColony.describeMessage(1).startsWith("УМЕНЬШИЛОСЬ НАСЕЛЕНИЕ"));
    this.game.chooseGameMenu(4);
    this.press(Canvas.DOWN);
    assertEquals(1, this.game.scroll);
    this.press(Canvas.FIRE);
    assertEquals(Game.MAP, this.game.screen);
  }
}
