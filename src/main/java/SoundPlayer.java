/*
 * Plays audio resources through the MIDP media API, keeping a small cache of Player objects
 * indexed in parallel with their file names. play stores the requested song in the game and
 * returns early if that song is already started. If the new file has the same three-letter
 * extension as the current one, play stops all players first, then gets a player through
 * findOrLoad and starts it. stopAll closes and drops the cached players and sets current to -1,
 * which update and replay use to start the song again.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
   GameScreen game = null;
   boolean enabled = true;
   int count = 0;
   int capacity = 1;
   Player[] players;
   String[] names;
   int volume = 60;
   int current = 0;
   int loops = 1;

   public SoundPlayer(GameScreen game) {
      this.game = game;
   }

   public void replay() {
      this.play(this.game.songName, this.game.songLoops);
   }

   /**
    * Searches by name, copying entries into new arrays of length count + 1 as it goes. A hit
    * returns the existing index, reloading the player first if stopAll cleared it, and keeps the
    * old arrays. A miss stores the name at index count and loads it. With capacity 1, count is
    * reset to 0 on every call after the first, so after "a.mid" then "b.wav" only "b.wav" is held,
    * and even the same name is loaded again.
    */
   private int findOrLoad(String name) {
      if(this.count >= this.capacity) {
         this.count = 0;
      }

      Player[] newPlayers = new Player[this.count + 1];
      String[] newNames = new String[this.count + 1];

      int index;
      for(index = 0; index < this.count; ++index) {
         if(this.players != null) {
            newPlayers[index] = this.players[index];
         }

         if(this.names != null) {
            newNames[index] = this.names[index];
         }

         if(this.names[index].equals(name)) {
            if(this.players[index] == null) {
               this.loadPlayer(index);
               newPlayers[index] = this.players[index];
            }

            return index;
         }
      }

      newNames[index] = name;
      this.names = newNames;
      this.players = newPlayers;
      this.loadPlayer(index);
      ++this.count;
      return index;
   }

   /**
    * Opens the resource by name from the classpath root and takes the MIME type from the last
    * three characters: "mid" or "idi" become audio/midi, "wav" becomes audio/x-wav, and any other
    * ending is used as is. Volume is set only for audioMode values outside 1 to 4, and mode 0
    * first lowers the stored volume to 20, which stays for later loads. Exceptions are printed and
    * swallowed.
    */
   private void loadPlayer(int index) {
      try {
         InputStream stream = this.getClass().getResourceAsStream("/" + this.names[index]);
         if(stream == null) {
            stream = this.getClass().getResourceAsStream("/" + this.names[index]);
         }

         String type = this.names[index].substring(this.names[index].length() - 3).toLowerCase();
         if(type.equals("mid") || type.equals("idi")) {
            type = "midi";
         } else if(type.equals("wav")) {
            type = "x-wav";
         }

         this.players[index] = Manager.createPlayer(stream, "audio/" + type);
         this.players[index].realize();
         this.players[index].prefetch();
         if(this.game.audioMode != 2 && this.game.audioMode != 3 && this.game.audioMode != 4 && this.game.audioMode != 1) {
            if(this.game.audioMode == 0) {
               this.volume = 20;
            }

            VolumeControl control = (VolumeControl)((Controllable)this.players[index]).getControl("VolumeControl");
            if(control == null) {
               System.out.println(this.names[index] + " VolumeControl is null");
               this.game.setLabel(this.names[index] + " VolumeControl is null", 2);
            } else {
               control.setLevel(this.volume);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A Player loop count of -1 means it repeats until stopped.
    */
   public void play(String name) {
      this.play(name, -1);
   }

   /**
    * Ignores null, empty and the literal "null". A name shorter than four characters throws here,
    * outside the try. Only names ending in .mid, midi or .wav play, and only while enabled;
    * songName and songLoops are stored first so update can restart the song.
    */
   public void play(String name, int loopCount) {
      if(name != null && name.length() != 0 && !name.equals("null")) {
         String ext = name.substring(name.length() - 4).toLowerCase();
         if((ext.equals(".mid") || ext.equals("midi") || ext.equals(".wav")) && this.enabled) {
            this.game.songName = name;
            this.game.songLoops = loopCount;

            try {
               // 400 is Player.STARTED, so a song that is already running is left alone.
               if(this.current >= 0 && this.names != null && this.players != null && this.players[this.current] != null && name.equals(this.names[this.current]) && this.players[this.current].getState() == 400) {
                  return;
               }

               // Only a current file with the same three-letter extension triggers stopAll, so
               // starting a .wav while a .mid plays does not stop the .mid here.
               if(this.current >= 0 && this.names != null) {
                  String newExt = name.substring(name.length() - 3, name.length());
                  String currentExt = this.names[this.current].substring(this.names[this.current].length() - 3, this.names[this.current].length());
                  if(newExt.equals(currentExt)) {
                     this.stopAll();
                  }
               }

               this.current = this.findOrLoad(name);
               this.loops = loopCount;
               this.players[this.current].setLoopCount(loopCount);
               this.players[this.current].start();
               return;
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      }
   }

   /**
    * Stops, frees and closes each cached player and clears its slot, but keeps the names so
    * findOrLoad can reload them. Each player has its own try, so one failure does not leave the
    * rest open. current becomes -1 only when count is above zero.
    */
   public void stopAll() {
      for(int i = 0; i < this.count; ++i) {
         try {
            this.current = -1;
            if(this.players != null && this.players[i] != null) {
               this.players[i].stop();
               this.players[i].deallocate();
               this.players[i].close();
               this.players[i] = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   // replays the current song when sound is on and nothing plays (e.g. after release())
   public void update() {
      if(this.enabled && this.game.songName != null) {
         try {
            // A song set to loop forever, songLoops -1, is also restarted once its player is no
            // longer in the STARTED state.
            if(this.current < 0 || this.players == null || this.players[this.current] == null || (this.game.songLoops == -1 && this.players[this.current].getState() != 400)) {
               this.replay();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void release() {
      this.stopAll();
   }

   public void stop() {
      this.stopAll();
   }
}
