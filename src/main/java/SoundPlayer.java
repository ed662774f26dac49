/*
 * Plays one sound at a time through MMAPI players; each SoundPlayer wraps one resource and is
 * chained through next from playerList. processState runs a small state machine: 0 stops and
 * closes the current sound, 1 loads and starts the pending one, 2 closes every player after a
 * failed start, and -1 is idle. Each public method sets the state and runs a single step, so play
 * only performs the stop step, and the pending sound starts on a later processState call.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
   static SoundPlayer playerList;
   static SoundPlayer currentPlayer;
   static SoundPlayer pendingPlayer;
   static int state;
   static int loopCount;
   SoundPlayer next;
   int resourceId;
   Player player;

   SoundPlayer() {
   }

   /**
    * Reads 12 bytes and picks a content type from the MIDI or AMR signature at the start or the
    * WAV signature at byte 8. It then rewinds so the player reads the whole entry, which relies on
    * the stream supporting reset. With no match the type stays null, and any error leaves player
    * null.
    */
   void load() {
      try {
         InputStream stream = ResourceLoader.openEntryStream(this.resourceId);
         byte[] header = new byte[12];
         stream.read(header, 0, 12);
         String contentType = null;
         if (header[0] == 77 && header[1] == 84 && header[2] == 104 && header[3] == 100) {
            contentType = "audio/midi";
         }

         if (header[8] == 87 && header[9] == 65 && header[10] == 86 && header[11] == 69) {
            contentType = "audio/x-wav";
         }

         if (header[0] == 35 && header[1] == 33 && header[2] == 65 && header[3] == 77) {
            contentType = "audio/amr";
         }

         stream.reset();
         this.player = Manager.createPlayer(stream, contentType);
         this.player.realize();
      } catch (Exception e) {
      }
   }

   public static void processState() {
      switch(state) {
      case 0:
         Player active;
         if (currentPlayer != null && (active = currentPlayer.player) != null) {
            try {
               active.stop();
            } catch (Exception e) {
            }

            try {
               active.setMediaTime(0L);
            } catch (Exception e) {
            }

            // Closing and dropping the player frees it; state 1 loads it again on the next play.
            active.close();
            currentPlayer.player = null;
            System.gc();
            currentPlayer = null;
         }

         state = -1;
         if (pendingPlayer != null) {
            state = 1;
         }
         break;
      case 1:
         if (pendingPlayer != null) {
            if (pendingPlayer.player == null) {
               pendingPlayer.load();
            }

            try {
               VolumeControl volumeControl;
               if ((volumeControl = (VolumeControl)pendingPlayer.player.getControl("VolumeControl")) != null) {
                  // Scales soundLevel to a 0 to 100 volume in thirds, e.g. level 2 gives 66.
                  volumeControl.setLevel(100 * Engine.soundLevel / 3);
               }
            } catch (Exception e) {
            }

            try {
               // MMAPI treats -1 as looping until stopped.
               pendingPlayer.player.setLoopCount(loopCount);
            } catch (Exception e) {
            }

            try {
               pendingPlayer.player.start();
            } catch (Exception e) {
               // A failed start keeps the sound pending and switches to releasing every player,
               // after which state 1 tries again.
               state = 2;
               break;
            }

            currentPlayer = pendingPlayer;
            pendingPlayer = null;
         }

         state = -1;
         break;
      case 2:
         for (SoundPlayer sound = playerList; sound != null; sound = sound.next) {
            if (sound.player != null) {
               try {
                  sound.player.stop();
               } catch (Exception e) {
               }

               try {
                  sound.player.close();
               } catch (Exception e) {
               }

               sound.player = null;
            }
         }

         // Execution stops here; the retry waits for the next processState call.
         state = 1;
      default:
      }
   }

   public void play(int loops) {
      state = 0;
      loopCount = loops;
      pendingPlayer = this;
      processState();
   }

   public void stopIfCurrent() {
      if (state == 2) {
         processState();
      } else if (currentPlayer == this) {
         state = 0;
         pendingPlayer = null;
         processState();
      }
   }

   public static void stopAll() {
      if (state == 2) {
         processState();
      } else if (currentPlayer != null) {
         currentPlayer.stopIfCurrent();
      }

      // Clearing the pending sound stops a queued play from starting later.
      pendingPlayer = null;
   }
}
