/**
 * Advances the start-up flow by one step on each update call. The first call raises game.loading
 * and loads state and resources in a fixed order. It registers every id in gameState.keys and
 * stateA[68] with the loader before loadAllOrzDetails, then clears the input so keys pressed while
 * loading are not read as a choice. subPhase 3 waits for key 13, which turns sound off and sets
 * soundIndex 1, or for key 12 or 18, which turn sound on, start nextSong and set soundIndex 0; any
 * of these moves to subPhase 4. In subPhase 4, elapsed counts up to the frame count of the sprite
 * indexed by keys[0], and holding key 13 jumps straight to the end. It then sets currentState to
 * 100, clears needsRedraw and sets keys 0, 13, 14 and 15 to -1. Any other subPhase does nothing
 * beyond the first-run loading.
 */
public final class StateUpdater {
   GameThread context = null;
   GameScreen game = null;
   KeyState input = null;
   boolean firstRun = true;

   public StateUpdater(GameThread context, GameScreen game, KeyState input) {
      this.context = context;
      this.game = game;
      this.input = input;
   }

   public final void update() {
      if(this.firstRun) {
         this.game.loading = true;
         ResourceLoader loader = new ResourceLoader(this.game);
         this.game.resetState();
         this.game.loadSaveSlots();
         this.game.loadFlags(0);
         loader.loadAttributes();
         loader.loadOrzTable();
         loader.loadMenuUi();
         int keyCount = this.game.gameState.keys.length;

         for(int i = 0; i < keyCount; ++i) {
            loader.addIdUnique(this.game.gameState.keys[i]);
         }

         int[] stateA = this.game.gameState.stateA;
         GameState gameState = this.game.gameState;
         loader.addIdUnique(stateA[68]);
         loader.loadAllOrzDetails();
         loader.loadPicImages();
         this.firstRun = false;
         this.game.loading = false;
         this.input.clearAll();
      }

      switch(this.game.subPhase) {
      case 3: {
         int choice = 0;
         KeyState keyState = this.input;
         GameScreen screen = this.game;
         if(keyState.isHeld((byte)13)) {
            choice = 2;
            this.game.sound.enabled = false;
            this.game.soundIndex = 1;
         } else {
            KeyState startKeys = this.input;
            GameScreen startScreen = this.game;
            if(startKeys.isHeld((byte)12)) {
               choice = 1;
               this.game.sound.enabled = true;
               this.game.songName = this.game.nextSong;
               this.game.sound.play(this.game.nextSong);
               this.game.soundIndex = 0;
            } else {
               KeyState altKeys = this.input;
               GameScreen altScreen = this.game;
               if(altKeys.isHeld((byte)18)) {
                  choice = 1;
                  this.game.sound.enabled = true;
                  this.game.songName = this.game.nextSong;
                  this.game.sound.play(this.game.nextSong);
                  this.game.soundIndex = 0;
               }
            }
         }

         if(choice > 0) {
            this.game.subPhase = 4;
         }
         break;
      }
      case 4: {
         int[] keys = this.game.gameState.keys;
         GameState state = this.game.gameState;
         int keyIndex = keys[0];
         if(this.game.elapsed < this.game.sprites.frameCounts[keyIndex]) {
            KeyState skipKeys = this.input;
            GameScreen skipScreen = this.game;
            if(!skipKeys.isHeld((byte)13)) {
               ++this.game.elapsed;
               break;
            }
         }

         this.game.elapsed = this.game.sprites.frameCounts[keyIndex];
         this.game.needsRedraw = false;
         this.game.currentState = 100;
         int[] clearKeys0 = this.game.gameState.keys;
         GameState clearState0 = this.game.gameState;
         clearKeys0[0] = -1;
         int[] clearKeys13 = this.game.gameState.keys;
         GameState clearState13 = this.game.gameState;
         clearKeys13[13] = -1;
         int[] clearKeys14 = this.game.gameState.keys;
         GameState clearState14 = this.game.gameState;
         clearKeys14[14] = -1;
         int[] clearKeys15 = this.game.gameState.keys;
         GameState clearState15 = this.game.gameState;
         clearKeys15[15] = -1;
         break;
      }
      default:
      }
   }
}
