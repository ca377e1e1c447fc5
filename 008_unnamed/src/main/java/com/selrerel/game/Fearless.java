package com.selrerel.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;

/**
 * The main MIDlet for the Fearless game. Controls screen transitions, options, 
 * and the high score.
 */
public class Fearless extends MIDlet {
	/**
	 * The display for this MIDlet.
	 */
	public Display display = null;
	/**
	 * The instance of the game canvas.
	 */
	private GameCanvas game = null;
	/**
	 * The instance of the menu canvas.
	 */
	private MenuCanvas menu = null;
	/**
	 * The instance of the splash canvas.
	 */
	private SplashCanvas splash = null;
	/**
	 * The high scores.
	 */
	private int[] scores = {0, 0, 0, 0, 0};
	/**
	 * The names for the items in the high score.
	 */
	private String[] names = {"1", "2", "3", "4", "5"};
	/**
	 * The position at which the last score was inserted into the high scores.
	 */
	private int insertIndex = 0;
	/**
	 * Keys of the stored options.
	 */
	private String[] optionKeys = {"N", "S", "L", "A"};
	/**
	 * Values of the option labels.
	 */
	public static String[] optionValues = {"Name", "0", "1", "1"};
	/**
	 * The RMS store for the high score.
	 */
	private static String hiscoreStore = "hiscores";
	/**
	 * The RMS store for options.
	 */
	private static String optionStore = "options";
	/**
	 * The current sound option.
	 */
	public boolean soundOn = false;
	/**
	 * The automatic play option.
	 */
	public boolean autoMode = false;
	/**
	 * The last level reached for the current player.
	 */
	public int level = 1;
	/**
	 * The translation strings used for all labels in the game.
	 */
	public Hashtable strings = null;
	
	/**
	 * Display the menu screen and release the splash screen.
	 */
	private void showMenu() {
		// The menu becomes current before resetState restarts the blink timer and returns to the
		// main state.
		display.setCurrent(getMenu());
		getMenu().resetState();
		// Dropping the reference lets the splash canvas and its image be collected.
		splash = null;
		// garbage collect to free up the memory
		System.gc();
	}
	
	/**
	 * Construct the MIDlet and load the game options.
	 */
	public Fearless() {
		display = display.getDisplay(this);
		strings = new Hashtable();
		loadStrings();
		loadRecords(optionStore);
		applyOptions();
	}

	/**
	 * Start the game. Create and show the splash canvas.
	 */
	public void startApp() {
		if (menu != null) {
			showMenu();
			return;
		}
		splash = new SplashCanvas() {
			/**
			 * A reference to the application.
			 */
			private final Fearless owner = Fearless.this;
			/**
			 * The splash screen image.
			 */
			public Image splashPicture = null;
			/**
			 * The internal timer used for displaying the splash screen.
			 */
			private Timer splashTimer = null;
			
			{
				this.setFullScreenMode(true);
				
				try {
					splashPicture = Image.createImage("/splash.png");
				} catch (IOException ex) {
					System.out.println(ex.getMessage());
				}
				
				
				TimerTask task = new TimerTask() {
					/**
					 * Run the task and display the menu.
					 */
					public void run() {
						splashTimer.cancel();
						showMenuFor(owner);
					}
				};

				splashTimer = new Timer();
				// show the menu after 5 seconds
				splashTimer.schedule(task, 5000);
			}
			
			/**
			 * Paint the splash screen - center the splash picture horizontally 
			 * and position it at the top.
			 */
			public void paint(Graphics graphics) {
				graphics.setClip(0, 0, getWidth(), getHeight());
				int x = (getWidth() - splashPicture.getWidth()) / 2;				
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
				graphics.drawImage(splashPicture, x, 0, Graphics.TOP | Graphics.LEFT);
			}
			
			/**
			 * If any key is pressed transition to the menu.
			 */
			public void keyPressed(int keyCode) {
				splashTimer.cancel();
				showMenuFor(owner);
			}
		};
		display.setCurrent(splash);
	}

	/**
	 * Always show the menu if the game is minimized.
	 */
	public void pauseApp() {
		// Pausing always returns to the main menu; resetState restarts the blink timer.
		display.setCurrent(getMenu());
		getMenu().resetState();
	}

