/*
 * Draws the game's screens onto a MIDP Graphics: the sliding menu, the action row, the tile-choice
 * row, the title, logo and table backgrounds, and short timed messages. The draw methods read game
 * state straight from static fields of MahjongTable, MahjongCanvas and TextResources. The
 * timed-message methods also write state back. Each call advances the shared frame counter, and
 * once the counter reaches frame_time they reset it and set MahjongCanvas.state, so how long a
 * message stays depends on how often it is called. drawFlash likewise moves mouseY on each call.
 * Sound data is loaded once, in the constructor, as raw byte arrays.
 */
package mahjong;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Draws the game's panels, menus and messages.
public class GameScreen {
  /**
   * Selected entry of the drawFlash menu, 0 to 3; 0 highlights the bottom row (offset 45) and 3
   * the top row (offset 0).
   */
  public int tab_cursor;
  /**
   * First indextext entry that drawPanel shows; since it draws ten of the twelve entries, it must
   * stay between 0 and 2.
   */
  public int tab_scroll;
  /**
   * Starts at 0 and is driven to -60 by drawFlash, so the menu's top edge ends 60 px above
   * screen_height.
   */
  public int mouseY;
  public int game_level;
  public int largest_game_level;
  /**
   * Counts up by 50 on each call of a timed-message method and goes back to 0 when that message
   * ends; all of those methods share this one counter.
   */
  public int frame;
  /**
   * With the constructor's 800 and the step of 50, a message is drawn on 16 calls (frame 0 to 750)
   * and the 17th call ends it.
   */
  public int frame_time;
  public int delay;
  public boolean switch_tab;
  public boolean switch_layer;
  /**
   * Both sizes are set to 128 in the constructor rather than read from the device, and the
   * centring arithmetic below uses them.
   */
  public int screen_width;
  public int screen_height;
  public int next_layer;
  public int sin_x;
  public int sin_windows;
  public int view_size;
  public byte[] battle_tile_index;
  public byte[] battle_list_index;
  public String[] tabtext;
  public String[] indextext;
  public int tabnum;
  /**
   * In MIDP's constants this is the system face, plain style, small size.
   */
  public Font smallFont = Font.getFont(0, 0, 8);
  /**
   * Proportional face, bold style, medium size; used for the timed messages and the titles.
   */
  public Font largeFont = Font.getFont(64, 1, 0);
  public Image logo = null;
  public byte[] getTone;
  public byte[] sendTone;
  public byte[] winTone;
  public byte[] loseTone;
  public byte[] heroTone;
  
  /**
   * indextext holds references to the TextResources strings taken at construction, so a later
   * reassignment of a TextResources.texts slot does not reach indextext.
   */
  public GameScreen() {
      super();
		this.tab_cursor = 0;
      this.tab_scroll = 0;
      this.largest_game_level = 0;
	  this.game_level = 0;
      this.frame = 0;
      this.frame_time = 800;
      this.delay = 100;
      this.switch_tab = false;
      this.switch_layer = false;
      this.next_layer = 0;
      this.sin_x = 0;
      this.sin_windows = 0;
      this.view_size = 128;
      this.tabnum = 0;
	  this.mouseY = 0;//Offset of the sliding menu.
      this.screen_width = 128;
      this.screen_height = 128;
      this.tabtext = new String[6];
      this.indextext = new String[12];
      this.indextext[0] = TextResources.texts[31];
      this.indextext[1] = TextResources.texts[32];
      this.indextext[2] = TextResources.texts[33];
	  this.indextext[3] = TextResources.texts[34];
	  // A blank entry, so drawPanel shows an empty line at this position.
	  this.indextext[4] = " ";
      this.indextext[5] = TextResources.texts[16];
      this.indextext[6] = TextResources.texts[17];
      this.indextext[7] = TextResources.texts[18];
      this.indextext[8] = TextResources.texts[19];
      this.indextext[9] = TextResources.texts[20];
      this.indextext[10] = TextResources.texts[21];
      this.indextext[11] = TextResources.texts[30];
      // Each tone stays null if its resource can't be opened or counted, since loadSounds returns
      // null then.
      this.heroTone = this.loadSounds("/mahjong/res/tone/hero.png");
      this.winTone = this.loadSounds("/mahjong/res/tone/win.png");
      this.loseTone = this.loadSounds("/mahjong/res/tone/lose.png");
      this.getTone = this.loadSounds("/mahjong/res/tone/get.png");
      this.sendTone = this.loadSounds("/mahjong/res/tone/send.png");
  	}  
  
