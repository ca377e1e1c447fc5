/*
 * Holds a fixed set of Card sprites and maps arrow keys to scrolling among them. From 16 items up,
 * positions form a first range 0..itemCount-14 and a last range of 13; up/down jump between them
 * by a computed step, and left/right wrap inside each range. Up can hand focus to the layer's
 * action group instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoardPanel
    extends SpriteGroup {

  public Card[] items;
  public int itemCount;


  /**
   * Every slot is filled with a Card built from null and added as a sprite.
   */
  public BoardPanel(Game game, int cardCount) {
    super(game);

    this.items = new Card[cardCount];
    for (int i = 0; i < cardCount; ++i) {
      items[i] = new Card(null);

      this.addSprite(items[i]);
    }
  }

  public final void paint(Graphics g) {
    super.paint(g);

    // 在最上层，显示按钮
    Button b = this.selectedButton();
    if (b != null) {
      b.paint(g);
    }
  }

  public final void keyPressed(int key) {
    if (Button.UP_KEY == key
        || Button.DOWN_KEY == key) {
      if (this.itemCount >= 16) {
        if (this.position < this.itemCount - 13 && Button.DOWN_KEY == key) {
          // Step is 13 - (13 - (itemCount - 13)) / 2 with integer division; for 20 items that is
          // 13 - 3 = 10, so DOWN from 5 goes to 15.
          this.scrollTo(this.position + (13 - (13 - (this.itemCount - 13)) / 2));
        }
        else if (this.position >= this.itemCount - 13 && Button.UP_KEY == key) {
          int nextPos = this.position - (13 - (13 - (this.itemCount - 13)) / 2);
          if (nextPos < 0) {
            nextPos = 0;
          }
          else if (nextPos > this.itemCount - 13) {
            // For 16 items the step is 8, so UP from 15 gives 7, which is above 3 and is clamped
            // to 2.
            nextPos = this.itemCount - 13 - 1;
          }
          this.scrollTo(nextPos);
        }
        else if (this.position < this.itemCount - 13 && Button.UP_KEY == key) {
          this.leaveHandRow();
        }
        else if (this.position >= this.itemCount - 13 && Button.DOWN_KEY == key) {
          this.moveBy(-8);
        }
      }
      else {
        if (Button.UP_KEY == key) {
          this.leaveHandRow();
        }
        else {
          this.moveBy(-8);
        }
      }
    }

    if (Button.LEFT_KEY == key
        || Button.RIGHT_KEY == key) {
      if (this.itemCount < 16) {
        super.keyPressed(key);
        return;
      }

      if (this.position == 0 && Button.LEFT_KEY == key) {
        this.scrollTo(this.itemCount - 13 - 1);
      }
      else if (this.position == this.itemCount - 13 - 1 && Button.RIGHT_KEY == key) {
        this.moveNext();
      }
      else if (this.position == this.itemCount - 13 && Button.LEFT_KEY == key) {
        this.scrollTo(this.itemCount - 1);
      }
      else if (this.position == this.itemCount - 1 && Button.RIGHT_KEY == key) {
        this.scrollTo(this.itemCount - 13);
      }
      else {
        super.keyPressed(key);
      }
    }

    else {
      super.keyPressed(key);
    }
  }


  private final void leaveHandRow() {
    // 面板第1、2个按钮中有可见的且有就绪的才结束回合，否则移动选择
    boolean actionVisible = ((SpriteGroup) layer.getSprite(0)).getSprite(1)
        .visible
        || ((SpriteGroup) layer.getSprite(0)).getSprite(2).visible;
    boolean actionReady = ((SpriteGroup) layer.getSprite(0)).getSprite(1).isReady()
        || ((SpriteGroup) layer.getSprite(0)).getSprite(2).isReady();

    // Visibility and readiness are tested separately, so one sprite visible and the other ready is
    // enough.
    if (actionVisible && actionReady) {
      layer.focusActionGroup();
    }
    else {
      this.moveBy(-8);
    }
  }
}
