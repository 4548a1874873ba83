/*
 * Describes one ship design as two packed ints and derives its stats from Game.instance tables.
 * Parts cost is weighed against the hull's value to give the balance, and a negative balance
 * zeroes speed, defence, attack and strength. getPrice sums the tables' index values instead, with
 * a quarter off under owner bonus 2. setKind loads preset layouts, reset rebuilds the design as
 * hull 5 with one engine of a type the colony picks, and the draw methods lay these numbers out as
 * text rows.
 */
import javax.microedition.lcdui.Graphics;

public class Ship {
  public int flags = 0;
  public String name = "SHIP";
  /**
   * Weapon level in bits 16 and up, weapon count in the low 16 bits; see setLevelAndCount.
   */
  public int packedA;
  /**
   * Bit fields read with getField: shift 0 shield count, 8 shield type, 12 engine count, 20 engine
   * type, 24 device, 28 hull.
   */
  public int packedB;

  public Ship() {
    // Starts on hull index 1 with every other packed field 0.
    this.setField(28, 1);
  }

  public void setFlag(int bit) {
    this.flags |= 1 << bit;
  }

  public boolean hasFlag(int bit) {
    return (this.flags & 1 << bit) != 0;
  }

  public boolean hasAnyFlag() {
    return this.flags != 0;
  }

  public void setKind(int kind) {
    // Kinds outside 0 to 4 leave the design unchanged.
    switch(kind) {
    case 0:
      this.name = Text.localize("СКАУТ");
      this.packedB = 4097;
      this.packedA = 1;
      break;
    case 1:
      this.name = Text.localize("ДРЕДНОУТ");
      this.packedB = 268443650;
      this.packedA = 7;
      break;
    case 2:
      this.name = Text.localize("ФРИГАТ");
      this.packedB = 536883203;
      this.packedA = 17;
      break;
    case 3:
      this.name = Text.localize("КРЕЙСЕР");
      this.packedB = 805330947;
      this.packedA = 35;
      break;
    case 4:
      this.name = Text.localize("ЛИНКОР");
      this.packedB = 805330946;
      this.packedA = 131089;
    }

  }

  public void reset(Colony colony) {
    // Clearing both words first drops weapons, shields and device back to index and count 0.
    this.packedA = this.packedB = 0;
    this.name = Text.localize("КОЛОНИСТ");
    this.setField(28, 5);
    this.setField(20, colony.pickBranchA());
    this.setField(12, 1);
  }

  // fields at shifts 0 and 12 are 8 bits wide, all others 4 bits
  public int getField(int shift) {
    int mask = 15;
    if(shift == 0 || shift == 12) {
      mask = 255;
    }

    return this.packedB >> shift & mask;
  }

  public void setField(int shift, int value) {
    int mask = 15;
    if(shift == 0 || shift == 12) {
      mask = 255;
    }

    // Example: setField(12, 3) on 0x1001 clears bits 12 to 19 and gives 0x3001.
    this.packedB &= ~(mask << shift);
    this.packedB |= value << shift;
  }

  public void addEngine() {
    int value = this.getField(12);
    // Add raises a value only below 99 and remove lowers one only above 1, so neither pushes a
    // count past 99 or below 1.
    if(value < 99) {
      this.setField(12, value + 1);
    }
  }

  public void addShield() {
    int value = this.getField(0);
    if(value < 99) {
      this.setField(0, value + 1);
    }
  }

  public void addWeapon() {
    int count = this.getCount();
    if(count < 99) {
      // Keeps the current level and changes only the count.
      this.setLevelAndCount(this.getLevel(), count + 1);
    }
  }

  public void removeEngine() {
    int value = this.getField(12);
    if(value > 1) {
      this.setField(12, value - 1);
    }
  }

  public void removeShield() {
    int value = this.getField(0);
    if(value > 1) {
      this.setField(0, value - 1);
    }
  }

  public void removeWeapon() {
    int count = this.getCount();
    if(count > 1) {
      this.setLevelAndCount(this.getLevel(), count - 1);
    }
  }

  public int getLevel() {
    return this.packedA >> 16;
  }

  public int getCount() {
    return this.packedA & 0xffff;
  }

  public void setLevelAndCount(int level, int count) {
    this.packedA = level << 16 | count;
  }

  public int getCost() {
    // The hull value divided by 100, held at least 1, scales only the shield term. Example: hull
    // value 250 gives factor 2, so 3 shields of value 10 add 60.
    int factor = Game.instance.hulls[this.getField(28)].value / 100;
    if(factor <= 0) {
      factor = 1;
    }

    return Game.instance.engines[this.getField(20)].value * this.getField(12) + Game.instance.shields[this.getField(8)].value * this.getField(0) * factor + Game.instance.devices[this.getField(24)].value + Game.instance.weapons[this.getLevel()].value * this.getCount();
  }