 	public byte[] none;

  	/**
  	 * Rows are 12 px apart from y 5, and anchor 20 is TOP|LEFT; tab_scroll + 9 must be below 12,
  	 * or indexing indextext throws ArrayIndexOutOfBoundsException.
  	 */
  	public void drawPanel(Graphics g) {
    	g.setColor(200, 100, 0);//The panel is orange.
    	g.fillRect(0, 0, this.screen_width, this.screen_height);//Fill the whole screen.
    	g.setFont(this.smallFont);
    	g.setColor(255, 255, 255);
    	byte border_width = 10;
    	//Draw ten lines of text, starting at the scroll position.
     	for (byte i = 0; i < border_width; ++i) {
        g.drawString(this.indextext[this.tab_scroll + i], 2, 5 + 12 * i, 20);
	}
	}

 	/**
 	 * Opens the resource twice: one stream is read byte by byte just to learn the length, so the
 	 * array can be made exactly that size, then the array is filled from the other. If the
 	 * resource is missing, the first read throws, the exception is printed and null is returned.
 	 */
 	public byte[] loadSounds(String src) {
    	byte[] data = null;
    InputStream is = null;
    InputStream countStream = null;

    try {
      Class resourceClass = Class.forName("mahjong.GameScreen");//Look up the class whose resources are used.
      is = resourceClass.getResourceAsStream(src);//This stream is read into the array.
      countStream = resourceClass.getResourceAsStream(src);//This stream is only used to count the bytes.
      int length = 0;//The resource's length.
      int n;
      while ((n = countStream.read()) != -1) {
        ++length;
      }
      data = new byte[length];//Create a new byte array of this size.
      // Read until the exact counted size is filled, so the array holds the resource's full length.
      int off = 0;
      // read may return fewer bytes than asked, so off advances by each count; a result of 0 or -1
      // stops the loop and leaves the rest of the array zero.
      while (off < length && (n = is.read(data, off, length - off)) > 0) {
        off += n;
      }
    } catch (Exception x) {
      x.printStackTrace();
    } finally {
      try {
        // Each close has its own try, so a failure closing one stream still lets the other one
        // close.
        if (is != null) is.close();
      } catch (Exception e) {}
      try {
        if (countStream != null) countStream.close();
      } catch (Exception e) {}
    }
    return data;
  	}

  /**
   * Draws t in the large font on a filled box at y 58, centred horizontally. While turnPhase is 1
   * it holds human.iState at 1 during the message and sets it to 0 when the message ends; at the
   * end it always sets MahjongCanvas.state to 0.
   */
  public void drawTimedMessage(Graphics g, String t) {
    if (this.frame < this.frame_time) {//Show the message until its time runs out.
      g.setFont(this.largeFont);//Set the font.
	  g.setColor(13408665);
      // For example, a text 40 px wide gives textX = (128 - 40) / 2 = 44.
      int textX = (this.screen_width - this.largeFont.stringWidth(t)) / 2;//X position that centres the text.
      g.fillRect(textX, 58, this.largeFont.stringWidth(t), this.largeFont.getHeight());
      g.setColor(0x0);
      g.drawString(t, textX, 58, 20);
      this.frame += 50;
	  if(MahjongTable.turnPhase == 1){
		MahjongTable.human.iState=1;
	  }
    } else {//The message has been shown long enough.
      this.frame = 0;
	  if(MahjongTable.turnPhase == 1){
		if(MahjongTable.bot.melds[2][0]==0)MahjongTable.human.iState=0;
		MahjongTable.human.iState=0;
	  }
      MahjongCanvas.state = 0;
    }
  }

