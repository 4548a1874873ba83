import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A window: a frame with labels and, for a list, its rows with the selected one marked. The mode
 * tells which window it is.
 */
public class Widget {
  public int mode;
  public int left;
  public int y;
  public int width;
  public int height;
  public int id;
  public int selection = 0;
  public String[] items;
  public int style;
  public boolean resizable = true;
  public int minHeight;
  public int maxHeight;
  public Vector labels = new Vector();

  public Widget(int mode, int left, int y, int width, int height, int id, String[] items) {
    this.mode = mode;
    this.left = left;
    this.y = y;
    this.width = width;
    this.height = height;
    this.id = id;
    this.items = items;
    this.minHeight = height;
    this.maxHeight = height;
    // Reads Game.instance, so the Game must exist before any Widget is made.
    this.style = Game.instance.font;
  }

  // as in Colony.addMessage, an Option carries the label: value and limit its place, index 1 for a title
  public void addLabel(int x, int y, String text, boolean title) {
    Option label = new Option();
    label.value = x;
    label.limit = y;
    label.label = text;
    label.index = title?1:0;
    this.labels.addElement(label);
  }

  // the first row below the labels
  public int top() {
    // Labels take one 12-pixel line above the rows and 4 is the frame margin; y 20 with labels
    // gives 36.
    return this.y + 4 + (this.labels.isEmpty()?0:12);
  }

  // how many rows fit, and the first one shown so that the selection stays in view
  public int visibleRows() {
    // Example: y 20, height 100, with labels: (20 + 100 - 4 - 36) / 12 = 6 rows.
    return (this.y + this.height - 4 - this.top()) / 12;
  }

  public int firstRow() {
    // Scrolls only once the selection passes the last visible row: selection 8 with 6 rows shows
    // rows 3 to 8.
    int first = this.selection - this.visibleRows() + 1;
    return first < 0?0:first;
  }

  public void paintFrame(Graphics graphics) {
    if(this.resizable && this.items != null) {
      // Fits the height to every row, then clamps it; both limits start at the given height, so it
      // stays fixed until they change.
      this.height = this.top() - this.y + 12 * this.items.length + 4;
      if(this.height < this.minHeight) {
        this.height = this.minHeight;
      }

      if(this.height > this.maxHeight) {
        this.height = this.maxHeight;
      }
    }

    graphics.setColor(1052712);
    graphics.fillRect(this.left, this.y, this.width, this.height);
    graphics.setColor(4482944);
    // The minus one keeps the outline inside the filled area.
    graphics.drawRect(this.left, this.y, this.width - 1, this.height - 1);

    for(int index = 0; index < this.labels.size(); ++index) {
      Option label = (Option)this.labels.elementAt(index);
      Game.instance.drawText(graphics, label.value, label.limit, label.label, label.index == 1?Game.instance.labelFont:Game.instance.smallFont);
    }
  }

  // marks the row at rowY when it is the selected one
  public void markRow(Graphics graphics, int row, int rowY) {
    if(row == this.selection) {
      graphics.setColor(2575181);
      // The bar starts one pixel above the text and is 12 high, the row pitch.
      graphics.fillRect(this.left + 2, rowY - 1, this.width - 4, 12);
    }
  }

  public void paint(Graphics graphics) {
    this.paintFrame(graphics);
    int rowY = this.top();

    // Unlike paintFrame, this needs items to be set.
    for(int row = this.firstRow(); row < this.items.length && row < this.firstRow() + this.visibleRows(); ++row) {
      this.markRow(graphics, row, rowY);
      Game.instance.drawText(graphics, this.left + 6, rowY, this.items[row], this.style);
      rowY += 12;
    }
  }
}
