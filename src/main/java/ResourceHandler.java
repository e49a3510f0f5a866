// Title / system menu controller, run once per logic frame in state 100 (ScreenRenderer draws it)
public final class ResourceHandler {
   /**
    * All three references come from the constructor; the menu state lives in game, and context is
    * used only to stop the canvas loop from the exit confirmation.
    */
   GameThread context = null;
   GameScreen game = null;
   KeyState input = null;

   public ResourceHandler(GameThread context, GameScreen game, KeyState input) {
      this.context = context;
      this.game = game;
      this.input = input;
   }

   /**
    * Dispatches on game.screenId: 0 title list, 100 save slots, 200 sound toggle, 800 exit
    * confirmation, and every other id to handlePage.
    */
   public final void handle() {
      switch(this.game.screenId) {
      case 0: {
         this.handleTitle();
         break;
      }
      case 100: {
         this.handleSlots();
         break;
      }
      case 200: {
         this.handleSound();
         break;
      }
      case 800: {
         // exit confirmation
         if(this.input.isHeld((byte)12) || this.input.isHeld((byte)18)) {
            this.game.sound.release();
            this.context.canvas.stopLoop();
         } else if(this.input.isHeld((byte)13)) {
            this.game.screenId = 0;
         }
         break;
      }
      default: {
         this.handlePage();
         break;
      }
      }
   }

   // number of title items: 6 fixed, the two optional ones, and exit
   private int itemCount() {
      // Example: hasWeapon true and hasKey false give 8 items, indexes 0..7, and actionOf maps
      // index 7 to the exit.
      int count = 7;
      if(this.game.hasWeapon) {
         ++count;
      }

      if(this.game.hasKey) {
         ++count;
      }

      return count;
   }

   // maps the shown item index to its action 0..8 (same order as ScreenRenderer.drawCursorMenu)
   private int actionOf(int index) {
      // Example: hasWeapon false, hasKey true: index 6 has extra 0 and gives 7, and index 7 falls
      // through to 8, the exit.
      if(index < 6) {
         return index;
      }

      int extra = index - 6;
      if(this.game.hasWeapon) {
         if(extra == 0) {
            return 6;
         }

         --extra;
      }

      if(this.game.hasKey && extra == 0) {
         return 7;
      }

      return 8;
   }

   private void handleTitle() {
      int count = this.itemCount();
      if(this.input.isHeld((byte)16)) {
         // Adding count - 1 before the modulo steps back without a negative remainder: at index 0
         // with 9 items, (0 + 8) % 9 = 8, the last item. Both directions wrap.
         this.game.titleIndex = (this.game.titleIndex + count - 1) % count;
         this.game.animStep = 0;
      } else if(this.input.isHeld((byte)17)) {
         this.game.titleIndex = (this.game.titleIndex + 1) % count;
         this.game.barFill = 0;
      } else if(this.input.isHeld((byte)13) && this.game.showHint) {
         this.resume();
      } else if(this.input.isHeld((byte)12) || this.input.isHeld((byte)18)) {
         // The switch runs on the action, not the shown index, so hidden optional items never
         // change which page or exit a choice opens.
         switch(this.actionOf(this.game.titleIndex)) {
         case 0: {
            if(this.game.showHint) {
               this.resume();
            } else {
               // Without showHint the first item starts a new game: resetState, then state 200
               // with resuming false, unlike resume, which sets resuming true.
               this.game.resetState();
               this.game.resuming = false;
               this.game.currentState = 200;
            }
            break;
         }
         case 1: {
            this.game.selectedOption = 0;
            this.game.screenId = 100;
            break;
         }
         case 2: {
            this.game.soundIndex = this.game.sound.enabled ? 0 : 1;
            this.game.screenId = 200;
            break;
         }
         case 3: {
            this.openPage(300);
            break;
         }
         case 4: {
            this.openPage(400);
            break;
         }
         case 5: {
            this.openPage(500);
            break;
         }
         case 6: {
            this.openPage(600);
            break;
         }
         case 7: {
            this.openPage(700);
            break;
         }
         default: {
            this.openPage(800);
            break;
         }
         }
      }
   }

   // back to the running game (menu opened from the map)
   private void resume() {
      this.game.showHint = false;
      this.game.resuming = true;
      this.game.currentState = 200;
   }

   private void openPage(int screenId) {
      // pageTexts is indexed from 0 at page 300: 300 reads entry 0, 500 entry 2, 800 entry 5, so
      // it needs an entry for every page opened.
      this.game.setLines(this.game.pageTexts[screenId / 100 - 3]);
      this.game.scrollTop = 0;
      this.game.screenId = screenId;
   }

   private void handleSlots() {
      if(this.input.isHeld((byte)14)) {
         // The slot index wraps at both ends, so pickGroupMax is the last valid slot, inclusive:
         // up from 0 lands on it and down from it lands on 0.
         if(this.game.selectedOption > 0) {
            --this.game.selectedOption;
         } else {
            this.game.selectedOption = this.game.pickGroupMax;
         }
      } else if(this.input.isHeld((byte)15)) {
         if(this.game.selectedOption < this.game.pickGroupMax) {
            ++this.game.selectedOption;
         } else {
            this.game.selectedOption = 0;
         }
      } else if(this.input.isHeld((byte)13)) {
         this.game.screenId = 0;
      } else if(this.input.isHeld((byte)12) || this.input.isHeld((byte)18)) {
         // an empty slot loads nothing and keeps the game as it is (loadGroup resets it only for a saved slot)
         if(this.game.loadGroup(this.game.selectedOption)) {
            this.game.resuming = false;
            this.game.currentState = 200;
         }
      }
   }

   private void handleSound() {
      if(this.input.isHeld((byte)14) || this.input.isHeld((byte)15)) {
         this.game.soundIndex = 1 - this.game.soundIndex;
      } else if(this.input.isHeld((byte)13)) {
         this.game.screenId = 0;
      } else if(this.input.isHeld((byte)12) || this.input.isHeld((byte)18)) {
         // Either branch saves the choice with saveSound and returns to the title; enabling also
         // makes nextSong the current songName before playing it.
         if(this.game.soundIndex == 0) {
            this.game.sound.enabled = true;
            this.game.songName = this.game.nextSong;
            this.game.sound.play(this.game.nextSong);
         } else {
            this.game.sound.release();
            this.game.sound.enabled = false;
         }

         this.game.saveSound();
         this.game.screenId = 0;
      }
   }

   // text pages 300..700: scroll with up/down, back with the right soft key
   private void handlePage() {
      if(this.input.isHeld((byte)14)) {
         if(this.game.scrollTop > 0) {
            --this.game.scrollTop;
         }
      } else if(this.input.isHeld((byte)15)) {
         // Scrolling stops once the last line is shown: with lineTotal 20 and lineCount 8,
         // scrollTop stops at 12.
         if(this.game.scrollTop + this.game.lineCount < this.game.lineTotal) {
            ++this.game.scrollTop;
         }
      } else if(this.input.isHeld((byte)13)) {
         this.game.screenId = 0;
      }
   }
}
