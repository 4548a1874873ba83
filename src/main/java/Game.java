/*
 * Runs the whole game on a full-screen GameCanvas. run shows a splash, loads images and rule
 * tables, starts music, then repaints about every 30 ms under the object's lock, advancing a shown
 * battle one step per frame. Key presses arrive on another thread, take the same lock and dispatch
 * on the screen code to handlers that switch screen and window. newGame or loadGame builds the
 * world of four empires, stars, units and names. endTurn works each empire, moves units and queues
 * cells where rival units meet; nextBattle shows or resolves each battle before finishTurn.
 * saveGame writes what loadGame reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The running game: the world and its tables, the screens, the end of turn, the battles and the
 * saved game. The files reach the one Game under four names.
 */
public class Game extends GameCanvas implements Runnable {
  public static Game instance;
  public static Game current;
  public static Game game;
  public static Game display;

  /**
   * Values of screen. screen stays 0 until the main menu opens, and keyPressed ignores every key
   * while it is below MENU, so keys do nothing during the splash and loading.
   */
  public static final int MENU = 1;
  public static final int NAME = 2;
  public static final int KIND = 3;
  public static final int MAP = 4;
  public static final int GAME_MENU = 5;
  public static final int STARS = 6;
  public static final int PLANET = 7;
  public static final int RESEARCH = 8;
  public static final int PROJECTS = 9;
  public static final int DESIGNS = 10;
  public static final int DESIGN = 11;
  public static final int NEWS = 12;
  public static final int SCORE = 13;
  public static final int BATTLE = 14;
  public static final int TARGETS = 15;
  public static final int INFO = 16;

  /**
   * chooseGameMenu switches on the position in this list, so the order matters: 0 ends the turn, 1
   * to 5 open screens, 6 saves, 7 toggles music, and any other index opens the main menu.
   */
  public static final String[] gameMenu = new String[] { "ХОД", "ЗВЕЗДЫ", "НАУКА", "ПРОЕКТЫ", "НОВОСТИ", "СЧЕТ", "СОХРАНИТЬ", "МУЗЫКА", "ВЫХОД" };
  /**
   * Titles of empires 1 to 3; newGame gives empire 0 the name the player typed.
   */
  public static final String[] rivals = new String[] { "ОРИОН", "ВЕГА", "ДРАКОН" };
  // the home stars' cells, column and row
  public static final int[] homeCells = new int[] { 1, 1, 6, 8, 6, 1, 1, 8 };
  // projectile type by weapon type
  public static final int[] shotTypes = new int[] { 0, 1, 3, 4, 12, 13 };
  // the design editor's parts: the row of drawDetails each one marks, and its name
  public static final int[] partRows = new int[] { 1, 2, 2, 3, 3, 4, 5, 5 };
  /**
   * Indexed by part, which designKey cycles from 0 to 7; its switch follows this order: 0 steps
   * the field at shift 28, 2 the one at 20, 4 the one at 8, 5 the device, 7 the weapon level.
   */
  public static final String[] partNames = new String[] { "КОРПУС", "ДВИГ.: ЧИСЛО", "ДВИГ.: ТИП", "ЩИТЫ: ЧИСЛО", "ЩИТЫ: ТИП", "КОМП", "ОРУЖИЕ: ЧИСЛО", "ОРУЖИЕ: ТИП" };

  public stars midlet;
  public MusicPlayer music = null;
  public Random random = new Random();
  /**
   * The run loop ends once this is false; the main menu's ВЫХОД clears it.
   */
  public boolean running = true;
  /**
   * Set by any key press, and the splash ends early once it is set.
   */
  public boolean keyHit = false;
  /**
   * Rises through 0, 10 to 50, 70 and 100 as load works through the images and tables.
   */
  public int loadProgress = 0;
  /**
   * Counts frames of the run loop; paintMap takes frame % 48 as the phase of the drawn unit paths.
   */
  public int frame = 0;
  public int screen = 0;
  /**
   * One-line message drawn in a bar near the bottom of the screen; any key clears it once the menu
   * is up.
   */
  public String notice = "";

  /**
   * Lookups by owner id (findColony, colonyName, colonyImage) index this array, so an owner id
   * must be an empire's position in it.
   */
  public Colony[] empires;
  /**
   * The human's empire: empires[0] after both newGame and loadGame.
   */
  public Colony homeColony;
  /**
   * workEmpire points this at each empire in turn, and finishTurn sets it back to homeColony, so
   * code reading it during the end of turn sees the empire being worked.
   */
  public Colony player;
  /**
   * One star per sizeNames entry after newGame; after loadGame the count comes from the save.
   */
  public Slot[] slots;
  /**
   * Every unit of every empire; a unit leaves the game when it is removed from here (sold,
   * deserted, settled or destroyed).
   */
  public Vector units = new Vector();
  /**
   * Names added by registerName; a unit keeps a position in this list, so the list is saved and
   * loaded in order to keep those positions valid.
   */
  public Vector nameList = new Vector();
  public int turn;
  /**
   * gameOver with a null winner is shown as a defeat by paintScore.
   */
  public boolean gameOver = false;
  public Colony winner = null;

  /**
   * The 31 buildings; a building's position here is the id that tasks offers and Character flags
   * test.
   */
  public Requirement[] techs;
  /**
   * Projects, indexed by research flag; ids 1 and up are offered by projectsOf.
   */
  public Requirement[] majorEvents;
  /**
   * Artifacts; project ids from 255 up stand for these, 255 being the first.
   */
  public Requirement[] minorEvents;
  /**
   * Engine, shield, weapon and device types paired with the research flag that opens each.
   */
  public Requirement[] branchesA;
  public Requirement[] branchesB;
  public Requirement[] branchesC;
  public Requirement[] unlockables;
  public Option[] hulls;
  public Option[] engines;
  public Option[] shields;
  public Option[] devices;
  public Option[] weapons;
  public int[] speeds = new int[] { 4, 4, 3, 5, 5, 3, 0, 0, 0, 3, 3, 3, 2, 2 };
  public int[] stateMultiplier = new int[] { 4, 5, 6, 8 };
  /**
   * Its length sets how many stars newGame places: 18, of which the first four are home stars.
   */
  public String[] sizeNames = new String[] { "СОЛ", "ВЕГА", "ОРИОН", "ДРАКОН", "АЛЬФА", "БЕТА", "ГАММА", "ДЕЛЬТА", "ЭПСИЛОН", "ДЗЕТА", "ТЕТА", "ЙОТА", "КАППА", "ЛЯМБДА", "СИГМА", "ТАУ", "ОМЕГА", "КСИ" };
  /**
   * The six images emblem0 to emblem5, filled by load; image leaves an entry null when its file
   * cannot be read.
   */
  public Image[] planetImages = new Image[6];
  public Image lockedIcon;
  public Image freeIcon;
  public Image scoreIcon;
  public Image blastImage;
  public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public int font = 13684944;
  public int smallFont = 11057352;
  public int labelFont = 16764992;
  public int valueFont = 8454016;
  public int defaultStyle = 12632256;
  /**
   * The open list or name field, or null on screens drawn wholly by their paint method; handleKey
   * moves its selection and reads it.
   */
  public Widget window = null;

  /**
   * Map cursor; mapKey keeps it within columns 0 to 7 and rows 0 to 9.
   */
  public int cursorCol;
  public int cursorRow;
  /**
   * The star shown on the PLANET screen; planetKey changes its occupant.
   */
  public Slot planet;
  /**
   * First line shown on the news and planet screens.
   */
  public int scroll;
  /**
   * Set by paintPlanet from drawDetails; planetKey scrolls down only while it is true, so it
   * reflects the last painted frame.
   */
  public boolean moreBelow;
  /**
   * Shared by two screens: the selected row 0 to 4 on RESEARCH, and the index of the star being
   * renamed between starsKey and editName.
   */
  public int track;
  /**
   * The project ids behind the PROJECTS list, in the same order as its items.
   */
  public int[] projectIds;
  /**
   * The design being edited; openDesigns also preselects it.
   */
  public Ship design;
  public int part;
  /**
   * The unit shown by INFO, or the one whose destination TARGETS picks.
   */
  public Unit chosenUnit;
  /**
   * The typed empire name, kept until the KIND list is confirmed.
   */
  public String title;
  /**
   * Screen to return to when a name field is cancelled with *.
   */
  public int fieldReturn;

  /**
   * Units that fought this turn; finishTurn leaves them out of relax.
   */
  public Vector fought = new Vector();
  /**
   * Packed cell positions still to be fought this turn, each cell once.
   */
  public Vector battleCells = new Vector();
  /**
   * Combatants of owners[0] and owners[1].
   */
  public Vector[] sides;
  public int[] owners;
  /**
   * kills[s] counts enemies side s destroyed; endBattle gives that many as experience to side s's
   * survivors.
   */
  public int[] kills;
  /**
   * shots, shotTargets and shotDamage are parallel: one index holds a shot, its target and its
   * damage, so they are added to and removed from together.
   */
  public Vector shots;
  public Vector shotTargets;
  public Vector shotDamage;
  public Vector effects;
  /**
   * Frames of the current battle; battleStep ends the battle after 3000.
   */
  public int battleFrames;
  /**
   * Whether the current battle involves empire 0 and is drawn frame by frame.
   */
  public boolean battleShown;

  public Game(stars midlet) {
    // false keeps key events flowing, so keyPressed is called for the game keys too.
    super(false);
    this.midlet = midlet;
    instance = this;
    current = this;
    game = this;
    display = this;
    this.setFullScreenMode(true);
  }

  // ========== LOADING ==========

  public void run() {
    // The GameCanvas off-screen buffer; drawing on it shows only after flushGraphics.
    Graphics graphics = this.getGraphics();
    SplashScreen splash = new SplashScreen();

    // The splash ends when it has scrolled past its length or a key was pressed.
    while(!splash.ready) {
      splash.paint(graphics);
      if(splash.frameCount > splash.scrollLength || this.keyHit) {
        splash.ready = true;
      }

      this.pause(30);
    }

    (new ProgressBarThread(this.getGraphics())).start();
    // Runs on this thread while the progress bar thread draws, raising loadProgress as it goes.
    this.load();
    this.music = new MusicPlayer();
    this.music.start();
    this.music.queueTrack(1);
    this.pause(200);
    // The menu is opened under the lock because keyPressed may already run on the event thread.
    synchronized(this) {
      this.openMainMenu();
    }

    while(this.running) {
      synchronized(this) {
        ++this.frame;
        // While a battle is shown, each frame plays one step; when it ends, endBattle and
        // nextBattle run, which may show the next battle or finish the turn.
        if(this.screen == BATTLE && this.battleStep()) {
          this.endBattle();
          this.nextBattle();
        }

        this.paintScreen(graphics);
      }

      // Flushing happens outside the lock, so key handling waits only for the update and paint.
      this.flushGraphics();
      this.pause(30);
    }
  }

  /**
   * An interrupt is swallowed, so a pause can end early without error.
   */
  public void pause(int time) {
    try {
      Thread.sleep((long)time);
    } catch (InterruptedException e) {
    }
  }