  	/**
  	 * The same timed message as drawTimedMessage, but it ends in state 19 and draws the enemy avatar on
  	 * every call, both during and after the message.
  	 */
  	public void drawWinMessage(Graphics g) {
    if (this.frame < this.frame_time) {//Show the message until its time runs out.
		String message = TextResources.texts[5];
		int textX = (this.screen_width - this.largeFont.stringWidth(message)) / 2;//X position that centres the text.
		int textWidth = this.largeFont.stringWidth(message);
		int fontHeight = this.largeFont.getHeight();
		g.setFont(this.largeFont);
			g.setColor(13408665);
			g.fillRect(textX, 58, textWidth, fontHeight);
			g.setColor(0x0);
			g.drawString(message, textX, 58, 20);
      this.frame += 50;
      } else {//The message has been shown long enough.
      this.frame = 0;
      // State 19 follows both this message and drawSelfPickMessage.
      MahjongCanvas.state = 19;
    }
	MahjongTable.human.drawStatus(g);
	}

    /**
     * The same timed message as drawWinMessage, without the avatar.
     */
    public void drawSelfPickMessage(Graphics g) {
    if (this.frame < this.frame_time) {
      String message = TextResources.texts[15];
      int textX = (this.screen_width - this.largeFont.stringWidth(message)) / 2;
      int textWidth = this.largeFont.stringWidth(message);
      int fontHeight = this.largeFont.getHeight();
      g.setFont(this.largeFont);//Set the font.
      g.setColor(13408665);
      g.fillRect(textX, 58, textWidth, fontHeight);
      g.setColor(0x0);
      g.drawString(message, textX, 58, 20);
      this.frame += 50;
    } else {//The message has been shown long enough.
      this.frame = 0;
      MahjongCanvas.state = 19;//Set the state to 19.
    }
	}

  	public void drawScoreBar(Graphics g) {
    String message;
	
    if (this.frame < this.frame_time) {
      // fanLevel sits between texts 13 and 14, with a space before the second; a fanLevel of 3
      // gives texts[13] + "3 " + texts[14].
      message = TextResources.texts[13] + Integer.toString(MahjongTable.fanLevel) + " " + TextResources.texts[14];//The score message.
	  int textX = (this.screen_width - this.largeFont.stringWidth(message)) / 2;//X position that centres the text.
	  int textWidth = this.largeFont.stringWidth(message);
	  int fontHeight = this.largeFont.getHeight();
	  g.setFont(this.largeFont);
	  g.setColor(13408665);
      // Drawn at y 35, higher than the other timed messages at 58, and with white text instead of
      // black.
      g.fillRect(textX, 35, textWidth, fontHeight);
      g.setColor(255, 255, 255);
	  g.drawString(message, textX, 35, 20);
	  this.frame += 50;
    } else {
      this.frame = 0;
      // Unlike the win and self-pick messages, this one leads to state 18.
      MahjongCanvas.state = 18;//Change the state to 18.
    }
	}

  private static boolean isEnglishLocale() {
    // Exactly "en", as TextResources picks the English texts; any other locale has the Chinese ones.
    return "en".equals(System.getProperty("microedition.locale"));
  }

