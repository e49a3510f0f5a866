/**
 * Runs the game loop on its own thread. The constructor builds the per-state helpers into the
 * shared GameScreen. Each pass of run waits out any pause, advances the tick counter, updates
 * sound, dispatches on currentState, repaints the canvas and then sleeps in throttle. State 0
 * loads resources and moves to 700, state 200 moves to 300 once startLevel returns 1, and leaving
 * 700 drops the state updater.
 */
public final class GameThread extends Thread
{
  GameCanvas canvas = null;
  GameScreen state = null;
  KeyState input = null;
  int baseFps = 15;
  int targetFps = this.baseFps;
  int sleepMs = 100;
  boolean running = true;

  public GameThread(GameCanvas canvas, GameScreen state, KeyState input)
  {
    this.canvas = canvas;
    this.state = state;
    this.input = input;
    // updater and eventRunner hold the same object, as do sound and soundPlayer, so calls through
    // either field reach one instance.
    this.state.eventRunner = new EventRunner(this, this.state, this.input);
    this.state.updater = this.state.eventRunner;
    this.state.stateUpdater = new StateUpdater(this, this.state, this.input);
    this.state.resourceHandler = new ResourceHandler(this, this.state, this.input);
    this.state.controller = new GameScreenController(this, this.state, this.input);
    this.state.soundPlayer = new SoundPlayer(this.state);
    this.state.sound = this.state.soundPlayer;
  }

  public final void run()
  {
    try
    {
      while (this.running)
      {
        // A pending pause ends only when input reports key code 13 held. A plain pause lasts until
        // paused is cleared. Either way the loop polls every millisecond.
        while ((this.state.paused) || (this.state.pauseRequested))
        {
          if ((this.state.pauseRequested) && (this.input.isHeld((byte)13)))
          {
            this.state.pauseRequested = false;
            this.input.clearAll();
          }
          pause(1L);
        }

        // Wrapping to 0 at Integer.MAX_VALUE keeps tickCount non-negative, so the modulo test in
        // throttle never sees a negative count.
        if (this.state.tickCount < 2147483647) this.state.tickCount += 1; else this.state.tickCount = 0;
        // prevState keeps the state from before this pass, so the check after the switch can spot
        // a change the switch made.
        this.state.prevState = this.state.currentState;
        this.state.sound.update();
        switch (this.state.currentState)
        {
        case 100:
          this.state.resourceHandler.handle();
          this.input.clearHeld();
          break;
        case 300:
          if (this.state.screenState != 413) this.state.controller.update();
          break;
        case 0:
          ResourceLoader loader = new ResourceLoader(this.state);
          this.state.resetState();
          loader.loadConfig();
          loader.loadPicHeaders();
          loader.loadPicImage(this.state.introPic);
          loader.loadPicImage(this.state.iconPic);
          this.state.needsRedraw = true;
          this.state.currentState = 700;
          this.state.startTime = System.currentTimeMillis();
          break;
        case 200:
          if (this.state.controller.startLevel() == 1) this.state.currentState = 300;
          break;
        case 500:
          if (this.state.loadingScreen != null) this.state.loadingScreen.update();
          break;
        case 600:
          if (this.state.overlayScreen != null) this.state.overlayScreen.update();
          break;
        case 700:
          this.state.stateUpdater.update();
          this.input.clearHeld();
        }

        // release the updater once the state 700 has been left
        if (this.state.prevState != this.state.currentState)
        switch (this.state.prevState)
        {
        case 700:
          this.state.stateUpdater = null;
        }

        this.input.clearHeld();
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        throttle();
        this.state.setLabel(new StringBuffer().append("fps:").append(this.state.fps).toString(), 0);
      }
    }
    catch (OutOfMemoryError e)
    {
    }
  }

  // Adapts the per-frame sleep so the measured fps moves towards targetFps while in states 300 and 400
  public final void throttle()
  {
    this.targetFps = this.baseFps;
    if ((this.state.currentState == 300) || (this.state.currentState == 400))
    {
      // Adjusting only when tickCount is a multiple of fps spaces the changes about one measured
      // second apart.
      if ((this.state.fps > 0) && (this.state.tickCount % this.state.fps == 0))
      {
        // A positive delta means frames run slow, so the sleep shrinks. For example, sleepMs 100
        // with fps 4 gives delta 11 and a new sleep of 25. A negative delta below -1 lengthens the
        // sleep, and a delta of 0 or -1 leaves it unchanged.
        int delta = this.targetFps - this.state.fps;
        if (delta > 0)
          if (delta > 8) this.sleepMs = Math.max(1, this.sleepMs >> 2);
          else if (delta > 4) this.sleepMs = Math.max(1, this.sleepMs >> 1);
          else if (delta > 1) this.sleepMs = Math.max(1, this.sleepMs - (this.sleepMs >> 2)); else this.sleepMs = Math.max(1, this.sleepMs - delta);
        else if (delta < -1) if (delta < -8) this.sleepMs = (Math.max(delta, this.sleepMs) << 1); else if (delta < -5) this.sleepMs += Math.max(1, this.sleepMs >> 1); else if (delta < -2) this.sleepMs += Math.max(1, this.sleepMs >> 2); else this.sleepMs += 1;
      }
    }
    else if (this.state.currentState == 700) this.sleepMs = 100; else if (!this.canvas.started) this.sleepMs = 1;
    try
    {
      sleep(this.sleepMs);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void pause(long ms)
  {
    try
    {
      sleep(ms);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
