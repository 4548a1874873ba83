/**
 * The game's texts and small number helpers. The game ships one language, the Russian of its
 * source, so a text is printed as it is written.
 */
public class Text {
  public static final String[] typeNames = new String[] { "ФИЗИКА", "ХИМИЯ", "БИОЛОГИЯ", "ИНФОРМАТИКА", "СОЦИОЛОГИЯ" };
  // morale level names, lowest first; a star shows entries[morale / 100]
  public static final String[] entries = new String[] { "БУНТ", "ЯРОСТЬ", "ГНЕВ", "НЕДОВОЛЬСТВО", "РАЗДРАЖЕНИЕ", "ПОКОЙ", "ДОВОЛЬСТВО", "РАДОСТЬ", "СЧАСТЬЕ", "ВОСТОРГ", "ЭЙФОРИЯ" };
  // star classes: population cap, food, industry and science per worker
  public static final int[][] starClasses = new int[][] { { 6, 2, 2, 2 }, { 8, 3, 2, 3 }, { 10, 3, 3, 2 }, { 12, 4, 3, 3 }, { 8, 2, 5, 2 }, { 8, 2, 2, 5 } };

  public static String localize(String text) {
    return text;
  }

  public static int packStats(int level) {
    // The level wraps around the six classes, so level 7 uses class 1, {8, 3, 2, 3}.
    int[] star = starClasses[level % starClasses.length];
    // Each stat takes one byte, so each must stay within 0 to 255; class 0 packs to 0x06020202.
    return star[0] << 24 | star[1] << 16 | star[2] << 8 | star[3];
  }

  public static int sqrt(int value) {
    int root = 0;

    // Counts up from zero, so a negative value gives 0 and the loop runs root times; 10 gives 3.
    while((root + 1) * (root + 1) <= value) {
      ++root;
    }

    return root;
  }

  /**
   * Mixes the colour with black by amount percent, the amount held within 0 to 100.
   */
  public static int blend(int color, int amount) {
    if(amount < 0) {
      amount = 0;
    }

    if(amount > 100) {
      amount = 100;
    }

    int keep = 100 - amount;
    // The top byte is dropped. Example: amount 25 keeps 75 of each channel, so 0xFF8040 becomes
    // 0xBF6030.
    return ((color >> 16 & 255) * keep / 100) << 16 | ((color >> 8 & 255) * keep / 100) << 8 | (color & 255) * keep / 100;
  }
}
