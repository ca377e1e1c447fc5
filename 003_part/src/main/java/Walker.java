/**
 * Plays one path of a TileMapData: it draws the tile named by each path entry at a fixed-point
 * position and moves to the next entry once every stepInterval draws. The map comes from
 * GameCanvas.itemSlots, indexed by mode, so setMode must run before setCode or draw. setCode picks
 * the path. Depending on mode, lane and the state of GameCanvas.units, it may change the requested
 * code, spend GameCanvas.cooldowns, and set stepInterval and offsetX/offsetY from per-mode tables.
 * nextStep stops on the last entry and sets finished, which updateState uses to release or replay
 * some mode-2 paths.
 */
public class Walker {
   /**
    * Stays -1 unless the two-argument constructor sets it. The setCode branches that index
    * GameCanvas.units by lane need 0 or above.
    */
   int lane = -1;
   TileMapData map = null;
   int step;
   int currentCode;
   int pathIndex;
   int pathLength;
   boolean finished;
   int mode;
   int stepInterval = 1;
   int frameCounter;
   // position in 8-bit fixed point
   int posX;
   int posY;
   int offsetX;
   int offsetY;
   /**
    * Counts down in updateState, once per call, while a mode-2 path with code 5 to 7 replays.
    */
   int pauseTicks;
   int targetIndex = -1;

   public Walker() {
   }

   public Walker(int mode) {
      this();
      this.setMode(mode);
   }

   public Walker(int mode, int lane) {
      this();
      this.setMode(mode);
      // The byte cast wraps values outside -128 to 127, so for example 200 becomes -56.
      this.lane = (byte)lane;
   }

   void releaseMap() {
      this.map = null;
   }

   void setMode(int mode) {
      this.mode = mode;
      // Only the map is swapped. currentCode and the path position stay as they were, so a later
      // setCode with the same unfinished code returns early without reloading from the new map.
      this.map = GameCanvas.itemSlots[this.mode];
   }

