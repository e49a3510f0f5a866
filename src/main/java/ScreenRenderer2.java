/*
 * Draws the scrolling map through an off-screen buffer that wraps in both directions, so the
 * camera can move without the whole map being redrawn. update creates the buffer when needed,
 * clears it and fills all of it through updateOffsets and drawTiles. renderFrame then redraws only
 * the tile strips the camera moved into and copies the buffer to the view in up to four clipped
 * pieces. On top of that it draws highlights, floating texts, soft keys and the footer text. The
 * game's lastCameraX and lastCameraY record which tile-aligned origin the buffer holds, and every
 * redraw path keeps them in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer2 {
   GameScreen game = null;
   boolean hidden = false;

   public ScreenRenderer2(GameScreen game) {
      this.game = game;
   }

   /**
    * Asks for garbage collection before allocating the bufferWidth by bufferHeight image. The
    * black fill clears old pixels before updateOffsets redraws the whole area.
    */
   public void update() {
      if(this.game.buffer == null) {
         System.gc();
         this.game.buffer = Image.createImage(this.game.bufferWidth, this.game.bufferHeight);
      }

      Graphics graphics = this.game.buffer.getGraphics();
      graphics.setColor(0);
      graphics.setClip(0, 0, this.game.bufferWidth, this.game.bufferHeight);
      graphics.fillRect(0, 0, this.game.bufferWidth, this.game.bufferHeight);
      this.updateOffsets();
   }

   // asks for one repaint (needsRedraw would keep the canvas thread repainting, which GameThread's fps count sees)
   public void refresh() {
      this.game.canvas.repaint();
   }

   /**
    * Stores the tile-aligned camera origin, for example cameraX 37 with tileWidth 16 gives 32,
    * then redraws a full buffer of area from the camera. For a camera at or above zero,
    * renderFrame then sees no scroll until the camera leaves that tile. Division truncates toward
    * zero, so cameraX -5 aligns to 0, not -16.
    */
   public void updateOffsets() {
      int alignedX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
      int alignedY = this.game.cameraY / this.game.tileHeight * this.game.tileHeight;
      this.game.lastCameraX = alignedX;
      this.game.lastCameraY = alignedY;
      this.drawTiles(this.game.cameraX, this.game.cameraY, this.game.bufferWidth, this.game.bufferHeight);
   }

   /**
    * Maps value into 0 to size-1 even for negative input: value -5 with size 64 gives 5 % 64 = 5,
    * then (64 - 5) % 64 = 59, and -64 gives (64 - 0) % 64 = 0. size must be positive.
    */
   public final int wrapIndex(int value, int size) {
      int abs = Math.abs(value);
      int result = abs % size;
      if(value < 0) {
         result = (size - result) % size;
      }

      return result;
   }

   /**
    * Repaints the world area that starts at (x, y), rounded down to a tile and spanning width by
    * height pixels, into the buffer at the wrapped position of that origin. Callers pass at most a
    * full buffer width and height.
    */
   public final void drawTiles(int x, int y, int width, int height) {
      int startX = x / this.game.tileWidth * this.game.tileWidth;
      int startY = y / this.game.tileHeight * this.game.tileHeight;
      int bufferX = this.wrapIndex(startX, this.game.bufferWidth);
      int bufferY = this.wrapIndex(startY, this.game.bufferHeight);
      // Up to four clear rectangles (x, y, w, h) when the area wraps around the buffer edges.
      int rectValues = 16;
      int[] rects = new int[rectValues];
      // Pieces that are not needed stay at width and height 0, so the fill loop below draws
      // nothing for them.
      this.fillInts(rects, 0);
      rects[0] = bufferX;
      rects[1] = bufferY;
      // The first piece runs from the wrapped origin up to the buffer edge at most. For example,
      // bufferWidth 240, bufferX 224 and width 32 give 16 here, and the overflow piece is (224 +
      // 32) % 240 = 16 wide, starting at x 0 with the first piece's height.
      rects[2] = Math.min(width, this.game.bufferWidth - rects[0]);
      rects[3] = Math.min(height, this.game.bufferHeight - rects[1]);
      if(bufferX + width > this.game.bufferWidth) {
         rects[4] = 0;
         rects[5] = bufferY;
         rects[6] = (bufferX + width) % this.game.bufferWidth;
         rects[7] = rects[3];
      }

      // Vertical overflow continues from the top edge. When both axes overflow, the fourth piece
      // fills the top-left corner, using the width of the horizontal wrap and the height of the
      // vertical one.
      if(bufferY + height > this.game.bufferHeight) {
         rects[8] = bufferX;
         rects[9] = 0;
         rects[10] = rects[2];
         rects[11] = (bufferY + height) % this.game.bufferHeight;
      }

      if(bufferX + width > this.game.bufferWidth && bufferY + height > this.game.bufferHeight) {
         rects[12] = 0;
         rects[13] = 0;
         rects[14] = rects[6];
         rects[15] = rects[11];
      }

      Graphics graphics = this.game.buffer.getGraphics();
      graphics.setColor(0);
      graphics.setClip(0, 0, this.game.bufferWidth, this.game.bufferHeight);

      // Each group of four values is x, y, width, height; the clip is the whole buffer because the
      // pieces already lie inside it.
      for(int i = 0; i < rectValues; i += 4) {
         graphics.fillRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
      }

      // Entries with layer 0 must come before all others, because the loop ends at the first
      // positive layer. Entries with a nonzero layer are drawn by drawHighlights instead.
      short slotCount = this.game.slots.count;

      for(int i = 0; i < slotCount; ++i) {
         short iconId = this.game.slots.xPos[i];
         if(this.game.slots.layer[i] > 0) {
            break;
         }

         // An entry is drawn only when xPos is not negative, it is not dirty, its kind is not 3,
         // and its width and height position lies inside the redrawn area. The map position is
         // then shifted by the same amount as the area origin and wrapped into the buffer.
         if(this.game.slots.xPos[i] >= 0 && !this.game.slots.dirty[i] && this.game.slots.kind[i] != 3 && this.game.slots.width[i] >= startX && this.game.slots.width[i] < startX + width && this.game.slots.height[i] >= startY && this.game.slots.height[i] < startY + height) {
            this.game.drawIcon(graphics, (int)iconId, (this.game.map.width[i] - startX + bufferX) % this.game.bufferWidth, (this.game.map.height[i] - startY + bufferY) % this.game.bufferHeight, width, height);
         }
      }

   }

   /**
    * Works through the slots listed in chainIds and draws those with a nonzero layer whose box
    * overlaps the view rectangle, given in world coordinates. It passes a null Graphics and
    * positions relative to the camera. The box size comes from resolveFirst and resolveSecond for
    * the slot's xPos, and padding raises both the test box and the drawn position. Nothing runs
    * while chainIds or map is null.
    */
   public final void drawHighlights(int x, int y, int width, int height) {
      if(this.game.chainIds != null && this.game.map != null) {
         int spriteCount = this.game.chainIds.length;

         for(int i = 0; i < spriteCount; ++i) {
            short slot = this.game.chainIds[i];
            if(this.game.slots.xPos[slot] >= 0 && !this.game.slots.dirty[slot] && (int)this.game.slots.layer[slot] != 0) {
               short iconId = this.game.slots.xPos[slot];
               if(this.game.slots.layer[slot] != 0 && (int)(this.game.slots.width[slot] + this.game.slots.resolveFirst(this.game, iconId)) >= x && this.game.slots.width[slot] < x + width && (int)(this.game.slots.height[slot] + this.game.slots.resolveSecond(this.game, iconId)) - this.game.slots.padding[slot] >= y && this.game.slots.height[slot] - this.game.slots.padding[slot] < y + height) {
                  this.game.drawIcon((Graphics)null, (int)this.game.slots.xPos[slot], this.game.slots.width[slot] - x, this.game.slots.height[slot] - y - this.game.slots.padding[slot], 0, 0);
               }

               // The debug fill does not depend on the overlap test above. It covers the rectangle
               // between layout corners 0,1 and 2,3, provided layout[5] is positive and layout[4]
               // + layout[5] is positive.
               if(this.game.debug) {
                  int[] layout = this.game.slots.getAltLayout(this.game, this.game.slots.xPos[slot]);
                  if(layout != null && layout[5] > 0 && layout[4] + layout[5] > 0) {
                     this.game.setClipping(false);
                     this.game.graphics.setColor(13056);
                     this.game.graphics.fillRect(layout[0] - this.game.cameraX, layout[1] - this.game.cameraY, layout[2] - layout[0], layout[3] - layout[1]);
                  }
               }
            }
         }

      }
   }

   /**
    * Does nothing while game or slots is null. With no buffer yet, the saved origin is set to the
    * aligned camera, so the strip checks below find no scroll this frame.
    */
   public final void renderFrame() {
      if(this.game != null && this.game.slots != null) {
         if(this.game.buffer == null) {
            this.game.lastCameraX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
            this.game.lastCameraY = this.game.cameraY / this.game.tileHeight * this.game.tileHeight;
         }

         int alignedX = this.game.cameraX / this.game.tileWidth * this.game.tileWidth;
         int alignedY = this.game.cameraY / this.game.tileHeight * this.game.tileHeight;
         int scrollX = 0;
         int scrollY = 0;
         // Scroll code 1 means the camera moved above or left of the saved origin. Code 2 means it
         // moved more than one tile right, or the view bottom passed the buffer bottom. For
         // example, tileWidth 16, lastCameraX 32 and cameraX 49 give 17 > 16, which is code 2.
         if(this.game.cameraX < this.game.lastCameraX) {
            scrollX = 1;
         } else if(this.game.cameraX - this.game.lastCameraX > this.game.tileWidth) {
            scrollX = 2;
         }

         if(this.game.cameraY < this.game.lastCameraY) {
            scrollY = 1;
         } else if(this.game.cameraY + this.game.viewHeight > this.game.lastCameraY + this.game.bufferHeight) {
            scrollY = 2;
         }

         // Redraw only the strips that scrolled into view; on a larger jump repaint the whole buffer.
         if(scrollX > 0 || scrollY > 0) {
            int tileX;
            int tileY;
            // Strips are drawn only when the aligned origin moved by at most one tile on each
            // axis; a larger jump redraws everything through updateOffsets. Left and right strips
            // are one tile wide and a full buffer tall, and the right one starts at cameraX plus
            // tileStepX. The horizontal strip is handled first, so the vertical strip starts at
            // the lastCameraX it just set.
            if(Math.abs(alignedX - this.game.lastCameraX) <= this.game.tileWidth && Math.abs(alignedY - this.game.lastCameraY) <= this.game.tileHeight) {
               if(scrollX == 1) {
                  this.drawTiles(this.game.cameraX, this.game.lastCameraY, this.game.tileWidth, this.game.bufferHeight);
                  this.game.lastCameraX = alignedX;
               } else if(scrollX == 2) {
                  tileX = this.game.cameraX + this.game.tileStepX;
                  tileY = this.game.lastCameraY;
                  this.drawTiles(tileX, tileY, this.game.tileWidth, this.game.bufferHeight);
                  this.game.lastCameraX = alignedX;
               }

               if(scrollY == 1) {
                  this.drawTiles(this.game.lastCameraX, this.game.cameraY, this.game.bufferWidth, this.game.tileHeight);
                  this.game.lastCameraY = alignedY;
               } else if(scrollY == 2) {
                  tileX = this.game.lastCameraX;
                  tileY = this.game.cameraY + this.game.tileStepY;
                  this.drawTiles(tileX, tileY, this.game.bufferWidth, this.game.tileHeight);
                  this.game.lastCameraY = alignedY;
               }
            } else {
               this.updateOffsets();
            }
         }

         this.game.setClipping(false);
         // The buffer wraps around, so it is copied to the view in up to four pieces.
         int bufferX = this.wrapIndex(this.game.cameraX, this.game.bufferWidth);
         int bufferY = this.wrapIndex(this.game.cameraY, this.game.bufferHeight);
         int clipX = 0;
         int clipY = 0;
         int firstWidth = Math.min(this.game.viewWidth, this.game.bufferWidth - bufferX);
         int firstHeight = Math.min(this.game.viewHeight, this.game.bufferHeight - bufferY);
         this.game.setClipRect(clipX, clipY, firstWidth, firstHeight);
         this.game.drawImage2(this.game.buffer, -bufferX, -bufferY, 20);
         int rectX = firstWidth;
         int rectY = 0;
         int restWidth = this.game.viewWidth - firstWidth;
         int rectHeight = firstHeight;
         // Each further piece is skipped when its width or height is zero, which happens when the
         // view does not cross that buffer edge.
         if(restWidth != 0 && rectHeight != 0) {
            this.game.setClipRect(rectX, rectY, restWidth, rectHeight);
            this.game.drawImage2(this.game.buffer, rectX, -bufferY, 20);
         }

         rectX = 0;
         rectY = firstHeight;
         int rectWidth = firstWidth;
         int restHeight = this.game.viewHeight - firstHeight;
         if(rectWidth != 0 && restHeight != 0) {
            this.game.setClipRect(rectX, rectY, rectWidth, restHeight);
            this.game.drawImage2(this.game.buffer, -bufferX, rectY, 20);
         }

         rectX = firstWidth;
         rectY = firstHeight;
         rectWidth = restWidth;
         if(restWidth != 0 && restHeight != 0) {
            this.game.setClipRect(rectX, rectY, rectWidth, restHeight);
            this.game.drawImage2(this.game.buffer, rectX, rectY, 20);
         }

         // This order sets the stacking: buffer first, then highlights, floating texts, soft keys,
         // and the footer text last.
         this.drawHighlights(this.game.cameraX, this.game.cameraY, this.game.viewWidth, this.game.viewHeight);
         this.updateEffects();
         if(!this.game.hud.hidden) {
            this.game.drawSoftKeys(this.game.viewWidth - 2, this.game.viewHeight - this.game.getFooterHeight() - 2);
            this.game.setClipOffset(2, 2);
         }

         // The footer text is right-aligned by subtracting its pixel width from viewWidth, and is
         // drawn with colour 16777215.
         this.game.drawCenteredText(this.game.footerText, this.game.viewWidth - this.game.font.stringWidth(this.game.footerText), 0, 0, 16777215);
      }

   }

   /**
    * Each call ages every floating text by one tick and moves it one pixel right. A text is
    * removed once life reaches -2, and i steps back so the element that shifts into slot i is not
    * skipped. A text is drawn only while life is below fadeTime.
    */
   public void updateEffects() {
      for(int i = 0; i < this.game.floatingTexts.size(); ++i) {
         FloatingText floatText = (FloatingText)this.game.floatingTexts.elementAt(i);
         --floatText.life;
         ++floatText.x;
         if(floatText.life <= -2) {
            this.game.floatingTexts.removeElementAt(i);
            --i;
         } else {
            int quarter = floatText.fadeTime >> 2;
            if(floatText.life < floatText.fadeTime) {
               // Shifts bind looser than minus, so fade is (fadeTime - life) * 2. For example,
               // fadeTime 20 and life 15 give 10, which is taken off each colour channel with a
               // floor of 0.
               int fade = floatText.fadeTime - floatText.life << 1;
               int fadedColor = Math.max((floatText.color >> 16 & 255) - fade, 0) << 16 | Math.max((floatText.color >> 8 & 255) - fade, 0) << 8 | Math.max((floatText.color & 255) - fade, 0);
               int white = 16777215;
               int fadedWhite = Math.max((white >> 16 & 255) - fade, 0) << 16 | Math.max((white >> 8 & 255) - fade, 0) << 8 | Math.max((white & 255) - fade, 0);
               // With quarter = fadeTime >> 2, for example fadeTime 20 gives quarter 5: life 17
               // lowers y by 17 - 15 = 2, life 12 gives -3 so y grows by 3, and life 8 lowers y by
               // (8 - 5) >> 1 = 1.
               if(floatText.life > quarter * 3) {
                  floatText.y -= floatText.life - quarter * 3;
               } else if(floatText.life > quarter << 1) {
                  floatText.y -= floatText.life - quarter * 3;
               } else if(floatText.life > quarter) {
                  floatText.y -= floatText.life - quarter >> 1;
               } else if(floatText.life > 0) {
                  floatText.y -= floatText.life - quarter >> 1;
               }

               int textX = floatText.x - this.game.cameraX;
               String text = floatText.text;
               // A text starting with iconTag gets the animation for stateA[49] drawn in front of
               // it. Its frame cycles with game.frame over frameCounts, counting from 1, and it is
               // centred against fontHeight. The rest of the text is then drawn after the sprite's
               // width in colour 0; other texts use colour 16711680.
               if(text.startsWith(this.game.iconTag)) {
                  int[] stateA = this.game.gameState.stateA;
                  GameState gameState = this.game.gameState;
                  int iconId = stateA[49];
                  int timerIndex = iconId;
                  this.game.drawAnimation((Graphics)null, iconId, this.game.frame % this.game.sprites.frameCounts[timerIndex] + 1, textX, floatText.y - this.game.cameraY + 10 + (this.game.fontHeight - this.game.sprites.heights[timerIndex] >> 1), 0, 0);
                  textX += this.game.sprites.widths[timerIndex];
                  text = text.substring(this.game.iconTag.length());
                  this.game.setColor(0);
               } else {
                  this.game.setColor(16711680);
               }

               this.game.setClipping(false);
               this.game.drawText(text, textX, floatText.y - this.game.cameraY + 10, 20);
            }

            this.game.floatingTexts.setElementAt(floatText, i);
         }
      }

   }

   /**
    * Returns -1 for null or non-numeric text, so a failure cannot be told apart from a parsed
    * "-1".
    */
   public int parseInt(String text) {
      int value = -1;

      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
         ;
      }

      return value;
   }

   public void fillInts(int[] array, int value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = value;
      }

   }

   public void fillStrings(String[] array, String value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = value;
      }

   }

   /**
    * Values are cut to short, so 70000 is stored as 4464; fillBytes likewise stores 300 as 44.
    */
   public void fillShorts(short[] array, int value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = (short)value;
      }

   }

   public void fillBytes(byte[] array, int value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = (byte)value;
      }

   }
}
