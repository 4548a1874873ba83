/**
 * Tracks production toward a task for the id it was built with. The first packed stat is a point
 * budget that the other three draw on, and status picks the task whose price production works
 * toward. computeGain prices the production still missing by the budget and flags. applyEffect
 * charges that sum to the colony found by id and then fills production, and estimateTurns divides
 * the same missing amount by a rate such as getRate gives. The three level methods move single
 * points between stats, and tickDecay shrinks the budget and morale on each call.
 */
public class Character {
  public int id;
  public int statPacked;
  public int flagBits;
  public int status;
  public int markBits;
  public int growth;
  public int production;
  public int morale;
  public int counter = 0;
  public boolean autoBuy = false;

  public Character(int id) {
    this.markBits = 0;
    this.id = id;
    this.statPacked = 0;
    this.flagBits = 0;
    this.status = 511;
    this.growth = 0;
    this.production = 0;
    // Example: with 6 Text entries morale starts at 300, which getBand already counts as band 2.
    this.morale = 100 * Text.entries.length / 2;
    // A first stat of 3 against three stats of 1 leaves getFreePoints at 0, so the first raise,
    // lower or boost must take a point from another stat.
    this.setFirstStat(3);
    this.setSecondStat(1);
    this.setThirdStat(1);
    this.setFourthStat(1);
  }

  // statPacked holds four 8-bit stats: first in bits 24-31, second 16-23, third 8-15, fourth 0-7
  public void setFirstStat(int value) {
    // old holds exactly this byte's bits, so the XOR clears them and the OR writes the new value
    // there; for example 0x03010101 with value 2 becomes 0x02010101.
    int old = 0xff000000 & this.statPacked;
    this.statPacked ^= old;
    this.statPacked |= value << 24;
  }

  public void setSecondStat(int value) {
    int old = 0xff0000 & this.statPacked;
    this.statPacked ^= old;
    this.statPacked |= value << 16;
  }

  public void setThirdStat(int value) {
    int old = 0xff00 & this.statPacked;
    this.statPacked ^= old;
    this.statPacked |= value << 8;
  }

  public void setFourthStat(int value) {
    int old = 0xff & this.statPacked;
    this.statPacked ^= old;
    this.statPacked |= value;
  }

  public void setFlag(int bit) {
    this.flagBits |= 1 << bit;
  }

  public boolean hasFlag(int bit) {
    return (this.flagBits & 1 << bit) != 0;
  }

  public int countFlags() {
    int count = 0;

    // Only bits 0 through 30 are counted.
    for(int bit = 0; bit < 31; ++bit) {
      if(this.hasFlag(bit)) {
        ++count;
      }
    }

    return count;
  }

  public void setMark(int bit) {
    this.markBits |= 1 << bit;
  }

  public boolean hasMark(int bit) {
    return (this.markBits & 1 << bit) != 0;
  }

  public boolean hasAnyMark() {
    return this.markBits != 0;
  }

  /**
   * Adds one to the second stat, paid from free points first, then from the third stat, then the
   * fourth; with none left it does nothing. Example: stats 3/1/1/1 have no free points, so third
   * drops to 0 and second rises to 2.
   */
  public void raiseLevel() {
    if(this.getFreePoints() > 0) {
      this.setSecondStat(this.getSecondStat() + 1);
    } else if(this.getThirdStat() > 0) {
      this.setThirdStat(this.getThirdStat() - 1);
      this.setSecondStat(this.getSecondStat() + 1);
    } else if(this.getFourthStat() > 0) {
      this.setFourthStat(this.getFourthStat() - 1);
      this.setSecondStat(this.getSecondStat() + 1);
    }

  }

  /**
   * Same pattern for the third stat, taking from the fourth before the second.
   */
  public void lowerLevel() {
    if(this.getFreePoints() > 0) {
      this.setThirdStat(this.getThirdStat() + 1);
    } else if(this.getFourthStat() > 0) {
      this.setFourthStat(this.getFourthStat() - 1);
      this.setThirdStat(this.getThirdStat() + 1);
    } else if(this.getSecondStat() > 0) {
      this.setSecondStat(this.getSecondStat() - 1);
      this.setThirdStat(this.getThirdStat() + 1);
    }

  }

  /**
   * Same pattern for the fourth stat, taking from the third before the second.
   */
  public void boostLevel() {
    if(this.getFreePoints() > 0) {
      this.setFourthStat(this.getFourthStat() + 1);
    } else if(this.getThirdStat() > 0) {
      this.setThirdStat(this.getThirdStat() - 1);
      this.setFourthStat(this.getFourthStat() + 1);
    } else if(this.getSecondStat() > 0) {
      this.setSecondStat(this.getSecondStat() - 1);
      this.setFourthStat(this.getFourthStat() + 1);
    }

  }