  public int getBalance() {
    // Room left in the hull; a negative value means the parts cost more than the hull holds.
    return Game.instance.hulls[this.getField(28)].value - this.getCost();
  }

  public int getSpeed() {
    if(this.getBalance() < 0) {
      return 0;
    } else if(this.getField(28) == 5) {
      return Game.instance.engines[this.getField(20)].limit;
    } else {
      // Example: engine limit 4, 2 engines and cost 40 give 4 * 2 * 100 / 40 = 20, or 80 with flag
      // 2.
      int speed = Game.instance.engines[this.getField(20)].limit * this.getField(12) * 100 / this.getCost();
      if(this.hasFlag(2)) {
        speed *= 4;
      }

      return speed;
    }
  }

  public int getDefence() {
    if(this.getBalance() < 0) {
      return 0;
    } else {
      int factor = Game.instance.hulls[this.getField(28)].value / 100;
      if(factor <= 0) {
        factor = 1;
      }

      // Example: shield limit 5, 2 shields and factor 1 give 10, or 40 with flag 3.
      int defence = Game.instance.shields[this.getField(8)].limit * this.getField(0) * factor;
      if(this.hasFlag(3)) {
        defence *= 4;
      }

      return defence;
    }
  }

  public int getAttack() {
    return this.getBalance() < 0?0:this.getOutput(this.getCount());
  }

  /**
   * getAttack passes the full weapon count; flag 8 quadruples the result.
   */
  public int getOutput(int count) {
    if(this.getBalance() < 0) {
      return 0;
    } else {
      int output = Game.instance.weapons[this.getLevel()].limit * count;
      if(this.hasFlag(8)) {
        output *= 4;
      }

      return output;
    }
  }

  public int getPrice(int ownerIndex) {
    // As in getCost, the factor is held at least 1, so shields are priced on small hulls too.
    int factor = Game.instance.hulls[this.getField(28)].value / 100;
    if(factor <= 0) {
      factor = 1;
    }

    // Uses each table entry's index field instead of the value field used by getCost, and adds the
    // hull's own index.
    int value = Game.instance.engines[this.getField(20)].index * this.getField(12) + Game.instance.shields[this.getField(8)].index * this.getField(0) * factor + Game.instance.devices[this.getField(24)].index + Game.instance.weapons[this.getLevel()].index * this.getCount() + Game.instance.hulls[this.getField(28)].index;
    // The discount rounds down, so 90 becomes 90 - 22 = 68.
    if(Game.instance.hasBonus(ownerIndex, 2)) {
      value -= value / 4;
    }

    return value;
  }

  public void drawStats(Graphics graphics, int x, int y, int width, int height) {
    int textX = x;
    int rowY;
    // An over-budget design shows two centered label lines instead of stats; rows are 8 pixels
    // apart and text width is taken as 5 pixels per character.
    if(this.getBalance() < 0) {
      rowY = y + 5;
      textX = width - Text.localize("НЕРЕАЛЬНЫЙ").length() * 5;
      Game.instance.drawText(graphics, textX / 2 + x, rowY, Text.localize("НЕРЕАЛЬНЫЙ"), Game.instance.defaultStyle);
      rowY += 5 + 3;
      textX = width - Text.localize("ПРОЕКТ").length() * 5;
      Game.instance.drawText(graphics, textX / 2 + x, rowY, Text.localize("ПРОЕКТ"), Game.instance.defaultStyle);
      rowY += 5 + 3;
    } else {
      Game.instance.drawText(graphics, x, y, new StringBuffer().append(Text.localize("СКОРОСТЬ")).append(":").toString(), Game.instance.defaultStyle);
      Game.instance.drawText(graphics, x + 50, y, new StringBuffer().append("").append(this.getSpeed()).toString(), Game.instance.defaultStyle);
      rowY = y;
      rowY += 5 + 3;
      Game.instance.drawText(graphics, x, rowY, new StringBuffer().append(Text.localize("АТАКА")).append(":").toString(), Game.instance.defaultStyle);
      Game.instance.drawText(graphics, x + 50, rowY, new StringBuffer().append("").append(this.getAttack()).toString(), Game.instance.defaultStyle);
      rowY += 5 + 3;
      Game.instance.drawText(graphics, x, rowY, new StringBuffer().append(Text.localize("ЗАЩИТА")).append(":").toString(), Game.instance.defaultStyle);
      Game.instance.drawText(graphics, x + 50, rowY, new StringBuffer().append("").append(this.getDefence()).toString(), Game.instance.defaultStyle);
      rowY += 5 + 3;
    }
  }

