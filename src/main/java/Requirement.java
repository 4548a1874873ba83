/**
 * One entry of the research and building tables: a building (techs), a research project
 * (majorEvents), an artifact (minorEvents) or a ship part type that research opens.
 */
public class Requirement {
  public String name;
  public String label;
  public int cost;
  public int price;
  public int category;
  public int flagIndex;
  /**
   * Always five entries, each zero until set; the constructor leaves them as they are.
   */
  public int[] minLevels = new int[5];

  public Requirement(String name, String label, int cost, int price, int category, int flagIndex) {
    this.name = name;
    this.label = label;
    this.cost = cost;
    this.price = price;
    this.category = category;
    this.flagIndex = flagIndex;
  }
}
