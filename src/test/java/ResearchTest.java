/*
 * Tests the research screen, game menu choice 2 under key 0. Arrow keys choose among five tracks
 * and shift weights, whose sum the tests check stays 100. Key 5 opens the project list. Turn ends
 * advance the weighted track, finish projects with news, and end the game with scores. The last
 * test checks the loss when no star and no unit remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ResearchTest extends GameTest {
  Colony openResearch() {
    this.newGame();
    this.key(Canvas.KEY_NUM0);
    this.game.window.selection = 2;
    this.press(Canvas.FIRE);
    assertEquals(Game.RESEARCH, this.game.screen);
    return this.game.homeColony;
  }

  int weightSum(Colony colony) {
    int sum = 0;
    for(int index = 0; index < 5; ++index) {
      sum += colony.weights[index];
    }
    return sum;
  }

  @Test
  public void weightKeysKeepTheSumAndChooseTheTrackThatAdvances() {
    Colony colony = this.openResearch();
    // LEFT takes weight from track 0, leaving it at 4 while the sum stays 100. FIRE on track 2
    // gives it all 100.
    this.press(Canvas.LEFT);
    assertEquals(4, colony.weights[0]);
    assertEquals(100, this.weightSum(colony));
    this.press(Canvas.DOWN);
    this.press(Canvas.RIGHT);
    assertEquals(100, this.weightSum(colony));
    this.press(Canvas.DOWN);
    this.press(Canvas.FIRE);
    assertEquals(100, colony.weights[2]);
    // After key 3 the step is 60. The turn end then advances only track 2, which holds all the
    // weight.
    this.key(Canvas.KEY_NUM3);
    assertEquals(60, colony.step);
    this.game.endTurn();
    assertTrue(colony.progress[2] > 0);
    assertEquals(0, colony.progress[0] + colony.progress[1] + colony.progress[3] + colony.progress[4]);
  }

  @Test
  public void theProjectListOffersOnlyProjectsWhoseLevelsAreReached() {
    Colony colony = this.openResearch();
    colony.setBit(3);
    this.key(Canvas.KEY_NUM5);
    assertEquals(Game.PROJECTS, this.game.screen);
    assertEquals(258, this.game.projectIds[0]);
    boolean offered = false;
    // Every entry after the first must have its levels met and must not be done yet, and project 8
    // must not be offered.
    for(int index = 1; index < this.game.projectIds.length; ++index) {
      int project = this.game.projectIds[index];
      assertTrue(colony.meetsRequirements(this.game.majorEvents[project]));
      assertFalse(colony.hasFlag(project));
      offered |= project == 8;
    }
    assertFalse(offered);
    this.press(Canvas.DOWN);
    this.press(Canvas.FIRE);
    assertEquals(this.game.projectIds[1], colony.pendingEvent);
    assertEquals(Game.RESEARCH, this.game.screen);
  }

  @Test
  public void backFromTheProjectListTheKeysMoveTheTrack() {
    this.openResearch();
    this.key(Canvas.KEY_NUM5);
    this.key(Canvas.KEY_STAR);
    assertEquals(Game.RESEARCH, this.game.screen);
    assertEquals(null, this.game.window);
    this.press(Canvas.DOWN);
    assertEquals(1, this.game.track);
  }

  @Test
  public void researchFinishesTheProjectAndAfterTheNewsTheNextOneIsChosen() {
    this.newGame();
    Colony colony = this.game.homeColony;
    // eventTimer at project 2's cost lets the next turn end finish it and open the news. FIRE on
    // the news leads to the project list, where FIRE chooses the first project.
    colony.eventTimer = this.game.majorEvents[2].cost;
    this.game.endTurn();
    assertTrue(colony.hasFlag(2));
    assertEquals(0, colony.pendingEvent);
    assertEquals(20, colony.messageType(0));
    assertTrue(colony.describeMessage(0).endsWith("ИНДУСТРИЯ"));
    assertEquals(Game.NEWS, this.game.screen);
    this.press(Canvas.FIRE);
    assertEquals(Game.PROJECTS, this.game.screen);
    assertFalse(colony.dirty);
    this.press(Canvas.FIRE);
    assertEquals(this.game.projectIds[0], colony.pendingEvent);
  }

  @Test
  public void finishingTheFinalProjectEndsTheGameWithTheScores() {
    Colony colony = this.openResearch();
    for(int index = 0; index < 5; ++index) {
      // All five levels at 4 make the last project reachable, and choosing it sets finished.
      // eventTimer 800 then lets the turn end finish it and show the scores, with this colony as
      // winner.
      colony.levels[index] = 4;
    }
    this.key(Canvas.KEY_NUM5);
    this.game.window.selection = this.game.projectIds.length - 1;
    this.press(Canvas.FIRE);
    assertTrue(colony.finished);
    colony.eventTimer = 800;
    this.game.endTurn();
    assertTrue(this.game.gameOver);
    assertEquals(colony, this.game.winner);
    assertEquals(Game.SCORE, this.game.screen);
    this.press(Canvas.FIRE);
    assertEquals(Game.MENU, this.game.screen);
  }

  @Test
  public void theGameIsLostWithNoStarAndNoUnit() {
    this.newGame();
    // Clearing the home star's occupant leaves the empire with no star and no unit, which is a
    // loss with no winner.
    this.game.slots[0].occupant = null;
    this.game.endTurn();
    assertTrue(this.game.gameOver);
    assertEquals(null, this.game.winner);
  }
}