    //Row of the available actions; the selected one is highlighted.
  public void drawList_5(Graphics g) {
    // x counts the entries already drawn, and each entry is placed at 10 + x times the width of
    // its own label, not at the sum of the earlier widths. For example, with flags 0 and 1 set,
    // label 1 starts at 10 + width(texts[3]). The entry equal to pendingAction gets a filled
    // highlight and black text; the others get white text.
    int but_y = 81;
	g.setFont(this.smallFont);
    g.setColor(6697728);
    final int std_len = 108;
	int std_bg_height = 13;
    // Dark strip from x 10 to 118, 13 px high, drawn under all the entries.
    g.fillRect(10, but_y, std_len, std_bg_height);

    int x = 0;
	// Only flags 0 to 4 draw anything; any other index falls to default and does not advance x.
	for (int i = 0; i < MahjongTable.actionFlags.length; ++i) {
  		if (MahjongTable.actionFlags[i]) {
   			switch (i) {
    		case 0:
    			String inputUrl2 = TextResources.texts[2];
    			if (MahjongTable.pendingAction == i) {
    			g.setColor(16750848);
    			g.fillRect(10 + x * this.smallFont.stringWidth(inputUrl2), but_y, this.smallFont.stringWidth(inputUrl2), std_bg_height);
    			g.setColor(0x0);
    			} else {
    			g.setColor(0xFFFFFF);
    			}
    			g.drawString(inputUrl2, 10 + x * this.smallFont.stringWidth(inputUrl2), but_y, 20);
    			++x;
				break;
    		case 1:
    			inputUrl2 = TextResources.texts[3];
    			if (MahjongTable.pendingAction == i) {
    			g.setColor(16750848);
    			g.fillRect(10 + x * this.smallFont.stringWidth(inputUrl2), but_y, this.smallFont.stringWidth(inputUrl2), std_bg_height);
    			g.setColor(0x0);
    			} else {
    			g.setColor(0xFFFFFF);
    			}
    			g.drawString(inputUrl2, 10 + x * this.smallFont.stringWidth(inputUrl2), but_y, 20);
    			++x;
				break;
    		case 2:
    			inputUrl2 = TextResources.texts[4];
    			if (MahjongTable.pendingAction == i) {
    			g.setColor(16750848);
    			g.fillRect(10 + x * this.smallFont.stringWidth(inputUrl2), but_y, this.smallFont.stringWidth(inputUrl2), std_bg_height);
    			g.setColor(0x0);
    			} else {
    			g.setColor(0xFFFFFF);
    			}
    			g.drawString(inputUrl2, 10 + x * this.smallFont.stringWidth(inputUrl2), but_y, 20);
    			++x;
				break;
    		case 3:
    			inputUrl2 = TextResources.texts[5];
    			if (MahjongTable.pendingAction == i) {
    			g.setColor(16750848);
    			// In English, after another entry, the position uses the width of "Chow" and the
    			// highlight uses the width of "abcd" instead of this label's own width.
    			if ((x > 0 && isEnglishLocale())) {
    			g.fillRect(10 + x * this.smallFont.stringWidth("Chow"), but_y, this.smallFont.stringWidth("abcd"), std_bg_height);
    			} else {
    			g.fillRect(10 + x * this.smallFont.stringWidth(inputUrl2), but_y, this.smallFont.stringWidth(inputUrl2), std_bg_height);
    			}
    			g.setColor(0x0);
    			} else {
    			g.setColor(0xFFFFFF);
    			}
    			if ((x > 0 && isEnglishLocale())) {
    			g.drawString(inputUrl2, 10 + x * this.smallFont.stringWidth("Chow"), but_y, 20);
    			} else {
    			g.drawString(inputUrl2, 10 + x * this.smallFont.stringWidth(inputUrl2), but_y, 20);
    			}
    			++x;
				break;
    		case 4:
    			inputUrl2 = TextResources.texts[11];
    			if (MahjongTable.pendingAction == i) {
    			g.setColor(16750848);
    			// Right-aligned so it ends at x 118, the strip's right edge (10 + 108), whatever x
    			// is.
    			g.fillRect(118 - this.smallFont.stringWidth(inputUrl2), but_y, this.smallFont.stringWidth(inputUrl2), std_bg_height);
    			g.setColor(0x0);
    			} else {
    			g.setColor(0xFFFFFF);
    			}
    			g.drawString(inputUrl2, 118 - this.smallFont.stringWidth(inputUrl2), but_y, 20);
    			++x;
				break;
			default:
   			break;
   		}
  	}
  	}
  }

