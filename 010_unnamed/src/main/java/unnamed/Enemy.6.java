package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Instances hold one unit's position, direction and group; the static part keeps the spawn table
 * and the menu and text-entry state.
 */
public final class Enemy implements Runnable {
	private static final Integer KEY_FIRST;
	private static final Integer KEY_SECOND;
	private static final Integer KEY_THIRD;
	private static final Integer KEY_FOURTH;
	private static final Integer KEY_FIFTH;
	private static final Integer KEY_SIXTH;
	/**
	 * Evaluated once at class load, so it uses the screen width as it was then.
	 */
	private static final int WRAP_WIDTH = Display2.screenWidth - 4;
	public static final byte[] KEY_CODES;
	// groups of keypad characters: key, its characters, then '\0'; '\u00ff' ends the table
	public static final char[] KEY_CHARS;
	public static final int[] MENU_OFFSETS;
	public static final int[] SCREEN_PARAMS;
	public static final int[] SCREEN_FLAGS;
	public static final byte[] DIRECTIONS;
	public static final int[] SIZE_TABLE;
	public static final int[] STATE_TABLE;
	public static final int[] MODE_TABLE;
	public static final int[] LAYOUT_TABLE;
	public static final int[] EXTRA_TABLE;
	private static int spawnCount;
	private static short textScroll;
	private static boolean[] spawnFromRight;
	private static short[] spawnTileX;
	private static String[] headerLines;
	private static short[] spawnTileY;
	private static String[] textLines;
	private static String[] fieldLabels;
	private static String[] menuLabels;
	private static String[] listLines;
	private static byte[] spawnThreshold;
	private static byte[] spawnDelay;
	private static byte[] spawnGroup;
	private static boolean atListEnd;
	private static boolean altCharSet;
	private static boolean textAboveTop;
	private static boolean groupFinished;
	private static int[] itemLineStarts;
	private static boolean centerText;
	private static byte[] spawnType;
	private static int contentX;
	private static int itemCount;
	private static int contentWidth;
	private static int visibleLines;
	private static int entryCount;
	private static int contentCenterX;
	private static int contentBottom;
	private static int lastVisibleItem;
	private static int contentY;
	private static int textOffsetY;
	public static boolean[] spawned;
	public static long keyCommitTime;
	public static StringBuffer secondInput;
	public static byte leftSoftLabel;
	public static String secondInputText;
	public static StringBuffer firstInput;
	public static byte rightSoftLabel;
	public static String firstInputText;
	public static Enemy[] enemies;
	public static String[] onlineNames;
	public static boolean newChar;
	public static int[] onlineScores;
	public static boolean secondFieldActive;
	public static int[] itemCommands;
	public static boolean cursorVisible;
	public static int[] itemParams;
	public static int activeGroup;
	public static int lastKey;
	public static int firstEntry;
	public static int maxInputLength;
	public static int screenId;
	public static int groupStartX;
	public static int inputLength;
	public static int selectedItem;
	public static int spawnProgress;
	public static int firstVisibleItem;
	public static int nextSpawn;
	public static int charIndex;
	public static int cursorPos;
	public boolean movingLeft;
	public int posY;
	public int posX;
	public int group;