  public void tickDecay() {
    this.setFirstStat(this.getFirstStat() - 1);
    // When the smaller budget leaves free points negative, one point comes back from the fourth,
    // third or second stat, in that order, and only one per call.
    if(this.getFreePoints() < 0) {
      if(this.getFourthStat() > 0) {
        this.setFourthStat(this.getFourthStat() - 1);
      } else if(this.getThirdStat() > 0) {
        this.setThirdStat(this.getThirdStat() - 1);
      } else if(this.getSecondStat() > 0) {
        this.setSecondStat(this.getSecondStat() - 1);
      }
    }

    this.morale -= 200;
  }

  public int getSecondStat() {
    return this.statPacked >> 16 & 255;
  }

  public int getThirdStat() {
    return this.statPacked >> 8 & 255;
  }

  public int getFourthStat() {
    return this.statPacked & 255;
  }

  public int getFirstStat() {
    return this.statPacked >> 24 & 255;
  }

  /**
   * Negative when allocations exceed the budget; the level methods spend from here only while it
   * is above 0.
   */
  public int getFreePoints() {
    return this.getFirstStat() - this.getThirdStat() - this.getFourthStat() - this.getSecondStat();
  }

  /**
   * Status codes: 255, 511 and 767 are fixed labels, 4095 and above index player designs by status
   * - 4095, below 255 indexes techs.
   */
  public String getLabel() {
    if(this.status == 255) {
      return Text.localize("ДОМА");
    } else if(this.status == 511) {
      return Text.localize("ТОРГОВЛЯ");
    } else if(this.status == 767) {
      return Text.localize("КОЛОНИСТ");
    } else if(this.status >= 4095) {
      return Game.instance.player.designs[this.status - 4095].name;
    } else {
      return this.status < 255?Game.instance.techs[this.status].label:"NULL";
    }
  }

  public int computeGain() {
    // Example: first stat 3 with flag 1 set gives 7 - 3 - 1 = 3, so a tech priced 50 with
    // production 20 costs 30 * 3 = 90.
    int multiplier = 7 - this.getFirstStat();
    if(this.hasFlag(1)) {
      --multiplier;
    }

    if(this.hasFlag(7)) {
      --multiplier;
    }

    if(this.hasFlag(12)) {
      --multiplier;
    }

    // Statuses 255 and 511, and any code between 255 and 4095 other than 767, keep base 0 and so
    // cost nothing; production above the price gives a negative result.
    int base = 0;
    if(this.status == 767) {
      base = 100 - this.production;
    }

    if(this.status >= 4095) {
      Ship ship = Game.instance.player.designs[this.status - 4095];
      base = ship.getPrice(this.id) - this.production;
    }

    if(this.status < 255) {
      base = Game.instance.techs[this.status].price - this.production;
    }

    // The floor is applied after all flags, so a first stat of 7 or more still pays the missing
    // amount once.
    if(multiplier <= 0) {
      multiplier = 1;
    }

    return base * multiplier;
  }

  public void applyEffect() {
    int gain = this.computeGain();
    Game.instance.findColony(this.id).money -= gain;
    // The gain pays for the production still missing, so production reaches the task's cost and no
    // more; both callers buy only a positive gain.
    while(this.computeGain() > 0) {
      ++this.production;
    }
  }

  /**
   * Returns 999 for a zero rate and 0 for targets 255 and 511; otherwise remaining room / rate +
   * 1, with 1 when the room is already negative, capped at 999. Example: 100 - 40 production at rate
   * 7 gives 60 / 7 + 1 = 9.
   */
  public int estimateTurns(int target, int rate) {
    int turns = 0;
    if(rate == 0) {
      return 999;
    } else if(target != 255 && target != 511) {
      if(target == 767) {
        turns = (100 - this.production) / rate;
      }

      if(target >= 4095) {
        Ship ship = Game.instance.player.designs[target - 4095];
        turns = (ship.getPrice(this.id) - this.production) / rate;
      }

      if(target < 255) {
        turns = (Game.instance.techs[target].price - this.production) / rate;
      }

      // Java division truncates toward zero, so at rate 7 a room from -6 to 6 gives 0 and then 1.
      // A target between 255 and 4095 that matches no case also keeps 0 and returns 1.
      if(turns < 0) {
        turns = 1;
      } else {
        ++turns;
      }

      if(turns > 999) {
        turns = 999;
      }

      return turns;
    } else {
      return 0;
    }
  }

  /**
   * A rate of 0 under bonus 7 makes estimateTurns report 999.
   */
  public int getRate() {
    return Game.instance.hasBonus(this.id, 7)?0:this.getFirstStat();
  }

  public int getBand() {
    // Example: morale 300 or less gives band 2, 900 or more gives 0, 301 to 899 gives 1.
    return this.morale <= 300?2:(this.morale >= 900?0:1);
  }
}