	//Draws the tile groups to choose from, with a frame round the selected one.
	public void drawList_1(Graphics g) {
	int but_y = 80;
	int std_bg_height = 15;
    g.setColor(6697728);
    g.fillRect(10, but_y, 108, std_bg_height);
    g.setColor(16777215);
    // The texts[2] label is fixed at x 94, however many groups are drawn.
    g.drawString(TextResources.texts[2], 10 + 84, but_y + 1, 20);
    int mj_tile_x;
	int x = 0;//Horizontal offset of the current group.

    // Stops at the first entry that is 0 or negative, so discardChoices must hold such an end
    // marker within its length; if entry 0 is 0, no group is drawn.
    for (int i = 0; MahjongTable.discardChoices[i] > 0; i++) {
      if (i > 0) {
        // i * 27 + i = 28 * i: three tile columns 9 px apart take 27 px, plus a 1 px gap.
        x = i * 27 + 1 * i;
      }
      mj_tile_x = MahjongTable.discardChoices[i];//Index of the group's first tile.
      // configArray maps a table index to a sprite index; each group draws the three consecutive
      // entries that start at discardChoices[i].
      g.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[mj_tile_x]].getImage(), 10 + x, but_y + 1, 20);
      g.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[mj_tile_x + 1]].getImage(), 10 + 9 + x, but_y + 1, 20);
	  g.drawImage(MahjongCanvas.sprites[MahjongTable.configArray[mj_tile_x + 2]].getImage(), 10 + 18 + x, but_y + 1, 20);
    }
    
    x = 0;
	g.setColor(16750950);
    for (int i = 0; MahjongTable.discardChoices[i] > 0; ++i) {
      // Only the group whose index equals meldCount gets the frame; if meldCount matches no group,
      // no frame is drawn.
      if (MahjongTable.meldCount == i) {
        if (i > 0) {
          // The frame steps by 28 px per group like the tiles, so for group 2 it starts at 10 + 56
          // - 1 = 65.
          x = i * 28;
        }
        g.drawRect(10 + x - 1, but_y, 28, std_bg_height - 1);
      }
    }
  }

	//Draws the four-entry menu that slides up from the bottom of the screen.
	public void drawFlash(Graphics g) {
    	DirectUtils.getDirectGraphics(g);
    	// Everything below is limited to this clip: the menu's 60 px height, and the width of
    	// texts[6] plus 4. While mouseY is 0 the area lies below the screen, so nothing shows, and
    	// the clip stays set on g after this method returns.
    	g.setClip(0, this.screen_height + this.mouseY, this.smallFont.stringWidth(TextResources.texts[6]) + 4, 4 * 15);//The X and Y coordinates followed by the width and height.
    	g.setFont(this.smallFont);
    	// Rows from the top are texts[6] or [7] at offset 0 (cursor 3), texts[8] at 15 (cursor 2),
    	// texts[10] at 30 (cursor 1) and texts[9] at 45 (cursor 0). The selected row is drawn here
    	// on grey with coloured text; the other rows are drawn below on a 55 px light background
    	// with black text.
    	switch (tab_cursor) {//Highlight the selected entry.
    	case 0:
      		g.setColor(0x64, 0x64, 0x64);
		    g.fillRect(0, this.screen_height + this.mouseY + 45, this.smallFont.stringWidth(TextResources.texts[6]) + 4, 15);
	    	g.setColor(0x62, 0xbe, 0xbb);
	    	g.drawString(TextResources.texts[9], 2, this.screen_height + this.mouseY + 3 * 15, 20);
      		break;
	    case 1:
      		g.setColor(0x64, 0x64, 0x64);
	    	g.fillRect(0, this.screen_height + this.mouseY + 30, this.smallFont.stringWidth(TextResources.texts[6]) + 4, 15);
		    g.setColor(0x62, 0xbe, 0xbb);
	    	g.drawString(TextResources.texts[10], 2, this.screen_height + this.mouseY + 30, 20);
	      	break;
	    case 2:
			g.setColor(0x64, 0x64, 0x64);
		    g.fillRect(0, this.screen_height + this.mouseY + 15, this.smallFont.stringWidth(TextResources.texts[6]) + 4, 15);
	        g.setColor(0x62, 0xbe, 0xbb);
        	g.drawString(TextResources.texts[8], 2, this.screen_height + this.mouseY + 15, 20);
      		break;
	    case 3:
			g.setColor(0x64, 0x64, 0x64);
		    g.fillRect(0, this.screen_height + this.mouseY, this.smallFont.stringWidth(TextResources.texts[6]) + 4, 15);
    		g.setColor(0x62, 0xbe, 0xbb);
      		// canUseSound picks which of texts[6] and texts[7] labels the top row.
      		if (!MahjongTable.canUseSound) {
				g.drawString(TextResources.texts[6], 2, this.screen_height + this.mouseY, 20);
      		} else {
        		g.drawString(TextResources.texts[7], 2, this.screen_height + this.mouseY, 20);
      		}
      		break;
		default:
      		break;
	    }
    	if (tab_cursor != 3) {
      		g.setColor(10066227);
      		g.fillRect(0, this.screen_height + this.mouseY, 55, 15);
      		g.setColor(0x0);
      		if (!MahjongTable.canUseSound) {
				g.drawString(TextResources.texts[6], 2, this.screen_height + this.mouseY, 20);
      		} else {
        		g.drawString(TextResources.texts[7], 2, this.screen_height + this.mouseY, 20);
      		}
    	}
    	if (tab_cursor != 2) {
      		g.setColor(10066227);
	        g.fillRect(0, this.screen_height + this.mouseY + 15, 55, 15);
      		g.setColor(0x0);
      		g.drawString(TextResources.texts[8], 2, this.screen_height + this.mouseY + 15, 20);
    		}
    	if (tab_cursor != 1) {
      		g.setColor(10066227);
      		g.fillRect(0, this.screen_height + this.mouseY + 30, 55, 15);
      		g.setColor(0x0);
      		g.drawString(TextResources.texts[10], 2, this.screen_height + this.mouseY + 30, 20);
   		  	}
   	if (tab_cursor != 0) {
      	g.setColor(10066227);
      	g.fillRect(0, this.screen_height + this.mouseY + 45, 55, 15);
      	g.setColor(0x0);
      	g.drawString(TextResources.texts[9], 2, this.screen_height + this.mouseY + 45, 20);
   		}
	// While the offset is above -60, it is doubled and reduced by 2: 0, -2, -6, -14, -30, -62. The
	// check below clamps -62 to -60, so the menu is fully up after five calls.
	this.mouseY = (this.mouseY > -60) ? (this.mouseY + (this.mouseY - 2)) : -60;//Slide the menu upwards.
	if (this.mouseY < -60) {
      this.mouseY = -60;//Set the mouseY to negative 60;
    }
  }

	public void screenBlack(Graphics g) {}
  	public void screenD(Graphics g) {}
  	public void screenUpperLeft(Graphics g) {}
  	public void blackLine(Graphics g) {}

	  /**
	   * Loads the image on every call, into a local rather than the logo field; a failure to load
	   * is caught and nothing is drawn. Centring uses 128 rather than screen_width.
	   */
	  public void drawLoadingScreen(Graphics g) {//Draws the logo image centred.
    try {
      Image logo = Image.createImage("/mahjong/res/mg_logo.png");
      int w;//Set the width.
      if (logo != null) {
        w = logo.getWidth();
        g.drawImage(logo, (128 - w) / 2, 42, 20);
      }
    } catch (Exception ex) {}
	}

  	/**
  	 * Sprite 15 is drawn from the top-left corner, a white strip covers the screen from y 112, and
  	 * texts[0] and texts[1] sit at the strip's left and at x 98. The credits line is right-aligned
  	 * at the top. When scorePending is 0 or less, texts[36] and texts[37] are centred in red at y
  	 * 53 and 65.
  	 */
  	public void drawLogos(Graphics g) {
	g.drawImage(MahjongCanvas.sprites[15].getImage(), 0, 0, 20);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 112, 128, 45);
    g.setFont(this.largeFont);
    g.setColor(0, 0, 0);
    g.drawString(TextResources.texts[0], 0, 112, 20);
    g.drawString(TextResources.texts[1], 98, 112, 20);
    g.setColor(0);
    g.setFont(this.smallFont);
	String creditsText = TextResources.texts[35] + Integer.toString(MahjongCanvas.session.scorePending) + " " + TextResources.texts[29];

    g.drawString(creditsText, this.screen_width - this.smallFont.stringWidth(creditsText), 0, 20);

	  if (MahjongCanvas.session.scorePending <= 0) {
	  g.setColor(16711680);
      g.drawString(TextResources.texts[36], (this.screen_width - this.smallFont.stringWidth(TextResources.texts[36])) / 2, 53, 20);
      g.drawString(TextResources.texts[37], (this.screen_width - this.smallFont.stringWidth(TextResources.texts[37])) / 2, 65, 20);
	  }
	}

	/**
	 * presetLevel 0 frames the left picture (sprite 28 at 10,41) in red and draws its label
	 * texts[25] in red. Any other value frames the right picture at 74,41 and draws texts[24] in
	 * red. The label drawn before setColor stays black. Both labels are centred using sprite 28's
	 * width, offset to x 10 or 74.
	 */
	public void drawTitleScreen(Graphics g) {
    g.setColor(0xE9FCAD);
    g.fillRect(0, 0, this.screen_width, this.screen_height);
	g.setColor(0x0);//Black.
	g.setFont(this.largeFont);
	g.drawString(TextResources.texts[22], (this.screen_width - this.largeFont.stringWidth(TextResources.texts[22])) / 2, 4, 20);
    g.drawString(TextResources.texts[23], (this.screen_width - this.largeFont.stringWidth(TextResources.texts[23])) / 2, 16, 20);
	g.drawImage(MahjongCanvas.sprites[28].getImage(), 10, 41, 20);
    g.drawImage(MahjongCanvas.sprites[29].getImage(), 19, 53, 20);
    g.drawImage(MahjongCanvas.sprites[16].getImage(), 74, 41, 20);
    g.drawImage(MahjongCanvas.sprites[17].getImage(), 85, 53, 20);
    if (MahjongCanvas.session.presetLevel == 0) {
      g.drawString(TextResources.texts[24], (MahjongCanvas.sprites[28].getImage().getWidth() - this.largeFont.stringWidth(TextResources.texts[24])) / 2 + 74, 100, 20);
      g.setColor(16711680);
      g.drawRect(10, 41, MahjongCanvas.sprites[28].getImage().getWidth(), MahjongCanvas.sprites[28].getImage().getHeight());
      g.drawString(TextResources.texts[25], (MahjongCanvas.sprites[28].getImage().getWidth() - this.largeFont.stringWidth(TextResources.texts[25])) / 2 + 10, 100, 20);
    } else {
      g.drawString(TextResources.texts[25], (MahjongCanvas.sprites[28].getImage().getWidth() - this.largeFont.stringWidth(TextResources.texts[25])) / 2 + 10, 100, 20);
      g.setColor(16711680);
      g.drawRect(74, 41, MahjongCanvas.sprites[16].getImage().getWidth(), MahjongCanvas.sprites[28].getImage().getHeight());
      g.drawString(TextResources.texts[24], (MahjongCanvas.sprites[28].getImage().getWidth() - this.largeFont.stringWidth(TextResources.texts[24])) / 2 + 74, 100, 20);
    	}
	}

	public void drawTopBar(Graphics g) {
    // 22 copies of sprite 27 at 6 px steps cover x 0 to 131, the full width.
    for (int i = 0; i < 21 + 1; ++i) {
    	g.drawImage(MahjongCanvas.sprites[27].getImage(), 6 * i, 0, 20);
	}
	// Score box from x 88 to 126; a small marker bar precedes each score, the player's at y 8 and
	// the bot's at y 18, with each text 4 px above its marker.
	g.setColor(0x00990000);
    g.fillRect(88, 2, 38, 26);
    g.setFont(this.smallFont);
    g.setColor(0x000066FF);
    g.fillRect(90, 8, 6, 2);
    g.drawString(Integer.toString(MahjongTable.playerWorldScores), 90 + 10, 8 - 4, 20);
    g.setColor(0x00FF3300);
    g.fillRect(90, 18, 6, 2);
    g.drawString(Integer.toString(MahjongTable.botWorldScores), 90 + 10, 18 - 4, 20);
    // Fills y 56 to 134, then sprite 22 is drawn over it from y 50.
    g.setColor(0x0000FF33);
    g.fillRect(0, 56, 128, 78);

    g.drawImage(MahjongCanvas.sprites[22].getImage(), 0, 50, 20);
	}

  	public void drawBackground(Graphics g) {
	  int img_index = 0;
      // Manipulation 0 draws sprite 0 untransformed at the top-left; anchor 20 is TOP|LEFT.
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	  Image img = MahjongCanvas.sprites[img_index].getImage();//Set to sprite[0].
	  dg.drawImage(img, 0, 0, 20, 0);
	};

  //Score box of both sides with a caption below.
  public void drawRoundInfo(Graphics g) {
    // Inside a 78 by 30 box at 28,70, the player's score sits at x 35 and the bot's at x 75, with
    // the caption below at 55,85 in white; all use the small font.
    String caption = TextResources.texts[12];
    int textX = (this.screen_width - this.largeFont.stringWidth(caption)) / 2;
    int textWidth = this.largeFont.stringWidth(caption);
    int fontHeight = this.largeFont.getHeight();
    g.setFont(this.smallFont);
    g.setColor(13408665);
    g.fillRect(28, 70, 78, 30);
    g.setColor(0x0);
    g.drawString(Integer.toString(MahjongTable.playerWorldScores), 28 + 7, 70 + 2, 20);
    g.drawString(Integer.toString(MahjongTable.botWorldScores), 28 + 47, 70 + 2, 20);
    g.setColor(255, 255, 255);
    g.drawString(caption, 28 + 27, 70 + 15, 20);
  }

  /**
   * The pong, kong and chow messages all go through drawTimedMessage, so they end in state 0 and
   * share its turnPhase handling.
   */
  public void drawPongMessage(Graphics g) {
      drawTimedMessage(g, TextResources.texts[3]);
   	}

  public void drawKongMessage(Graphics g) {
      drawTimedMessage(g, TextResources.texts[4]);
   	}

  public void drawChowMessage(Graphics g) {
      drawTimedMessage(g, TextResources.texts[2]);
   	}

        /**
         * spriteHeroIndex equals 15, the sprite drawLogos draws at the top-left; statusTextTop 58
         * and rackTop 81 match the y of the timed messages and of drawList_5.
         */
        public static final int spriteHeroIndex = 15;
        public static final int stateMenuTwo = 2;
        public static final int stateMenuThree = 3;
        public static final int stateMenuOne = 1;
        public static final int stateIdle = 0;
        public static final int stateMenuFour = 4;
        public static final int stateMenuFive = 5;
        public static final int	tileWidthPx	=	24;
        public static final int panelInset = 13; 
        public static final int tabCount = 10;
        public static final int rackTop = 81;
        public static final int rowTilesMax = 10;
        public static final int rackWidth = 81;
        public static final int fontSizeSmall = 9;
        public static final int textBaseline = 13;
        public static final int logoSpriteIndex = 35;
        public static final int buttonHeight = 45;
        public static final int buttonTop = 75;
        public static final int buttonGap = 45;
        public static final int stateCode = 0;
        public static final int stateFlagOne = 1;
        public static final int stateNone = 0;
        public static final int stateFlagTwo = 1;
        public static final int stateFlagThree = 2;
        public static final int bannerTop = 50;
        public static final int statusTextTop =  58;
        public static final int highlightColor =  0xFF33;
        public static final int scrollStep = 9;
}