	private static void placeUnits() {
		if(spawnCount != 0) {
			int index = nextSpawn;
			int allSpawned = 1;
			int scanning = 1;
			if(index >= spawned.length) {
				if(groupStartX != -1 && groupStartX != -2) {
					groupFinished = true;
				}
			} else {
				while(scanning != 0) {
					if(!spawned[index]) {
						allSpawned = 0;
						int spawnX = spawnTileX[index] * 16;
						int spawnY = spawnTileY[index] * 16;
						int canSpawn = 0;
						// With no active group an entry waits until its x (tile index times 16, so
						// tile 30 gives 480) is left of the right screen edge; within a group the
						// screen position is ignored.
						if(activeGroup != -1 || spawnX < Display2.scrollX + Display2.screenWidth) {
							canSpawn = 1;
						}

						if(canSpawn != 0 && activeGroup != -1) {
							// Inside a group an entry waits until the level timer has passed its
							// delay in seconds and spawnProgress has not gone past its threshold;
							// an entry of another group ends the scan and marks the group
							// finished.
							if(spawnGroup[index] - 1 == activeGroup) {
								if(spawnDelay[index] * 1000 > Display2.levelStats[5] || spawnThreshold[index] < spawnProgress) {
									canSpawn = 0;
								}
							} else {
								groupFinished = true;
								canSpawn = 0;
								scanning = 0;
							}
						}

						if(canSpawn != 0) {
							int unitGroup = spawnGroup[index] - 1;
							// A groupStartX of -1 or -2 means no group is running, so the first
							// grouped entry to spawn starts one and records the scroll position.
							if((groupStartX == -1 || groupStartX == -2) && unitGroup != -1) {
								groupStartX = spawnX;
								activeGroup = unitGroup;
								groupFinished = false;
								Display2.groupScrollX = Display2.scrollX;
							}

							int slot = spawnEnemy(index, spawnType[index], spawnX, spawnY);
							if(slot != -1) {
								Enemy enemy = enemies[slot];
								int width = enemy.getWidth();
								boolean fromRight;
								if(spawnFromRight[index]) {
									fromRight = true;
									enemy.posX = Display2.scrollX + Display2.screenWidth + width;
								} else {
									enemy.posX = Display2.scrollX - width;
									fromRight = false;
								}

								// A unit entering from the right walks left, and one entering from
								// the left walks right.
								enemy.movingLeft = fromRight;
								// lift the unit while the tiles above it are solid
								while(((getTileFlags(enemy.getX(), enemy.getY() - 16) | getTileFlags(enemy.getX() - 16, enemy.getY() - 16)
										| getTileFlags(enemy.getX() + 16, enemy.getY() - 16)) & 0x1000) != 0) {
									enemy.posY -= 16;
								}

								spawned[index] = true;
								enemy.group = unitGroup;
								// A unit spawned further along the table leaves nextSpawn alone,
								// so earlier waiting entries are scanned again next call.
								if(index == nextSpawn) {
									nextSpawn++;
								}
							}
						} else if(spawnGroup[index] - 1 != activeGroup) {
							scanning = 0;
						}
					} else if(allSpawned != 0) {
						// nextSpawn only advances past already-spawned entries while every entry
						// scanned so far is spawned, so it always points at the first entry not
						// yet placed.
						nextSpawn++;
					}

					index++;
					if(index == spawnCount) {
						scanning = 0;
					}
				}
			}
		}
	}

	public static void drawSoftLabel(Graphics graphics, boolean leftLabel) {
		int x;
		int y;
		String label;
		if(0 != 0) {
			if(Display2.screenWidth > Display2.screenHeight) {
				byte labelId;
				if(leftLabel) {
					labelId = leftSoftLabel;
				} else {
					labelId = rightSoftLabel;
				}

				int labelWidth = Display2.textWidth(Display2.getString(labelId));
				x = Display2.screenWidth - 2 - graphics.getTranslateX() - labelWidth;
				int bottom = Display2.getBottomY() - graphics.getTranslateY();
				if(!leftLabel) {
					bottom = graphics.getTranslateY() + Display2.getFontHeight() * 2 + 2;
				}

				y = bottom - 2;
				label = Display2.getString(labelId);
			} else {
				int bottom = Display2.getBottomY() - graphics.getTranslateY();
				x = 2 - graphics.getTranslateX();
				byte labelId;
				if(!leftLabel) {
					labelId = rightSoftLabel;
				} else {
					labelId = leftSoftLabel;
				}

				if(!leftLabel) {
					x = Display2.screenWidth - 0 - Display2.textWidth(Display2.getString(labelId)) - graphics.getTranslateX();
				}

				y = bottom - 2;
				label = Display2.getString(labelId);
			}
		} else {
			// Labels sit on the bottom edge, offset by the current translation so they land in
			// screen coordinates; the right label ends flush with the right edge.
			y = Display2.getBottomY() - graphics.getTranslateY() - 0;
			x = 2 - graphics.getTranslateX();
			byte labelId;
			if(!leftLabel) {
				labelId = rightSoftLabel;
			} else {
				labelId = leftSoftLabel;
			}

			if(!leftLabel) {
				x = Display2.screenWidth - Display2.textWidth(Display2.getString(labelId)) - graphics.getTranslateX() - 0;
			}

			label = Display2.getString(labelId);
		}

		Display2.drawText(graphics, label, x, y);
	}