	/**
	 * Notify the application manager that the MIDlet is destroyed.
	 */
	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	/**
	 * Return the menu canvas, creating it if necessary.
	 * 
	 * @return The canvas for the menu screen.
	 */
	public MenuCanvas getMenu() {
		if (menu == null) {
			menu = new MenuCanvas() {
				/**
				 * A reference to the parent displayable.
				 */
	    		private final Fearless owner = Fearless.this;
	    		
	    		/**
	    		 * The main font used for the text.
	    		 */
	    		private Font font = null;
	    		/**
	    		 * The current menu cursor position.
	    		 */
	    		private int cursor = 0;
	    		/**
	    		 * The current menu state.
	    		 */
	    		private int state = 0;
	    		/**
	    		 * The current text width.
	    		 */
	    		private int textWidth = 0;
	    		/**
	    		 * The current text X position.
	    		 */
	    		private int textX = 0;
	    		/**
	    		 * The current text Y position.
	    		 */
	    		private int textY = 0;
	    		/**
	    		 * Whether a game is in progress.
	    		 */
	        	private boolean gameActive = false;   		
	    		/**
	    		 * The level labels to choose from when a new game begins.
	    		 */
	    		private String[] levelLabels = null;
	    		/**
	    		 * The level numbers.
	    		 */
	    		private String[] levelChoices = {"1", "2", "3", "4", "5"};
	    		/**
	    		 * The currently selected level.
	    		 */
	    		private int selectedLevel = 0;
	    		/**
	    		 * Option labels.
	    		 */
	    		private String[] optionLabels = null;
	    		/**
	    		 * The timer for the blinking text at the bottom of the screen.
	    		 */
	    		private Timer blinkTimer = null;
	    		/**
	    		 * The state of the blinking text - on or off.
	    		 */
	    		private boolean blinkOn = true;
	    		
	    		{
	    			this.setFullScreenMode(true);
	    			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    			state = 0;
	    			cursor = 1;
	    			optionLabels = new String[3];
	    			optionLabels[0] = (String)owner.strings.get("S1");
	    			optionLabels[1] = (String)owner.strings.get("S2");
	    			optionLabels[2] = (String)owner.strings.get("C8"); // back
	    		}
	            
	    		/**
	    		 * Paint the menu screen. The screen has several states. The main menu state (state==0) is 
	    		 * displayed whenever no game is running. The leaders screen shows the top 5 scores (state==2). 
	    		 * The instructions screen (state==3) shows one instruction page at a time. A separate screen 
	    		 * (state==4) displays all game options and another one (state==5) the texts A1 to A3. 
	    		 * The states 10 and 11 let the player choose a level and a player icon for a new game.
	    		 */
	            public void paint(Graphics graphics) {
	            	try {
		            	// Recomputed on every paint because the game can be created or dropped
		            	// while the menu stays current.
		            	if (owner.getGameOf(owner) != null) {
		            		gameActive = true;
		            	} else {
		            		gameActive = false;
		            	}
		            	graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		            	// The offset comes from the splash image but is also used for the menu
		            	// image, so both line up only if they are the same width.
		            	int x = (this.getWidth() - getSplashImage().getWidth()) / 2;				
		    	    	graphics.setColor(0, 0, 0);
		    	    	graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		    	    	graphics.drawImage(getMenuImage(), x, 0, Graphics.TOP | Graphics.LEFT);
		    	    	// Black 25 px band behind the bottom label; margin uses the same 25 px.
		    	    	graphics.fillRect(0, this.getHeight() - 25, this.getWidth(), 25);
		    	    	graphics.setColor(255, 255, 255);
		    	    	graphics.setFont(font);
		    	    	int lineHeight = font.getHeight();
		    	    	int margin = 25;
		            	
		            	if (state == 10) {
		    				textWidth = font.stringWidth(levelLabels[cursor]);
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;
		    				graphics.drawString(levelLabels[cursor], textX, textY, Graphics.TOP | Graphics.LEFT);
		            	}
		
		            	if (state == 11) {
		    				textWidth = font.stringWidth((String)owner.strings.get("P4"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;
		    				graphics.drawString((String)owner.strings.get("P4"), textX, textY, Graphics.TOP | Graphics.LEFT);
		    				textX += textWidth + 5;
		    				
		    				graphics.setClip(textX, textY, 24, 24);
		    				// Same strip, indexed from 0: cursor 0..4 shifts the image 0 to 96 px
		    				// left.
		    				graphics.drawImage(getPlImage(), textX - (cursor * 24), textY, Graphics.TOP | Graphics.LEFT);
		    				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		            	}
		            	
		            	if (state == 5) { // draw the A1 to A3 texts under the C6 title
		    				textWidth = font.stringWidth((String)owner.strings.get("C6"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = lineHeight;
		    				graphics.drawString((String)owner.strings.get("C6"), textX, textY, Graphics.TOP | Graphics.LEFT);
	    					textY += lineHeight;
		    				textY += lineHeight;
		    				
		    				textWidth = font.stringWidth((String)owner.strings.get("A1"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				graphics.drawString((String)owner.strings.get("A1"), textX, textY, Graphics.TOP | Graphics.LEFT);
		    				textY += lineHeight;
		    				textY += lineHeight;

		    				String text = ((String)owner.strings.get("A2")) + " " + ((String)owner.strings.get("A3"));
		    				boolean firstLine = true;
		    				boolean hasMore = true;
		    				int textIndex = 0;
		    				
		    				while (hasMore) {
		    					int current = wrapLine(textIndex, text, this.getWidth());
		    					String temp = null;
		    					// On -1 the remainder is drawn; after the last real line this is
		    					// an empty string.
		    					if (current == -1) {
		    						hasMore = false;
		    						temp = text.substring(textIndex, text.length());
		    					} else {		    						
		    						temp = text.substring(textIndex, current);
		    						textIndex = current;
		    					}

		    					textY += lineHeight;
		    					textWidth = font.stringWidth(temp);
		    					textX = (this.getWidth() - textWidth) / 2;
		    					graphics.drawString(temp, textX, textY, Graphics.TOP | Graphics.LEFT);		    					
		    				}
		    				
		    				textWidth = font.stringWidth((String)owner.strings.get("C8"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;
		    				
		    				graphics.drawString((String)owner.strings.get("C8"), textX, textY, Graphics.TOP | Graphics.LEFT);
		    			}
		            	if (state == 4) { // the options menu
		    				// The labels are rebuilt below before the label width is measured.
		    				// Index 0 is auto play and index 1 is sound, the reverse of the S and
		    				// A slots in optionValues.
		    				optionLabels[0] = (String)owner.strings.get("S1");
		    				optionLabels[1] = (String)owner.strings.get("S2");
		    				
		    				if (owner.soundOn) {
		    					optionLabels[1] = optionLabels[1] + " " + 
		    						       	      (String)owner.strings.get("S3");
		    				} else {
		    					optionLabels[1] = optionLabels[1] + " " + 
					      	  	 				 (String)owner.strings.get("S4");		    					
		    				}
		    				
		    				if (owner.autoMode) {
		    					optionLabels[0] = optionLabels[0] + " " + 
		    						       	      (String)owner.strings.get("S3");
		    				} else {
		    					optionLabels[0] = optionLabels[0] + " " + 
					      	  	 				 (String)owner.strings.get("S4");		    					
		    				}
		    				
		    				textWidth = font.stringWidth(optionLabels[cursor]);
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;	
		    				graphics.drawString(optionLabels[cursor], textX, textY, Graphics.TOP | Graphics.LEFT);
		    			}
		            	if (state == 3) { // draw instructions
		    				textY = 0;
		    				
		    				String text = null;
		    				if (cursor == 0) {
		    					text = (String)owner.strings.get("I1");
		    				}
		    				if (cursor == 1) {
		    					text = (String)owner.strings.get("I2");
		    				}
		    				if (cursor == 2) {
		    					text = (String)owner.strings.get("I3");
		    				}
		    				if (cursor == 3) {
		    					text = (String)owner.strings.get("I4");
		    				}
		    				if (cursor == 4) {
		    					text = (String)owner.strings.get("I5");
		    				}
		    				if (cursor == 5) {
		    					text = (String)owner.strings.get("I6");
		    				}
		    				if (cursor == 6) {
		    					text = (String)owner.strings.get("I7");
		    				}
		    				
		    				boolean firstLine = true;
		    				boolean hasMore = true;
		    				int textIndex = 0;
		    				
		    				while (hasMore) {
		    					int current = wrapLine(textIndex, text, this.getWidth());
		    					String temp = null;
		    					if (current == -1) {
		    						hasMore = false;
		    						temp = text.substring(textIndex, text.length());
		    					} else {		    						
		    						temp = text.substring(textIndex, current);
		    						textIndex = current;
		    					}

		    					textY += lineHeight;
		    					textWidth = font.stringWidth(temp);
		    					textX = (this.getWidth() - textWidth) / 2;
		    					graphics.drawString(temp, textX, textY, Graphics.TOP | Graphics.LEFT);	    					
		    				}
		    				
		    				textWidth = font.stringWidth((String)owner.strings.get("C8"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;
		    				
		    				graphics.drawString((String)owner.strings.get("C8"), textX, textY, Graphics.TOP | Graphics.LEFT);
		    			}
		            	if (state == 2) { // draw the leaders
		    				textY = lineHeight;
		    				String text = "";
		    				// The icon sits 30 px left of center and the score text starts 30 px
		    				// to its right, leaving 6 px after the 24 px icon.
		    				textX = (this.getWidth() / 2) - 25 - 5;
		    				for (int i=0; i<owner.getScoresOf(owner).length; i++) {
		    					// Each name must parse as an int from 1 to 5; a non-numeric name
		    					// throws here and the catch in paint replaces the screen with the
		    					// exception message.
		    					int scoreIndex = Integer.parseInt(owner.getNamesOf(owner)[i]);
		    					graphics.setClip(textX, textY, 24, 24);
	    						// Frames in the icon strip are 24 px wide, so icon n starts at
	    						// (n-1)*24; for n=3 the strip is shifted 48 px left under the
	    						// 24x24 clip.
	    						graphics.drawImage(getPlImage(), textX - ((scoreIndex-1) * 24), textY, Graphics.TOP | Graphics.LEFT);
	    						String score = " - " + owner.getScoresOf(owner)[i];
		    					graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		    					graphics.drawString(score, textX + 30, textY, Graphics.TOP | Graphics.LEFT);
			    				// Rows are 25 px apart for 24 px icons.
			    				textY += 25;
		    				}	    
	    					
		    				textWidth = font.stringWidth((String)owner.strings.get("C8"));
		    				textX = (this.getWidth() - textWidth) / 2;
		    				textY = this.getHeight() - margin;
		    				graphics.drawString((String)owner.strings.get("C8"), textX, textY, Graphics.TOP | Graphics.LEFT);
		            	}
		            	if (state == 0) { // draw the menu
		            		// Entry 0 resumes a game, so without one it is never shown; a
		            		// right-wrap from 6 lands on 0 and this moves it to 1.
		            		if (!gameActive && cursor == 0) {
		            			cursor = 1;
		            		}		    		    		
		            		graphics.setClip(0, 0, this.getWidth(), this.getHeight() - 25);
		            		graphics.drawImage(getMenuImage(), x, 0, Graphics.TOP | Graphics.LEFT);
		    		    	// Only a 25 px column at cursor*25 is redrawn from the splash image
		    		    	// over the menu image; for cursor 3 that is x 75 to 100.
		    		    	graphics.setClip(cursor * 25, 0, 25, this.getHeight() - 25);
		    		    	graphics.drawImage(getSplashImage(), x, 0, Graphics.TOP | Graphics.LEFT);
		    		    	graphics.setClip(0, 0, this.getWidth(), this.getHeight());

		            		switch (cursor) {
		            		  case 0:
				    				textWidth = font.stringWidth((String)owner.strings.get("C1"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;
				    				graphics.drawString((String)owner.strings.get("C1"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		            			break;
		            		  case 1:
				    				textWidth = font.stringWidth((String)owner.strings.get("C2"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;
				    				graphics.drawString((String)owner.strings.get("C2"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		            			break;
		            		  case 2:
				    				textWidth = font.stringWidth((String)owner.strings.get("C4"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;
				    				graphics.drawString((String)owner.strings.get("C4"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		            			break;
		            		  case 3:
		  		    				textWidth = font.stringWidth((String)owner.strings.get("C5"));
		  		    				textX = (this.getWidth() - textWidth) / 2;
		  		    				textY = this.getHeight() - margin;
		  		    				graphics.drawString((String)owner.strings.get("C5"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		              			break;
		            		  case 4:
				    				textWidth = font.stringWidth((String)owner.strings.get("C3"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;	
				    				graphics.drawString((String)owner.strings.get("C3"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		            			break;
		            		  case 5:
				    				textWidth = font.stringWidth((String)owner.strings.get("C6"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;
				    				graphics.drawString((String)owner.strings.get("C6"), textX, textY, Graphics.TOP | Graphics.LEFT);		            			
		            			break;
		            		  case 6:
		    		    			textWidth = font.stringWidth((String)owner.strings.get("C7"));
				    				textX = (this.getWidth() - textWidth) / 2;
				    				textY = this.getHeight() - margin;	
		    		    			graphics.drawString((String)owner.strings.get("C7"), textX, textY, Graphics.TOP | Graphics.LEFT);	
		          			break;
		            		}
		            	}
		            	
		            	if (blinkOn) {
		    				int plX = (this.getWidth() - 24) / 2;
		            		int plY = this.getHeight() - 12;
	    					graphics.setClip(plX, plY, 24, 12);
	    					// The blinking icon is the 24x12 region starting 10*12 = 120 px into
	    					// the strip.
	    					graphics.drawImage(getPlImage(), plX - (10 * 12), plY, Graphics.TOP | Graphics.LEFT);	    		    		
	    		    		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		    			}
	            	} catch (Exception ex) {
	            		// Any exception while drawing replaces the screen with its message at the
	            		// top left.
	            		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						graphics.setColor(255, 255, 255);
						graphics.drawString(ex.getMessage(), 0, 0, Graphics.TOP | Graphics.LEFT);		            		
	            	}
	    	    }
	            
	            /**
	             * Read and return the splash image if not yet loaded.
	             * 
	             * @return The splash image or null if an error occurs.
	             */
	            private Image getSplashImage() {
	            	if (splashImage == null) {
		    			try {
		    				splashImage = Image.createImage("/splash.png");
		    			} catch (IOException e) {		    				
		    			}
	            	}
	            	return splashImage;
	            }
	            
	            /**
	             * Read and return the icon strip image if not yet loaded.
	             * 
	             * @return The icon strip image or null if an error occurs.
	             */
	            private Image getPlImage() {
	            	if (plImage == null) {
		    			try {
		    				plImage = Image.createImage("/pl.png");
		    			} catch (IOException e) {		    				
		    			}
	            	}
	            	return plImage;	            	
	            }
	            
	            /**
	             * Read and return the menu image if not yet loaded.
	             * 
	             * @return The menu image or null if an error occurs.
	             */
	            private Image getMenuImage() {
	            	if (menuImage == null) {
		    			try {
		    				menuImage = Image.createImage("/menu.png");
		    			} catch (IOException e) {		    				
		    			}
	            	}
	            	return menuImage;	            	
	            }
	            
	            /**
	             * The key code is translated to a game action and the action is handled
	             * for the current menu state.
	             */
	            public void keyPressed(int keyCode) {
	    	    	switch (getGameAction(keyCode)) {
	    	    	  case Canvas.LEFT:
	    	    		  switch (state) {
	    	    		    case 0:
	    	    		      // Without a game, stepping left onto 0 wraps to 6 so the resume
	    	    		      // entry is skipped.
	    	    		      if (cursor > 0) {
	    	    		      	cursor--;
	    	    		      	if (cursor == 0) {
	    	    		      		if (!gameActive) {
	    	    		      			cursor = 6;
	    	    		      		}
	    	    		      	}
	    	    		      } else {
	    	    		      	cursor = 6;
	    	    		      }
	    	    		      break;
	    	    		    case 10:
	    	    		      if (cursor > 0) {
	    	    		      	cursor--;
	    	    		      } else {
	    	    		      	cursor = levelLabels.length - 1;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 11:
	    	    		      if (cursor > 0) {
	    	    		      	cursor--;
	    	    		      } else {
	    	    		      	cursor = 4;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 3:
	    	    		      if (cursor > 0) {
	    	    		      	cursor--;
	    	    		      } else {
	    	    		      	cursor = 6;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 4:
	    	    		      if (cursor > 0) {
	    	    		      	cursor--;
	    	    		      } else {
	    	    		      	cursor = optionLabels.length - 1;
	    	    		      }    		  
	    	    		      break;
	    	    		  }
	    	    	  break;
	    	    	  case Canvas.RIGHT:
	    	    		  switch (state) {
	    	    		    case 0:	    		    	
	    	    		      if (cursor < 6) {
	    	    		      	cursor++;
	    	    		      } else {
	    	    		      	cursor = 0;
	    	    		      }
	    	    		      break;
	    	    		    case 10:
	    	    		      if (cursor < levelLabels.length - 1) {
	    	    		      	cursor++;
	    	    		      } else {
	    	    		      	cursor = 0;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 11:
	    	    		      if (cursor < 4) {
	    	    		      	cursor++;
	    	    		      } else {
	    	    		      	cursor = 0;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 3:
	    	    		      if (cursor < 6) {
	    	    		      	cursor++;
	    	    		      } else {
	    	    		      	cursor = 0;
	    	    		      }    		  
	    	    		      break;
	    	    		    case 4:
	    	    		      if (cursor < optionLabels.length - 1) {
	    	    		      	cursor++;
	    	    		      } else {
	    	    		      	cursor = 0;
	    	    		      }    		  
	    	    		      break;  	    		    
	    	    		  }
	    	    	  break;
	    	    	  case Canvas.FIRE:	    	    	  	
	    	    		  switch (state) {
	    	    		    case 0:
	    	    		      switch (cursor) {
	    	    		        case 0:
	    	    		          owner.display.setCurrent(owner.getGameFor(owner));
	    	    		          // Stop the blink timer so it does not keep repainting the menu
	    	    		          // while the game is shown.
	    	    		          if (blinkTimer != null) {
	    	    		        	  blinkTimer.cancel();
	    	    		          }
	    	    		          break;
				                case 1:
	    	    		          // One label per level reached so far; owner.level comes from the
	    	    		          // stored L option.
	    	    		          levelLabels = new String[owner.level];    		          
	    	    		          for (int i=0; i<levelLabels.length; i++) {
	    	    		            levelLabels[i] = "" + 
	    	    		                             (String)owner.strings.get("P3") + 
	    	    		                             " " + 
	    	    		                             String.valueOf((i + 1));
	    	    		          }
	    	      	              state = 10;
	    	      	              cursor = 0;
				                  break;	    
	    	    		        case 2:
	    	    		          owner.loadRecordsOf(owner, owner.getHiscoreStoreOf());
	    	    		          owner.sortScoresOf(owner);
	    	    		          state = 2;
	    	    		          break;
	    	    		        case 3:
	    	    		          state = 3;
	    	    		          cursor = 0;
	    	    		          break;
	    	    		        case 4:
	    	    		          state = 4;
	    	    		          cursor = 0;
	    	    		          break;
	    	    		        case 5:
	    	    		          state = 5;
	    	    		          break;
	    	    		        case 6:
	    	    		          owner.destroyApp(false);
	    	    		          owner.notifyDestroyed();
	    	    		          break;
	    	    		      }
	    	    		      break;
	    	    		    case 10:
	    	    	          // The cursor is 0-based and levels start at 1; the cap at 10 matters
	    	    	          // only when more than ten levels were reached.
	    	    	          selectedLevel = cursor;
	    	    	          selectedLevel++;
	    	    	          if (selectedLevel > 10) {
	    	    	        	  selectedLevel = 10;
	    	    	          }
	    	    	          state = 11;
	    	    	          cursor = 0;
	    	    		      break;	    		    
	    	    		    case 11:
	    	    	    	  // The chosen icon number, 1 to 5, goes into optionKeys[0];
	    	    	    	  // submitScore copies it into names, and the leaders screen parses
	    	    	    	  // each name back to an int to pick that icon's 24 px frame.
	    	    	    	  owner.getOptionKeysOf(owner)[0] = String.valueOf(cursor + 1);
	    	    	          owner.display.setCurrent(owner.getGameFor(owner));
	    	    	          // The menu images are released before the level starts to free
	    	    	          // memory; the lazy getters reload them when the menu is shown again.
	    	    	          owner.getMenu().splashImage = null;
	    	    	          owner.getMenu().menuImage = null;
	    	    	          owner.getMenu().plImage = null;
	    	    	          if (blinkTimer != null) {
	    	    	        	  blinkTimer.cancel();
	    	    	          }
	    	    	          System.gc();	    	    	          
	    	    	          owner.getGameFor(owner).startLevel(selectedLevel);
		    		      break;	    		    	    		    
	    	    		    case 2:
	    	    		      // Returning to the main menu puts the cursor back on the entry that
	    	    		      // opened this screen.
	    	    		      state = 0;
	    	    		      cursor = 2;
	    	    		      break;
	    	    		    case 3:
	    	    		      state = 0;
	    	    		      cursor = 3;
	    	    		      break;
	    	    		    case 4:
	    	    		      if (cursor == 0) {
	    	    	        	  owner.autoMode = !owner.autoMode;
	    	    	          }
	    	    	          if (cursor == 1) {
	    	    	        	  owner.soundOn = !owner.soundOn;
	    	    	          }
	    	    	          // Toggles change only the fields in memory; choosing back copies
	    	    	          // them into optionValues slots 1 and 3 and saves the option store.
	    	    	          if (cursor == 2) {
	    	    	        	  if (owner.soundOn) {
	    	    	        		  owner.optionValues[1] = "1";
	    	    	        	  } else {
	    	    	        		  owner.optionValues[1] = "0";	    	    	        		  
	    	    	        	  }
	    	    	        	  if (owner.autoMode) {
	    	    	        		  owner.optionValues[3] = "1";
	    	    	        	  } else {
	    	    	        		  owner.optionValues[3] = "0";	    	    	        		  
	    	    	        	  }
	    	    	        	  owner.saveRecordsOf(owner, owner.getOptionStoreOf());
	    	    		          state = 0;
	    	    		          cursor = 4;
	    	    	          }
	    	    		      break;
	    	    		    case 5:
	    	    		      state = 0;
	    	    		      cursor = 5;
	    	    		      break;
	    	    		  }
	    	    	  break;
	    	    	}
    		    	repaint();
	            }
	            
	            /**
	             * A help method to wrap text to the screen and return the start of the next line.
	             * 
	             * @param textIndex The index within the text where the line starts.
	             * @param text The actual data to be split up and wrapped.
	             * @param width The maximum width.
	             * 
	             * @return The index where the next line starts or -1 if the text is exhausted.
	             */
	    		private int wrapLine(int textIndex, String text, int width) {
					int current = textIndex;
					int wordIndex = current;
					int textLen = text.length();

					// -1 is returned only when the start is already at or past the end; callers
					// rely on it to end their loops.
					if (textIndex >= textLen) {
						return -1;
					}
					
					do {
						// Any char at or below ' ' ends a word, including tabs and newlines.
						while (current < textLen && text.charAt(current) > ' ') {
							current++;
						}

						// wordIndex stays at the line start, so advance is the width of the whole
						// candidate line, not of one word.
						int advance = font.stringWidth(text.substring(wordIndex, current));
						// A first word wider than the screen is cut back one char at a time until
						// the prefix fits.
						if (textIndex == wordIndex && advance > width) {
							do {
								current--;
							} while (font.stringWidth(text.substring(wordIndex, current)) > width);

							textIndex = current;
							break;
						}
						if (advance <= width) {
							textIndex = current;
						}
						// Stop when the next word overflowed, the text ended, or a newline forces
						// a break.
						if (advance > width || current >= textLen || text.charAt(current) == '\n') {
							break;
						}
						
						current++;
					} while (true);
					
					if (textIndex >= textLen) {
						return textIndex;
					} else {
						// The extra step moves past the separator that ended the line, so the next
						// line starts on a word. Example: "ab cd" where only "ab" fits returns 3,
						// and the caller draws "ab " and then "cd".
						return ++textIndex;
					}
				}
	    		
	    		/**
	    		 * Set the current menu screen state and start the blink timer.
	    		 * 
	    		 * @param newState The state to be set.
	    		 */
	    		public void setState(int newState) {
	    			state = newState;
	    			cursor = 0;

					TimerTask task = new TimerTask() {
						/**
						 * Toggle the blinking icon and repaint it.
						 */
						public void run() {
							blinkOn = !blinkOn;
							// Only the 12 px strip holding the blinking icon is repainted.
							menu.repaint(0, menu.getHeight() - 12, menu.getWidth(), 12);
				            menu.serviceRepaints();
						}
					};
	    			
	    			// The old timer is cancelled first so two timers never toggle blinkOn at once.
	    			if (blinkTimer != null) {
	    				blinkTimer.cancel();
	    			}
	    			blinkTimer = new Timer();
	    			// Delay 0 runs the task at once, so blinkOn flips to off right away and then
	    			// changes every 1000 ms.
	    			blinkTimer.scheduleAtFixedRate(task, 0, 1000);
	    			repaint();
	    		}
	    		
	    		/**
	    		 * Reset all menu states.
	    		 */
	    		public void resetState() {
	    			setState(0);
	    		}
			};
			
			// begin rendering the menu
			menu.repaint();
		}
		return menu;
	}
	
	/**
	 * Returns the instance of the game canvas and creates it if necessary.
	 * 
	 * @return The instance of the game.
	 */
	private GameCanvas getGame() {
		if (game == null) {
			game = new GameCanvas(this);
			// The game is sized to the menu canvas, which is full screen; this creates the menu if
			// it does not exist yet.
			game.initialize(getMenu().getWidth(), getMenu().getHeight());
		}
		return game;
	}
	
	/**
	 * Loads translation strings from the resource file into a hashtable using the
	 * key as a label.
	 */
	private void loadStrings() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(this.getClass().getResourceAsStream("/locale.bin"));
			String line = null;
	    	// readUTF never returns null; the loop ends when it throws at the end of the data, and
	    	// entries read before that stay in the table.
	    	while ((line = in.readUTF()) != null) {
	    		// Each entry splits at the first '='. Example: "K=v=w" gives key "K" and value
	    		// "v=w". An entry without '=' throws StringIndexOutOfBoundsException, which this
	    		// catch does not handle.
	    		strings.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1, line.length()));
	    	}
	    	in.close();
	    	in = null;
	    	line = null;
		} catch (IOException ex) {	    		
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Load the high scores and preferences from the specified record store name.
	 * 
	 * @param storeName The name of the record store.
	 */
	private void loadRecords(String storeName) {
		RecordStore rs = null;
		try {			
			rs = RecordStore.openRecordStore(storeName, true);
			// Enumeration order is not tied to insertion order, so high scores are sorted after
			// loading and options are matched by key.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			
			int i = 0;
			while (re.hasNextElement()) {
			    byte[] rb = re.nextRecord();
			    ByteArrayInputStream bin = new ByteArrayInputStream(rb);
			    DataInputStream din = new DataInputStream(bin);
			    if (storeName.equals(hiscoreStore)) {
					// Records beyond the five slots are read past but ignored; i still counts
					// them.
					if (i < scores.length) {
						scores[i] = din.readInt();
						names[i] = din.readUTF();
					}
					i++;
			    }
			    if (storeName.equals(optionStore)) {
					// Only the first four option records are examined; keys other than N, S, L and
					// A are skipped without changing anything.
					if (i < optionKeys.length) {
						String key = din.readUTF();
						String value = din.readUTF();
						if (key.equals("N")) { // player name
							optionKeys[0] = key;
							optionValues[0] = value;
						}
						if (key.equals("S")) { // sound on 0/1
							optionKeys[1] = key;
							optionValues[1] = value;
						}							
						if (key.equals("L")) { // last level reached
							optionKeys[2] = key;
							optionValues[2] = value;							
						}
						if (key.equals("A")) { // auto game play
							optionKeys[3] = key;
							optionValues[3] = value;							
						}
					}
					i++;
			    }
			    din.close();
			    bin.close();
			}
			re.destroy();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {	
				}
			}
		}
	}
	
	/**
	 * Saves the high scores and preferences in the specified record store name.
	 * 
	 * @param storeName The name of the record store.
	 */
	private void saveRecords(String storeName) {
		RecordStore rs = null;
		try {
			int i;
			// The store is recreated so it holds exactly count records. deleteRecordStore throws
			// if the store is absent, which skips the whole save; the loadRecords calls before
			// each save open with create set to true, so the store exists by then. It must also be
			// closed, which loadRecords does in finally.
			RecordStore.deleteRecordStore(storeName);
			rs = RecordStore.openRecordStore(storeName, true);			
			int count = 0;
			if (storeName.equals(hiscoreStore)) {
				count = scores.length;
			}
			if (storeName.equals(optionStore)) {
				count = optionKeys.length;
			}
			for (i=0; i < count; i++) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				if (storeName.equals(hiscoreStore)) {
					dout.writeInt(scores[i]);
					dout.writeUTF(names[i]);
					byte[] b = bout.toByteArray();
					rs.addRecord(b, 0, b.length);							
				}
				if (storeName.equals(optionStore)) {					
					dout.writeUTF(optionKeys[i]);
					dout.writeUTF(optionValues[i]);
					byte[] b = bout.toByteArray();
					rs.addRecord(b, 0, b.length);							
				}
				dout.close();
				bout.close();
			}				
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {	
				}
			}
		}
	}
	
	/**
	 * Show the main menu screen.
	 */
	public void showTitle() {
		// State 0 is the main menu.
		showScreen(0);
	}
	
	/**
	 * Show the screen with the specified state.
	 * 
	 * @param screen The screen to be shown.
	 */
	public void showScreen(int screen) {
		// The leaders screen reloads and sorts the stored scores before it is shown.
		if (screen == 2) {
			loadRecords(hiscoreStore);
			sortScores();
		}
		// setState resets the cursor to 0 and restarts the blink timer.
		getMenu().setState(screen);
		display.setCurrent(getMenu());
		getMenu().repaint();
		getMenu().serviceRepaints();
	}
	
	/**
	 * Sorts the high scores in descending order.
	 */
	private void sortScores() {
		boolean sorted = false;

		while (!sorted) {
			sorted = true;
		
			// Bubble sort, descending; a pass with no swap ends the loop, and equal scores keep
			// their order.
			for (int i=0; i < scores.length-1; i++) {
				if (scores[i] < scores[i+1]) {
					swapScores(i, i+1);
					sorted = false;
				}
			}
		}
	}
	
	/**
	 * Swap the score at the first specified index and the second.
	 * 
	 * @param index1 The first index to be swapped.
	 * @param index2 The second index to be swapped.
	 */
	private void swapScores(int index1, int index2) {
		int temp = scores[index1];
		scores[index1] = scores[index2];
		scores[index2] = temp;		
		
		// Names move with their scores so each name stays paired with its score.
		String temps = names[index1];
		names[index1] = names[index2];
		names[index2] = temps;				
	}
	
	/**
	 * Submit the specified score and level. If the score is among the top
	 * 5, it is inserted into the correct position and the leaders screen 
	 * is shown. If the score is not in the top 5, the user is sent to the 
	 * main menu.
	 * 
	 * @param score The score to be submitted.
	 * @param level The level reached.
	 */
	public void submitScore(int score, int level) {
		this.level = level;
		optionValues[2] = String.valueOf(this.level);
		
		// Dropping the canvas makes getGameOf return null, so the menu treats the game as over,
		// and the next getGame builds a fresh one.
		game = null;
		System.gc();
		
		// Reload and sort first so the insert is compared against the stored table rather than
		// whatever is in memory.
		loadRecords(hiscoreStore);
		sortScores();
		
		boolean inTop5 = false;
		int insertAt = 0;
		
		// Strict > means a tie ranks below the existing entry. Example: scores {50,40,30,20,10}
		// and score 35 give insertAt 2 and {50,40,35,30,20}; the 10 is dropped.
		for (int i=0; i < scores.length; i++) {
			if (score > scores[i]) {
				insertAt = i;
				inTop5 = true;
				break;
			}
		}
		
		if (inTop5) {
			for (int i=scores.length-1; i > insertAt; i--) {	
				scores[i] = scores[i-1];
				names[i] = names[i-1];
			} 
			insertIndex = insertAt;
			// optionKeys[0] holds the icon number set by the level-and-icon screen, not an option
			// key, and becomes the stored name for this score.
			names[insertIndex] = optionKeys[0];
			scores[insertIndex] = score;
			
			// Both stores are saved in either branch so the level just reached, held in
			// optionValues[2], is kept.
			saveRecords(hiscoreStore);
			saveRecords(optionStore);
			showScreen(2);
		} else {
			saveRecords(optionStore);
			showTitle();
		}
	}

	/**
	 * Applies the options after they are loaded. All option value strings are
	 * converted to primitive types and the options and global settings are 
	 * updated.
	 */
	private void applyOptions() {
		// Only the exact value "1" turns sound on; null or anything else means off.
		if (optionValues[1] != null && optionValues[1].equals("1")) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		// A missing or non-numeric level falls back to 1.
		if (optionValues[2] != null && optionValues[2].length() > 0) {
			try {
				level = Integer.parseInt(optionValues[2]);
			} catch (NumberFormatException ex) {
				level = 1;
			}
		} else {
			level = 1;
		}
		// Only the exact value "1" turns auto play on.
		if (optionValues[3] != null && optionValues[3].equals("1")) {
			autoMode = true;
		} else {
			autoMode = false;
		}
	}
	
	/**
	 * Internal class used for rendering the splash screen.
	 */
	abstract class SplashCanvas extends Canvas {
	}	
	
	/**
	 * Internal class used for rendering the menu screen.
	 */
	abstract class MenuCanvas extends Canvas {
		/**
		 * The splash screen image.
		 */
		public Image splashImage = null;
		/**
		 * The menu screen image.
		 */
		public Image menuImage = null;
		/**
		 * The image from which the player icons and the blinking icon are cropped.
		 */
		public Image plImage = null;

		/**
		 * Set the current menu screen state.
		 * 
		 * @param newState The state to be set.
		 */
		public abstract void setState(int newState);

		/**
		 * Reset all menu states.
		 */
		public abstract void resetState();
	}

	/**
	 * Helper method which returns a reference to the game canvas.
	 * 
	 * @return The game instance.
	 */
	public static GameCanvas getGameOf(Fearless owner) {
		// Null until a game is created, and again after submitScore drops it.
		return owner.game;
	}

	/**
	 * Helper method returns the high scores.
	 * 
	 * @param owner The instance.
	 * 
	 * @return The high scores.
	 */
	public static int[] getScoresOf(Fearless owner) {
		return owner.scores;
	}
	
	/**
	 * Helper method returns the high score corresponding names.
	 * 
	 * @param owner The instance.
	 * 
	 * @return The high score names.
	 */
	public static String[] getNamesOf(Fearless owner) {
		return owner.names;
	}
	
	/**
	 * Helper method which returns a reference to the game canvas.
	 * 
	 * @param owner The instance.
	 * 
	 * @return The game instance.
	 */
	public static GameCanvas getGameFor(Fearless owner) {
		return owner.getGame();
	}

	/**
	 * Helper method which returns the high score store name.
	 * 
	 * @return The store name for the high score.
	 */
	public static String getHiscoreStoreOf() {
		return Fearless.hiscoreStore;
	}

	/**
	 * Helper method which loads the specified record store.
	 * 
	 * @param owner The instance.
	 * @param store The name of the store to be loaded.
	 */
	public static void loadRecordsOf(Fearless owner, String store) {
		owner.loadRecords(store);		
	}
	
	/**
	 * Helper method which sorts the loaded high score store.
	 * 
	 * @param owner The instance.
	 */
	public static void sortScoresOf(Fearless owner) {
		owner.sortScores();
	}

	/**
	 * Helper method which returns the options store name.
	 */
	public static String getOptionStoreOf() {
		return Fearless.optionStore;
	}

	/**
	 * Helper method which saves the specified record store.
	 */
	public static void saveRecordsOf(Fearless owner, String store) {
		owner.saveRecords(store);
	}

	/**
	 * Returns the instance's own array, so writes through it change the stored option keys.
	 */
	public static String[] getOptionKeysOf(Fearless owner) {
		return owner.optionKeys;
	}

	/**
	 * Helper method which shows the menu.
	 * 
	 * @param fearless The instance.
	 */
	public static void showMenuFor(Fearless fearless) {
		fearless.showMenu();		
	}
}
