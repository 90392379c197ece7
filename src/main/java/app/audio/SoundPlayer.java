/*
 * Plays three bundled WAV sounds on a one-hour countdown. The constructor loads each asset into a
 * SoundPool. play posts a tick to a main-thread Handler. Each tick counts remainingSeconds down by
 * one, re-posts itself and picks the sound from the elapsed time, in a repeating 600-second cycle
 * of three 180-second segments and a 60-second silence. pause, reset and seek stop the stream;
 * reset and seek also forget the current index, so the next update starts a fresh stream.
 * onCompleted runs after each tick and each play, pause and reset, while onEvent gets the names
 * "play", "pause" and "reset".
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SoundPlayer implements CoroutineScope {
   @NotNull
   public static final Companion Companion = new Companion(null);
   @NotNull
   public final Context context;
   /**
    * Main-thread scope that only backs getCoroutineContext.
    */
   public final CoroutineScope coroutineScope;
   @Nullable
   public Function0<Unit> onCompleted;
   @Nullable
   public Function1<? super String, Unit> onEvent;
   public final SoundPool soundPool;
   /**
    * Parallel to resourceNames: index i holds the SoundPool id of the i-th sound.
    */
   @NotNull
   public final List<Integer> soundIds;
   @NotNull
   public final List<String> resourceNames;
   /**
    * Per-sound value added to the loop count in playSegment: 1, 1 and 0 for the three sounds.
    */
   @NotNull
   public final List<Integer> levels;
   /**
    * Length of one sound's turn in seconds; with three sounds and gapSeconds the cycle is 3 × 180
    * + 60 = 600 seconds.
    */
   public final int segmentSeconds;
   public final int gapSeconds;
   /**
    * Divides segmentSeconds to form the loop count and sets the 5-second grid that seek rounds to.
    */
   public final int fadeSteps;
   /**
    * active tracks whether a SoundPool stream is sounding, and playing tracks whether the
    * countdown runs; they differ during the silent gap.
    */
   public boolean active;
   public boolean playing;
   /**
    * Index of the sound last started; null after reset or seek, so the next update starts a new
    * stream instead of resuming.
    */
   @Nullable
   public Integer currentIndex;
   public int streamId;
   /**
    * Seconds left of the hour; 0 means finished, and play restarts from 3600.
    */
   public int remainingSeconds;
   @NotNull
   public final Handler handler;
   /**
    * Set while a tick is posted, so cancelTick can remove it.
    */
   @Nullable
   public Runnable tickRunnable;
   @NotNull
   public final Runnable tick;

   public SoundPlayer(@NotNull Context context) {
      super();
      this.context = context;
      this.coroutineScope = CoroutineScopeKt.MainScope();
      this.resourceNames = CollectionsKt.listOf(new String[]{"pink_noise", "white_noise", "sweep_tone"});
      this.levels = CollectionsKt.listOf(new Integer[]{1, 1, 0});
      this.segmentSeconds = 180;
      this.gapSeconds = 60;
      this.fadeSteps = 5;
      this.remainingSeconds = 3600;
      this.handler = new Handler(Looper.getMainLooper());
      this.soundPool = (new SoundPool.Builder()).build();
      ArrayList<Integer> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.resourceNames, 10));
      Iterator<String> iterator = this.resourceNames.iterator();

      while(iterator.hasNext()) {
         String resource = iterator.next();
         ids.add(this.loadSound(resource));
      }

      this.soundIds = ids;
      // One Runnable instance, so removeCallbacks in cancelTick matches what scheduleTick posted.
      this.tick = () -> onTick(this);
   }

   // Counts the timer down by one second and advances the playlist
   public static final void onTick(SoundPlayer player) {
      int remaining = player.remainingSeconds;
      // Does nothing once remaining is 0. Example: at 1 it drops to 0, cancels the tick, pauses
      // and clears playing; at 3000 it drops to 2999, re-posts and updates the segment. Either way
      // onCompleted then runs.
      if (remaining > 0) {
         remaining = remaining - 1;
         player.remainingSeconds = remaining;
         if (remaining == 0) {
            player.cancelTick();
            player.pauseStream();
            player.playing = false;
         } else {
            player.scheduleTick();
            player.updateSegment();
         }

         Function0<Unit> callback = player.onCompleted;
         if (callback != null) {
            callback.invoke();
         }
      }
   }

   public final void cancelTick() {
      Runnable runnable = this.tickRunnable;
      if (runnable != null) {
         this.handler.removeCallbacks(runnable);
         this.tickRunnable = null;
      }

   }

   /**
    * Looks up resource + ".wav" in the app assets; any failure, a checked IOException included, is
    * thrown on through rethrow, so a missing asset fails the constructor.
    */
   public final int loadSound(String resource) {
      try {
         AssetFileDescriptor descriptor = this.context.getAssets().openFd(resource + ".wav");
         int soundId = this.soundPool.load(descriptor, 1);
         descriptor.close();
         return soundId;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Acts only when a stream is sounding and an index is set, so a call during the gap or after
    * reset does nothing.
    */
   public final void pauseStream() {
      if (this.active) {
         Integer index = this.currentIndex;
         if (index != null) {
            this.soundPool.pause(this.streamId);
            this.active = false;
         }
      }

   }

   public final void playSegment(int index) {
      this.currentIndex = index;
      int level = this.levels.get(index);
      // Arguments are full left and right volume, priority 1, a loop count and normal rate. The
      // loop count is 180 / 5 + level − 1: 36 for level 1 and 35 for level 0.
      this.streamId = this.soundPool.play(this.soundIds.get(index), 1.0F, 1.0F, 1, this.segmentSeconds / this.fadeSteps + level - 1, 1.0F);
      this.active = true;
   }

   public final void resumeStream() {
      // Resumes the last stream id, so it relies on currentIndex matching the stream playSegment
      // started.
      this.soundPool.resume(this.streamId);
      this.active = true;
   }

   public final void scheduleTick() {
      Runnable runnable = this.tick;
      this.tickRunnable = runnable;
      // One-shot post one second ahead; onTick re-posts it to keep the countdown going.
      this.handler.postDelayed(runnable, 1000L);
   }

   public final void updateSegment() {
      int elapsed = this.getElapsed();
      int segment = this.segmentSeconds;
      int count = this.soundIds.size();
      int gap = this.gapSeconds;
      // each cycle plays every sound for one segment, followed by a silent gap
      int index = elapsed % (segment * count + gap) / this.segmentSeconds;
      // Example: elapsed 650 gives 650 % 600 = 50 and 50 / 180 = 0, so sound 0; elapsed 560 gives
      // 560 / 180 = 3, past the last sound, so the gap is silent.
      if (index >= this.soundIds.size()) {
         this.pauseStream();
      } else {
         Integer current = this.currentIndex;
         // The same sound as before has its stream resumed each second instead of restarted; a new
         // index starts a fresh stream.
         if (current != null && index == current) {
            this.resumeStream();
         } else {
            this.playSegment(index);
         }
      }

   }

   public final int getElapsed() {
      return 3600 - this.remainingSeconds;
   }

   public final boolean isPlaying() {
      return this.playing;
   }

   /**
    * No-op when already paused; the tick is cancelled before the stream pauses, so no later update
    * restarts the sound.
    */
   public final void pause() {
      if (this.playing) {
         AppUtils.helper.onPlaybackPaused(this.context);
         this.cancelTick();
         this.pauseStream();
         this.playing = false;
         Function0<Unit> callback = this.onCompleted;
         if (callback != null) {
            callback.invoke();
         }

         Function1<? super String, Unit> listener = this.onEvent;
         if (listener != null) {
            listener.invoke("pause");
         }

      }
   }

   public final void play() {
      if (!this.playing) {
         AppUtils.helper.onPlaybackStarted(this.context);
         // A finished hour starts over; otherwise playback continues from remainingSeconds.
         if (this.remainingSeconds == 0) {
            this.remainingSeconds = 3600;
         }

         // The tick is posted before updateSegment, so the sound for the current second starts at
         // once.
         this.scheduleTick();
         this.updateSegment();
         this.playing = true;
         Function0<Unit> callback = this.onCompleted;
         if (callback != null) {
            callback.invoke();
         }

         Function1<? super String, Unit> listener = this.onEvent;
         if (listener != null) {
            listener.invoke("play");
         }

      }
   }

   /**
    * Leaves playing and any posted tick untouched, so a running countdown continues from the full
    * hour.
    */
   public final void reset() {
      this.remainingSeconds = 3600;
      this.pauseStream();
      this.currentIndex = null;
      Function0<Unit> callback = this.onCompleted;
      if (callback != null) {
         callback.invoke();
      }

      Function1<? super String, Unit> listener = this.onEvent;
      if (listener != null) {
         listener.invoke("reset");
      }

   }

   public final void seek(int elapsed) {
      int segment = this.segmentSeconds;
      int count = this.soundIds.size();
      int gap = this.gapSeconds;
      // Rounds the position within a segment down to a multiple of fadeSteps. Example: elapsed 653
      // gives 653 % 600 = 53, 53 % 180 = 53 and 53 % 5 = 3, so remaining is 3600 − 653 + 3 = 2950,
      // an elapsed of 650.
      this.remainingSeconds = 3600 - elapsed + (elapsed % (segment * count + gap) % this.segmentSeconds % this.fadeSteps);
      // The stream stops and currentIndex is cleared, so the next updateSegment starts the sound
      // fresh.
      this.pauseStream();
      this.currentIndex = null;
   }

   public final void setOnCompleted(@Nullable Function0<Unit> callback) {
      this.onCompleted = callback;
   }

   public final void setOnEvent(@Nullable Function1<? super String, Unit> listener) {
      this.onEvent = listener;
   }

   @Override
   @NotNull
   public CoroutineContext getCoroutineContext() {
      return this.coroutineScope.getCoroutineContext();
   }

   /**
    * The generic cast lets a checked Throwable be thrown without a throws clause; the
    * RuntimeException return type lets the caller write throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * No members; it only fills the static Companion field.
    */
   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