	private static void handleTextInput(StringBuffer buffer) {
		System.out.println("");
		int pos = 0;
		if(altCharSet) {
			// The alternate character set starts at table offset 60.
			pos = 0 + 60;
		}

		char key;
		int charsStart;
		while(true) {
			// Past the last group no character key matched, so key 9 toggles the character set and
			// key 21 deletes the last character.
			if(KEY_CHARS[pos] == '\u00ff') {
				if(!Display2.isKeyPressed(9)) {
					if(Display2.isKeyPressed(21) && buffer.length() > 0) {
						buffer.setLength(buffer.length() - 1);
						newChar = true;
						keyCommitTime = -1;
						charIndex = -1;
						inputLength--;
						if(inputLength < 0) {
							inputLength = 0;
						}

						cursorPos = buffer.length();
						if(cursorPos < 0) {
							cursorPos = 0;
						}

						cursorVisible = true;
						return;
					}
				} else {
					boolean toggled;
					if(altCharSet) {
						toggled = false;
					} else {
						toggled = true;
					}

					altCharSet = toggled;
				}

				return;
			}

			key = KEY_CHARS[pos];
			charsStart = pos + 1;
			for(; KEY_CHARS[pos] != '\0'; pos++) {
			}

			if(Display2.isKeyPressed(key)) {
				break;
			}

			pos++;
		}

		System.out.println("isKeyPressed");
		// Pressing a different key while a character is still pending commits it and moves the
		// cursor on; pressing the same key again cycles through that key's characters.
		if(charIndex != -1 && lastKey != key) {
			newChar = true;
			charIndex = -1;
			cursorPos++;
		}

		charIndex++;
		// charIndex wraps to the key's first character once it reaches the group's '\0'.
		if(KEY_CHARS[charsStart + charIndex] == '\0') {
			charIndex = 0;
		}

		if(!secondFieldActive) {
			if(newChar && buffer.length() < maxInputLength) {
				buffer.append(KEY_CHARS[charsStart + charIndex]);
				inputLength++;
			} else {
				buffer.setCharAt(buffer.length() - 1, KEY_CHARS[charsStart + charIndex]);
			}

			keyCommitTime = System.currentTimeMillis() + 1000;
			// A key with only one character commits at once; otherwise the character stays open
			// for another press for one second.
			if(pos - charsStart == 1) {
				keyCommitTime = 0L;
			}

			newChar = false;
		} else {
			if(buffer.length() < maxInputLength) {
				// The second field takes only the last character of the key's group and never
				// cycles.
				buffer.append(KEY_CHARS[pos - 1]);
				inputLength++;
			} else {
				buffer.setCharAt(buffer.length() - 1, KEY_CHARS[pos - 1]);
			}

			charIndex = -1;
			keyCommitTime = 0L;
		}

		lastKey = key;
		if(cursorPos >= buffer.length()) {
			cursorPos = buffer.length() - 1;
			return;
		}
	}