  public void load() {
    for(int index = 0; index < 6; ++index) {
      this.planetImages[index] = this.image("/images/emblem" + index + ".png");
      this.loadProgress = 10 * index;
    }

    this.lockedIcon = this.image("/images/locked.png");
    this.freeIcon = this.image("/images/free.png");
    this.scoreIcon = this.image("/images/score.png");
    this.blastImage = this.image("/images/blast.png");
    this.loadProgress = 70;
    this.makeTables();
    this.loadProgress = 100;
  }

  public Image image(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      // A missing or unreadable image gives null rather than stopping the load.
      return null;
    }
  }

  // name, short name, upkeep, price, category (0 industry, 1 military, 2 science, 3 food, 4 morale, 5 money), research flag
  public void makeTables() {
    String[] names = new String[] { "ФЕРМЫ", "ЗАВОДЫ", "ЛАБОРАТОРИЯ", "РЫНОК", "ГОЛОВИДЕНИЕ", "КОМАНДНЫЙ ЦЕНТР", "ГИДРОПОНИКА", "АВТОМАТИЗАЦИЯ", "ИССЛЕДОВАТ. ЦЕНТР", "БАНК", "ВЕРФЬ", "ГЕНЕТИЧ. ФЕРМЫ", "РОБОТ. ЗАВОДЫ", "УНИВЕРСИТЕТ", "БИРЖА", "АРЕНА", "ОРБИТ. БАТАРЕЯ", "ПЛАНЕТАРНЫЙ ЩИТ", "КЛИМАТ-КОНТРОЛЬ", "НАНОФАБРИКА", "СУПЕРКОМПЬЮТЕР", "ТЕРРАФОРМЕР", "ВОЕННАЯ АКАДЕМИЯ", "ОСВОЕНИЕ", "ОРБИТ. ДОКИ", "КРЕПОСТЬ", "ГЕНОБАНК", "ГИПЕРСЕТЬ", "ПСИ-ИНСТИТУТ", "ДВОРЕЦ", "ТОРГОВАЯ ЛИГА" };
    String[] labels = new String[] { "ФЕРМЫ", "ЗАВОДЫ", "ЛАБ", "РЫНОК", "ГОЛОВИД", "КОМЦЕНТР", "ГИДРОПОН", "АВТОМАТ", "ИССЛЦЕНТР", "БАНК", "ВЕРФЬ", "ГЕНФЕРМЫ", "РОБОЗАВОД", "УНИВЕР", "БИРЖА", "АРЕНА", "БАТАРЕЯ", "ПЛ.ЩИТ", "КЛИМАТ", "НАНОФАБ", "СУПЕРКОМП", "ТЕРРАФОРМ", "АКАДЕМИЯ", "ОСВОЕНИЕ", "ДОКИ", "КРЕПОСТЬ", "ГЕНОБАНК", "ГИПЕРСЕТЬ", "ПСИ-ИНСТ", "ДВОРЕЦ", "ТОРГЛИГА" };
    // Four numbers per building, passed in order as the last four Requirement arguments, so the
    // table must hold 4 × 31 values. For example ЛАБОРАТОРИЯ, building 2, takes data[8..11] = 1,
    // 20, 2, 0: upkeep 1, price 20, category 2, research flag 0.
    int[] data = new int[] { 1, 20, 3, 0, 1, 20, 0, 0, 1, 20, 2, 0, 1, 30, 5, 0, 1, 30, 4, 0, 2, 40, 1, 0, 2, 40, 3, 1, 2, 40, 0, 2, 2, 40, 2, 3, 2, 60, 5, 8, 2, 60, 1, 7, 3, 60, 3, 3, 3, 60, 0, 9, 3, 70, 2, 9, 3, 70, 5, 14, 3, 70, 4, 14, 3, 70, 1, 13, 3, 80, 1, 16, 3, 80, 3, 19, 4, 100, 0, 13, 4, 100, 2, 18, 5, 150, 0, 19, 3, 80, 1, 18, 0, 60, 3, 0, 2, 60, 1, 15, 4, 100, 1, 21, 3, 80, 3, 19, 5, 150, 2, 23, 5, 150, 2, 23, 4, 100, 4, 24, 4, 100, 5, 24 };
    // tasks also loops over 31 buildings, so the two counts must agree.
    this.techs = new Requirement[31];

    for(int index = 0; index < 31; ++index) {
      this.techs[index] = new Requirement(names[index], labels[index], data[4 * index], data[4 * index + 1], data[4 * index + 2], data[4 * index + 3]);
    }

    // the index of a project is its research flag; project 0 is known from the start and the last one ends the game
    names = new String[] { "ОСНОВЫ", "АГРОНОМИЯ", "ИНДУСТРИЯ", "ГЕНЕТИКА", "ПЛАЗМА", "СИЛОВЫЕ ПОЛЯ", "ИОННЫЕ ПУШКИ", "ЭЛЕКТРОНИКА", "ЭКОНОМИКА", "КИБЕРНЕТИКА", "ФОТОНИКА", "ДЕФЛЕКТОРЫ", "ТАХИОНЫ", "НАНОТЕХНОЛОГИИ", "СОЦИОЛОГИЯ", "ГРАВИТАЦИЯ", "ФАЗОВЫЕ ЩИТЫ", "ПЛАЗМЕННЫЕ ПУШКИ", "ИСКУССТВ. РАЗУМ", "ТЕРРАФОРМИНГ", "ГИПЕРПРОСТРАНСТВО", "КВАНТОВЫЕ ЩИТЫ", "АНТИМАТЕРИЯ", "ПСИОНИКА", "ДЕЗИНТЕГРАЦИЯ", "ВРАТА ВЕЧНОСТИ" };
    // 26 projects, from ОСНОВЫ at 0 to ВРАТА ВЕЧНОСТИ at 25.
    this.majorEvents = new Requirement[names.length];

    for(int index = 0; index < names.length; ++index) {
      // Cost 10 + 10 × index and flag index: ПЛАЗМА at 4 costs 50 and opens flag 4.
      this.majorEvents[index] = new Requirement(names[index], names[index], 10 + 10 * index, 0, 0, index);
      for(int level = 0; level < 5; ++level) {
        this.majorEvents[index].minLevels[level] = index == names.length - 1?4:(level == index % 5?1 + index / 8:1);
      }
    }

    // Overrides the 10 + 10 × 25 = 260 the loop gave the last project.
    this.majorEvents[names.length - 1].cost = 800;
    names = new String[] { "ДРЕВНИЙ ГЕНОМ", "КРИСТАЛЛ ЗНАНИЙ", "ЧЕРТЕЖИ ВЕРФИ", "МАТРИЦА ИЗОБИЛИЯ", "ЗВЕЗДНАЯ КАРТА", "ЭЛИКСИР ЖИЗНИ", "ОБЛОМОК КОРАБЛЯ", "СИНТЕЗАТОР ПИЩИ", "ПУСТАЯ КАПСУЛА", "ПОСЛАНИЕ ПРЕДТЕЧ" };
    this.minorEvents = new Requirement[10];

    for(int index = 0; index < 10; ++index) {
      // Costs 30, 35 and so on up to 75 for the tenth artifact; none opens a flag.
      this.minorEvents[index] = new Requirement(names[index], names[index], 30 + 5 * index, 0, 0, 0);
    }

    // Triples of space, stat and price, read by options: МАЛЫЙ takes 40 space, stat 0 and price
    // 10.
    this.hulls = this.options(new String[] { "МАЛЫЙ", "СРЕДНИЙ", "БОЛЬШОЙ", "ОГРОМНЫЙ", "ТИТАН", "КОЛОНИЯ" }, new int[] { 40, 0, 10, 100, 0, 20, 200, 0, 40, 400, 0, 80, 600, 0, 120, 30, 0, 60 });
    // An engine's stat is the reach baseRate returns; ИОННЫЙ has space 5, stat 2, price 2.
    this.engines = this.options(new String[] { "ИОННЫЙ", "ПЛАЗМЕННЫЙ", "ФОТОННЫЙ", "ГРАВИТАЦ.", "ГИПЕР" }, new int[] { 5, 2, 2, 6, 3, 3, 7, 4, 4, 8, 5, 5, 10, 6, 7 });
    this.shields = this.options(new String[] { "БРОНЯ", "ПОЛЕ", "ДЕФЛЕКТОР", "ФАЗОВЫЙ", "КВАНТОВЫЙ" }, new int[] { 5, 10, 3, 6, 15, 4, 7, 20, 5, 8, 28, 6, 10, 36, 8 });
    this.weapons = this.options(new String[] { "ЛАЗЕР", "ИОННАЯ", "ТАХИОН", "ПЛАЗМА", "АННИГИЛЯТОР", "ДЕЗИНТЕГРАТОР" }, new int[] { 1, 2, 1, 2, 3, 1, 3, 4, 2, 4, 6, 2, 5, 8, 3, 6, 10, 4 });
    names = new String[] { "НЕТ", "РАДАР", "СКАНЕР", "ПРИЦЕЛ", "ГИРОСКОП", "СТАБИЛИЗАТОР", "ЛОКАТОР", "НАВИГАТОР", "КОМПЬЮТЕР", "ТАКТИК", "СТРАТЕГ", "ПСИ-ЛИНК", "ПРЕДИКТОР", "ОРАКУЛ" };
    // 14 devices × 3 numbers; entry 0, НЕТ, stays all zero and every device's stat stays 0.
    int[] numbers = new int[42];

    // a device's space is also 60 less its battle cooldown
    for(int index = 1; index < 14; ++index) {
      // Space 2 + 3i and price 3 + 2i, so РАДАР at 1 has space 5 and price 5, and ОРАКУЛ at 13 has
      // space 41 and price 29.
      numbers[3 * index] = 2 + 3 * index;
      numbers[3 * index + 2] = 3 + 2 * index;
    }

    this.devices = this.options(names, numbers);
    // The flags are project ids, so ФОТОННЫЙ at engine index 2 opens with flag 10, the project
    // ЭЛЕКТРОНИКА... flag 10 is ФОТОНИКА in majorEvents. Each flags array may not be longer than
    // its parts table.
    this.branchesA = this.requirements(this.engines, new int[] { 0, 4, 10, 15, 20 });
    this.branchesB = this.requirements(this.shields, new int[] { 0, 5, 11, 16, 21 });
    this.branchesC = this.requirements(this.weapons, new int[] { 0, 6, 12, 17, 22, 24 });
    this.unlockables = this.requirements(this.devices, new int[] { 0, 7, 7, 7, 13, 13, 13, 18, 18, 18, 23, 23, 23, 23 });
  }

  // labels with their value (space), limit (stat) and index (price)
  public Option[] options(String[] labels, int[] numbers) {
    Option[] table = new Option[labels.length];

    for(int index = 0; index < labels.length; ++index) {
      table[index] = new Option();
      table[index].label = labels[index];
      // numbers must hold three values per label, in the order space, stat, price.
      table[index].value = numbers[3 * index];
      table[index].limit = numbers[3 * index + 1];
      table[index].index = numbers[3 * index + 2];
    }

    return table;
  }

  // the research flag that opens each part type
  public Requirement[] requirements(Option[] parts, int[] flags) {
    Requirement[] table = new Requirement[flags.length];

    for(int index = 0; index < flags.length; ++index) {
      // Built with upkeep 0 and category 0; the part's price goes in the price slot and the
      // research flag last.
      table[index] = new Requirement(parts[index].label, parts[index].label, 0, parts[index].index, 0, flags[index]);
    }

    return table;
  }

  // ========== THE WORLD ==========

  public void newGame(String name, int type) {
    // Everything from an earlier game is cleared here before the new world is built.
    this.units.removeAllElements();
    this.nameList.removeAllElements();
    this.turn = 1;
    this.gameOver = false;
    this.winner = null;
    this.empires = new Colony[4];

    for(int index = 0; index < 4; ++index) {
      this.empires[index] = new Colony(100, index, index);
      // Empire 0 takes the typed name and the chosen kind; the rivals take their fixed titles and
      // a random kind from 0 to 3.
      this.empires[index].title = index == 0?name:rivals[index - 1];
      this.empires[index].type = (byte)(index == 0?type:this.random.nextInt(4));
    }

    this.homeColony = this.empires[0];
    this.player = this.homeColony;
    this.slots = new Slot[this.sizeNames.length];

    for(int index = 0; index < this.slots.length; ++index) {
      int col = 0;
      int row = 0;
      // The first four stars sit on the home cells, in empire order.
      if(index < 4) {
        col = homeCells[2 * index];
        row = homeCells[2 * index + 1];
      } else {
        // Other stars retry random cells on the 8 × 10 map until no earlier star shares the cell;
        // 18 stars on 80 cells always leaves room.
        boolean taken = true;

        while(taken) {
          col = this.random.nextInt(8);
          row = this.random.nextInt(10);
          taken = false;

          for(int other = 0; other < index; ++other) {
            if(this.slots[other].getCol() == col && this.slots[other].getRow() == row) {
              taken = true;
            }
          }
        }
      }

      // Home stars get 3 as the first argument and the others a random 0 to 5; the last argument
      // is the star's index. loadGame rebuilds a star from its four saved values in this same
      // argument order.
      this.slots[index] = new Slot(index < 4?3:this.random.nextInt(6), col, row, index);
      if(index < 4) {
        // Each home star is held by its empire and marked as explored by it, so arrive posts no
        // discovery message for it.
        this.slots[index].occupant = new Character(index);
        this.slots[index].setFlag(index);
      }
    }

    for(int index = 0; index < 4; ++index) {
      this.refreshColony(this.empires[index]);
    }

    // The cursor starts on empire 0's home cell, column 1 row 1.
    this.cursorCol = homeCells[0];
    this.cursorRow = homeCells[1];
    this.showMap();
  }

  public Colony findColony(int id) {
    // Ids outside the array, such as the -1 used for an empty star, give null.
    return id >= 0 && id < this.empires.length?this.empires[id]:null;
  }

  public String colonyName(int id) {
    return this.empires[id].title;
  }

  public Image colonyImage(int id) {
    return this.empires[id].picture;
  }

  public boolean hasBonus(int id, int bonus) {
    Colony colony = this.findColony(id);
    // False for an unknown id as well as for a different lastChoice.
    return colony != null && colony.lastChoice == bonus;
  }

  public String describeColony(int index, int detail) {
    // Detail 0 gives the full name, any other value the short label; makeTables gives every
    // project the same text for both.
    return detail == 0?this.majorEvents[index].name:this.majorEvents[index].label;
  }

  public Slot findSlot(int dims) {
    // The first star with matching dims, or null.
    for(int index = 0; index < this.slots.length; ++index) {
      if(this.slots[index].dims == dims) {
        return this.slots[index];
      }
    }

    return null;
  }

  public Slot getSlot(int col, int row) {
    // The first star on the cell, or null on an empty cell.
    for(int index = 0; index < this.slots.length; ++index) {
      if(this.slots[index].getCol() == col && this.slots[index].getRow() == row) {
        return this.slots[index];
      }
    }

    return null;
  }

  public boolean holds(Slot slot, int id) {
    return slot.occupant != null && slot.occupant.id == id;
  }

  public int sectorPosition(int id) {
    int total = 0;
    int count = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], id)) {
        total += this.slots[index].occupant.morale;
        ++count;
      }
    }

    // Average morale over the empire's stars, or 550 with none; stars at 400 and 200 give 300.
    // workEmpire drops a unit when this falls below 300.
    return count == 0?550:total / count;
  }

  // the stars' income with the empire's bonus as a percentage of it, less the upkeep of their buildings
  public int netIncome(Colony colony) {
    int income = 0;
    int cost = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        income += this.slots[index].getBonusIncome(colony);
        cost += this.slots[index].getTotalCost();
      }
    }

    // The bonus percentage is applied to the summed income before upkeep: income 200, yieldPerTurn
    // 10 and upkeep 30 give 200 + 20 − 30 = 190.
    return income + income * colony.yieldPerTurn() / 100 - cost;
  }

  public int countWorkable(Colony colony) {
    int count = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        ++count;
      }
    }

    return count;
  }

  public int sectorProduction(int id) {
    int production = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], id)) {
        production += this.slots[index].getIndustry(this.empires[id]);
      }
    }

    return production;
  }

  // science of all stars of the empire
  public int research(Colony colony) {
    int science = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        science += this.slots[index].getScience(colony);
      }
    }

    return science;
  }

  public int sectorUpkeep(int id) {
    int upkeep = 0;

    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(unit.getOwner() == id) {
        // Each unit costs a tenth of its price, rounded down: price 25 costs 2 a turn.
        upkeep += unit.getPrice(id) / 10;
      }
    }

    return upkeep;
  }

  public int baseRate(Colony colony) {
    // The reach of the best engine type the empire has; pickBranchA gives an index into engines.
    return this.engines[colony.pickBranchA()].limit;
  }

  // a free star's score for a colonist from (col, row), less 10 a cell beyond its reach, doubled when expanding
  public int starValue(Slot slot, int col, int row, int rate, boolean expanding) {
    // The star's score is recalculated first because starValue reads the value kept on the slot.
    slot.recalculateScore();
    // Chebyshev distance, so a diagonal step counts as one cell.
    int distance = Math.max(Math.abs(slot.getCol() - col), Math.abs(slot.getRow() - row));
    // A star of score 50 at distance 5 with reach 2 loses 30 and is worth 20, or 40 when
    // expanding.
    int value = slot.score - (distance > rate?10 * (distance - rate):0);
    return expanding?2 * value:value;
  }

  public Slot bestFreeStar(int col, int row, int rate, boolean expanding) {
    Slot best = null;

    for(int index = 0; index < this.slots.length; ++index) {
      Slot slot = this.slots[index];
      // Only free stars compete; on a tie the earlier star stays best. Both stars are re-scored at
      // each comparison.
      if(slot.occupant == null && (best == null || this.starValue(slot, col, row, rate, expanding) > this.starValue(best, col, row, rate, expanding))) {
        best = slot;
      }
    }

    // null when every star is held.
    return best;
  }

  public int computeSectorYield(int col, int row, int rate, boolean expanding) {
    Slot best = this.bestFreeStar(col, row, rate, expanding);
    // 0 when no free star is left.
    return best == null?0:this.starValue(best, col, row, rate, expanding);
  }

  public void refreshColony(Colony colony) {
    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        this.slots[index].recalculateScore();
      }
    }

    // The stars are re-scored before totalScore so the empire's score reads fresh values.
    colony.score = colony.totalScore();
  }

  public int unemployed(Colony colony) {
    int count = 0;

    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(unit.getOwner() == colony.sectorIndex && unit.isColonist()) {
        ++count;
      }
    }

    return count;
  }

  public int threatAt(int col, int row) {
    Slot slot = this.getSlot(col, row);
    // An empty cell or free star has holder -1, so every nearby unit counts.
    int holder = slot == null || slot.occupant == null?-1:slot.occupant.id;
    int count = 0;

    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      // A unit counts when it belongs to anyone but the star's holder and isNear reports it within
      // 3 of the cell.
      if(unit.getOwner() != holder && unit.isNear(col, row, 3)) {
        ++count;
      }
    }

    return count;
  }

  public void settleColonists(Colony colony, int col, int row) {
    Ship base = new Ship();
    base.reset(colony);
    // Colonists take design number 5, one past the five designs 0 to 4, with a fresh Ship reset
    // for the empire.
    this.addUnit(new Unit(colony.sectorIndex, 5, base, col, row));
  }

  public void annexSector(Colony colony, int design, int col, int row, boolean veteran) {
    Unit unit = new Unit(colony.sectorIndex, design, colony.designs[design], col, row);
    if(veteran) {
      // A veteran starts at rank 1.
      unit.rank = 1;
    }

    this.addUnit(unit);
  }

  // a unit's state is its speed class
  public void addUnit(Unit unit) {
    // Speed / 8 capped at 3: speed 20 gives state 2, and any speed from 24 up gives 3.
    unit.setState(Math.min(3, unit.getSpeed() / 8));
    this.units.addElement(unit);
  }

  public int getMoveCost(int state) {
    return state + 2;
  }

  public boolean isOccupied(Unit unit, int col, int row) {
    for(int index = 0; index < this.units.size(); ++index) {
      Unit other = (Unit)this.units.elementAt(index);
      // The unit itself does not count as occupying its own cell.
      if(other != unit && other.getX() == col && other.getY() == row) {
        return true;
      }
    }

    return false;
  }

  public int findNameIndex(String name) {
    // -1 when the name was never registered.
    return this.nameList.indexOf(name);
  }

  public int registerName(String name) {
    // No check for duplicates; a name added twice gets two positions.
    this.nameList.addElement(name);
    return this.nameList.size() - 1;
  }

  public int buildingScore(Colony colony) {
    int score = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        score += this.slots[index].occupant.countFlags();
      }
    }

    return score;
  }

  public int populationScore(Colony colony) {
    int score = 0;

    for(int index = 0; index < this.slots.length; ++index) {
      if(this.holds(this.slots[index], colony.sectorIndex)) {
        score += this.slots[index].occupant.getFirstStat();
      }
    }

    return score;
  }

  public int branchScore(Colony colony) {
    // One point per type level reached in engines, shields and weapons plus one per unlocked
    // device.
    return colony.pickBranchA() + colony.pickBranchB() + colony.pickBranchC() + colony.countUnlocked();
  }

  public int sectorScore(Colony colony) {
    int score = 0;

    for(int index = 0; index < this.units.size(); ++index) {
      if(((Unit)this.units.elementAt(index)).getOwner() == colony.sectorIndex) {
        ++score;
      }
    }

    return score;
  }

  public void onColonyFinished(Colony colony) {
    this.winner = colony;
    this.gameOver = true;
  }

  // ========== END OF TURN ==========

  public void endTurn() {
    // The turn number rises before any work, so news of this end of turn belongs to the new turn.
    ++this.turn;

    for(int index = 0; index < this.empires.length; ++index) {
      // Every empire's messages are cleared before any is worked, so the news shows only this end
      // of turn.
      this.empires[index].clearMessages();
    }

    for(int index = 0; index < this.empires.length; ++index) {
      this.workEmpire(this.empires[index]);
    }

    for(int index = 0; index < this.empires.length; ++index) {
      // Cleared before the battles; endBattle sets it again for every empire that fights this
      // turn.
      this.empires[index].atWar = false;
    }

    this.fought.removeAllElements();
    this.battleCells.removeAllElements();

    // All units move before any battle is looked for, so battles happen where units end their
    // move.
    for(int index = 0; index < this.units.size(); ++index) {
      ((Unit)this.units.elementAt(index)).moveStep();
    }

    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      // Integer objects are needed for the Vector; contains compares them by value, so a cell is
      // queued once however many pairs of owners meet there.
      Integer cell = new Integer(unit.packedPos);

      for(int other = 0; other < this.units.size(); ++other) {
        Unit enemy = (Unit)this.units.elementAt(other);
        if(enemy.packedPos == unit.packedPos && enemy.getOwner() != unit.getOwner() && !this.battleCells.contains(cell)) {
          this.battleCells.addElement(cell);
        }
      }
    }

    this.nextBattle();
  }

  public void workEmpire(Colony colony) {
    this.player = colony;
    // An empire with fewer than 3 stars is expanding, which doubles every star's value in
    // starValue.
    colony.expanding = this.countWorkable(colony) < 3;

    for(int index = 0; index < this.slots.length; ++index) {
      Slot slot = this.slots[index];
      if(this.holds(slot, colony.sectorIndex)) {
        // Rival stars run themselves: a star on task 511 is given its next task, and workers are
        // placed. The human's stars only try their automatic upgrade.
        if(colony != this.homeColony) {
          if(slot.occupant.status == 511) {
            slot.assignNextTask();
          }

          slot.assignWorkers();
        } else {
          slot.tryAutoUpgrade(colony);
        }

        slot.tick();
      }
    }

    int science = this.research(colony);
    // Science splits by step: 40 points at step 75 give 30 to theory and 10 to the project timer.
    int theory = science * colony.step / 100;
    colony.eventTimer += science - theory;
    colony.tick(theory);
    // A rival with no pending project, 0, takes the first one projectsOf offers; artifacts found
    // come before projects.
    if(colony != this.homeColony && colony.pendingEvent == 0) {
      int[] choices = this.projectsOf(colony);
      if(choices.length > 0) {
        this.chooseProject(colony, choices[0]);
      }
    }

    colony.money += this.netIncome(colony);

    // Units are sold dearest first, each for half its price, until money is not negative or none
    // are left: money −30 and a unit priced 80 end at 10.
    while(colony.money < 0) {
      Unit dearest = null;

      for(int index = 0; index < this.units.size(); ++index) {
        Unit unit = (Unit)this.units.elementAt(index);
        if(unit.getOwner() == colony.sectorIndex && (dearest == null || unit.getPrice(colony.sectorIndex) > dearest.getPrice(colony.sectorIndex))) {
          dearest = unit;
        }
      }

      if(dearest == null) {
        break;
      }

      colony.money += dearest.getPrice(colony.sectorIndex) / 2;
      colony.addMessage(31, 0, dearest.getName());
      this.units.removeElement(dearest);
    }

    // When average morale is below 300, the empire's first unit in the list deserts, one per turn.
    if(this.sectorPosition(colony.sectorIndex) < 300) {
      for(int index = 0; index < this.units.size(); ++index) {
        Unit unit = (Unit)this.units.elementAt(index);
        if(unit.getOwner() == colony.sectorIndex) {
          colony.addMessage(30, 0, unit.getName());
          this.units.removeElement(unit);
          break;
        }
      }
    }
  }

  // the artifacts found, then the projects not yet known whose theory levels are reached, cheapest first
  public int[] projectsOf(Colony colony) {
    // Room for every project and all ten artifacts, the most projectsOf can find.
    int[] found = new int[this.majorEvents.length + 10];
    int count = 0;

    for(int index = 0; index < 10; ++index) {
      if(colony.hasBit(index)) {
        // An artifact id is 255 + its bit, so bit 3 gives 258.
        found[count++] = 255 + index;
      }
    }

    // Starts at 1 because project 0 is known from the start.
    for(int index = 1; index < this.majorEvents.length; ++index) {
      if(!colony.hasFlag(index) && colony.meetsRequirements(this.majorEvents[index])) {
        found[count++] = index;
      }
    }

    int[] result = new int[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  public void chooseProject(Colony colony, int project) {
    colony.pendingEvent = project;
    // finished is set to whether the chosen project is the last one.
    colony.finished = project == this.majorEvents.length - 1;
  }

  public void nextBattle() {
    while(!this.battleCells.isEmpty()) {
      int cell = ((Integer)this.battleCells.elementAt(0)).intValue();
      this.battleCells.removeElementAt(0);
      // setupBattle fails when fewer than two owners remain in the cell, for example after an
      // earlier battle destroyed one side.
      if(this.setupBattle(cell)) {
        // Only a battle involving empire 0, and only when isShown allows, is drawn; the run loop
        // or a FIRE press carries it on, and its end calls nextBattle again.
        this.battleShown = (this.owners[0] == this.homeColony.sectorIndex || this.owners[1] == this.homeColony.sectorIndex) && this.isShown();
        if(this.battleShown) {
          this.screen = BATTLE;
          this.window = null;
          this.music.queueTrack(2);
          return;
        }

        // Any other battle is played out at once; the 3000-frame cap in battleStep ends it even
        // when neither side can win.
        while(!this.battleStep()) {
        }

        this.endBattle();
      }
    }

    // Reached only when the queue is empty, so the turn finishes after the last battle.
    this.finishTurn();
  }

  public void finishTurn() {
    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(!this.fought.contains(unit)) {
        // Units that fought this turn do not relax.
        unit.relax();
      }
    }

    // A copy is walked because arrive removes colonists that settle, which would shift positions
    // in units.
    Vector moved = new Vector();

    for(int index = 0; index < this.units.size(); ++index) {
      moved.addElement(this.units.elementAt(index));
    }

    for(int index = 0; index < moved.size(); ++index) {
      this.arrive((Unit)moved.elementAt(index));
    }

    // Rival units with no move in progress get a new destination; the human's units keep theirs.
    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(unit.getOwner() != this.homeColony.sectorIndex && !unit.hasMoved()) {
        this.sendOut(unit);
      }
    }

    this.player = this.homeColony;
    // The human loses when holding no star and no unit.
    if(this.countWorkable(this.homeColony) == 0 && this.sectorScore(this.homeColony) == 0) {
      this.gameOver = true;
    }

    this.scroll = 0;
    // The game-over score wins over the news, and the news over the map.
    if(this.gameOver) {
      this.showScore();
    } else if(this.homeColony.messageCount() > 0) {
      this.screen = NEWS;
      this.window = null;
    } else {
      this.showMap();
    }
  }

  // a unit on a star explores it, a colonist at its target settles a free star, a warship takes an undefended one
  public void arrive(Unit unit) {
    Slot slot = this.getSlot(unit.getX(), unit.getY());
    if(slot != null) {
      int owner = unit.getOwner();
      Colony colony = this.findColony(owner);
      // The first visit to a star marks it explored for the owner and posts message 7; a 1 in 4
      // chance sets a random artifact bit 0 to 9, which may already be set, and posts message 8.
      if(!slot.hasFlag(owner)) {
        slot.setFlag(owner);
        colony.addMessage(7, slot.dims, "");
        if(this.random.nextInt(4) == 0) {
          colony.setBit(this.random.nextInt(10));
          colony.addMessage(8, slot.dims, "");
        }
      }

      if(unit.isColonist()) {
        // A colonist settles only on a free star and only once it has no move in progress; the new
        // occupant gets a random mark 0 to 7 with a 1 in 3 chance, and the colonist leaves the
        // game.
        if(slot.occupant == null && !unit.hasMoved()) {
          slot.occupant = new Character(owner);
          if(this.random.nextInt(3) == 0) {
            slot.occupant.setMark(this.random.nextInt(8));
          }

          this.units.removeElement(unit);
        }
      } else if(slot.occupant != null && slot.occupant.id != owner && !this.isDefended(slot)) {
        this.findColony(slot.occupant.id).addMessage(10, slot.dims, "");
        slot.occupant.id = owner;
        colony.addMessage(9, slot.dims, "");
      }
    }
  }

  public boolean isDefended(Slot slot) {
    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      // Any unit of the holder on the star's cell counts as a defender.
      if(unit.getOwner() == slot.occupant.id && unit.getX() == slot.getCol() && unit.getY() == slot.getRow()) {
        return true;
      }
    }

    return false;
  }

  // another empire's idle unit: a colonist to the best free star, a warship to the nearest star it may explore or take
  public void sendOut(Unit unit) {
    Colony colony = this.findColony(unit.getOwner());
    Slot target = null;
    if(unit.isColonist()) {
      // A colonist heads for the best free star within its empire's reach; with none free, target
      // stays null and the unit keeps still.
      target = this.bestFreeStar(unit.getX(), unit.getY(), this.baseRate(colony), colony.expanding);
    } else {
      // 99 is above any distance on the 8 × 10 map, which is at most 9.
      int nearest = 99;

      for(int index = 0; index < this.slots.length; ++index) {
        Slot slot = this.slots[index];
        int distance = Math.max(Math.abs(slot.getCol() - unit.getX()), Math.abs(slot.getRow() - unit.getY()));
        // A warship looks at free stars its owner has not explored and at stars held by others; on
        // a tie the first star found stays.
        if((slot.occupant == null?!slot.hasFlag(unit.getOwner()):slot.occupant.id != unit.getOwner()) && distance < nearest) {
          nearest = distance;
          target = slot;
        }
      }
    }

    if(target != null) {
      unit.setTarget(target.getCol(), target.getRow());
    }
  }

  // ========== BATTLE ==========

  // the first owner in the cell against the first other one, each unit a combatant moving in to its firing line
  public boolean setupBattle(int cell) {
    this.owners = new int[] { -1, -1 };

    // owners[0] is the owner of the first unit in the cell, owners[1] the first different owner;
    // units of any third owner in the cell stay out of this battle.
    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(unit.packedPos == cell) {
        if(this.owners[0] == -1) {
          this.owners[0] = unit.getOwner();
        } else if(this.owners[1] == -1 && unit.getOwner() != this.owners[0]) {
          this.owners[1] = unit.getOwner();
        }
      }
    }

    if(this.owners[1] == -1) {
      return false;
    } else {
      this.sides = new Vector[] { new Vector(), new Vector() };
      this.kills = new int[2];
      this.shots = new Vector();
      this.shotTargets = new Vector();
      this.shotDamage = new Vector();
      this.effects = new Vector();
      this.battleFrames = 0;

      for(int index = 0; index < this.units.size(); ++index) {
        Unit unit = (Unit)this.units.elementAt(index);
        int side = unit.getOwner() == this.owners[0]?0:1;
        if(unit.packedPos == cell && unit.getOwner() == this.owners[side]) {
          Combatant combatant = new Combatant(unit);
          combatant.posX = side == 0?8:this.getWidth() - 8;
          combatant.posY = 30 + 16 * this.sides[side].size();
          combatant.savePosition();
          combatant.savedX = side == 0?64:this.getWidth() - 64;
          // Colonists stand at the firing line at once and are frozen, so they never fire but can
          // be hit.
          combatant.frozen = unit.isColonist();
          if(combatant.frozen) {
            combatant.posX = combatant.savedX;
          }

          this.sides[side].addElement(combatant);
          // Recorded so finishTurn keeps these units from relaxing.
          this.fought.addElement(unit);
        }
      }

      return true;
    }
  }

  // one frame of the battle; true when one side is gone
  public boolean battleStep() {
    ++this.battleFrames;

    for(int side = 0; side < 2; ++side) {
      for(int index = 0; index < this.sides[side].size(); ++index) {
        Combatant combatant = (Combatant)this.sides[side].elementAt(index);
        // Every combatant moves each frame; a ready one fires at pickTarget's choice, and the
        // damage is fixed at the moment of firing.
        combatant.moveTowardSaved();
        if(!combatant.frozen && combatant.isReady()) {
          Combatant target = this.pickTarget(combatant, this.sides[1 - side]);
          if(target != null) {
            Projectile shot = new Projectile(combatant.posX, combatant.posY);
            shot.targetX = target.posX;
            shot.targetY = target.posY;
            // The shot's look comes from shotTypes by the unit's weapon level.
            shot.type = (byte)shotTypes[combatant.unit.getLevel()];
            this.shots.addElement(shot);
            this.shotTargets.addElement(target);
            this.shotDamage.addElement(new Integer(combatant.unit.getAttack()));
          }

          // The cooldown restarts even when there was no target.
          combatant.resetCooldown();
        }
      }
    }

    // Walked backwards so removing a finished shot does not shift the ones still to be checked.
    for(int index = this.shots.size() - 1; index >= 0; --index) {
      Projectile shot = (Projectile)this.shots.elementAt(index);
      if(shot.update()) {
        Combatant target = (Combatant)this.shotTargets.elementAt(index);
        int damage = ((Integer)this.shotDamage.elementAt(index)).intValue();
        this.shots.removeElementAt(index);
        this.shotTargets.removeElementAt(index);
        this.shotDamage.removeElementAt(index);
        // The target may already be gone from both sides after an earlier hit; such a shot then
        // does nothing.
        int side = this.sides[0].contains(target)?0:(this.sides[1].contains(target)?1:-1);
        if(side >= 0) {
          target.takeDamage(damage);
          this.addEffect(6, target);
          if(target.hp <= 0) {
            this.sides[side].removeElement(target);
            // The kill counts for the other side, and the dead unit leaves the game.
            ++this.kills[1 - side];
            this.units.removeElement(target.unit);
            // An explosion effect of type 7 or 8, chosen at random.
            this.addEffect(7 + this.random.nextInt(2), target);
          }
        }
      }
    }

    for(int index = this.effects.size() - 1; index >= 0; --index) {
      Projectile effect = (Projectile)this.effects.elementAt(index);
      // An effect stays for the number of frames in offset and then goes.
      if(--effect.offset <= 0) {
        this.effects.removeElementAt(index);
      }
    }

    // a battle where neither side can harm the other ends after a while with both standing
    return this.sides[0].isEmpty() || this.sides[1].isEmpty() || this.battleFrames > 3000;
  }

  // the enemy with the fewest hits left, ties to the one that threatens the shooter most
  public Combatant pickTarget(Combatant shooter, Vector enemies) {
    Combatant best = null;

    for(int index = 0; index < enemies.size(); ++index) {
      Combatant enemy = (Combatant)enemies.elementAt(index);
      // Ties on hits left go to the enemy with the higher threatScore against the shooter; with no
      // enemies the result is null.
      if(best == null || shooter.effectiveHpOf(enemy) < shooter.effectiveHpOf(best) || shooter.effectiveHpOf(enemy) == shooter.effectiveHpOf(best) && enemy.threatScore(shooter) > best.threatScore(shooter)) {
        best = enemy;
      }
    }

    return best;
  }

  // a hit or an explosion shown where the target stands; offset counts the frames it stays
  public void addEffect(int type, Combatant target) {
    Projectile effect = new Projectile(target.posX, target.posY);
    effect.targetX = target.posX;
    effect.targetY = target.posY;
    effect.type = (byte)type;
    // A hit shows for 6 frames, an explosion for 9.
    effect.offset = type == 6?6:9;
    effect.sprite = this.blastImage;
    this.effects.addElement(effect);
  }

  public void endBattle() {
    for(int side = 0; side < 2; ++side) {
      for(int index = 0; index < this.sides[side].size(); ++index) {
        ((Combatant)this.sides[side].elementAt(index)).unit.gainExperience(this.kills[side]);
      }

      // Both owners are marked at war for this turn.
      this.findColony(this.owners[side]).atWar = true;
    }

    if(this.battleShown) {
      // Only a shown battle switched to battle music, so only it switches back.
      this.music.queueTrack(1);
    }
  }

  // ========== SAVE AND CONTINUE ==========

  public boolean hasSave() {
    String[] names = RecordStore.listRecordStores();

    // listRecordStores gives null when the suite has no store, which the loop allows for.
    for(int index = 0; names != null && index < names.length; ++index) {
      if(names[index].equals("stars")) {
        return true;
      }
    }

    return false;
  }

  public boolean saveGame() {
    try {
      if(this.hasSave()) {
        // The old store is deleted so the new records start again from id 1; loadGame reads the
        // empires from records 1 to 4 and this world record from 5.
        RecordStore.deleteRecordStore("stars");
      }

      RecordStore store = RecordStore.openRecordStore("stars", true);
      boolean saved = true;

      for(int index = 0; index < this.empires.length; ++index) {
        // Every empire is written even after a failure; the result is false if any failed.
        saved &= this.empires[index].save(store);
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      // This field order is what loadGame reads back; adding or moving a field means changing
      // both.
      output.writeInt(this.turn);
      output.writeInt(this.slots.length);

      for(int index = 0; index < this.slots.length; ++index) {
        Slot slot = this.slots[index];
        output.writeInt(slot.delta);
        output.writeInt(slot.getCol());
        output.writeInt(slot.getRow());
        output.writeInt(slot.kind);
        output.writeInt(slot.flags);
        output.writeUTF(slot.getName());
        output.writeBoolean(slot.occupant != null);
        if(slot.occupant != null) {
          Character occupant = slot.occupant;
          output.writeInt(occupant.id);
          output.writeInt(occupant.statPacked);
          output.writeInt(occupant.flagBits);
          output.writeInt(occupant.status);
          output.writeInt(occupant.markBits);
          output.writeInt(occupant.growth);
          output.writeInt(occupant.production);
          output.writeInt(occupant.morale);
          output.writeInt(occupant.counter);
          output.writeBoolean(occupant.autoBuy);
        }
      }

      output.writeInt(this.nameList.size());

      for(int index = 0; index < this.nameList.size(); ++index) {
        output.writeUTF((String)this.nameList.elementAt(index));
      }

      output.writeInt(this.units.size());

      for(int index = 0; index < this.units.size(); ++index) {
        Unit unit = (Unit)this.units.elementAt(index);
        output.writeInt(unit.packedOwner);
        output.writeInt(unit.packedPos);
        output.writeInt(unit.packedTarget);
        output.writeInt(unit.packedA);
        output.writeInt(unit.packedB);
        output.writeInt(unit.nameIndex);
        output.writeInt(unit.getState());
        output.writeByte(unit.fatigue);
        output.writeByte(unit.rank);
        output.writeByte(unit.experience);
      }

      byte[] record = bytes.toByteArray();
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      return saved;
    } catch (Exception e) {
      // Any failure while writing makes the save report false.
      return false;
    }
  }

  // everything is read first and taken over only when the whole save reads back
  public boolean loadGame() {
    try {
      // Opening without create fails when no save exists, which lands in the catch and returns
      // false.
      RecordStore store = RecordStore.openRecordStore("stars", false);
      Colony[] loaded = new Colony[4];

      for(int index = 0; index < 4; ++index) {
        loaded[index] = new Colony();
        // A broken empire record stops the load before anything in the running game has changed.
        if(!loaded[index].load(store.getRecord(index + 1))) {
          store.closeRecordStore();
          return false;
        }
      }

      DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
      // The store is closed once the world record is read, since the rest is parsed from memory.
      store.closeRecordStore();
      int turn = input.readInt();
      Slot[] slots = new Slot[input.readInt()];

      for(int index = 0; index < slots.length; ++index) {
        // The four values are passed in the order saveGame wrote them.
        slots[index] = new Slot(input.readInt(), input.readInt(), input.readInt(), input.readInt());
        slots[index].flags = input.readInt();
        slots[index].setName(input.readUTF());
        if(input.readBoolean()) {
          Character occupant = new Character(input.readInt());
          occupant.statPacked = input.readInt();
          occupant.flagBits = input.readInt();
          occupant.status = input.readInt();
          occupant.markBits = input.readInt();
          occupant.growth = input.readInt();
          occupant.production = input.readInt();
          occupant.morale = input.readInt();
          occupant.counter = input.readInt();
          occupant.autoBuy = input.readBoolean();
          slots[index].occupant = occupant;
        }
      }

      Vector names = new Vector();

      for(int count = input.readInt(); count > 0; --count) {
        names.addElement(input.readUTF());
      }

      Vector units = new Vector();

      for(int count = input.readInt(); count > 0; --count) {
        Unit unit = new Unit();
        unit.packedOwner = input.readInt();
        unit.packedPos = input.readInt();
        unit.packedTarget = input.readInt();
        unit.packedA = input.readInt();
        unit.packedB = input.readInt();
        unit.nameIndex = input.readInt();
        unit.setState(input.readInt());
        unit.fatigue = input.readByte();
        unit.rank = input.readByte();
        unit.experience = input.readByte();
        units.addElement(unit);
      }

      // Only now is the running game replaced, after every part has read back.
      this.empires = loaded;
      this.homeColony = loaded[0];
      this.player = loaded[0];
      this.turn = turn;
      this.slots = slots;
      this.nameList = names;
      this.units = units;
      this.gameOver = false;
      this.winner = null;
      this.showMap();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // ========== KEYS ==========

  public void keyPressed(int key) {
    // Takes the same lock as the run loop, so a key never changes state in the middle of a frame.
    synchronized(this) {
      this.keyHit = true;
      // Keys before the main menu opens only set keyHit, which can end the splash.
      if(this.screen >= MENU) {
        // Any key clears the last notice.
        this.notice = "";
        int action = 0;
        // the left soft key opens the game menu, the right one goes back as * does
        if(key == -6 || key == -7) {
          key = key == -6?Canvas.KEY_NUM0:Canvas.KEY_STAR;
        } else if(key != Canvas.KEY_STAR && key != Canvas.KEY_POUND && (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)) {
          // Only keys that are not digits, * or # become game actions, so a digit reaches the
          // handlers as a key and never also as UP or FIRE.
          action = this.getGameAction(key);
        }

        this.handleKey(key, action);
      }
    }
  }

  public void handleKey(int key, int action) {
    Widget list = this.window;
    if(list != null && list.items != null && (action == Canvas.UP || action == Canvas.DOWN)) {
      // Up and down wrap on any open list: with 4 items, up from 0 goes to 3. The list screens'
      // own cases never see these two actions.
      list.selection = (list.selection + (action == Canvas.UP?list.items.length - 1:1)) % list.items.length;
    } else if(key == Canvas.KEY_STAR && this.screen != MENU && this.screen != NAME && this.screen != KIND && this.screen != BATTLE) {
      if(this.screen == PROJECTS) {
        this.screen = RESEARCH;
        this.window = null;
      } else if(this.screen == NEWS) {
        this.closeNews();
      } else if(this.screen == DESIGN) {
        this.openDesigns();
      } else if(this.screen == SCORE && this.gameOver) {
        this.openMainMenu();
      } else {
        this.showMap();
      }
    } else {
      switch(this.screen) {
      case MENU:
        if(action == Canvas.FIRE) {
          // The item's text is matched because the menu has three or four items depending on
          // whether a save exists.
          this.chooseMenu(list.items[list.selection]);
        }
        break;
      case NAME:
        this.editName((NameInputField)list, key, action);
        break;
      case KIND:
        if(action == Canvas.FIRE) {
          // The kind list's position is the kind passed to newGame.
          this.newGame(this.title, list.selection);
        }
        break;
      case MAP:
        this.mapKey(key, action);
        break;
      case GAME_MENU:
        if(action == Canvas.FIRE) {
          this.chooseGameMenu(list.selection);
        } else if(key == Canvas.KEY_NUM0) {
          this.showMap();
        }
        break;
      case STARS:
        this.starsKey(key, action);
        break;
      case PLANET:
        this.planetKey(key, action);
        break;
      case RESEARCH:
        this.researchKey(key, action);
        break;
      case PROJECTS:
        if(action == Canvas.FIRE) {
          this.chooseProject(this.homeColony, this.projectIds[list.selection]);
          this.screen = RESEARCH;
          this.window = null;
        }
        break;
      case DESIGNS:
        if(action == Canvas.FIRE) {
          this.design = this.homeColony.designs[list.selection];
          this.part = 0;
          this.screen = DESIGN;
          this.window = null;
        }
        break;
      case DESIGN:
        this.designKey(key, action);
        break;
      case NEWS:
        if(action == Canvas.UP && this.scroll > 0) {
          --this.scroll;
        } else if(action == Canvas.DOWN) {
          ++this.scroll;
        } else if(action == Canvas.FIRE) {
          this.closeNews();
        }
        break;
      case SCORE:
        if(action == Canvas.FIRE) {
          if(this.gameOver) {
            this.openMainMenu();
          } else {
            this.showMap();
          }
        }
        break;
      case BATTLE:
        if(action == Canvas.FIRE) {
          // FIRE plays the rest of the shown battle at once, then carries on with the next.
          while(!this.battleStep()) {
          }

          this.endBattle();
          this.nextBattle();
        }
        break;
      case TARGETS:
        if(action == Canvas.FIRE) {
          // The target list has the stars in slot order, so the selection is a slot index.
          Slot target = this.slots[list.selection];
          this.chosenUnit.setTarget(target.getCol(), target.getRow());
          this.showMap();
        }
        break;
      case INFO:
        // Any key leaves the unit info.
        this.showMap();
      }
    }
  }

  public void chooseMenu(String item) {
    if(item.equals("НОВАЯ ИГРА")) {
      // Field id 0 names the empire; cancelling returns to the main menu.
      this.openField("ИМЯ ИМПЕРИИ", "", 0, MENU);
    } else if(item.equals("ПРОДОЛЖИТЬ")) {
      // On success loadGame has already switched to the map.
      if(!this.loadGame()) {
        this.notice = "ОШИБКА ЧТЕНИЯ";
      }
    } else if(item.equals("ВЫХОД")) {
      this.running = false;
      // midlet may be null, and then only the loop stops.
      if(this.midlet != null) {
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
      }
    } else {
      // The only item left is МУЗЫКА. The menu is rebuilt and its length − 2 is МУЗЫКА in both
      // forms, 2 of 4 or 1 of 3.
      this.toggleMusic();
      this.openMainMenu();
      this.window.selection = this.window.items.length - 2;
    }
  }

  public void toggleMusic() {
    // The flag is static on the midlet class, shared by every Game.
    stars.musicEnabled = !stars.musicEnabled;
    this.notice = stars.musicEnabled?"МУЗЫКА ВКЛ":"МУЗЫКА ВЫКЛ";
    if(this.music != null) {
      if(stars.musicEnabled) {
        this.music.queueTrack(1);
      } else {
        this.music.requestRelease();
      }
    }
  }

  // a name typed letter by letter: 0 the empire's title, 1 a star's name, 2 a design's name
  public void editName(NameInputField field, int key, int action) {
    if(action == Canvas.UP) {
      field.nextLetter();
    } else if(action == Canvas.DOWN) {
      field.previousLetter();
    } else if(action == Canvas.LEFT) {
      field.moveCursorLeft();
    } else if(action == Canvas.RIGHT) {
      field.moveCursorRight();
    } else if(key == Canvas.KEY_STAR) {
      // Cancelling returns to fieldReturn; the menu and the star list are rebuilt because the
      // field replaced their window.
      this.screen = this.fieldReturn;
      this.window = null;
      if(this.fieldReturn == MENU) {
        this.openMainMenu();
      } else if(this.fieldReturn == STARS) {
        this.openStars(11);
      }
    } else if(action == Canvas.FIRE) {
      // Spaces at either end are dropped, and a blank name is refused with a notice.
      String name = field.text.trim();
      if(name.length() == 0) {
        this.notice = "ВВЕДИТЕ ИМЯ";
      } else if(field.id == 0) {
        this.title = name;
        this.openList(KIND, "ТИП ИМПЕРИИ", Colony.kindLabels, 0);
      } else if(field.id == 1) {
        // track holds the star index starsKey stored before opening the field.
        this.slots[this.track].setName(name);
        this.openStars(10);
      } else {
        this.design.name = name;
        this.screen = DESIGN;
        this.window = null;
      }
    }
  }

  public void mapKey(int key, int action) {
    // Each move is ignored at the map's edge.
    if(action == Canvas.LEFT && this.cursorCol > 0) {
      --this.cursorCol;
    } else if(action == Canvas.RIGHT && this.cursorCol < 7) {
      ++this.cursorCol;
    } else if(action == Canvas.UP && this.cursorRow > 0) {
      --this.cursorRow;
    } else if(action == Canvas.DOWN && this.cursorRow < 9) {
      ++this.cursorRow;
    } else if(key == Canvas.KEY_NUM0) {
      this.openList(GAME_MENU, "МЕНЮ", gameMenu, 0);
    } else if(key == Canvas.KEY_POUND && this.unitAt(false) != null) {
      this.chosenUnit = this.unitAt(false);
      this.screen = INFO;
    } else if(action == Canvas.FIRE) {
      Slot slot = this.getSlot(this.cursorCol, this.cursorRow);
      // FIRE prefers the human's unit in the cell and opens its destination list at the star under
      // the cursor, or at the first star; otherwise it opens the human's star there.
      if(this.unitAt(true) != null) {
        this.chosenUnit = this.unitAt(true);
        this.openStars(9);
        this.window.selection = slot == null?0:this.slotIndex(slot);
      } else if(slot != null && this.holds(slot, this.homeColony.sectorIndex)) {
        this.openPlanet(slot);
      }
    }
  }

  // the first unit in the cursor's cell, or the first of the human's
  public Unit unitAt(boolean own) {
    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      if(unit.getX() == this.cursorCol && unit.getY() == this.cursorRow && (!own || unit.getOwner() == this.homeColony.sectorIndex)) {
        return unit;
      }
    }

    return null;
  }

  public int slotIndex(Slot slot) {
    for(int index = 0; index < this.slots.length; ++index) {
      if(this.slots[index] == slot) {
        return index;
      }
    }

    // 0 when the star is not found.
    return 0;
  }

  public void chooseGameMenu(int item) {
    switch(item) {
    case 0:
      this.endTurn();
      break;
    case 1:
      this.openStars(11);
      break;
    case 2:
      // The research screen always opens on row 0.
      this.track = 0;
      this.screen = RESEARCH;
      this.window = null;
      break;
    case 3:
      this.openDesigns();
      break;
    case 4:
      this.scroll = 0;
      this.screen = NEWS;
      this.window = null;
      break;
    case 5:
      this.showScore();
      break;
    case 6:
      this.showMap();
      // The notice is set after showMap, so it shows on the map.
      this.notice = this.saveGame()?"ИГРА СОХРАНЕНА":"ОШИБКА ЗАПИСИ";
      break;
    case 7:
      this.toggleMusic();
      break;
    default:
      this.openMainMenu();
    }
  }

  public void starsKey(int key, int action) {
    Widget list = this.window;
    Slot slot = this.slots[list.selection];
    if(key == Canvas.KEY_POUND) {
      // # switches the star list between mode 10 and mode 11.
      list.mode = list.mode == 10?11:10;
    } else if(key == Canvas.KEY_NUM1) {
      this.track = list.selection;
      this.openField("ИМЯ ЗВЕЗДЫ", slot.getName(), 1, STARS);
    } else if(action == Canvas.FIRE && this.holds(slot, this.homeColony.sectorIndex)) {
      this.openPlanet(slot);
    }
  }

  public void planetKey(int key, int action) {
    Character occupant = this.planet.occupant;
    if(key == Canvas.KEY_NUM1) {
      occupant.raiseLevel();
    } else if(key == Canvas.KEY_NUM2) {
      occupant.lowerLevel();
    } else if(key == Canvas.KEY_NUM3) {
      occupant.boostLevel();
    } else if(key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
      // Tax and the stage are the empire's settings, stepped by 10 and kept within 0 to 50 and 0
      // to 100.
      this.homeColony.tax = Math.max(0, Math.min(50, this.homeColony.tax + (key == Canvas.KEY_NUM4?-10:10)));
    } else if(key == Canvas.KEY_NUM5 || key == Canvas.KEY_NUM8) {
      this.homeColony.stage = Math.max(0, Math.min(100, this.homeColony.stage + (key == Canvas.KEY_NUM5?-10:10)));
    } else if(key == Canvas.KEY_NUM7) {
      occupant.autoBuy = !occupant.autoBuy;
    } else if(key == Canvas.KEY_NUM9) {
      this.planet.assignNextTask();
      // the governor builds no design whose balance is negative
      if(occupant.status >= 4095 && this.homeColony.designs[occupant.status - 4095].getBalance() < 0) {
        // Task 511 replaces the refused design.
        occupant.status = 511;
      }

      this.planet.assignWorkers();
    } else if(action == Canvas.UP && this.scroll > 0) {
      --this.scroll;
    } else if(action == Canvas.DOWN && this.moreBelow) {
      ++this.scroll;
    } else if(action == Canvas.LEFT || action == Canvas.RIGHT) {
      // Left and right cycle through the star's tasks; a status not in the list counts as position
      // 0. With 5 tasks at position 0, left gives position 4.
      int[] tasks = this.tasks(this.planet);
      int position = 0;

      for(int index = 0; index < tasks.length; ++index) {
        if(tasks[index] == occupant.status) {
          position = index;
        }
      }

      occupant.status = tasks[(position + (action == Canvas.LEFT?tasks.length - 1:1)) % tasks.length];
    } else if(action == Canvas.FIRE) {
      int price = occupant.computeGain();
      // Nothing is bought when the price is 0 or less, and a price above the empire's money only
      // gives a notice.
      if(price > this.homeColony.money) {
        this.notice = "НЕ ХВАТАЕТ ДЕНЕГ";
      } else if(price > 0) {
        occupant.applyEffect();
        this.notice = "КУПЛЕНО ЗА " + price;
      }
    }
  }

  // the tasks a star of the human's may take: buildings not built whose research is known, ДОМА, ТОРГОВЛЯ, КОЛОНИСТ and each buildable design
  public int[] tasks(Slot slot) {
    // 31 buildings, three fixed tasks and five designs make at most 39 entries.
    int[] found = new int[40];
    int count = 0;

    for(int index = 0; index < 31; ++index) {
      // A building is offered when the star has not built it and the empire knows its research
      // flag.
      if(!slot.occupant.hasFlag(index) && this.homeColony.hasFlag(this.techs[index].flagIndex)) {
        found[count++] = index;
      }
    }

    found[count++] = 255;
    found[count++] = 511;
    found[count++] = 767;

    for(int index = 0; index < 5; ++index) {
      // Design tasks are 4095 + design index, which planetKey subtracts back to find the design.
      if(this.homeColony.designs[index].getBalance() >= 0) {
        found[count++] = 4095 + index;
      }
    }

    int[] result = new int[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  public void researchKey(int key, int action) {
    Colony colony = this.homeColony;
    if(action == Canvas.UP) {
      // Adding 4 modulo 5 steps up one row with wrapping: 0 goes to 4.
      this.track = (this.track + 4) % 5;
    } else if(action == Canvas.DOWN) {
      this.track = (this.track + 1) % 5;
    } else if(action == Canvas.LEFT) {
      colony.shiftWeightOut(this.track);
    } else if(action == Canvas.RIGHT) {
      colony.shiftWeightIn(this.track);
    } else if(action == Canvas.FIRE) {
      colony.focusWeight(this.track);
    } else if(key == Canvas.KEY_NUM1) {
      colony.lowerStep();
    } else if(key == Canvas.KEY_NUM3) {
      colony.raiseStep();
    } else if(key == Canvas.KEY_NUM5) {
      this.openProjects();
    }
  }

  public void openProjects() {
    this.projectIds = this.projectsOf(this.homeColony);
    String[] items = new String[this.projectIds.length];

    for(int index = 0; index < items.length; ++index) {
      items[index] = this.projectName(this.projectIds[index]) + " " + this.projectCost(this.projectIds[index]);
    }

    // With nothing to choose the screen stays as it was and a notice says so.
    if(items.length > 0) {
      this.openList(PROJECTS, "ПРОЕКТЫ", items, 0);
    } else {
      this.notice = "НЕТ ДОСТУПНЫХ ПРОЕКТОВ";
    }
  }

  // the news closes on the map, or on the project list when the human's project was finished
  public void closeNews() {
    // The map is opened first so the project list, when it opens, lies over it.
    this.showMap();
    if(this.homeColony.dirty) {
      // Cleared first so the list opens once per finished project.
      this.homeColony.dirty = false;
      this.openProjects();
    }
  }

  public String projectName(int project) {
    // 0 is none, below 255 a project, and from 255 an artifact numbered from 1: 255 is АРТЕФАКТ 1.
    return project == 0?"НЕТ":(project < 255?this.majorEvents[project].name:"АРТЕФАКТ " + (project - 254));
  }

  public int projectCost(int project) {
    return project == 0?0:(project < 255?this.majorEvents[project].cost:this.minorEvents[project - 255].cost);
  }

  public void designKey(int key, int action) {
    Ship ship = this.design;
    Colony colony = this.homeColony;
    // step is +1 for right, −1 for left and 0 otherwise.
    int step = action == Canvas.RIGHT?1:(action == Canvas.LEFT?-1:0);
    if(action == Canvas.UP) {
      this.part = (this.part + 7) % 8;
    } else if(action == Canvas.DOWN) {
      this.part = (this.part + 1) % 8;
    } else if(key == Canvas.KEY_POUND) {
      this.openField("ИМЯ ПРОЕКТА", ship.name, 2, DESIGN);
    } else if(step != 0) {
      switch(this.part) {
      case 0:
        // The field at shift 28 steps between 0 and 4, so the editor never reaches hull 5.
        this.stepField(ship, 28, step, 4);
        break;
      case 1:
        if(step > 0) {
          ship.addEngine();
        } else {
          ship.removeEngine();
        }
        break;
      case 2:
        // The type fields cannot rise above the best type the empire has researched.
        this.stepField(ship, 20, step, colony.pickBranchA());
        break;
      case 3:
        if(step > 0) {
          ship.addShield();
        } else {
          ship.removeShield();
        }
        break;
      case 4:
        this.stepField(ship, 8, step, colony.pickBranchB());
        break;
      case 5:
        // The current device's rank among the unlocked ones, 1 when it is not found; the step
        // moves to the neighbouring rank only if it lies between 1 and countUnlocked.
        int rank = 1;

        for(int index = 1; index <= colony.countUnlocked(); ++index) {
          if(colony.findUnlockedByRank(index) == ship.getField(24)) {
            rank = index;
          }
        }

        if(rank + step >= 1 && rank + step <= colony.countUnlocked()) {
          ship.setField(24, colony.findUnlockedByRank(rank + step));
        }
        break;
      case 6:
        if(step > 0) {
          ship.addWeapon();
        } else {
          ship.removeWeapon();
        }
        break;
      default:
        // The weapon level steps between 0 and the best researched type while the weapon count is
        // kept.
        if(ship.getLevel() + step >= 0 && (step < 0 || ship.getLevel() + step <= colony.pickBranchC())) {
          ship.setLevelAndCount(ship.getLevel() + step, ship.getCount());
        }
      }
    }
  }

  // a type one step further, down to 0 and up to the highest the empire has researched
  public void stepField(Ship ship, int shift, int step, int highest) {
    int value = ship.getField(shift) + step;
    // Lowering is allowed down to 0 even from above highest; raising stops at highest.
    if(value >= 0 && (step < 0 || value <= highest)) {
      ship.setField(shift, value);
    }
  }

  // ========== SCREENS ==========

  public void openList(int screen, String heading, String[] items, int mode) {
    // The list starts 40 pixels high at (8, 20); maxHeight caps it at 30 pixels less than the
    // screen.
    Widget list = new Widget(mode, 8, 20, this.getWidth() - 16, 40, screen, items);
    list.maxHeight = this.getHeight() - 30;
    list.addLabel(14, 24, heading, true);
    this.window = list;
    this.screen = screen;
  }

  public void openMainMenu() {
    // ПРОДОЛЖИТЬ is offered only when a save exists.
    String[] items = this.hasSave()?new String[] { "НОВАЯ ИГРА", "ПРОДОЛЖИТЬ", "МУЗЫКА", "ВЫХОД" }:new String[] { "НОВАЯ ИГРА", "МУЗЫКА", "ВЫХОД" };
    this.openList(MENU, "ГЛАВНОЕ МЕНЮ", items, 0);
  }

  public void openField(String label, String text, int id, int back) {
    this.fieldReturn = back;
    // A field 106 pixels wide, centred across the screen at y 90.
    this.window = new NameInputField(label, (this.getWidth() - 106) / 2, 90, text, id);
    this.screen = NAME;
  }

  // mode 9 picks a unit's destination, 10 lists the stars by name, 11 by holder
  public void openStars(int mode) {
    // The stars are listed in slot order, so the list's selection is a slot index.
    String[] names = new String[this.slots.length];

    for(int index = 0; index < names.length; ++index) {
      names[index] = this.slots[index].getName();
    }

    // Mode 9 is the destination list on TARGETS; the other modes show the star list on STARS.
    this.screen = mode == 9?TARGETS:STARS;
    this.window = new Widget(mode, 0, 0, this.getWidth(), this.getHeight(), this.screen, names);
    // The star list fills the screen and keeps its size.
    this.window.resizable = false;
    this.window.addLabel(6, 3, mode == 9?"КУДА ЛЕТЕТЬ":"ЗВЕЗДЫ", true);
  }

  public void openPlanet(Slot slot) {
    this.planet = slot;
    this.scroll = 0;
    this.screen = PLANET;
    this.window = null;
  }

  public void openDesigns() {
    String[] names = new String[5];

    for(int index = 0; index < 5; ++index) {
      names[index] = this.homeColony.designs[index].name;
    }

    this.openList(DESIGNS, "ПРОЕКТЫ", names, 0);
    // Reopening the designs after an edit keeps the edited design selected.
    this.window.selection = this.design == null?0:this.indexOf(this.design);
  }

  public int indexOf(Ship ship) {
    for(int index = 0; index < 5; ++index) {
      if(this.homeColony.designs[index] == ship) {
        return index;
      }
    }

    return 0;
  }

  public void showMap() {
    this.screen = MAP;
    // With no window, the list handling in handleKey no longer applies.
    this.window = null;
  }

  public void showScore() {
    this.screen = SCORE;
    this.window = null;
  }

  public void drawText(Graphics graphics, int x, int y, String text, int color) {
    graphics.setFont(this.textFont);
    graphics.setColor(color);
    // Text is anchored at its top left corner.
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawLetter(Graphics graphics, int x, int y, String letter, int color) {
    this.drawText(graphics, x, y, letter, color);
  }

  public void paintScreen(Graphics graphics) {
    int width = this.getWidth();
    int height = this.getHeight();
    // The clip is reset every frame because paintPlanet narrows it.
    graphics.setClip(0, 0, width, height);
    graphics.setStrokeStyle(Graphics.SOLID);
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    switch(this.screen) {
    case MAP:
    case GAME_MENU:
      this.paintMap(graphics);
      break;
    case STARS:
    case TARGETS:
      this.paintStars(graphics);
      break;
    case PLANET:
      this.paintPlanet(graphics);
      break;
    case RESEARCH:
      this.paintResearch(graphics);
      break;
    case DESIGNS:
      this.paintDesigns(graphics);
      break;
    case DESIGN:
      this.design.drawDetails(graphics, 0, 0, width, height);
      // The marker sits at y 10 + 10 × partRows[part]: part 2 shares row 2 with part 1, at y 30.
      this.drawText(graphics, 4, 10 + 10 * partRows[this.part], "> " + partNames[this.part], this.labelFont);
      break;
    case NEWS:
      this.paintNews(graphics);
      break;
    case SCORE:
      this.paintScore(graphics);
      break;
    case BATTLE:
      this.paintBattle(graphics);
      break;
    case INFO:
      this.drawText(graphics, 7, 4, this.chosenUnit.getName() + " " + this.chosenUnit.describe(), this.labelFont);
      this.chosenUnit.drawInfo(graphics, 0, 6, width);
    }

    // STARS, TARGETS and DESIGNS draw their list themselves, so the window is not painted over
    // them.
    if(this.window != null && this.screen != STARS && this.screen != TARGETS && this.screen != DESIGNS) {
      this.window.paint(graphics);
    }

    if(this.notice.length() > 0) {
      graphics.setColor(4482944);
      // The notice bar is 12 pixels high, 24 pixels above the bottom.
      graphics.fillRect(0, height - 24, width, 12);
      this.drawText(graphics, 4, height - 23, this.notice, 16777215);
    }
  }

  public void paintMap(Graphics graphics) {
    int home = this.homeColony.sectorIndex;
    this.drawText(graphics, 2, 0, "ХОД " + this.turn + "   ДЕНЬГИ " + this.homeColony.money, this.labelFont);

    for(int index = 0; index < this.slots.length; ++index) {
      Slot slot = this.slots[index];
      int color = 3158064;
      // A star is coloured only when the human has explored it: grey when free, its holder's
      // colour when held; otherwise it stays dark.
      if(slot.hasFlag(home)) {
        color = slot.occupant == null?8421504:this.findColony(slot.occupant.id).colorForEmblem();
      }

      graphics.setColor(color);
      graphics.fillArc(8 + slot.getPixelWidth() + 6, 10 + slot.getPixelHeight() + 6, 9, 9, 0, 360);
    }

    for(int index = 0; index < this.units.size(); ++index) {
      Unit unit = (Unit)this.units.elementAt(index);
      int x = 8 + unit.getPixelX();
      int y = 10 + unit.getPixelY();
      // A unit on the way draws its path to the centre of its target cell, animated by frame % 48.
      if(unit.hasMoved()) {
        unit.drawPath(graphics, x + 10, y + 10, 8 + 20 * unit.getTargetX() + 10, 10 + 20 * unit.getTargetY() + 10, this.frame % 48);
      }

      // Badges shift by index % 3, so up to three units sharing a cell sit side by side.
      unit.drawBadge(graphics, x + 3 + 4 * (index % 3), y + 16, this.findColony(unit.getOwner()).colorForEmblem());
    }

    graphics.setColor(16777215);
    // Cells are 20 pixels square, with the map's top left at (8, 10).
    graphics.drawRect(8 + 20 * this.cursorCol, 10 + 20 * this.cursorRow, 19, 19);
    Slot slot = this.getSlot(this.cursorCol, this.cursorRow);
    Unit unit = this.unitAt(false);
    String line = "";
    // The bottom line names the unit under the cursor first, else the star, or НЕИЗВЕСТНАЯ when
    // the human has not explored it.
    if(unit != null) {
      line = unit.getName() + " " + unit.describe();
    } else if(slot != null) {
      line = slot.hasFlag(home)?slot.getName():"НЕИЗВЕСТНАЯ";
    }

    this.drawText(graphics, 2, this.getHeight() - 11, line, this.font);
  }

  public void paintStars(Graphics graphics) {
    Widget list = this.window;
    list.paintFrame(graphics);
    int rowY = list.top();

    // Rows are 12 pixels apart, from the list's first row for as many as fit.
    for(int row = list.firstRow(); row < this.slots.length && row < list.firstRow() + list.visibleRows(); ++row) {
      list.markRow(graphics, row, rowY);
      this.slots[row].drawSlot(graphics, 4, rowY, this.homeColony.sectorIndex);
      rowY += 12;
    }
  }

  public void paintPlanet(Graphics graphics) {
    Slot slot = this.planet;
    Character occupant = slot.occupant;
    Colony colony = this.homeColony;
    // Morale is brought to 0 to 10 as a table index: 750 gives 7, and negative morale gives 0.
    int morale = Math.max(0, Math.min(occupant.morale / 100, 10));
    this.drawText(graphics, 2, 0, slot.getName() + ": " + occupant.getLabel() + " " + occupant.estimateTurns(occupant.status, slot.getIndustry(colony)) + " ХОД.", this.labelFont);
    this.drawText(graphics, 2, 10, "ДЕНЬГИ " + colony.money + "  " + Text.entries[morale] + (occupant.autoBuy?"  АВТО":""), this.font);
    this.drawText(graphics, 2, 20, "НАС " + occupant.getFirstStat() + " ЕДА " + occupant.getSecondStat() + ":" + slot.getFoodSurplus() + " ПР " + occupant.getThirdStat() + ":" + slot.getIndustry(colony), this.font);
    this.drawText(graphics, 2, 30, "НАУКА " + occupant.getFourthStat() + ":" + slot.getScience(colony) + " ЦЕНА " + Math.max(0, occupant.computeGain()), this.font);
    this.drawText(graphics, 2, 40, "НАЛОГ " + colony.tax + "% ПРОД " + colony.stage + "% ДОХОД " + slot.getBonusIncome(colony), this.font);
    // The detail area is moved 52 pixels down and clipped below the header; both are undone
    // afterwards because the same Graphics is used for the notice and the next frames.
    graphics.translate(0, 52);
    graphics.setClip(0, 0, this.getWidth(), this.getHeight() - 52);
    this.moreBelow = slot.drawDetails(graphics, this.scroll, 0, this.getWidth(), this.getHeight() - 52, true);
    graphics.translate(0, -52);
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    graphics.setStrokeStyle(Graphics.SOLID);
  }

  public void paintResearch(Graphics graphics) {
    Colony colony = this.homeColony;
    int science = this.research(colony);
    this.drawText(graphics, 2, 0, "НАУКА: " + science + " ОЧКОВ ЗА ХОД", this.labelFont);

    for(int index = 0; index < 5; ++index) {
      // Each theory line takes 22 pixels from y 14, and the selected one is highlighted.
      int y = 14 + 22 * index;
      if(index == this.track) {
        graphics.setColor(2575181);
        graphics.fillRect(0, y - 1, this.getWidth(), 22);
      }

      this.drawText(graphics, 4, y, Text.typeNames[index] + " " + colony.levels[index] + " УР.", this.font);
      // turnsToLevel is given the theory share of this turn's science.
      this.drawText(graphics, 4, y + 10, colony.progressPercent(index) + "%  ВЕС " + colony.weights[index] + "  ХОДОВ " + colony.turnsToLevel(index, science * colony.step / 100), this.smallFont);
    }

    this.drawText(graphics, 2, 126, "ТЕОРИЯ " + colony.step + "%  ПРОЕКТЫ " + (100 - colony.step) + "%", this.font);
    this.drawText(graphics, 2, 138, "ПРОЕКТ: " + this.projectName(colony.pendingEvent), this.font);
    this.drawText(graphics, 2, 150, colony.eventTimer + " / " + this.projectCost(colony.pendingEvent), this.font);
    this.drawText(graphics, 2, 166, "5 - ВЫБОР ПРОЕКТА", this.smallFont);
  }

  public void paintDesigns(Graphics graphics) {
    Widget list = this.window;

    for(int index = 0; index < 5; ++index) {
      int y = 44 * index;
      // The list's left and width are set to the full screen so markRow highlights whole 44-pixel
      // rows.
      list.left = 0;
      list.width = this.getWidth();
      list.markRow(graphics, index, y + 1);
      this.drawText(graphics, 4, y + 1, this.homeColony.designs[index].name, this.labelFont);
      this.homeColony.designs[index].drawStats(graphics, 4, y + 14, 120, 30);
    }
  }

  public void paintNews(Graphics graphics) {
    Vector lines = new Vector();

    for(int index = 0; index < this.homeColony.messageCount(); ++index) {
      String text = this.homeColony.describeMessage(index);

      while(text.length() > 0) {
        int end = text.length();

        // The line is cut at the last space before the end until it fits width − 8 or no earlier
        // space remains, so a single word wider than the screen stays on one line.
        while(this.textFont.stringWidth(text.substring(0, end)) > this.getWidth() - 8 && text.lastIndexOf(' ', end - 1) > 0) {
          end = text.lastIndexOf(' ', end - 1);
        }

        lines.addElement(text.substring(0, end));
        // The rest is trimmed so the next line does not start with a space.
        text = text.substring(end).trim();
      }
    }

    this.drawText(graphics, 2, 0, "НОВОСТИ, ХОД " + this.turn, this.labelFont);
    if(lines.isEmpty()) {
      this.drawText(graphics, 4, 14, "НЕТ НОВОСТЕЙ", this.font);
    }

    // scroll skips that many wrapped lines.
    for(int index = this.scroll; index < lines.size(); ++index) {
      this.drawText(graphics, 4, 14 + 11 * (index - this.scroll), (String)lines.elementAt(index), this.font);
    }
  }

  // the empires, best score first
  public void paintScore(Graphics graphics) {
    String heading = "СЧЕТ";
    if(this.gameOver) {
      // A game over with no winner is the human's defeat.
      heading = this.winner == null?"ПОРАЖЕНИЕ":"ПОБЕДА: " + this.winner.title;
    }

    this.drawText(graphics, 2, 0, heading, this.labelFont);
    int[] scores = new int[this.empires.length];

    for(int index = 0; index < scores.length; ++index) {
      scores[index] = this.empires[index].totalScore();
    }

    for(int row = 0; row < scores.length; ++row) {
      int best = 0;

      // The best score still unshown is found on each row; on a tie the lower index comes first.
      for(int index = 1; index < scores.length; ++index) {
        if(scores[index] > scores[best]) {
          best = index;
        }
      }

      this.drawText(graphics, 4, 16 + 12 * row, this.empires[best].title, this.empires[best].colorForEmblem());
      this.drawText(graphics, 120, 16 + 12 * row, "" + scores[best], this.font);
      // a shown empire drops below every score
      scores[best] = Integer.MIN_VALUE;
    }
  }

  public void paintBattle(Graphics graphics) {
    this.drawText(graphics, 2, 0, "БИТВА: " + this.colonyName(this.owners[0]) + " - " + this.colonyName(this.owners[1]), this.labelFont);

    for(int side = 0; side < 2; ++side) {
      for(int index = 0; index < this.sides[side].size(); ++index) {
        Combatant combatant = (Combatant)this.sides[side].elementAt(index);
        graphics.setColor(this.findColony(this.owners[side]).colorForEmblem());
        graphics.fillRect(combatant.posX - 4, combatant.posY - 3, 8, 6);
        graphics.setColor(65280);
        // The green bar is 8 pixels at full health, scaled down: 5 of 20 hits gives 2 pixels. A
        // maxHp of 0 gives an empty bar.
        graphics.drawLine(combatant.posX - 4, combatant.posY + 5, combatant.posX - 4 + (combatant.maxHp == 0?0:8 * combatant.hp / combatant.maxHp), combatant.posY + 5);
      }
    }

    for(int index = 0; index < this.shots.size(); ++index) {
      ((Projectile)this.shots.elementAt(index)).paint(graphics);
    }

    for(int index = 0; index < this.effects.size(); ++index) {
      ((Projectile)this.effects.elementAt(index)).paint(graphics);
    }
  }
}