  public void drawDetails(Graphics graphics, int x, int y, int width, int height) {
    int rowY = y + 8 + 2;
    // component lines are right-aligned
    int textX = x + width - this.name.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, this.name, Game.instance.defaultStyle);
    rowY += 10;
    textX = x + width - Game.instance.hulls[this.getField(28)].label.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, Game.instance.hulls[this.getField(28)].label, Game.instance.defaultStyle);
    rowY += 10;
    String engineText = new StringBuffer().append(this.getField(12)).append("-").append(Game.instance.engines[this.getField(20)].label).toString();
    textX = x + width - engineText.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, engineText, Game.instance.defaultStyle);
    rowY += 10;
    String shieldText = new StringBuffer().append(this.getField(0)).append("-").append(Game.instance.shields[this.getField(8)].label).toString();
    textX = x + width - shieldText.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, shieldText, Game.instance.defaultStyle);
    rowY += 10;
    String deviceText = Game.instance.devices[this.getField(24)].label;
    textX = x + width - deviceText.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, deviceText, Game.instance.defaultStyle);
    rowY += 10;
    String weaponText = new StringBuffer().append(this.getCount()).append("-").append(Game.instance.weapons[this.getLevel()].label).toString();
    textX = x + width - weaponText.length() * 5 - 5;
    Game.instance.drawText(graphics, textX, rowY, weaponText, Game.instance.defaultStyle);
    rowY += 10;
    graphics.setColor(2565927);
    // The bottom panel starts 40 pixels above the bottom edge, with speed and price on the left
    // and attack and defence from x + 6 + width / 2.
    int panelY = y + height - 40;
    graphics.fillRect(x + 5, panelY, width - 10, 27);
    panelY += 3;
    int leftX = x + 6;
    Game.instance.drawText(graphics, leftX, panelY, new StringBuffer().append(Text.localize("СКОРОСТЬ")).append(":").toString(), Game.instance.defaultStyle);
    Game.instance.drawText(graphics, leftX + 45, panelY, new StringBuffer().append("").append(this.getSpeed()).toString(), Game.instance.defaultStyle);
    panelY += 5 + 3;
    Game.instance.drawText(graphics, leftX, panelY, new StringBuffer().append(Text.localize("ЦЕНА")).append(":").toString(), Game.instance.defaultStyle);
    // three-digit prices are shifted left to fit
    if(this.getPrice(Game.instance.player.sectorIndex) <= 99) {
      Game.instance.drawText(graphics, leftX + 45, panelY, new StringBuffer().append("").append(this.getPrice(Game.instance.player.sectorIndex)).toString(), Game.instance.defaultStyle);
    } else {
      Game.instance.drawText(graphics, leftX + 40, panelY, new StringBuffer().append("").append(this.getPrice(Game.instance.player.sectorIndex)).toString(), Game.instance.defaultStyle);
    }

    panelY += 5 + 3;
    String freeText = new StringBuffer().append(Text.localize("СВОБОДНО МЕСТА")).append(": ").append(this.getBalance()).toString();
    // The free-space line is centered across the full width.
    Game.instance.drawText(graphics, x + (width - freeText.length() * 5) / 2, panelY, freeText, Game.instance.defaultStyle);
    int statusY = y + height - 4 - 5 - 2;
    if(this.getBalance() >= 0) {
      Game.instance.drawText(graphics, leftX, statusY, Text.localize("РЕАЛЬНЫЙ"), Game.instance.defaultStyle);
    } else {
      Game.instance.drawText(graphics, leftX, statusY, Text.localize("НЕРЕАЛЬНЫЙ"), Game.instance.defaultStyle);
    }

    int rightX = x + 6 + width / 2;
    int rightY = y + height - 40 + 3;
    Game.instance.drawText(graphics, rightX, rightY, new StringBuffer().append(Text.localize("АТК")).append(":").toString(), Game.instance.defaultStyle);
    Game.instance.drawText(graphics, rightX + 25, rightY, new StringBuffer().append("").append(this.getAttack()).toString(), Game.instance.defaultStyle);
    rightY += 5 + 3;
    Game.instance.drawText(graphics, rightX, rightY, new StringBuffer().append(Text.localize("ЗЩТ")).append(":").toString(), Game.instance.defaultStyle);
    Game.instance.drawText(graphics, rightX + 25, rightY, new StringBuffer().append("").append(this.getDefence()).toString(), Game.instance.defaultStyle);
    rightY += 5 + 3;
  }

  /**
   * Zero whenever the balance is negative, since both parts are.
   */
  public int getStrength() {
    return this.getDefence() + this.getAttack();
  }
}