	private static void handleCommand(int screen, int command, int param) {
		switch(command) {
		case 0:
			break;
		case 1:
			{
				// When the operator is active on screen 505, up and down move between the two
				// input fields and put the cursor at the end of that field's text.
				if(Display2.isOperatorActive() && screenId == 505) {
					selectedItem = 0;
					secondFieldActive = false;
					inputLength = firstInput.length();
					cursorPos = inputLength;
					return;
				}

				int value;
				if(selectedItem > 0) {
					selectedItem--;
					if(selectedItem < firstVisibleItem) {
						value = firstVisibleItem - 1;
						firstVisibleItem = value;
					}
				} else {
					// Moving up from the first item wraps to the last and scrolls so the final
					// page is full, or starts at 0 when fewer than visibleLines items exist.
					selectedItem = itemCount - 1;
					firstVisibleItem = itemCount - visibleLines;
					if(firstVisibleItem < 0) {
						value = 0;
						firstVisibleItem = value;
					}
				}

				// firstEntry scrolls the info list alongside the item selection.
				if(firstEntry > 0) {
					firstEntry--;
					return;
				}
				break;
			}
		case 2:
			if(Display2.isOperatorActive() && screenId == 505) {
				selectedItem = 1;
				secondFieldActive = true;
				inputLength = secondInput.length();
				cursorPos = inputLength;
				return;
			}

			if(selectedItem < itemCount - 1) {
				selectedItem++;
				if(selectedItem > lastVisibleItem) {
					firstVisibleItem++;
				}
			} else {
				selectedItem = 0;
				firstVisibleItem = 0;
				lastVisibleItem = firstVisibleItem + visibleLines;
			}

			// atListEnd is set while drawing, so scrolling down stops once the last entry or line
			// has been shown.
			if(!atListEnd && firstEntry < entryCount - 1) {
				firstEntry++;
				return;
			}
			break;
		case 3:
			if(itemCommands != null) {
				// Activating an item runs that item's own command and parameter.
				handleCommand(screen, itemCommands[selectedItem], itemParams[selectedItem]);
				return;
			}
			break;
		case 4:
			switchScreen(1, param);
			return;
		case 5:
			if(!atListEnd && textScroll < textLines.length - 1) {
				textScroll++;
				return;
			}
			break;
		case 6:
			if(textScroll > 0) {
				textScroll--;
				return;
			}
			break;
		case 7:
			resetMenu();
			Display2.screenState = param;
			return;
		case 134:
			if(secondFieldActive) {
				handleTextInput(secondInput);
				secondInputText = secondInput.toString();
				break;
			}

			handleTextInput(firstInput);
			firstInputText = firstInput.toString();
			return;
		default:
			handleCustomCommand(command, param);
			return;
		}
	}

	public static void drawTopEditor(Graphics graphics) {
		if(headerLines != null) {
			drawTextLines(graphics);
		}

		if(menuLabels != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftLabel >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftLabel >= 0) {
			drawSoftLabel(graphics, false);
		}

		int halfHeight = Display2.screenHeight >> 1;
		int boxWidth = contentWidth - 4;
		int boxHeight = Display2.fontHeight + (Display2.fontHeight >> 1);
		int boxX = Display2.screenWidth - boxWidth >> 1;
		int labelY = 0;
		int center;
		// A single field sits centred at half height; two fields sit at one quarter and three
		// quarters of the height; otherwise the label stays at y 0.
		if(itemCount != 1) {
			if(itemCount == 2 && Display2.isOperatorActive() && Display2.operatorId != 2) {
				center = halfHeight >> 1;
				labelY = center - (Display2.fontHeight + 2);
			}
		} else {
			center = halfHeight;
			labelY = center - (Display2.fontHeight + 2);
		}

		Display2.drawText(graphics, fieldLabels[0], boxX, labelY);
		graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		int boxY = labelY + (Display2.fontHeight + 2);
		graphics.setColor(0);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		int borderColor;
		// The active field gets a white border and the inactive one a near-black 0x080808 border.
		if(secondFieldActive) {
			borderColor = 526344;
		} else {
			borderColor = 16777215;
		}

		graphics.setColor(borderColor);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		int textY = boxY + (Display2.fontHeight >> 2);
		Display2.drawText(graphics, firstInput.toString(), boxX + 2, textY);
		if(!secondFieldActive && cursorVisible) {
			// cursorPos must lie between 0 and the text length for substring to succeed.
			Display2.drawText(graphics, "_", boxX + 2 + Display2.textWidth(firstInput.toString().substring(0, cursorPos)), textY + 2);
		}

		if(itemCount == 2 && Display2.isOperatorActive() && Display2.operatorId != 2) {
			int secondLabelY = halfHeight + (halfHeight >> 1) - (Display2.fontHeight + 2);
			Display2.drawText(graphics, fieldLabels[1], boxX, secondLabelY);
			graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
			int secondBoxY = secondLabelY + (Display2.fontHeight + 2);
			graphics.setColor(0);
			graphics.fillRect(boxX, secondBoxY, boxWidth, boxHeight);
			int secondBorderColor;
			if(!secondFieldActive) {
				secondBorderColor = 526344;
			} else {
				secondBorderColor = 16777215;
			}

			graphics.setColor(secondBorderColor);
			graphics.drawRect(boxX, secondBoxY, boxWidth, boxHeight);
			int secondTextY = secondBoxY + (Display2.fontHeight >> 2);
			Display2.drawText(graphics, secondInput.toString(), boxX + 2, secondTextY);
			if(secondFieldActive && cursorVisible) {
				Display2.drawText(graphics, "_", boxX + 2 + Display2.textWidth(secondInput.toString().substring(0, cursorPos)), secondTextY + 2);
			}
		}
	}

