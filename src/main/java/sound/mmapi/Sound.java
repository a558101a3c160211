/*
 * Manages one SoundPlayer per row of a sound resource, backed by MMAPI Players created from the
 * resource's raw bytes. load or prepare builds the voices, and play starts one. stop and pause
 * only begin a fade-out. update advances fades on each call, stops or pauses a voice once its fade
 * reaches zero, counts ready voices, and fires a deferred play when its countdown ends. release
 * tears down every MMAPI Player and drops the array.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.FixedMath;
import unnamed.Resources;
import unnamed.SoundHost;
import unnamed.SoundPlayer;

public class Sound implements SoundHost {
   /**
    * Indexed by column 3 of a sound entry; slots 5 to 8 are left unset.
    */
   private static String[] MIME_TYPES;
   private int soundId = -1;
   private SoundPlayer[] players;
   private SoundPlayer activePlayer;
   private int activeCount;
   private boolean muted;
   private int volume = 100;
   /**
    * pendingDelay counts update calls before pendingIndex is played; -1 in both means nothing is
    * queued.
    */
   private int pendingDelay = -1;
   private int pendingIndex = -1;

   static {
      MIME_TYPES = new String[13];
      MIME_TYPES[0] = "audio/midi";
      MIME_TYPES[1] = "audio/x-mid";
      MIME_TYPES[2] = "audio/sp-midi";
      MIME_TYPES[4] = "audio/amr";
      MIME_TYPES[3] = "audio/x-wav";
      MIME_TYPES[9] = "audio/mpeg";
      MIME_TYPES[10] = "audio/x-caf";
      MIME_TYPES[11] = "audio/x-vag";
      MIME_TYPES[12] = "audio/ogg";
   }

   public final void load(int soundId) {
      this.soundId = soundId;
      // The resource's height gives the number of voices, one SoundPlayer per row.
      int size = Resources.height(this.soundId);
      players = new SoundPlayer[size];
      for (int i = 0; i < size; i++) {
      	players[i] = new SoundPlayer();
      	players[i].init(this, this.soundId, i);
      }
   }

   public final void release() {
      if (players != null) {
         int length = players.length;
         for (int i = 0; i < length; i++) {
            final SoundPlayer player = players[i];
            if (player.player != null) {
               try {
                  player.player.stop();
               } catch (Exception e) {
               }
               // wait while the player is still started
               while (player.player.getState() == Player.STARTED) {
                  try {
                     Thread.sleep(50L);
                  } catch (Exception e) {
                  }
               }
               try {
                  player.player.deallocate();
               } catch (Exception e) {
               }
               // Each teardown step swallows its own exception, so one failure does not skip the
               // rest.
               if (!player.noListener) {
                  try {
                     player.player.removePlayerListener(player);
                  } catch (Exception e) {
                  }
               }
               try {
                  player.player.close();
               } catch (Exception e) {
               }
               player.player = null;
            }
            player.gain = 0;
            player.index = -1;
            player.fadeStep = 0;
            player.fadeLevel = 0;
            player.ready = false;
            player.paused = false;
            players[i] = null;
         }
         players = null;
         // With soundId at -1, update does nothing until the next load.
         soundId = -1;
      }
   }

   public final Player createPlayer(final int key) {
      Player player = null;
      // Column 3 of the entry selects the MIME type and column 0 the address of the raw bytes.
      final int type = Resources.cell(soundId, key, 3);
      final int addr = Resources.cell(soundId, key, 0);
      ByteArrayInputStream stream = new ByteArrayInputStream(Resources.rawData(addr));
      try {
         player = Manager.createPlayer(stream, MIME_TYPES[type]);
      } catch (Exception e) {
      }
      // If creation failed, player is null and prefetch throws inside the try, so null is
      // returned.
      Sound.realize(player);
      try {
         player.prefetch();
      } catch (Exception e) {
      }
      if (player != null) {
         player.setLoopCount(1);
      }
      return player;
   }

   /**
    * Refills the existing array without reallocating it, so load must have run first.
    */
   public final void prepare() {
      int size = Resources.height(soundId);
      for (int i = 0; i < size; i++) {
      	players[i] = new SoundPlayer();
      	players[i].init(this, soundId, i);
      }
   }

   private static boolean realize(final Player player) {
      boolean result = false;
      if (player == null) {
         return result;
      }
      try {
         player.realize();
         result = true;
      } catch (MediaException e) {
         // A failed realize triggers a garbage collection and returns false without retrying.
         System.gc();
      }
      return result;
   }

   public final void play(final int index) {
      if (muted) {
         return;
      }
      final SoundPlayer player = players[index];
      // While any voice is ready, a request for a voice that is not ready is queued. Every voice
      // fades out, and stop also clears any earlier queued request, and the new one replays 10
      // update calls later. A ready voice is replayed only if it was paused.
      if (activeCount > 0) {
         if (!player.ready) {
            stop();
            pendingDelay = 10;
            pendingIndex = index;
            return;
         }
         if (!player.paused) {
            return;
         }
      }
      player.setVolume(volume);
      player.play();
   }

   private void resetPending() {
      pendingIndex = -1;
      pendingDelay = -1;
   }

   public final void resetVoice(final int key) {
      players[key].reset();
   }

   public final void pause() {
      int length = players.length;
      for (int i = 0; i < length; i++) {
         final SoundPlayer player = players[i];
         if (player.ready) {
            // paused is set first, so update pauses rather than stops the voice when its fade
            // reaches zero.
            player.paused = true;
            player.fadeOut();
         }
      }
   }

   public final void stop() {
      if (players != null) {
         int length = players.length;
         for (int i = 0; i < length; i++) {
            final SoundPlayer player = players[i];
            if (player.ready) {
               // Clearing paused makes the finished fade stop the voice instead of pausing it.
               player.paused = false;
               player.fadeOut();
            }
         }
      }
      resetPending();
   }

   public final void stop(final int id) {
      if (players != null && id >= 0 && id < players.length) {
         final SoundPlayer player = players[id];
         if (player.ready) {
            player.fadeOut();
         }
         if (player == null) {
            activePlayer = null;
         }
         if (pendingIndex == id) {
            resetPending();
         }
      }
   }

   public final void setMute(boolean mute) {
      // Only a change into mute fades voices out.
      if (mute && !muted) {
         stop();
      }
      muted = mute;
   }

   public final void stopAllVoices() {
      if (players != null) {
         int length = players.length;
         for (int i = 0; i < length; i++) {
            // Stops each voice directly with no fade, unlike stop().
            players[i].stop();
         }
         activePlayer = null;
      }
   }

   public final void update() {
      if (soundId >= 0) {
         int length = players.length;
         // Recounted from zero on each call as the number of ready voices; play reads it to decide
         // whether to queue.
         activeCount = 0;
         for (int i = 0; i < length; i++) {
            final SoundPlayer player = players[i];
            if (player.ready) {
               if (player.ready && player.fadeStep != 0) {
                  // fadeLevel runs from 0 to 1024. For example, level 1000 with step -300 goes
                  // 700, 400, 100, then clamps to 0, which ends the fade and stops or pauses the
                  // voice.
                  player.fadeLevel = FixedMath.clamp(player.fadeLevel + player.fadeStep, 0, 1024);
                  if (player.fadeLevel <= 0 || player.fadeLevel >= 1024) {
                     player.fadeStep = 0;
                     if (player.fadeLevel <= 0) {
                        if (player.paused) {
                           player.pauseVoice();
                        } else {
                           player.stop();
                        }
                     }
                  }
                  player.applyVolume();
               }
               activeCount++;
               continue;
            }
            if (player == null) {
               activePlayer = null;
            }
         }
         if (pendingIndex >= 0) {
            // The queue is cleared before play runs, so play can queue a new request without it
            // being overwritten.
            if (--pendingDelay == 0) {
               int index = pendingIndex;
               resetPending();
               play(index);
            }
         }
      }
   }
}