   void setCode(int code) {
      try {
         // This check uses the code as requested, so repeating a code that is still playing spends
         // no cooldown. The check is repeated after the per-mode changes because the stored
         // currentCode may be a remapped value.
         if (this.currentCode == code && !this.finished) {
            return;
         }

         int i = 0;
         // offset tables hold triples of (code, offsetX, offsetY)
         int[] offsets = null;
         switch(this.mode) {
         case 0:
            // Codes 69 to 85 skip this block entirely. They keep the previous stepInterval and
            // offsets, and the path still restarts below.
            if (code < 69 || code >= 86) {
               if (code == 86) {
                  this.offsetX = 0;
                  this.offsetY = 0;
               } else if (code == 87) {
                  // Codes 87 and 88 set stepInterval to 2. Codes 86 and 89 and above keep whatever
                  // stepInterval was set before.
                  this.stepInterval = 2;
                  this.offsetX = 0;
                  this.offsetY = -384;
               } else if (code == 88) {
                  this.stepInterval = 2;
                  this.offsetX = 0;
                  this.offsetY = 512;
               } else if (code >= 89) {
                  this.offsetX = 0;
                  this.offsetY = 0;
               } else {
                  if (code % 17 == 2 || code % 17 == 3 || code % 17 == 4) {
                     // If the cooldown for the unit's action is 1 or less, the request is ignored
                     // and the current path keeps playing. Lane 2 passes this point without
                     // spending anything.
                     if (GameCanvas.cooldowns[GameCanvas.units[this.lane].action] <= 1) {
                        return;
                     }

                     // Lane 0 spends 1 and lane 1 spends 2. Lane 1 spends nothing when its remapped
                     // code matches the current one that is still playing.
                     if (this.lane == 0) {
                        --GameCanvas.cooldowns[GameCanvas.units[this.lane].action];
                        if (GameCanvas.cooldowns[GameCanvas.units[this.lane].action] <= 1) {
                           SpriteRenderer.clearFlags();
                        }
                     } else if (this.lane == 1) {
                        if (code % 17 == 2 && this.currentCode == code + 2 && !this.finished) {
                           return;
                        }

                        // With a cooldown of 3, lane 1 drops it to 1 and calls clearFlags. A
                        // cooldown of 2 passes the check above and drops to 0.
                        GameCanvas.cooldowns[GameCanvas.units[this.lane].action] -= 2;
                        if (GameCanvas.cooldowns[GameCanvas.units[this.lane].action] <= 1) {
                           SpriteRenderer.clearFlags();
                        }
                     }
                  }

                  // Lane 2 spends one here only when its action is 4, and it does so without the
                  // cooldown-above-1 check that guards the spending above.
                  if (code % 17 == 10 && this.lane == 2 && GameCanvas.units[this.lane].action == 4) {
                     --GameCanvas.cooldowns[GameCanvas.units[this.lane].action];
                     if (GameCanvas.cooldowns[GameCanvas.units[this.lane].action] <= 1) {
                        SpriteRenderer.clearFlags();
                     }
                  }

                  // Remapping by lane, for example code 17 (17 % 17 = 0): lane 2 gives 22, or 29
                  // when action is 7 or 8; lane 1 gives 32; lane 0 keeps 17.
                  if (code % 17 == 0) {
                     this.stepInterval = 1;
                     if (this.lane == 2) {
                        if (GameCanvas.units[2].action != 7 && GameCanvas.units[2].action != 8) {
                           code += 5;
                        } else {
                           code += 12;
                        }
                     } else if (this.lane == 1) {
                        code += 15;
                     }
                  } else if (code % 17 == 1) {
                     this.stepInterval = 1;
                     if (this.lane == 2) {
                        if (GameCanvas.units[2].action != 7 && GameCanvas.units[2].action != 8) {
                           code += 7;
                        } else {
                           code += 12;
                        }
                     } else if (this.lane == 1) {
                        code += 15;
                     }
                  } else if (code % 17 == 2) {
                     // For example code 19 (remainder 2): lane 2 gives 20 with an interval of 12
                     // draws per entry, lane 1 gives 21, and lane 0 keeps 19.
                     this.stepInterval = 1;
                     if (this.lane == 2) {
                        ++code;
                        this.stepInterval = 12;
                     } else if (this.lane == 1) {
                        code += 2;
                     }
                  } else if (code == 69) {
                     this.stepInterval = 3;
                  } else {
                     this.stepInterval = 1;
                  }

                  // result is not used further
                  int baseCode = code;
                  if (this.lane != GameCanvas.playerIndex && GameCanvas.playerIndex == 0) {
                     baseCode = code / 17 * 17;
                  }

                  offsets = new int[]{1, -1024, 0, 18, 1024, 0, 35, 0, 896, 52, 0, -896, 13, -640, 0, 30, 640, 0, 47, 0, 480, 64, 0, -480, 16, -768, 0, 33, 768, 0, 50, 0, 672, 67, 0, -672, 8, -1024, 0, 25, 1024, 0, 42, 0, 896, 59, 0, -896};
                  this.offsetX = 0;
                  this.offsetY = 0;

                  // A linear search over (code, x, y) triples using the remapped code. Codes not
                  // listed keep the zeros set just above. Code 18, for example, gives offsetX 1024
                  // and offsetY 0.
                  for(i = 0; i < offsets.length / 3; ++i) {
                     if (code == offsets[3 * i]) {
                        this.offsetX = offsets[3 * i + 1];
                        this.offsetY = offsets[3 * i + 2];
                        break;
                     }
                  }
               }
            }
            break;
         case 1:
            // With cooldown above 0, a remainder-1 code moves to the next code. For example 14
            // becomes 15, whose remainder 2 then gives stepInterval 1 and offset (768, 0).
            if (GameCanvas.units[this.lane].cooldown > 0 && code % 13 == 1) {
               ++code;
            }

            if (code % 13 == 1 && GameCanvas.units[this.lane].cooldown <= 0) {
               this.stepInterval = 3;
            } else if (code == 68) {
               this.stepInterval = 3;
            } else {
               this.stepInterval = 1;
            }

            offsets = new int[]{1, -384, 0, 2, -768, 0, 14, 384, 0, 15, 768, 0, 27, 0, 320, 28, 0, 640, 40, 0, -320, 41, 0, -640};
            this.offsetX = 0;
            this.offsetY = 0;

            for(i = 0; i < offsets.length / 3; ++i) {
               if (code == offsets[3 * i]) {
                  this.offsetX = offsets[3 * i + 1];
                  this.offsetY = offsets[3 * i + 2];
                  break;
               }
            }

            // This shift comes after the offset lookup, so the offsets come from the code before
            // the shift. For example, code 14 with cooldown 0 and mode2 5 gets offset (384, 0) and
            // plays path 22.
            if (code % 13 <= 2 && GameCanvas.units[this.lane].mode2 == 5) {
               code += 8;
            }
            break;
         case 2:
            // Only codes 1 to 3 and 5 to 7 use an interval of 2. In this mode the offsets keep
            // their previous values.
            if ((code < 5 || code > 7) && (code < 1 || code > 3)) {
               this.stepInterval = 1;
            } else {
               this.stepInterval = 2;
            }
            break;
         case 3:
            this.stepInterval = 1;
            offsets = new int[]{40, -384, 0, 1, -768, 0, 41, 384, 0, 11, 768, 0, 21, 0, 640, 31, 0, -640, 8, -512, 0, 18, 512, 0, 28, 0, 384, 38, 0, -384};

            for(i = 0; i < offsets.length / 3; ++i) {
               if (code == offsets[3 * i]) {
                  this.offsetX = offsets[3 * i + 1];
                  this.offsetY = offsets[3 * i + 2];
                  break;
               }

               // Any code not in the table reaches the last triple unmatched and gets both offsets
               // cleared.
               if (i == offsets.length / 3 - 1) {
                  this.offsetX = 0;
                  this.offsetY = 0;
               }
            }
            break;
         case 4:
            // Only codes that are multiples of 5 shift: mode2 7 adds 1 and mode2 8 adds 3. For
            // example, 10 with mode2 8 becomes 13, which is not in the table, so the offsets are
            // cleared.
            if (GameCanvas.units[this.lane].mode2 == 7 && code % 5 == 0) {
               ++code;
            }

            if (GameCanvas.units[this.lane].mode2 == 8 && code % 5 == 0) {
               code += 3;
            }

            this.stepInterval = 1;
            offsets = new int[]{2, -768, 0, 7, 768, 0, 12, 0, 640, 17, 0, -640, 4, -1024, 0, 9, 1024, 0, 14, 0, 896, 19, 0, -896};

            for(i = 0; i < offsets.length / 3; ++i) {
               if (code == offsets[3 * i]) {
                  this.offsetX = offsets[3 * i + 1];
                  this.offsetY = offsets[3 * i + 2];
                  break;
               }

               if (i == offsets.length / 3 - 1) {
                  this.offsetX = 0;
                  this.offsetY = 0;
               }
            }
            break;
         case 5:
            this.stepInterval = 1;
            offsets = new int[]{1, -1024, 0, 4, 1024, 0, 7, 0, 896, 10, 0, -896};

            for(i = 0; i < offsets.length / 3; ++i) {
               if (code == offsets[3 * i]) {
                  this.offsetX = offsets[3 * i + 1];
                  this.offsetY = offsets[3 * i + 2];
                  break;
               }

               if (i == offsets.length / 3 - 1) {
                  this.offsetX = 0;
                  this.offsetY = 0;
               }
            }
            break;
         default:
            break;
         case 7:
            this.stepInterval = 2;
            this.offsetX = 0;
            this.offsetY = 0;
            // Even codes keep a zero offset. For odd codes, code / 16 picks the axis and sign, and
            // the unit's mode2 and idleTimer pick the size.
            if (code % 2 != 1) {
               break;
            }

            switch(code / 16) {
            case 0:
               // Mode2 14 with idleTimer above 5 gets the smallest shift, mode2 11 a middle one,
               // and mode2 12 or 14 otherwise the largest. For example, code 17 with mode2 11
               // gives offsetX 512.
               if (GameCanvas.units[this.lane].mode2 == 14 && GameCanvas.units[this.lane].idleTimer > 5) {
                  this.offsetX = -256;
               } else if (GameCanvas.units[this.lane].mode2 == 11) {
                  this.offsetX = -512;
               } else if (GameCanvas.units[this.lane].mode2 == 12 || GameCanvas.units[this.lane].mode2 == 14) {
                  this.offsetX = -768;
               }
               break;
            case 1:
               if (GameCanvas.units[this.lane].mode2 == 14 && GameCanvas.units[this.lane].idleTimer > 5) {
                  this.offsetX = 256;
               } else if (GameCanvas.units[this.lane].mode2 == 11) {
                  this.offsetX = 512;
               } else if (GameCanvas.units[this.lane].mode2 == 12 || GameCanvas.units[this.lane].mode2 == 14) {
                  this.offsetX = 768;
               }
               break;
            case 2:
               if (GameCanvas.units[this.lane].mode2 == 14 && GameCanvas.units[this.lane].idleTimer > 5) {
                  this.offsetY = 192;
               } else if (GameCanvas.units[this.lane].mode2 == 11) {
                  this.offsetY = 384;
               } else if (GameCanvas.units[this.lane].mode2 == 12 || GameCanvas.units[this.lane].mode2 == 14) {
                  this.offsetY = 640;
               }
               break;
            case 3:
               if (GameCanvas.units[this.lane].mode2 == 14 && GameCanvas.units[this.lane].idleTimer > 5) {
                  this.offsetY = -192;
               } else if (GameCanvas.units[this.lane].mode2 == 11) {
                  this.offsetY = -384;
               } else if (GameCanvas.units[this.lane].mode2 == 12 || GameCanvas.units[this.lane].mode2 == 14) {
                  this.offsetY = -640;
               }
            }
         }

         if (this.currentCode == code && !this.finished) {
            return;
         }

         this.finished = false;
         this.frameCounter = 0;
         // A negative code clears the path, so step becomes -1 and nextStep then reports the path
         // as finished.
         if (code < 0) {
            this.currentCode = -1;
            this.pathLength = 0;
            this.pathIndex = -1;
            this.step = -1;
         } else {
            this.currentCode = code;
            // The code indexes map.paths directly. If it is out of range, the catch below prints
            // the trace, and finished and frameCounter have already been reset while the path
            // fields keep their old values.
            this.pathLength = this.map.paths[this.currentCode].length;
            this.pathIndex = 0;
            this.step = this.map.pathEntry(this.currentCode, this.pathIndex);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   void setPosition(int x, int y) {
      // Stores the position scaled by 256. setPosition(10, 20) gives posX 2560 and posY 5120, and
      // draw shifts these back to 10 and 20.
      this.posX = x << 8;
      this.posY = y << 8;
   }

   public void draw(int viewX, int viewY) {
      // Draws first and counts afterwards. With stepInterval 3, each path entry is drawn on three
      // calls before nextStep moves on.
      this.map.drawTile((this.posX >> 8) - viewX, (this.posY >> 8) - viewY, this.step, false);
      ++this.frameCounter;
      if (this.frameCounter >= this.stepInterval) {
         this.frameCounter = 0;
         this.nextStep();
      }

   }

   int nextStep() {
      // If the path is cleared or pathEntry returned -1, this resets to the empty state and sets
      // finished.
      if (this.pathIndex < 0 || this.step < 0) {
         this.pathLength = 0;
         this.pathIndex = -1;
         this.step = -1;
         this.finished = true;
         return this.step;
      } else {
         ++this.pathIndex;
         // Holds on the last entry. With pathLength 4, the call after index 3 moves the index to
         // 4, puts it back to 3 and sets finished, so the last tile keeps being drawn.
         if (this.pathIndex >= this.pathLength) {
            --this.pathIndex;
            this.finished = true;
         }

         this.step = this.map.pathEntry(this.currentCode, this.pathIndex);
         return this.step;
      }
   }

   void restartPath() {
      // frameCounter is not reset here, so the first replayed entry may advance early.
      this.pathIndex = 0;
      this.step = this.map.pathEntry(this.currentCode, this.pathIndex);
      this.finished = false;
   }

   void updateState() {
      // For mode 2, a finished code 3 spawns a sprite at 3 and 10 pixels past the position and
      // drops the map, and finished codes 0 to 4 drop it as well. A finished code 5 to 7 with
      // pauseTicks 2 replays once, then releases on the next call.
      if (this.mode == 2 && this.currentCode == 3 && this.finished) {
         GameCanvas.spawnSprite((this.posX >> 8) + 3, (this.posY >> 8) + 10, 5, true, false);
         this.releaseMap();
      } else if (this.mode == 2 && this.currentCode <= 4 && this.currentCode >= 0 && this.finished) {
         this.releaseMap();
      } else if (this.mode == 2 && this.currentCode >= 5 && this.currentCode <= 7 && this.finished) {
         if (this.pauseTicks > 0) {
            --this.pauseTicks;
         }

         if (this.pauseTicks == 0) {
            this.releaseMap();
         } else {
            this.restartPath();
         }
      }

   }
}