	public static void drawListItems(Graphics graphics) {
		if(headerLines != null) {
			drawTextLines(graphics);
		}

		if(menuLabels != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftLabel >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftLabel >= 0) {
			drawSoftLabel(graphics, false);
		}

		int lineY = contentY;
		int usedLines = 0;
		if(listLines != null && listLines.length > 0) {
			for(int item = firstVisibleItem; item < itemCount; item++) {
				// itemLineStarts holds itemCount plus one entries; item i owns lines from
				// itemLineStarts[i] up to but not including itemLineStarts[i + 1].
				int line = itemLineStarts[item];
				int end = itemLineStarts[item + 1];
				int lines = end - line;
				// The first item whose lines would exceed visibleLines ends the page, and
				// lastVisibleItem becomes the one before it.
				if(usedLines + lines > visibleLines) {
					lastVisibleItem = item - 1;
					break;
				}

				usedLines += lines;
				if(item == selectedItem) {
					// With 2 lines and a fontHeight of 10 the highlight is 1 * 12 + 10 + 4 = 26
					// pixels, covering line spacing plus a 2 pixel margin.
					int highlightHeight = (lines - 1) * (Display2.fontHeight + 2) + Display2.fontHeight + 2 + 2;
					graphics.setClip(contentX, lineY - 2, contentWidth, highlightHeight + 0);
					graphics.setColor(2250035);
					graphics.fillRect(contentX, lineY - 2, contentWidth, highlightHeight + 0);
				}

				for(; line < end; line++) {
					if(item == selectedItem) {
						Display2.textWidth(listLines[line]);
					}

					Display2.drawCenteredAt(graphics, listLines[line], contentCenterX, lineY);
					lineY += Display2.fontHeight + 2;
				}

				if(item == selectedItem) {
					graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
				}

				lineY += 2;
				// Stays itemCount - 1 only when every remaining item fitted; a break overwrites
				// it.
				lastVisibleItem = itemCount - 1;
			}

			boolean canScrollUp;
			if(firstVisibleItem > 0) {
				canScrollUp = true;
			} else {
				canScrollUp = false;
			}

			boolean canScrollDown;
			if(lastVisibleItem >= itemCount - 1) {
				canScrollDown = false;
			} else {
				canScrollDown = true;
			}

			drawBubbles(graphics, canScrollDown, canScrollUp);
			return;
		}
	}

