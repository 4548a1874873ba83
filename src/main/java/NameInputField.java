/*
 * Edits a fixed-length name one character at a time. The constructor uppercases and space-pads the
 * text to maxLength, and the inherited selection serves as the cursor. The letter methods cycle
 * the character under the cursor, the cursor methods wrap around the field, and paint advances
 * blinkCounter so the cursor's underline shows on part of the frames only.
 */
import javax.microedition.lcdui.Graphics;

public class NameInputField extends Widget {
  public int maxLength = 10;
  public String text;
  public String label;
  public int blinkCounter;

  public NameInputField(String label, int posX, int posY, String text, int id) {
    super(0, posX, posY, 106, 32, id, null);
    this.resizable = false;
    this.minHeight = 32;
    this.maxHeight = 32;
    this.label = label;
    this.text = text.toUpperCase();
    // Centers the localized label at 8 pixels per character.
    this.addLabel(this.left + (this.width - Text.localize(label).length() * 8) / 2, this.y + 4, Text.localize(label), true);
    this.blinkCounter = 0;

    // pad the text with spaces up to the full field length
    for(int length = this.text.length(); length < this.maxLength; ++length) {
      this.text = new StringBuffer().append(this.text).append(" ").toString();
    }

  }

  public void paint(Graphics graphics) {
    this.paintFrame(graphics);
    graphics.setColor(2565927);
    graphics.fillRect(this.left + 5, this.y + 4 + 10, this.width - 10, 13);
    int index = 0;

    for(int lineX = 0; index < this.maxLength; ++index) {
      graphics.setColor(0xff00);
      // Slots are 9 pixels apart, and each letter is drawn one pixel right of its underline.
      lineX = this.left + 8 + index * 9;
      // the underline under the cursor blinks
      if(index == this.selection) {
        // blinkCounter cycles 1 to 11 across paints, so the cursor underline shows on 6 of every
        // 11 frames.
        if(this.blinkCounter > 5) {
          graphics.drawLine(lineX, this.y + 16 + 9, lineX + 6, this.y + 16 + 9);
        }
      } else {
        graphics.drawLine(lineX, this.y + 16 + 9, lineX + 6, this.y + 16 + 9);
      }

      if(index < this.text.length()) {
        ++lineX;
        Game.instance.drawLetter(graphics, lineX, this.y + 16, this.text.substring(index, index + 1), this.style);
      }

      if(index == this.selection) {
        if(this.blinkCounter > 10) {
          this.blinkCounter = 0;
        }

        ++this.blinkCounter;
      }
    }

  }

  public void previousLetter() {
    // The padding and the wrapping cursor keep selection inside the text, so charAt and the
    // rebuild below change just that one character.
    char letter = this.text.charAt(this.selection);
    // Cycle order is space, then codes 1040 up to 1071, then space again; this walks it backwards,
    // so space becomes 1071 and 1040 becomes space.
    if(letter == 32) {
      letter = 1071;
    } else {
      --letter;
      if(letter < 1040) {
        letter = 32;
      }
    }

    String result = "";
    if(this.selection > 0) {
      result = this.text.substring(0, this.selection);
    }

    result = new StringBuffer().append(result).append(letter).toString();
    if(this.selection + 1 < this.text.length()) {
      result = new StringBuffer().append(result).append(this.text.substring(this.selection + 1)).toString();
    }

    this.text = result;
  }

  public void nextLetter() {
    char letter = this.text.charAt(this.selection);
    // Same cycle forwards: space becomes 1040 and 1071 wraps to space.
    if(letter == 32) {
      letter = 1040;
    } else {
      ++letter;
      if(letter > 1071) {
        letter = 32;
      }
    }

    String result = "";
    if(this.selection > 0) {
      result = this.text.substring(0, this.selection);
    }

    result = new StringBuffer().append(result).append(letter).toString();
    if(this.selection + 1 < this.text.length()) {
      result = new StringBuffer().append(result).append(this.text.substring(this.selection + 1)).toString();
    }

    this.text = result;
  }

  public void moveCursorRight() {
    ++this.selection;
    // Wraps so selection stays from 0 to maxLength - 1.
    if(this.selection >= this.maxLength) {
      this.selection = 0;
    }

  }

  public void moveCursorLeft() {
    --this.selection;
    if(this.selection < 0) {
      this.selection = this.maxLength - 1;
    }

  }
}
