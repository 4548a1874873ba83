/*
 * Holds the state of one colony: its type, treasury, 64 flag bits packed into two ints, a second
 * set of bits, five parallel research tracks (level, weight, progress), one pending event, a log
 * of messages and five ship designs. Calls to tick advance every track by its weight share and
 * resolve the pending event once eventTimer reaches that event's cost in the Game.instance tables.
 * Each resolved event or level-up is logged through addMessage as an Option, and describeMessage
 * later turns it into text. save and load write and read the same fields in the same order through
 * Data streams. Most methods read shared tables from Game.instance, so it must be set up before a
 * colony is built, loaded or scored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Colony {
   /**
    * Four labels, the same count as the rows in each bonus table below.
    */
   public static final String[] kindLabels = new String[] { "УНИВ", "ВОЕН", "НАУЧ", "ПРОМ" };
   public byte type;
   public String title;
   public int money;
   public int tax;
   public int stage;
   public int emblem;
   public int sectorIndex;
   public int ticks;
   public int morale;
   public int rank;
   public int turns;
   /**
    * The three bonus tables are indexed by type 0 to 3. Row 0 gives no bonus, and each other type
    * gains 50 in one table and loses 25 in the other two.
    */
   public static final int[] moneyBonus = new int[] { 0, 50, -25, -25 };
   public static final int[] industryBonus = new int[] { 0, -25, -25, 50 };
   public static final int[] scienceBonus = new int[] { 0, -25, 50, -25 };
   public boolean expanding = false;
   public boolean atWar = false;
   /**
    * One Ship per slot; the full constructor gives design i the kind i.
    */
   public Ship[] designs = new Ship[5];
   public boolean finished;
   /**
    * levels, weights and progress are parallel arrays over the same five tracks. The weights act
    * as percentages: the full constructor starts them at 20 each, summing to 100, and both shift
    * methods move amounts between tracks without changing the sum.
    */
   public byte[] levels = new byte[5];
   public byte[] weights = new byte[5];
   public int[] progress = new int[5];
   /**
    * Together these form a 64-bit flag set; bits 0 to 31 live in flagsLow and 32 to 63 in
    * flagsHigh.
    */
   public int flagsLow;
   public int flagsHigh;
   /**
    * 0 means no pending event, 1 to 254 selects a major event and 255 to 264 a minor event; see
    * tick.
    */
   public int pendingEvent;
   public int eventTimer;
   public int step;
   /**
    * A separate 32-bit set used by setBit, hasBit and toggleBit, independent of the 64 flags.
    */
   public int doneFlags;
   public Image picture = null;
   public Vector messages = null;
   public int lastChoice;
   public boolean dirty;
   public int score = 0;
   public int flagCount = 0;
   public boolean active = false;
   public Slot currentPlanet = null;
   public Slot targetPlanet = null;
   public int pending = 0;
   public int spent = 0;
   public boolean locked = false;
   public boolean visible = false;

   public Colony(int money, int emblem, int sectorIndex) {
      // Starts with flag 0 set, major event 2 pending, step 50, tax 10, every track at level 1
      // with weight 20, and no title. emblem must index planetImages, otherwise the picture lookup
      // throws.
      this.type = 0;
      this.dirty = false;
      this.lastChoice = -1;
      this.doneFlags = 0;
      this.tax = 10;
      this.stage = 0;
      this.eventTimer = 0;
      this.pendingEvent = 2;
      this.step = 50;
      this.money = money;
      this.emblem = emblem;
      this.sectorIndex = sectorIndex;
      this.picture = Game.instance.planetImages[this.emblem];
      int index = 0;

      while(index < 5) {
         this.designs[index] = new Ship();
         this.designs[index].setKind(index);
         ++index;
      }

      this.finished = false;
      this.flagsLow = 1;
      this.flagsHigh = 0;
      index = 0;

      while(index < this.levels.length) {
         this.levels[index] = 1;
         this.weights[index] = 20;
         this.progress[index] = 0;
         ++index;
      }

      this.messages = new Vector();
   }

   public Colony() {
      // Leaves the arrays at zero and picture unset, so load must fill them before the colony is
      // used.
      this.messages = new Vector();
      this.dirty = false;
      this.lastChoice = -1;
   }

   public int multiplier() {
      return this.expanding?2:1;
   }

   /**
    * The type bonus from moneyBonus. Tech 6 adds 50 more. type must be 0 to 3 to index the bonus
    * tables.
    */
   public int income() {
      int bonus = moneyBonus[this.type];
      if(this.hasTech(6)) {
         bonus += 50;
      }

      return bonus;
   }

   public int industryBonus() {
      return industryBonus[this.type];
   }

   public int scienceBonus() {
      return scienceBonus[this.type];
   }

   public boolean hasTech(int tech) {
      // Maps a tech index to its flag through the techs table, so a tech counts as owned exactly
      // when its flag bit is set.
      return this.hasFlag(Game.instance.techs[tech].flagIndex);
   }

   // flags 0-31 are kept in flagsLow, 32-63 in flagsHigh
   public boolean hasFlag(int flag) {
      // The shift count is masked by Java to five bits, so flag 64 would read the same bit as flag
      // 32.
      return flag < 32?(1 << flag & this.flagsLow) != 0:(1 << flag - 32 & this.flagsHigh) != 0;
   }

   public void countFlags() {
      // Recounts all 64 bits from zero on each call, so flagCount is only current right after this
      // runs; totalScore calls it first.
      this.flagCount = 0;

      for(int flag = 0; flag < 64; ++flag) {
         if(this.hasFlag(flag)) {
            ++this.flagCount;
         }
      }

   }

   public int pickBranchA() {
      // Returns the highest branch index whose flag is set. When no branch is set the result is
      // also 0, the same as when only branch 0 is set. pickBranchB and pickBranchC below work the
      // same way, over five and six branches.
      int picked = 0;

      for(int branch = 0; branch < 5; ++branch) {
         if(this.hasFlag(Game.instance.branchesA[branch].flagIndex)) {
            picked = branch;
         }
      }

      return picked;
   }

   public int pickBranchB() {
      int picked = 0;

      for(int branch = 0; branch < 5; ++branch) {
         if(this.hasFlag(Game.instance.branchesB[branch].flagIndex)) {
            picked = branch;
         }
      }

      return picked;
   }

   public int pickBranchC() {
      int picked = 0;

      for(int branch = 0; branch < 6; ++branch) {
         if(this.hasFlag(Game.instance.branchesC[branch].flagIndex)) {
            picked = branch;
         }
      }

      return picked;
   }

   public int countUnlocked() {
      // Counts the 14 unlockable items whose flags are set.
      int count = 0;

      for(int item = 0; item < 14; ++item) {
         if(this.hasFlag(Game.instance.unlockables[item].flagIndex)) {
            ++count;
         }
      }

      return count;
   }

   public int findUnlockedByRank(int wanted) {
      // wanted is a 1-based rank among set items: with items 2, 5 and 9 unlocked, wanted 2 returns
      // 5. A rank above the count, or zero or below, returns 0, which matches item 0.
      int count = 0;

      for(int item = 0; item < 14; ++item) {
         if(this.hasFlag(Game.instance.unlockables[item].flagIndex) && ++count == wanted) {
            return item;
         }
      }

      return 0;
   }

   public void setFlag(int flag) {
      // There is no matching clear for these flags, so once set they stay set until load replaces
      // the words.
      if(flag < 32) {
         this.flagsLow |= 1 << flag;
      } else {
         this.flagsHigh |= 1 << flag - 32;
      }

   }

   public void setBit(int bit) {
      this.doneFlags |= 1 << bit;
   }

   public boolean hasBit(int bit) {
      return (1 << bit & this.doneFlags) != 0;
   }

   public void toggleBit(int bit) {
      // Flips the bit only when it is set, so the net effect is to clear it.
      if(this.hasBit(bit)) {
         this.doneFlags ^= 1 << bit;
      }

   }

   // pendingEvent 1..254 is a major event, 255..264 a minor one
   public void tick(int amount) {
      // eventTimer is not advanced here, so it must be raised elsewhere for the check against the
      // event cost to pass. A major event's number doubles as the flag index it sets, and marks
      // the colony dirty; onColonyFinished is then called only when finished is already true.
      if(this.pendingEvent > 0 && this.pendingEvent < 255 && Game.instance.majorEvents[this.pendingEvent].cost <= this.eventTimer) {
         this.addMessage(20, this.pendingEvent, "");
         this.setFlag(this.pendingEvent);
         this.pendingEvent = 0;
         this.eventTimer = 0;
         this.dirty = true;
         if(this.finished) {
            Game.instance.onColonyFinished(this);
         }
      }

      // A minor event clears its bit in doneFlags and records its index, 0 to 9, in lastChoice.
      if(this.pendingEvent >= 255 && this.pendingEvent < 265 && Game.instance.minorEvents[this.pendingEvent - 255].cost <= this.eventTimer) {
         this.addMessage(21, this.pendingEvent - 255, "");
         this.toggleBit(this.pendingEvent - 255);
         this.lastChoice = this.pendingEvent - 255;
         this.pendingEvent = 0;
         this.eventTimer = 0;
      }

      // Integer division truncates: with amount 30, weight 20 adds 6, but weight 3 adds 0. A track
      // rises at most one level per call, and any overshoot past the cost is lost when progress
      // resets to 0.
      for(int index = 0; index < this.progress.length; ++index) {
         this.progress[index] += this.weights[index] * amount / 100;
         if(this.progress[index] >= this.costFor(index)) {
            this.addMessage(22, index, "");
            ++this.levels[index];
            this.progress[index] = 0;
         }
      }

   }

   public boolean meetsRequirements(Requirement requirement) {
      // Passes only when every track's level is at least the matching minimum.
      for(int index = 0; index < this.levels.length; ++index) {
         if(this.levels[index] < requirement.minLevels[index]) {
            return false;
         }
      }

      return true;
   }

   public int costFor(int index) {
      // The cost is 10 times 3 to the power level minus 1: level 1 costs 10, level 2 costs 30 and
      // level 3 costs 90.
      int cost = 1;

      for(int level = 1; level < this.levels[index]; ++level) {
         cost *= 3;
      }

      return cost * 10;
   }

   public int progressPercent(int index) {
      // Truncated and capped at 100; progress 45 toward a cost of 90 gives 50.
      int value = this.costFor(index);
      if(value == 0) {
         return 0;
      } else {
         value = 100 * this.progress[index] / value;
         if(value > 100) {
            value = 100;
         }

         return value;
      }
   }

   public int turnsToLevel(int index, int rate) {
      // The rate is first scaled by the track weight, then the remaining cost is divided with
      // rounding up. With rate 30 and weight 20, the rate becomes 6; for cost 30 and progress 7,
      // the remaining 23 gives 3, and since 18 is below 23 the result is 4. A zero scaled rate
      // returns 999, and a track already at or past its cost returns 1.
      rate = rate * this.weights[index] / 100;
      if(rate == 0) {
         return 999;
      } else {
         int remaining = this.costFor(index) - this.progress[index];
         int turnCount = remaining / rate;
         if(turnCount <= 0) {
            turnCount = 1;
         }

         if(turnCount > 999) {
            turnCount = 999;
         }

         if(turnCount * rate < remaining) {
            ++turnCount;
         }

         return turnCount;
      }
   }

   public void raiseStep() {
      // step moves in tens and stays from 0 to 100 as long as it starts on a multiple of ten, as
      // the default 50 does.
      if(this.step < 100) {
         this.step += 10;
      }

   }

   public void lowerStep() {
      if(this.step > 0) {
         this.step -= 10;
      }

   }

   public void focusWeight(int index) {
      // Puts the whole weight, 100, on one track and zeroes the rest.
      for(int track = 0; track < this.weights.length; ++track) {
         this.weights[track] = 0;
      }

      this.weights[index] = 100;
   }

   // raises one weight and takes the same amount from the following ones, wrapping around
   public void shiftWeightIn(int index) {
      // The gain is 5, cut down so the track never passes 100. The loop keeps taking one point
      // from the same track until it is empty before moving on. From all weights at 20, shifting
      // into track 1 gives track 1 25 and track 2 15.
      int amount = 5;
      if(this.weights[index] + amount > 100) {
         amount = 100 - this.weights[index];
      }

      this.weights[index] += amount;
      int other = index + 1;

      while(amount > 0) {
         if(other == 5) {
            other = 0;
         }

         if(other != index && this.weights[other] > 0) {
            --this.weights[other];
            --amount;
         } else {
            ++other;
         }
      }

   }

   // lowers one weight and hands the removed amount to another slot
   public void shiftWeightOut(int index) {
      // Removes up to 16, but no more than the track holds. The whole amount goes to track 4, or
      // to track 0 when the lowered track is 4 itself. From all weights at 20, lowering track 1
      // leaves it at 4 and raises track 4 to 36.
      int amount = 16;
      if(this.weights[index] - amount < 0) {
         amount = this.weights[index];
      }

      this.weights[index] -= amount;
      int other = 4;

      while(amount > 0) {
         if(other == 5) {
            other = 0;
         }

         if(other != index) {
            ++this.weights[other];
            --amount;
         } else {
            ++other;
         }
      }

   }

   public int maxLevel() {
      // Highest level across the five tracks; at least 1 after the full constructor.
      byte highest = 0;

      for(int index = 0; index < this.levels.length; ++index) {
         if(highest < this.levels[index]) {
            highest = this.levels[index];
         }
      }

      return highest;
   }

   /**
    * Unknown emblems get color 0.
    */
   public int colorForEmblem() {
      switch(this.emblem) {
      case 0:
         return 13843735;
      case 1:
         return 4620207;
      case 2:
         return 2621629;
      case 3:
         return 16731847;
      case 4:
         return 4761146;
      case 5:
         return 8865538;
      default:
         return 0;
      }
   }

   public void addMessage(int kind, int subject, String text) {
      // Option fields are reused for messages: index holds the message kind, limit holds its
      // subject and label holds the free text.
      Option message = new Option();
      message.limit = subject;
      message.index = kind;
      message.label = text;
      this.messages.addElement(message);
   }

   public void clearMessages() {
      this.messages.removeAllElements();
   }

   public int messageCount() {
      return this.messages.size();
   }

   public int messageType(int position) {
      return ((Option)this.messages.elementAt(position)).index;
   }

   public String describeMessage(int position) {
      // Kinds below 20 treat the subject as a slot id resolved through findSlot. Kind 20 names a
      // major event through describeColony, kind 21 names a minor event and kind 22 names a track.
      // Kinds 30 and 31 use only the stored text, and any other kind, or a position past the end,
      // gives an empty string.
      if(position >= this.messages.size()) {
         return "";
      } else {
         Option message = (Option)this.messages.elementAt(position);
         Slot slot = null;
         if(message.index < 20) {
            slot = Game.instance.findSlot(message.limit);
         }

         switch(message.index) {
         case 1:
            return (new StringBuffer()).append(Text.localize("УВЕЛИЧИЛОСЬ НАСЕЛЕНИЕ В КОЛОНИИ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("")).toString();
         case 2:
            return (new StringBuffer()).append(Text.localize("УМЕНЬШИЛОСЬ НАСЕЛЕНИЕ В КОЛОНИИ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("")).toString();
         case 3:
            return (new StringBuffer()).append(Text.localize("КОЛОНИЯ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("РАСФОРМИРОВАНА ИЗ-ЗА ВЫМИРАНИЯ ВСЕГО НАСЕЛЕНИЯ")).toString();
         case 4:
            return (new StringBuffer()).append(Text.localize("ЖИТЕЛИ КОЛОНИИ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("ГОЛОДАЮТ, СРОЧНО ПРИМИТЕ МЕРЫ")).toString();
         case 5:
            return (new StringBuffer()).append(Text.localize("В КОЛОНИИ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("ЗАВЕРШЕНА ПОСТРОЙКА КОРАБЛЯ")).append(" ").append(message.label).toString();
         case 6:
            return (new StringBuffer()).append(Text.localize("В КОЛОНИИ")).append(" ").append(slot.getName()).append(" ").append(Text.localize("ПОСТРОИЛИ")).append(" ").append(message.label).toString();
         case 7:
            return (new StringBuffer()).append(Text.localize("НАШИ КОРАБЛИ ДОСТИГЛИ НОВОЙ ЗВЕЗДЫ - ")).append(slot.getName()).toString();
         case 8:
            return (new StringBuffer()).append(Text.localize("ИССЛЕДОВАТЕЛИ ОБНАРУЖИЛИ НЕИЗВЕСТНЫЙ АРТЕФАКТ В СИСТЕМЕ ")).append(slot.getName()).toString();
         case 9:
            return (new StringBuffer()).append(Text.localize("НАШ ФЛОТ ЗАХВАТИЛ ВРАЖЕСКУЮ КОЛОНИЮ - ")).append(slot.getName()).toString();
         case 10:
            return (new StringBuffer()).append(Text.localize("НАШУ КОЛОНИЮ ")).append(slot.getName()).append(" ").append(Text.localize("ЗАХВАТИЛ ВРАЖЕСКИЙ ФЛОТ")).toString();
         case 20:
            String subjectName = Game.instance.describeColony(message.limit, 0);
            return (new StringBuffer()).append(Text.localize("НАШИ УЧЕНЫЕ УСПЕШНО ИССЛЕДОВАЛИ -")).append(" ").append(subjectName).toString();
         case 21:
            return (new StringBuffer()).append(Text.localize("НАШИ УЧЕНЫЕ УСПЕШНО ИССЛЕДОВАЛИ ТАИНСТВЕННЫЙ АРТЕФАКТ, ОБНАРУЖИВ, ЧТО ОН -")).append(" ").append(Game.instance.minorEvents[message.limit].name).toString();
         case 22:
            // The level is read from levels when the text is built, so it shows the current level
            // rather than the one reached when the message was logged.
            return (new StringBuffer()).append(Text.localize("НАШИ УЧЕНЫЕ ПРОДВИНУЛИСЬ В ТЕОРИИ ДО")).append(" ").append(this.levels[message.limit]).append(" ").append(Text.localize("УРОВНЯ")).append(" ").append(Text.typeNames[message.limit]).append(". ").append(Text.localize("ТЕПЕРЬ МЫ МОЖЕМ ИССЛЕДОВАТЬ НОВЫЕ ПРАКТИЧЕСКИЕ ТЕХНОЛОГИИ")).toString();
         case 30:
            return (new StringBuffer()).append(Text.localize("ЭКИПАЖ КОРАБЛЯ ")).append(message.label).append(Text.localize(" ПОДНЯЛ МЯТЕЖ, СКРЫВШИСЬ В НЕИЗВЕСТНОМ НАПРАВЛЕНИИ")).toString();
         case 31:
            return (new StringBuffer()).append(Text.localize("КОРАБЛЬ ")).append(message.label).append(Text.localize(" БЫЛ ПРИНУДИТЕЛЬНО ПРОДАН ИЗ-ЗА НЕХВАТКИ СРЕДСТВ")).toString();
         default:
            return "";
         }
      }
   }

   public int yieldPerTurn() {
      // A sector position of 750 adds (750 - 550) / 10 = 20; positions below 550 subtract, and
      // division truncates toward zero, so 545 adds 0.
      int positionBonus = (Game.instance.sectorPosition(this.sectorIndex) - 550) / 10;
      return this.income() + positionBonus;
   }

   public boolean load(byte[] data) {
      // Fields must be read in exactly the order save writes them. An IOException, such as from a
      // truncated record, returns false, and fields read before it keep their new values.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteStream);

      try {
         // leading marker byte written by save()
         input.readByte();
         // type must be 0 to 3 for the bonus lookups that read it later.
         this.type = input.readByte();
         this.title = input.readUTF();
         this.money = input.readInt();
         this.tax = input.readInt();
         this.stage = input.readInt();
         this.emblem = input.readInt();
         this.sectorIndex = input.readInt();
         this.ticks = input.readInt();
         this.morale = input.readInt();
         this.rank = input.readInt();
         this.turns = input.readInt();
         this.finished = input.readBoolean();
         this.lastChoice = input.readInt();
         int index = 0;

         while(index < this.levels.length) {
            this.levels[index] = input.readByte();
            this.weights[index] = input.readByte();
            this.progress[index] = input.readInt();
            ++index;
         }

         this.flagsLow = input.readInt();
         this.flagsHigh = input.readInt();
         this.pendingEvent = input.readInt();
         this.eventTimer = input.readInt();
         this.step = input.readInt();
         this.doneFlags = input.readInt();
         this.expanding = input.readBoolean();
         this.atWar = input.readBoolean();
         index = 0;

         while(index < 5) {
            // Each design is replaced by a new Ship, and only its name, packedA and packedB are
            // restored from the record.
            this.designs[index] = new Ship();
            this.designs[index].name = input.readUTF();
            this.designs[index].packedA = input.readInt();
            this.designs[index].packedB = input.readInt();
            ++index;
         }

         // The picture is not stored, so it is looked up again from emblem. An emblem outside
         // planetImages throws here rather than returning false.
         this.picture = Game.instance.planetImages[this.emblem];
         input.close();
         byteStream.close();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public boolean save(RecordStore store) {
      // Each call adds a new record rather than replacing an old one. An IOException inside the
      // writing block is caught there, so whatever bytes were written are still added. Only a
      // RecordStoreException from the store returns false.
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteStream);

         try {
            // The marker byte that load reads and discards.
            output.writeByte(1);
            output.writeByte(this.type);
            output.writeUTF(this.title);
            output.writeInt(this.money);
            output.writeInt(this.tax);
            output.writeInt(this.stage);
            output.writeInt(this.emblem);
            output.writeInt(this.sectorIndex);
            output.writeInt(this.ticks);
            output.writeInt(this.morale);
            output.writeInt(this.rank);
            output.writeInt(this.turns);
            output.writeBoolean(this.finished);
            output.writeInt(this.lastChoice);
            int index = 0;

            while(index < this.levels.length) {
               output.writeByte(this.levels[index]);
               output.writeByte(this.weights[index]);
               output.writeInt(this.progress[index]);
               ++index;
            }

            output.writeInt(this.flagsLow);
            output.writeInt(this.flagsHigh);
            output.writeInt(this.pendingEvent);
            output.writeInt(this.eventTimer);
            output.writeInt(this.step);
            output.writeInt(this.doneFlags);
            output.writeBoolean(this.expanding);
            output.writeBoolean(this.atWar);
            index = 0;

            while(index < 5) {
               output.writeUTF(this.designs[index].name);
               output.writeInt(this.designs[index].packedA);
               output.writeInt(this.designs[index].packedB);
               ++index;
            }

            output.close();
            byteStream.close();
         } catch (IOException e) {
         }

         byte[] record = byteStream.toByteArray();
         store.addRecord(record, 0, record.length);
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   public int totalScore() {
      // Sums the game's building, population, branch and sector scores with the count of set flags
      // and the five track levels. As a side effect it refreshes flagCount.
      int total = Game.instance.buildingScore(this) + Game.instance.populationScore(this);
      this.countFlags();
      total += this.flagCount;

      for(int index = 0; index < this.levels.length; ++index) {
         total += this.levels[index];
      }

      total += Game.instance.branchScore(this) + Game.instance.sectorScore(this);
      return total;
   }
}