	public static void drawScrollList(Graphics graphics) {
		if(headerLines != null) {
			drawTextLines(graphics);
		}

		if(menuLabels != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftLabel >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftLabel >= 0) {
			drawSoftLabel(graphics, false);
		}

		int top = contentY;
		int lineY;
		// Screens 16 and 17 shift the text by textOffsetY and skip lines that fall above the top.
		if(screenId != 16 && screenId != 17) {
			lineY = top;
		} else {
			lineY = top + textOffsetY;
		}

		int line = textScroll;
		atListEnd = false;
		boolean canScrollUp;
		if(line > 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		boolean canScrollDown = true;
		int bottomLimit = contentBottom - Display2.fontHeight;
		if(screenId == 16 || screenId == 17) {
			bottomLimit = contentBottom - Display2.fontHeight;
		}

		// A line is drawn only while its bottom stays above contentBottom minus one font height.
		while(line < textLines.length && lineY + Display2.fontHeight < bottomLimit) {
			if(screenId != 16 && screenId != 17 || lineY >= top) {
				int next;
				if(!centerText) {
					next = line + 1;
					Display2.drawText(graphics, textLines[line], contentX, lineY);
				} else {
					next = line + 1;
					Display2.drawCenteredAt(graphics, textLines[line], contentCenterX, lineY);
				}

				line = next;
				lineY += Display2.fontHeight + 2;
				continue;
			}

			line++;
			lineY += Display2.fontHeight + 2;
		}

		if(lineY < top) {
			textAboveTop = true;
		}

		// Reaching the last line marks the list end and hides the down bubble.
		if(line == textLines.length) {
			canScrollDown = false;
			atListEnd = true;
		}

		if(screenId != 16 && screenId != 17) {
			drawBubbles(graphics, canScrollDown, canScrollUp);
		}
	}

	public static void drawInfoList(Graphics graphics) {
		if(headerLines != null) {
			drawTextLines(graphics);
		}

		if(menuLabels != null) {
			drawMenuLabels(graphics);
		}

		if(leftSoftLabel >= 0) {
			drawSoftLabel(graphics, true);
		}

		if(rightSoftLabel >= 0) {
			drawSoftLabel(graphics, false);
		}

		int lineY = contentY;
		int entry = firstEntry;
		atListEnd = false;
		boolean canScrollUp;
		if(entry > 0) {
			canScrollUp = true;
		} else {
			canScrollUp = false;
		}

		String[] names = null;
		boolean canScrollDown = true;
		int[] scores = null;
		// Screen 11 shows the stored high scores; screen 517 shows online scores, or a message
		// when none have arrived.
		if(screenId != 11) {
			if(Display2.isOperatorActive() && screenId == 517) {
				names = onlineNames;
				scores = onlineScores;
				if(names == null) {
					String message = Display2.getString(109) + "\n";
					int wrapWidth;
					if(0 != 0) {
						wrapWidth = Display2.screenWidth - 4;
					} else {
						wrapWidth = WRAP_WIDTH;
					}

					int line = 0;
					textLines = Display2.wrapText(message, wrapWidth, null);
					while(line < textLines.length) {
						Display2.drawText(graphics, textLines[line], contentX, lineY);
						line++;
						lineY += Display2.fontHeight + 4;
					}

					entryCount = 0;
					return;
				}

				// entryCount follows the score array, so names needs at least as many entries.
				entryCount = scores.length;
			}
		} else {
			names = Display2.highScoreNames;
			scores = Display2.highScores;
			entryCount = scores.length;
		}

		StringBuffer buffer = new StringBuffer();
		while(true) {
			int charCount = 0;
			int nextEntry = entry + 1;
			buffer.setLength(0);
			buffer.append("" + (entry + 1) + ") ");
			String name = names[entry];
			String scoreText = "   " + scores[entry];
			// add name characters while the line still fits
			do {
				if(name.length() > 0) {
					buffer.append(name.charAt(charCount));
					charCount++;
				}
			} while(Display2.textWidth(buffer.toString() + scoreText) < contentWidth && charCount < name.length());

			// A cut name loses its last two characters to make room for "...".
			if(charCount < name.length()) {
				buffer.delete(buffer.length() - 2, buffer.length());
				buffer.append("...");
			}

			Display2.drawText(graphics, buffer.toString(), contentX, lineY);
			Display2.drawText(graphics, scoreText, contentX + contentWidth - 2 - Display2.textWidth(scoreText), lineY);
			lineY += Display2.fontHeight + 4;
			// Drawing stops at the last entry or when fewer than two font heights plus 2 pixels
			// remain above contentBottom.
			if(nextEntry >= entryCount || lineY + (Display2.fontHeight << 1) + 2 >= contentBottom) {
				if(nextEntry == entryCount) {
					canScrollDown = false;
					atListEnd = true;
				}

				drawBubbles(graphics, canScrollDown, canScrollUp);
				return;
			}

			entry = nextEntry;
		}
	}
}
