import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Slot
{
  public int kind;
  public int delta;
  public int stats;
  public int flags;
  private String customName = null;
  public int dims; // column in the low 16 bits, row in the high 16 bits

  public Character occupant = null;
  public int score = 0;

  public Slot(int variant, int width, int height, int kind)
  {
    delta = Math.abs(variant);
    // The width goes in the low 16 bits and the height in the high bits. A width of 65536 or more
    // would spill into the height.
    dims = (width | (height << 16));
    this.kind = kind;
    stats = Text.packStats(delta);
    flags = 0;
  }

  public void recalculateScore()
  {
    score = getPopulationCap() * (2 * getFoodPerWorker()
        + getSciencePerWorker());
  }

  public Slot()
  {
  }

  public String getName()
  {
    if (customName != null)
    {
      return customName;
    }

    if (kind >= 0 && kind < Game.current.sizeNames.length)
    {
      return Game.current.sizeNames[kind];
    }
    else
    {
      return "XS";
    }
  }

  public void setName(String n)
  {
    customName = new String(n);
  }

  public int getCol()
  {
    return dims & 0xffff;
  }

  public int getRow()
  {
    // The shift is signed, so a height with bit 15 set reads back as negative.
    return dims >> 16;
  }

  public int getPixelWidth()
  {
    // Each grid unit is 20 pixels wide. For example, a width of 6 gives 120.
    return 20 * (dims & 0xffff);
  }

  public int getPixelHeight()
  {
    return 20 * (dims >> 16);
  }

  public boolean hasFlag(int n)
  {
    if ((flags & (1 << n)) != 0)
    {
      // has a flag
      return true;
    }
    else
    {
      return false;
    }
  }

  public void setFlag(int n)
  {
    // Flag indices 0..31 fit in the int. Shifting by 32 or more wraps modulo 32 in Java.
    flags |= (1 << n);
  }

  public int getFoodPerWorker()
  {
    return (stats >> 16) & 0xff;
  }

  public int getIndustryPerWorker()
  {
    return (stats >> 8) & 0xff;
  }

  public int getSciencePerWorker()
  {
    return stats & 0xff;
  }

  // ========== PRODUCTION CALCULATIONS ==========

  public int getPopulationCap()
  {
    // The top byte of stats is the base cap. Mark 7 doubles it after the additive bonuses, so
    // base 3 with flag 26 gives (3+2)*2 = 10.
    int a = (stats >> 24) & 0xff;
    if (occupant != null)
    {
      if (occupant.hasFlag(26))
      {
        a += 2;
      }
      if (Game.current.hasBonus(occupant.id, 0))
      {
        a = a + 5;
      }

      if (occupant.hasMark(7))
      {
        a *= 2;
      }
    }
    return a;
  }

  public int totalYield(Colony colony)
  {
    return getFoodSurplus() + getIndustry(colony)
        + getScience(colony) + getBonusIncome(colony);
  }

  public int getFoodSurplus()
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    // Food per worker.
    int a = getFoodPerWorker();
    if (occupant.hasFlag(0))
    {
      a += 1;
    }
    if (occupant.hasFlag(11))
    {
      a += 3;
    }
    if (occupant.hasFlag(18))
    {
      a += 1;
    }
    if (occupant.hasFlag(27))
    {
      a += 3;
    }

    // Food grown.
    int b = occupant.getSecondStat() * a;
    if (occupant.hasFlag(6))
    {
      b += 5;
    }
    if (occupant.hasFlag(21))
    {
      b *= 2;
    }
    if (Game.current.hasBonus(occupant.id, 3))
    {
      b *= 2;
    }

    // Food eaten.
    b -= occupant.getRate();

    return b;
  } // end of method getFoodSurplus

  /**
   * Unlike the other yield methods, this one does not check for an empty slot, so callers need a
   * non-null occupant.
   */
  public int getCorruption()
  {
    int a = 0;
    // Morale values from 1 to 400 give 39 down to 0. Morale of 0 or less starts at 50 and rises by
    // 1 for every 10 below zero. Morale above 400 gives 0. The result is clamped to 0..100, and the
    // yield methods subtract it as a percentage.
    if (occupant.morale > 0 && occupant.morale <= 400)
    {
      //base from 400 to 0
      a = (400 - occupant.morale) / 10;
    }
    if (occupant.morale <= 0)
    {
      a = 50 + (-occupant.morale) / 10;
    }

    if (a > 100)
    {
      a = 100;
    }
    if (a < 0)
    {
      a = 0;
    }
    return a;
  } // end of method getCorruption

  public int getGrowth()
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = 0;
    // A food deficit gives negative growth of 50 per point, and it is not clamped from below,
    // so growth points can fall fast.
    if (getFoodSurplus() >= 0)
    {
      int certainRate = getFoodSurplus();
      // certainRate is the food surplus capped at the population cap. Growth is 0 once the first
      // stat has reached the cap, and it also falls to certainRate at 100 or less and to 0 at 0 or
      // less.
      if (certainRate > getPopulationCap())
      {
        certainRate = getPopulationCap();
      }

      if (occupant.getFirstStat() >= getPopulationCap())
      {
        a = 0;
      }
      else
      {
        a = getPopulationCap() * certainRate;
        if (occupant.morale <= 100)
        {
          a = certainRate;
        }
        if (occupant.morale <= 0)
        {
          a = 0;
        }

        if (occupant.status == 0xff)
        {
          a += 4 * getIndustry(Game.current.findColony(occupant.id)) * getFoodSurplus();
        }
        if (Game.current.hasBonus(occupant.id, 5))
        {
          a += a / 4;
        }
        // Mark 4 sets growth straight to the 1000 cap, overriding every adjustment above.
        if (occupant.hasMark(4))
        {
          a = 1000;
        }
      }
    }
    else
    {
      a = 50 * getFoodSurplus();
    }

    if (a > 1000)
    {
      a = 1000;
    }
    return a;
  } // end of method getGrowth

  public int getGrossIndustry(Colony colony)
  {
    int a = getIndustryPerWorker();
    if (this.occupant.hasFlag(1))
    {
      a += 2;
    }
    if (this.occupant.hasFlag(12))
    {
      a += 3;
    }
    if (this.occupant.hasFlag(18))
    {
      a += 1;
    }
    if (this.occupant.hasFlag(27))
    {
      a += 3;
    }

    int b = this.occupant.getThirdStat() * a;

    if (this.occupant.hasFlag(7))
    {
      b = b + 20;
    }
    if (this.occupant.hasFlag(19))
    {
      b = b + 100;
    }
    if (this.occupant.hasFlag(21))
    {
      b *= 2;
    }
    if (Game.current.hasBonus(this.occupant.id, 3))
    {
      b *= 2;
    }

    // Apply type bonus on effective yield
    int tb = colony.industryBonus();
    // The type bonus is a percentage of the yield. For example, b = 40 with tb = 25 gives 50.
    // Integer division truncates toward zero.
    b += (tb * b) / 100;
    return b;
  }

  public int getIndustry(Colony colony)
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    // Gross industry
    int a = getGrossIndustry(colony);

    int tb = colony.stage;

    // The colony stage works as a percentage cut. For example, stage 30 turns 100 into 70, and a
    // stage above 100 makes the result negative.
    a = a - (tb * a) / 100;

    // Apply effect of corruption on effective yield
    a = a - (a * getCorruption()) / 100;

    return a;
  }

  public int getScience(Colony colony)
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = getSciencePerWorker();
    if (occupant.hasFlag(2))
    {
      a += 2;
    }
    if (occupant.hasFlag(13))
    {
      a += 3;
    }
    if (occupant.hasFlag(20))
    {
      a += 5;
    }
    if (occupant.hasFlag(27))
    {
      a += 3;
    }
    if (occupant.hasFlag(28))
    {
      a += 1;
    }

    int b = occupant.getFourthStat() * a;
    if (occupant.hasFlag(8))
    {
      b = b + 20;
    }
    if (occupant.hasFlag(28))
    {
      b = b + 100;
    }
    if (occupant.hasMark(1))
    {
      b += 25;
    }

    if (occupant.hasFlag(21))
    {
      b *= 2;
    }
    if (Game.current.hasBonus(occupant.id, 1))
    {
      b = b + b / 2;
    }

    // Apply type bonus
    int tb = colony.scienceBonus();
    b += (tb * b) / 100;

    // Apply effect of corruption on effective yield
    b = b - (b * getCorruption()) / 100;
    return b;
  }

  public int getBonusIncome(Colony colony)
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = 0;
    a += (colony.tax * occupant.getFirstStat()) / 10;
    // The same stage percentage that getIndustry removes is added back here as bonus income.
    a += (getGrossIndustry(colony) * colony.stage) / 100;
    if (occupant.status == 0x1ff)
    {
      a += getIndustry(colony) / 2;
    }
    if (occupant.hasMark(0))
    {
      a += 25;
    }

    if (occupant.hasFlag(3))
    {
      a += a / 2;
    }
    if (occupant.hasFlag(9))
    {
      a = 2 * a;
    }
    if (occupant.hasFlag(13))
    {
      a = 2 * a;
    }
    if (occupant.hasFlag(14))
    {
      a = a + (getFoodSurplus() + occupant.getRate()) / 4 + getIndustry(colony) / 4;
    }
    if (Game.current.hasBonus(occupant.id, 1))
    {
      a = a + a / 2;
    }

    // Apply effect of corruption on effective yield
    a = a - (a * getCorruption()) / 100;

    return a;
  } // end of method GetBonusIncome

  public int getMoraleChange(Colony colony)
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = 0;

    a += occupant.getFirstStat();

    // With zero colony tax, the first stat is counted four times in total instead of once.
    if (colony.tax == 0)
    {
      a += (3 * occupant.getFirstStat());
    }

    a += 3 * occupant.getFreePoints();

    if (occupant.hasFlag(4))
    {
      a += a / 2;
    }

    if (occupant.hasFlag(15))
    {
      a = 2 * a;
    }

    if (occupant.hasFlag(29))
    {
      a = 4 * a;
    }
    if (Game.current.hasBonus(occupant.id, 7))
    {
      a = 4 * a;
    }

    // Apply effects of the colony tax level
    if (colony.tax < 20)
    {
      a = a - (occupant.getFirstStat() * colony.tax) / 10;
    }
    if (colony.tax == 20)
    {
      a = a - (occupant.getFirstStat() * colony.tax) / 7;
    }
    if ((colony.tax == 30) || (colony.tax == 40))
    {
      a = a - (occupant.getFirstStat() * colony.tax) / 6;
    }
    if (colony.tax == 50)
    {
      a = a - (occupant.getFirstStat() * colony.tax) / 5;
    }

    // A food deficit is scaled by the first stat and by 10. For example, a surplus of -2 with first
    // stat 3 lowers the morale change by 60.
    if (getFoodSurplus() < 0)
    {
      a = a + getFoodSurplus() * occupant.getFirstStat() * 10;
    }
    if (getPopulationCap() == occupant.getFirstStat())
    {
      a = a - getPopulationCap();
    }

    // A deficit is reduced by the threat at the slot, but never turned into a gain.
    if (a < 0)
    {
      a = a + Game.current.threatAt(getCol(), getRow()) * 3;
      if (a > 0)
      {
        a = 0;
      }
    }

    return a;
  } // end of method getMoraleChange

  public int getTotalCost()
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = 0;

    // Indices 0..30 match the techs table scanned throughout this class.
    for (int i = 0; i < 31; i++)
    {
      if (occupant.hasFlag(i))
      {
        a = a + Game.current.techs[i].cost;
      }
    }
    return a;
  }

  public int getCommandPoints()
  {
    if (occupant == null)
    {
      return 0;
    } // slot is empty.

    int a = 10;
    if (occupant.hasFlag(5))
    {
      a = 30;
    }
    return a;
  }

  // ========== UI FUNCTIONS ==========

  public void drawSlot(Graphics arg0, int x, int y, int index)
  {
    String s;

    // Here the index selects a slot flag, so an unflagged index is drawn locked.
    if (!hasFlag(index))
    {
      arg0.drawImage(Game.current.lockedIcon, x, y - 2, Graphics.LEFT | Graphics.TOP);
      if ((Game.current.window != null) && ((Game.current.window.mode == 9)))
      {
        Game.current.drawText(arg0, x + 15, y + 2, getName(), Game.current.font);
        // custom slot name
      }
      else
      {
        Game.current.drawText(arg0, x + 15, y + 2, Text.localize("НЕИЗВЕСТНАЯ"), Game.current.font);
      }
    }
    else if (occupant == null)
    {
      arg0.drawImage(Game.current.freeIcon, x, y - 2, Graphics.LEFT | Graphics.TOP);
      if ((Game.current.window != null) && ((Game.current.window.mode == 9)
          || (Game.current.window.mode == 10)))
      {
        Game.current.drawText(arg0, x + 15, y + 2, getName(), Game.current.font);
        // custom slot name
      }
      else
      {
        //default name
        Game.current.drawText(arg0, x + 15, y + 2, Text.localize("СВОБОДНАЯ"), Game.current.font);
      }
    }
    else
    {
      Image symbol = Game.current.colonyImage(occupant.id);
      if ((Game.current.window != null) && ((Game.current.window.mode == 9)
          || (Game.current.window.mode == 10)))
      {
        Game.current.drawText(arg0, x + 15, y + 2, getName(), Game.current.font);
        // custom slot name
      }
      else
      {
        //default name
        Game.current.drawText(arg0, x + 15, y + 2, Game.current.colonyName(occupant.id),
            Game.current.font);
      }
      if (symbol != null)
      {
        arg0.drawImage(symbol, x, y - 2, Graphics.LEFT | Graphics.TOP);
      }
      // draw stats at right
      {
        s = "" + occupant.getFirstStat() + ".";
        s = s + getPopulationCap();
        arg0.drawImage(Game.current.scoreIcon, x + 110 - 18, y - 2, Graphics.LEFT | Graphics.TOP);
        // Text is right-aligned at an assumed 5 pixels per character, ending just left of the
        // score icon.
        Game.current.drawText(arg0, x + 110 - 20 - (s.length() * 5), y + 2, s, Game.current.font);
        // text, left side of this rect
      }
    }

  }

  public void drawRow(Graphics arg0, String label, String value, int x, int y, int rightOffset)
  {
    Game.current.drawText(arg0, x, y, label, Game.current.smallFont);
    Game.current.drawText(arg0, rightOffset, y, value, Game.current.smallFont);
  }

  public boolean drawDetails(Graphics arg0, int spent, int x, int width, int limit,
      boolean fullDescription)
  {
    int points = limit;
    // Each unit of spent scrolls the content up by 7 pixels. Returning true means the content
    // reached limit and was cut off.
    int y = -spent * 7;

    int localX = 15;
    if (!fullDescription)
    {
      localX = 5;
    }

    // Display name and quality
    if (limit <= 70)
    {
      y += 3;
      // Name
      int c = 43;
      if (getGrowth() < 0)
      {
        c = 45;
      }
      String s = "" + occupant.growth;
      // Growth is zero-padded to three digits. A negative value keeps its minus sign, so the
      // padding can put zeros before it.
      while (s.length() < 3)
      {
        s = "0" + s;
      }
      // Character code 43 is '+' and 45 is '-'. The absolute growth follows the sign.
      s = "" + occupant.getFirstStat() + "." + s + "(" + (char) c + ((Math.abs(getGrowth())))
          + ")";
      drawRow(arg0, Text.localize("НАС:"), s, x + 5, y, x + 30);
      y += 4;
      if (y >= points)
      {
        return true;
      }
    }

    arg0.setColor(0x00446380);
    arg0.setStrokeStyle(Graphics.DOTTED);
    // Technologies title
    y += 5;
    arg0.drawLine(x + 5, y, x + width - 5, y);
    y += 3;

    Game.current.drawText(arg0, x + localX, y, Text.localize("СТРОЕНИЕ"), Game.current.smallFont);
    Game.current.drawText(arg0, x + width - 50 - localX, y, Text.localize("ПОДДЕРЖКА"),
        Game.current.smallFont);
    y += 7;

    arg0.drawLine(x + 5, y, x + width - 5, y);
    y += 3;

    // List all technologies.
    boolean found = false;
    for (int i = 0; i < 31; i++)
    {
      if (occupant.hasFlag(i))
      {
        if (fullDescription)
        {
          drawRow(arg0, Game.current.techs[i].name, "" + Game.current.techs[i].cost, x + 5, y,
              x + width - 20 - localX);
        }
        else
        {
          drawRow(arg0, Game.current.techs[i].label, "" + Game.current.techs[i].cost, x + 5, y,
              x + width - 20 - localX);
        }
        y += 7;
        if (y >= points)
        {
          return true;
        }
        found = true;
      }
    }

    // display if empty
    if (!found)
    {
      Game.current.drawText(arg0, x + (width - 5 * (Text.localize("ПУСТО").length())) / 2, y,
          Text.localize("ПУСТО"), Game.current.smallFont);
      y += 7;
      if (y >= points)
      {
        return true;
      }
    }

    // Total cost
    arg0.drawLine(x + 5, y, x + width - 5, y);
    y += 3;
    if (y >= points)
    {
      return true;
    }

    if (fullDescription)
    {
      drawRow(arg0, Text.localize("РАСХОДЫ НА СОДЕРЖ:"), "" + getTotalCost(), x + 5, y,
          x + width - 20 - localX);
    }
    else
    {
      drawRow(arg0, Text.localize("ВСЕГО:"), "" + getTotalCost(), x + 5, y, x + width - 20 - localX);
    }
    y += 14;
    if (y >= points)
    {
      return true;
    }

    // Morale change
    if (fullDescription)
    {
      drawRow(arg0, Text.localize("ОЧКИ МОРАЛИ:"), "" + occupant.morale + "(" + getMoraleChange(
          Game.current.homeColony) + ")", x + 5, y, x + width - 20 - localX);
    }
    else
    {
      drawRow(arg0, Text.localize("МОРАЛЬ:"), "" + occupant.morale + "(" + getMoraleChange(
          Game.current.homeColony) + ")", x + 5, y, x + width - 20 - localX - 15);
    }
    y += 7;
    if (y >= points)
    {
      return true;
    }

    //Command points
    if (fullDescription)
    {
      drawRow(arg0, Text.localize("КОММАНДНЫЕ ТОЧКИ:"), "" + getCommandPoints(), x + 5, y,
          x + width - 20 - localX);
    }
    else
    {
      drawRow(arg0, Text.localize("КМД ТОЧКИ:"), "" + getCommandPoints(), x + 5, y,
          x + width - 20 - localX);
    }
    y += 7;
    if (y >= points)
    {
      return true;
    }

    //Corruption
    drawRow(arg0, Text.localize("КОРРУПЦИЯ:"), "" + getCorruption() + "%", x + 5, y,
        x + width - 20 - localX);
    return false;
  }

  public void tick()
  {
    // process a slot
    if (occupant == null) // empty slot
    {
      return;
    }
    Colony colony = Game.current.findColony(occupant.id);
    if (colony == null)
    {
      return;
    }

    // Apply the current task of the character.
    if ((occupant.status != 0xff) && (occupant.status != 0x1ff))
    {
      // Task results are not applied for the 0xff and 0x1ff states.
      applyProduction(colony);
    }

    // Update hidden growth points
    occupant.growth += getGrowth();

    if (getFoodSurplus() < 0)
    {
      colony.addMessage(4, dims, "");
    }

    // Positive growth point balance results in better quality.
    if (occupant.growth >= 1000)
    {
      occupant.setFirstStat(occupant.getFirstStat() + 1);
      occupant.growth -= 1000;
      colony.addMessage(1, dims, "");
    }
    // Negative growth point balance results in reduced quality.
    if (occupant.growth < 0)
    {
      // When the first stat is already 1 or less, the occupant is removed instead of decayed, and
      // the method returns at once so nothing below reads a null occupant.
      if (occupant.getFirstStat() <= 1)
      {
        colony.addMessage(3, dims, "");
        occupant = null;
        return;
      }
      occupant.tickDecay();
      // The 1000 added back mirrors the 1000 subtracted on a gain, so growth stays within one
      // step of the range 0 to 999 between ticks.
      occupant.growth += 1000;
      colony.addMessage(2, dims, "");
    }

    // Morale points
    if (occupant.morale < 1100)
    {
      occupant.morale += getMoraleChange(colony);

      if (occupant.hasMark(6))
      {
        occupant.morale = 1100;
      }
    }
  }

  public void applyProduction(Colony colony)
  {
    // Industry progresses the current task.
    occupant.production += getIndustry(colony);

    // Try building a colonist ship.
    if ((occupant.status == 0x2ff) && (100 <= occupant.production))
    {
      occupant.production -= 100;
      Game.current.settleColonists(colony, getCol(), getRow());
      // After an action completes, status returns to 0x1ff, which tick does not pass to
      // applyProduction, so no production is stored until a new task is assigned.
      occupant.status = 0x1ff;
      colony.addMessage(5, dims, Text.localize("КОЛОНИСТ"));
    }
    // Try building a warship.
    if ((occupant.status >= 0xfff)
        && (colony.designs[occupant.status - 0xfff].getPrice(colony.sectorIndex) <= occupant.production))
    {
      // The design index is status minus 0xfff, the same offset assignNextTask adds to the result
      // of findBestBuilding; any status at or above 0xfff must map to a valid entry of
      // colony.designs.
      occupant.production -= colony.designs[occupant.status - 0xfff].getPrice(colony.sectorIndex);
      Game.current.annexSector(colony, occupant.status - 0xfff, getCol(), getRow(), occupant
          .hasFlag(22));
      colony.addMessage(5, dims, colony.designs[occupant.status - 0xfff].name);
      occupant.status = 0x1ff;
    }

    // Try upgrading a structure
    if ((occupant.status < 0xff) && (Game.current.techs[occupant.status].price <= occupant.production))
    {
      occupant.production -= Game.current.techs[occupant.status].price;
      colony.addMessage(6, dims, Game.current.techs[occupant.status].name);
      if (occupant.status == 23)
      {
        if (occupant.getFirstStat() < getPopulationCap())
        {
          occupant.setFirstStat(occupant.getFirstStat() + 1);
        }
        occupant.morale -= 100;
      }
      else
      {
        occupant.setFlag(occupant.status);
      }
      occupant.status = 0x1ff;
    }
  }

  // Count the number of available (unbuilt) buildings of a certain category from within
  // the given colony
  public int countAvailable(Colony colony, int category)
  {
    int a = 0;
    for (int i = 0; i < 31; i++)
    {
      if (!occupant.hasFlag(i))
      {
        if (colony.hasFlag(Game.current.techs[i].flagIndex))
        {
          if (Game.current.techs[i].category == category)
          {
            a++;
          }
        }
      }
    }
    return a;
  }

  // Find the first available (unbuilt) building of the given category.
  public int findAvailable(Colony colony, int category)
  {
    for (int i = 0; i < 31; i++)
    {
      if (!occupant.hasFlag(i))
      {
        if (colony.hasFlag(Game.current.techs[i].flagIndex))
        {
          if (Game.current.techs[i].category == category)
          {
            return i;
          }
        }
      }
    }
    return -1; // couldn't find
  }

  public int countAllAvailable(Colony colony)
  {
    int availableFacilities = 0;
    for (int i = 0; i < 6; i++)
    {
      availableFacilities += countAvailable(colony, i);
    }
    return availableFacilities;
  }

  public int evaluateOption(Colony colony, int potential, int category, int income, int bonus)
  {
    int refund = 30;
    int a = countAvailable(colony, category);
    if (a == 0)
    {
      return 0;
    } // Unavailable, so zero score.

    switch (category)
    {
    case 0:
      if (colony.type == 3)
      {
        a *= 2;
      }
      a = a * 2 * (7 - getIndustryPerWorker());
      break;
    case 1:
      if (colony.type == 1)
      {
        a *= 2;
      }
      a = a * bonus;
      break;
    case 2:
      if (colony.type == 2)
      {
        a *= 2;
      }
      a = a * (7 - getSciencePerWorker());
      break;
    case 3:
      a = a * occupant.getSecondStat() * (7 - getFoodPerWorker());
      if (colony.atWar)
      {
        a *= 2;
      }
      break;
    }
    if (category == 4)
    {
      // The morale deficit is bucketed in steps of 440, so category 4 scores 0 once the morale is
      // above 660.
      a = a * 2 * ((1100 - occupant.morale) / 440);
    }
    if (category == 5)
    {
      if (income == 0)
      {
        a *= 2;
      }
      if (income < 0)
      {
        // A negative income multiplies the score by 3 plus its magnitude. For example, -2
        // gives a factor of 5.
        a *= 3 - income;
      }
    }

    // Check affordability
    int z = findAvailable(colony, category);
    if (z == -1)
    {
      return 0;
    }
    // A fixed 30 is added and the estimated turns subtracted, so slow options can score below
    // zero.
    a += refund - occupant.estimateTurns(z, potential);

    return a;
  }

  public int chooseBestAction()
  {
    Colony home = Game.current.findColony(occupant.id);
    int potential = getIndustry(home);
    int income = Game.current.netIncome(home);
    int reserve = Game.current.countWorkable(home);

    // Compute 10 possibilities.
    int[] score = new int[10];

    // Compute relative scores of possible technologies for the current colony.
    for (int i = 0; i < 6; i++)
    {
      score[i] = evaluateOption(home, potential, i, income, reserve);
    }

    score[6] = (getPopulationCap() - occupant.getFirstStat()) * home.multiplier();
    if (home.atWar)
    {
      score[6] *= 2;
    }
    if (income < 0)
    {
      score[7] = -income;
    }
    else
    {
      score[7] = 1;
    }

    score[8] = Game.current.computeSectorYield(getCol(), getRow(), Game.current.baseRate(home),
        home.expanding) * home.multiplier();
    score[8] += 30 - occupant.estimateTurns(0x2ff, potential);
    score[8] -= Game.current.unemployed(home) * 10; // penalty

    score[8] -= Game.current.sectorProduction(home.sectorIndex)
        - Game.current.sectorUpkeep(home.sectorIndex);

    int sectorProfit = Game.current.sectorProduction(home.sectorIndex)
        - Game.current.sectorUpkeep(home.sectorIndex);
    // Outside type 1 colonies, one workable unit is held back before the profit is scaled.
    if (home.type != 1)
    {
      reserve--;
    }
    score[9] = reserve * sectorProfit;
    score[9] += occupant.counter;
    // The reserve option is disabled when income or sector profit is negative, or when the money
    // is not positive.
    if ((income < 0) || (sectorProfit < 0) || (home.money <= 0))
    {
      score[9] = 0;
    }

    // Find the highest scored option
    int a = 7;
    // Option 7 is the starting pick and only a strictly higher score replaces it, so ties keep the
    // lower index and an all-equal array yields 7; score[7] is never below 1.
    for (int i = 0; i < 10; i++)
    {
      if (score[i] > score[a])
      {
        a = i;
      }
    }

    return a;
  }

  // Find the best building based on some rule.
  public int findBestBuilding()
  {
    Colony home = Game.current.findColony(occupant.id);
    int potential = getIndustry(home);
    // When there is no potential, design 0 is returned, since the rate cannot be estimated.
    if (potential <= 0)
    {
      return 0;
    }
    int bestScore = 0;
    int bestIndex = 0;
    int horizon = 15;
    // When no building is available, the horizon is widened from 15 to 99 turns.
    if (countAllAvailable(home) == 0)
    {
      horizon = 99;
    }

    // Find the building with the highest effect on production per unit time.
    // The scan runs from the last design down, and only a strictly higher rate replaces the best
    // one, so ties resolve to the highest index. Designs whose estimate is zero or beyond the
    // horizon are skipped.
    for (int i = home.designs.length - 1; i >= 0; i--)
    {
      int z = occupant.estimateTurns(i + 0xfff, potential);
      if (z == 0)
      {
        continue;
      }
      if (horizon < z)
      {
        continue;
      }
      int rate = 100 * home.designs[i].getStrength() / z;
      if (rate > bestScore)
      {
        bestScore = rate;
        bestIndex = i;
      }
    }
    return bestIndex;
  }

  // Check if the character could increase the quality of stats.
  public void tryAutoUpgrade(Colony colony)
  {
    // Do nothing if the upgrade is not possible.
    if (!occupant.autoBuy || (occupant.computeGain() <= 0) || (occupant.computeGain() > colony.money))
    {
      return;
    }

    occupant.applyEffect();
  }

  public void assignNextTask()
  {
    // Do main computation to get the most suitable action to be started.
    int a = chooseBestAction();

    // Normal actions correspond to building id's.
    if ((a >= 0) && (a <= 5))
    {
      Colony home = Game.current.findColony(occupant.id);
      // findAvailable can return -1, which is then stored as the status.
      occupant.status = findAvailable(home, a);
    }
    else if (a == 6)
    {
      occupant.status = 0xff;
    }
    else if (a == 7)
    {
      occupant.status = 0x1ff;
    }
    else if (a == 8)
    {
      occupant.status = 0x2ff;
    }
    else if (a == 9)
    {
      // Assign to the best building.
      occupant.status = 0xfff + findBestBuilding();
    }
  }

  public void assignWorkers()
  {
    occupant.setSecondStat(0);
    occupant.setThirdStat(0);
    occupant.setFourthStat(0);

    // Increase second stat until the gross potential of the slot becomes positive.
    for (int i = 0; i < occupant.getFirstStat() && getFoodSurplus() <= 0; i++)
    {
      // The loop stops at the first count where getFoodSurplus turns positive, or at getFirstStat, so
      // the second stat never exceeds the first stat even if the surplus stays non-positive.
      occupant.setSecondStat(i + 1);
    }

    int a = 0;
    Colony home = Game.current.findColony(occupant.id);

    // Planning mode is based on the current status of the object.
    if (occupant.status < 0xff)
    {
      a = 0; // balanced

      if ((home.atWar) && (getPopulationCap() > occupant.getFirstStat()))
      {
        a = 3;
      }
    }
    if (occupant.status >= 0xfff)
    {
      a = 1; // third stat
    }
    if (occupant.status == 0x2ff)
    {
      a = 1; // third stat
    }
    if (occupant.status == 0xff)
    {
      a = 0; // balanced
    }
    if (occupant.status == 0x1ff)
    {
      a = 0;
      if ((home.money > 0) && (Game.current.netIncome(home) > 0))
      {
        a = 2; // fourth stat
      }
      if ((home.atWar) && (getPopulationCap() > occupant.getFirstStat()))
      {
        a = 3;
      }
    }

    // Assign free points
    int free = occupant.getFreePoints();
    while (free > 0)
    {
      if (a == 0)
      {
        if ((free % 2) == 0)
        {
          occupant.setThirdStat(occupant.getThirdStat() + 1);
        }
        else
        {
          occupant.setFourthStat(occupant.getFourthStat() + 1);
        }
      }
      if (a == 1)
      {
        occupant.setThirdStat(occupant.getThirdStat() + 1);
      }
      if (a == 2)
      {
        occupant.setFourthStat(occupant.getFourthStat() + 1);
      }
      if (a == 3)
      {
        if ((free % 2) == 0)
        {
          occupant.setThirdStat(occupant.getThirdStat() + 1);
        }
        else
        {
          occupant.setSecondStat(occupant.getSecondStat() + 1);
        }
      }
      free--;

      // Stop early if the morale is low and loss of morale is estimated.
      if ((occupant.status < 0xfff) && (occupant.morale < 440) && (getMoraleChange(home) < 0))
      {
        break;
      }
    }

    // Now that we have all parameters changed, test for upgrades.
    tryAutoUpgrade(home);

    Game.current.refreshColony(home);
  }
}
