/*
 * Runs a game's frame loop on its own thread as a state machine held in the shared static vars
 * array. vars[1] picks the phase: level setup, staged loading, round start, play, pause, resume or
 * teardown; during play vars[16] picks the sub-phase. Each pass latches key state from GameScreen,
 * calls GameEngine.tick, advances the phase and asks the screen to repaint, and paint() then draws
 * a loading bar or the scene for the same phase. Play advances in fixed 20 ms steps through
 * updateGame, whose three modes (vars[5]) turn TextScroller hit/miss results into a score
 * (vars[23]) and a counter (vars[22]) that runs down from 8192 until a ranking text id lands in
 * vars[27]. reset() releases what loadStep built, and handleKey adjusts actors and mode when the
 * engine reports events.
 */
import java.util.Random;

public class GameLoop implements Runnable {
  private static GameMIDlet midlet;
  private static GameScreen screen;
  private static GameEngine navigator;
  /**
   * Set true while a pass is loading or simulating and false once it is idle; paint() also clears
   * it after every draw.
   */
  public static boolean busy;
  /**
   * Shared state slots, written both here and by handleKey. Slot 0 ends the loop when nonzero, 1
   * is the phase, 5 the mode, 7 the load stage, 16 the play sub-phase, 18..20 the current message,
   * 22 the counter and 23 the score.
   */
  public static int[] vars;
  /**
   * Text slots that are filled for the loading screen, for error messages and for the five result
   * lines of each mode.
   */
  public static String[] itemText;
  /**
   * Non-null while the loop thread exists; start() checks it so only one thread is created.
   */
  private static Thread thread;
  /**
   * One packed long per image entry. The low byte is the image id given to
   * markImagePending/unloadImage; drawScene reads bits 8..15 as a tile width and, for entry 1,
   * bits 16..23 as a height.
   */
  private static long[] tileData;
  /**
   * Sprite groups of packed parts read by drawSpriteGroup; setSpriteFrame rewrites the low byte of
   * one value in a run of groups.
   */
  private static IntArrayHolder[] sprites;
  /**
   * Filled in load stage 3 with vars[15] entries read from index vars[14] of the loaded chunk.
   */
  public static IntArrayHolder[] sequences;
  /**
   * Seven point lists that mode 1 draws as a polyline between the lane and the player.
   */
  public static IntArrayHolder[] lineShapes;
  /**
   * Present in every mode. The other three animators exist only in one mode each: lane in mode 1,
   * partnerLane in mode 2 and trackLane in mode 3.
   */
  static Animator player;
  private static Animator lane;
  private static Animator trackLane;
  private static Animator partnerLane;
  /**
   * Indexed by player.frameCode in mode 1 to place the end of the drawn line and to pick its
   * shape.
   */
  private static int[] lineEnds;
  /**
   * Held only from load stage 0 to stage 3, then dropped so its data can be collected.
   */
  private static ServerClient loader;
  /**
   * Simulated milliseconds consumed in 20 ms steps. It trails the wall time since startTime by
   * less than one step.
   */
  private static long elapsedTime;
  public static boolean pauseRequested;
  /**
   * Run time in milliseconds shown as the clock. It stops updating once scrolling turns false at
   * the end of a run.
   */
  private static int distance;
  public static boolean scrolling;
  /**
   * Consecutive hits; the third one adds 100 to the bonus in vars[28] and starts the count again.
   */
  private static int streak;
  private static TextScroller sideLayer;
  private static TextScroller lowerLayer;
  private static TextScroller mainLayer;
  private static Random random;
  /**
   * Camera x in pixels. Screen x of anything is its world pixel x minus scrollX.
   */
  static int scrollX;
  static int lastScrollX;
  /**
   * Player x in pixels: startPos carries 8 fraction bits, so 256 units of startPos make one pixel.
   */
  static int posX;
  /**
   * Mode 1 count of scroller results since the player last returned to state 0 or launched.
   */
  static int hits;
  /**
   * Mode 1 player startPos at launch, used to work out the fraction of the flight already covered.
   */
  static int baseX;
  /**
   * Mode 1 score at launch plus later hit/miss changes; the score drains away from this value
   * during the flight.
   */
  static int scoreAccum;
  static boolean partnerActive;
  /**
   * Mode 2 result of the last scroller event: 1 hit, 2 miss, -1 after a failed attempt.
   */
  static int lastResult;

  /**
   * vars and itemText are static, so building a new instance drops any state left by the previous
   * one.
   */
  public GameLoop() {
    thread = null;
    vars = new int[37];
    itemText = new String[10];
    // Seeded from the clock so each session draws a different random sequence.
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Must run before start(), because run() reads screen and vars from the first pass on.
   */
  public void init(GameMIDlet gameMidlet, GameScreen gameScreen, GameEngine engine) {
    midlet = gameMidlet;
    screen = gameScreen;
    navigator = engine;
    busy = false;

    for(int index = 0; index < vars.length; ++index) {
      vars[index] = 0;
    }

    ServerClient.loadState(2, 3);
  }

  /**
   * Synchronized so that two callers cannot both see a null thread and start two loops.
   */
  public synchronized void start() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }

  }

  /**
   * One pass per frame until vars[0] becomes nonzero. Timing uses startTime, set when a round
   * starts and shifted on resume, so that now - startTime is the run time that play consumes.
   */
  public void run() {
    pauseRequested = false;
    long startTime = 0L;
    long pauseTime = 0L;
    long now = 0L;

    while(vars[0] == 0) {
      long previous = now;
      now = System.currentTimeMillis();
      // On the first pass previous is 0 and frameDelta is huge, but it is only used to count down
      // vars[19] while that is positive.
      long frameDelta = now - previous;
      int selection;
      // A pause request is acted on only during play (phase 4), which moves to phase 5 and records
      // pauseTime; in any other phase it is simply dropped.
      if (pauseRequested) {
        if (vars[1] == 4) {
          pauseTime = now;
          vars[1] = 5;
          vars[18] = 0;
          GameEngine.advance(24);
        }

        pauseRequested = false;
      }

      // lastPressedKeys keeps the most recent nonzero press that differs from the held set.
      // pendingKeys gathers held keys until they are released, and the per-frame press and release
      // sets are cleared once they have been copied.
      if (screen.heldKeys != screen.pressedKeys && screen.pressedKeys != 0) {
        screen.lastPressedKeys = screen.pressedKeys;
      }

      screen.heldKeys = screen.pressedKeys;
      screen.pendingKeys |= screen.heldKeys;
      screen.pressedKeys = 0;
      screen.lockedFlags = screen.releasedKeys;
      screen.pendingKeys &= ~screen.lockedFlags;
      screen.releasedKeys = 0;
      GameEngine.tick((int)(now - startTime));
      switch (vars[1]) {
        case 1:
          // setupLevel only fills load parameters; actual loading happens one stage per pass in
          // phase 2.
          setupLevel(vars[5]);
          vars[1] = 2;
          break;
        case 2:
          try {
            // A failure at any stage tears the partial load down through reset, which also returns
            // the phase to 0, and then shows the exception text or a fallback string.
            loadStep();
            break;
          } catch (Exception ex) {
            reset();
            busy = false;
            itemText[0] = ex.getMessage();
            if (itemText[0] == null) {
              itemText[0] = ServerClient.strings[84];
            }

            GameEngine.advance(30);
            break;
          }
        // Round start: clears score, bonus, rounds and clock. vars[24] and vars[25] are the HUD
        // maxima for the counter and the score: the counter always starts at 8192, and the score
        // maximum is 400 in mode 3 and 100 otherwise.
        case 3:
        case 7:
          vars[1] = 4;
          vars[16] = 1;
          vars[19] = 0;
          vars[18] = 0;
          vars[28] = 0;
          scrollX = 0;
          vars[29] = 0;
          vars[30] = 0;
          startTime = now;
          elapsedTime = 0L;
          distance = 0;
          scrolling = true;
          streak = 0;
          selection = vars[5];
          if (selection != 1) {
            if (selection != 2) {
              if (selection == 3) {
                player.reset();
                trackLane.reset();
                mainLayer.reset();
                sideLayer.reset();
                lowerLayer.reset();
                player.holdPos = 3;
                vars[23] = 0;
                vars[22] = 8192;
                vars[25] = 400;
                vars[24] = 8192;
              }
            } else {
              player.reset();
              partnerLane.reset();
              mainLayer.reset();
              vars[23] = 0;
              vars[22] = 8192;
              vars[25] = 100;
              vars[24] = 8192;
              lastResult = 0;
              partnerActive = true;
            }
          } else {
            // Mode 1 intro: 2000 ms of countdown, then the camera creeps 2 px per step from -240
            // to 0. That is 100 steps plus 120 steps, 4.4 s in all, before the start message.
            vars[21] = 2000;
            scrollX = -240;
            player.reset();
            lane.reset();
            mainLayer.reset();
            vars[23] = 0;
            vars[22] = 8192;
            vars[25] = 100;
            vars[24] = 8192;
          }

          // Aligning both with the player keeps the first camera delta in updateGame at zero
          // instead of a jump.
          lastScrollX = posX = player.startPos >> 8;
          System.gc();
          break;
        case 4:
          busy = true;
          // vars[19] holds the milliseconds left for message vars[18]. On expiry 22 chains to 23,
          // and 23 chains to 24 and starts play (vars[16] = 4) with a fresh clock. Ranking ids 25,
          // 26 and 41..52 leave for the result screen of the mode; any other id is just cleared.
          if (vars[19] > 0) {
            vars[19] = (int)(vars[19] - frameDelta);
            if (vars[19] <= 0) {
              switch (vars[18]) {
                case 22:
                  showMessage(23, 1000, 80);
                  break;
                case 23:
                  showMessage(24, 1000, 80);
                  vars[16] = 4;
                  startTime = now;
                  elapsedTime = 0L;
                  break;
                case 25:
                case 26:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                  vars[16] = 0;
                  selection = 15;
                  switch (vars[5]) {
                    case 2:
                      selection = 16;
                      break;
                    case 3:
                      selection = 17;
                  }

                  GameEngine.advance(selection);
                  break;
                default:
                  vars[18] = 0;
              }
            }
          }

          long runTime = now - startTime;
          // Sub-phases: 0 idle, 1 intro, 2 and 3 countdown messages, 4 and 7 play, 5 and 6 pick a
          // ranking, 8 idle, 9 reset, 10 wait for a key.
          switch (vars[16]) {
            case 0:
              busy = false;
              break;
            case 1:
              // Fixed-step catch-up: with elapsedTime 40 and runTime 65 it runs the steps ending
              // at 60 and 80 and then stops, so the simulation rate does not depend on the frame
              // rate.
              while(elapsedTime < runTime) {
                elapsedTime += 20L;
                switch (vars[5]) {
                  case 1:
                    if (vars[21] > 0) {
                      // The countdown drains by the 20 ms step, so it lasts its time at any frame
                      // rate.
                      vars[21] -= 20;
                    } else if ((scrollX += 2) >= 0) {
                      vars[16] = 10;
                      showMessage(37, 0, 80);
                    }
                    break;
                  // Modes 2 and 3 have no intro and go to the key wait at once.
                  case 2:
                    vars[16] = 10;
                    showMessage(37, 0, 80);
                    break;
                  case 3:
                    vars[16] = 10;
                    showMessage(37, 0, 80);
                }
              }
              break;
            case 2:
              showMessage(22, 1000, 80);
              vars[16] = 3;
              break;
            case 3:
            default:
              break;
            case 4:
            case 7:
              if (scrolling) {
                // Only while scrolling, so the shown run time freezes when a run ends even though
                // the steps go on.
                distance = (int)runTime;
              }

              while(elapsedTime < runTime) {
                elapsedTime += 20L;

                try {
                  // An exception in one step is discarded and the next step still runs.
                  updateGame();
                } catch (Exception ex) {
                }
              }

              // Either of these two held keys requests a pause, which the next pass applies.
              if (screen.isKeyHeld(131072) || screen.isKeyHeld(32768)) {
                pauseRequested = true;
                busy = false;
              }
              break;
            case 5:
              // Half the time the ranking id moves 6 higher, and it is then held to 41..52: 46
              // becomes 52, and 41 becomes 47. The message shows for 3 s, and sub-phase 7 keeps
              // play running until its timer expiry goes to the result screen.
              if ((nextRandom(1000) & 1) == 1) {
                vars[27] += 6;
              }

              if (vars[27] < 41) {
                vars[27] = 41;
              }

              if (vars[27] > 52) {
                vars[27] = 52;
              }

              showMessage(vars[27], 3000, 80);
              vars[16] = 7;
              break;
            case 6:
              // Same as sub-phase 5, except that no 6 is added when vars[27] is 26.
              if (vars[27] != 26 && (nextRandom(1000) & 1) == 1) {
                vars[27] += 6;
              }

              if (vars[27] < 41) {
                vars[27] = 41;
              }

              if (vars[27] > 52) {
                vars[27] = 52;
              }

              showMessage(vars[27], 3000, 80);
              vars[16] = 7;
              break;
            case 8:
              vars[16] = 0;
              break;
            case 9:
              reset();
              break;
            case 10:
              // Clearing lastPressedKeys stops the confirming press from counting as input once
              // play begins.
              if (screen.isKeyHeld(262144) || screen.isKeyHeld(1024)) {
                switch (vars[5]) {
                  case 1:
                    player.setSequence(1, false);
                }

                vars[16] = 2;
                screen.lastPressedKeys = 0;
              }
              break;
          }
          break;
        case 5:
          // While paused the loop is only as busy as the engine's own work.
          busy = navigator.busy;
          break;
        case 6:
          // Shifts the clock by the pause length; paused at 10000 and resumed at 13000 moves
          // startTime up by 3000, so the catch-up loop does not replay the pause.
          startTime += now - pauseTime;
          vars[1] = 4;
          break;
        case 8:
          reset();
          // Teardown goes to one of two engine targets depending on vars[6], and it arms sub-phase
          // 9 in the first case.
          if (vars[6] == 3) {
            vars[16] = 9;
            GameEngine.advance(28);
          } else {
            vars[16] = 0;
            GameEngine.advance(7);
          }

          busy = false;
      }

      // Repaint, a 1 ms sleep and a yield on each pass give other threads time between frames.
      screen.repaintNow();

      try {
        Thread.sleep(1L);
      } catch (Exception ex) {
      }

      Thread.yield();
    }

    // Reached only once vars[0] is nonzero; references are dropped and the midlet is asked to
    // quit.
    thread = null;
    screen = null;
    navigator = null;
    loader = null;
    midlet.quit();
    midlet = null;
  }

  /**
   * Sets the message id, its lifetime in ms and its font style, then wraps the string to the 176
   * px width. drawScene later reads the wrapped lines from GameEngine.lineRanges. A duration of 0
   * is never counted down, so such a text stays until vars[18] changes.
   */
  public static void showMessage(int textId, int duration, int fontStyle) {
    vars[18] = textId;
    vars[19] = duration;
    vars[20] = fontStyle;
    screen.setFontStyle(fontStyle);
    GameEngine.layoutText(ServerClient.strings[vars[18]], 176);
  }

  /**
   * Per-mode load parameters: chunk id (9), first and count of tile entries (10, 11), sprites (12,
   * 13), sequences (14, 15), camera lead in pixels (26) and progress total (8). Any other level
   * leaves the earlier values in place.
   */
  static void setupLevel(int level) {
    switch (level) {
      case 1:
        vars[9] = 1;
        vars[10] = 8;
        vars[11] = 52;
        vars[12] = 60;
        vars[13] = 27;
        vars[14] = 87;
        vars[15] = 7;
        vars[26] = 108;
        vars[8] = 21;
        break;
      case 2:
        vars[9] = 3;
        vars[10] = 0;
        vars[11] = 53;
        vars[12] = 53;
        vars[13] = 72;
        vars[14] = 125;
        vars[15] = 16;
        vars[26] = 88;
        vars[8] = 21;
        break;
      case 3:
        vars[9] = 2;
        vars[10] = 0;
        vars[11] = 60;
        vars[12] = 60;
        vars[13] = 58;
        vars[14] = 118;
        vars[15] = 8;
        vars[26] = 68;
        vars[8] = 20;
        break;
      default:
        break;
    }

  }

  /**
   * Does one stage per call so the progress bar is repainted between stages, and advances vars[7]
   * when the stage is done. Progress drawn is vars[7] plus loaded images over vars[8], for example
   * 4 + 17 of 21 in mode 1.
   */
  static void loadStep() throws Exception {
    busy = true;
    switch (vars[7]) {
      case 0:
        loader = ServerClient.loadChunk(ServerClient.strings[7], vars[9]);
        vars[7] = 1;
        break;
      case 1:
        tileData = new long[vars[11]];

        for(int index = 0; index < tileData.length; ++index) {
          // Tile entries are read from index vars[10] of the chunk on; mode 1 reads entries 8..59
          // and its sprites start at 60.
          tileData[index] = loader.getLong(vars[10] + index);
          int imageId = (int)(tileData[index] & 255L);
          // Only ids 0..36 are queued for loading; reset unloads the same range.
          if (imageId >= 0 && imageId < 37) {
            screen.markImagePending(imageId);
          }
        }

        vars[7] = 2;
        break;
      case 2:
        sprites = new IntArrayHolder[vars[13]];

        for(int index = 0; index < sprites.length; ++index) {
          sprites[index] = new IntArrayHolder(loader.getInts(vars[12] + index));
        }

        vars[7] = 3;
        break;
      case 3:
        sequences = new IntArrayHolder[vars[15]];

        for(int index = 0; index < sequences.length; ++index) {
          sequences[index] = new IntArrayHolder(loader.getInts(vars[14] + index));
        }

        switch (vars[5]) {
          case 1:
            // In mode 1 chunk entry 0 holds lineEnds and entries 1..7 hold the seven line shapes.
            lineEnds = loader.getInts(0);
            player = new Animator(20480, 70, 0, 6, 0);
            lane = new Animator(10240, 50, 6, 1, 0);
            mainLayer = new TextScroller(10, 10, 209, 165, 209, 14, 13, 18, 20, 27);
            lineShapes = new IntArrayHolder[7];

            for(int index = 0; index < lineShapes.length; ++index) {
              lineShapes[index] = new IntArrayHolder(loader.getInts(1 + index));
            }
            break;
          case 2:
            mainLayer = new TextScroller(10, 10, 209, 165, 209, 14, 13, 18, 20, 28);
            player = new Animator(16128, 62, 0, 10, 0);
            partnerLane = new Animator(20480, 32, 10, 6, 0);
            break;
          case 3:
            mainLayer = new TextScroller(10, 10, 209, 165, 209, 14, 13, 18, 20, 31);
            sideLayer = new TextScroller(10, 10, 40, 10, 209, 11, 14, 19, 21, 29);
            lowerLayer = new TextScroller(10, 165, 209, 165, 40, 13, 12, 19, 21, 30);
            player = new Animator(7680, 92, 1, 7, 0);
            trackLane = new Animator(7680, 26, 0, 1, 0);
        }

        loader = null;
        System.gc();
        vars[7] = 4;
        break;
      case 4:
        // Called once per pass so images load one at a time; -1 means none are left.
        if (screen.loadNextImage() == -1) {
          vars[7] = 6;
        }
        break;
      case 5:
        if (loader.noData() == -1) {
          loader = null;
          System.gc();
          vars[7] = 6;
        }
        break;
      case 6:
        // Loading is complete, so the round-start phase runs on the next pass.
        vars[1] = 3;
        busy = false;
    }

  }

  /**
   * Returns phase and load stage to 0 so the next setup starts loading from stage 0, unloads
   * marked images and drops every per-level object.
   */
  static void reset() {
    vars[1] = 0;
    vars[7] = 0;

    // tileData is still null when loading failed before its stage.
    for(int index = 0; tileData != null && index < tileData.length; ++index) {
      int imageId = (int)(tileData[index] & 255L);
      if (imageId >= 0 && imageId < 37) {
        screen.unloadImage(imageId);
      }
    }

    ServerClient.init();
    player = null;
    trackLane = null;
    lane = null;
    partnerLane = null;
    sideLayer = null;
    lowerLayer = null;
    mainLayer = null;
    tileData = null;
    sprites = null;
    sequences = null;
    lineEnds = null;
    lineShapes = null;
    System.gc();
  }

  /**
   * One 20 ms simulation step for the current mode, followed by the shared camera follow.
   */
  static void updateGame() throws Exception {
    switch (vars[5]) {
      case 1: {
        // Speed rises as the counter drains: 8192 gives 270, 4096 gives 330, and anything lower
        // stays capped at 330.
        int speed = 270 + 120 * (8192 - vars[22]) / 8192;
        if (speed > 330) {
          speed = 330;
        }

        // Glyphs to queue in one batch: 41 at speed 270, 45 at speed 330.
        int glyphCount = 26 + speed * 26 * 3 / 330 / 4;
        // The scroller is told to stop taking input while the player is in its end states 4 and 5.
        int result = mainLayer.update(speed, player.state != 4 && player.state != 5);
        switch (result) {
          // A hit adds 10 to the score and the streak; a miss takes 12 from the score and 60 from
          // the counter, as much as 30 steps of normal drain.
          case 1:
            vars[23] += 10;
            scoreAccum += 10;
            ++hits;
            ++streak;
            if (streak >= 3) {
              vars[28] += 100;
              showMessage(38, 1000, 72);
              streak = 0;
            }
            break;
          case 2:
            vars[23] -= 12;
            scoreAccum -= 12;
            vars[22] -= 60;
            ++hits;
            streak = 0;
        }

        // Mode 1 player states: 0 queue glyphs, 1 wait for three results, 3 flight, 4 and 5 end
        // animations, 6 failed attempt.
        switch (player.state) {
          case 0:
            mainLayer.appendGlyphs(3, glyphCount, glyphCount);
            hits = 0;
            player.state = 1;
            break;
          case 1:
            // After three results a positive score launches the player, and a score of 0 plays the
            // failure sequence instead.
            if (hits >= 3) {
              if (vars[23] > 0) {
                player.state = 3;
                player.setSequence(2, false);
                player.acceleration = 3;
                player.velocity = 128;
                player.moved = false;
                baseX = player.startPos;
                // The target velocity and the landing point grow with score: a score of 50 gives a
                // cap of 288 and a landing point 33792 units (132 px) ahead.
                player.tickCounter = 192 + 192 * vars[23] / 100;
                player.currentPos = player.startPos + 16384 + 34816 * vars[23] / 100;
                scoreAccum = vars[23];
              } else {
                player.state = 6;
                player.setSequence(5, true);
              }

              hits = 0;
            }
            break;
          case 3:
            // The score drains linearly by up to 24 over the flight: a score of 50 at launch reads
            // 38 halfway to the landing point.
            vars[23] = scoreAccum - (player.startPos - baseX) * 24 / (player.currentPos - baseX);
            if (vars[23] < 0) {
              vars[23] = 0;
            }

            // Starts to slow down once the target velocity has been reached on the way up, or at
            // once if the score has run out.
            if (player.velocity >= player.tickCounter && player.acceleration >= 0 && !player.moved || vars[23] == 0) {
              player.acceleration = -4;
            }
            break;
          case 4:
            // The end animation waits until the player has stopped and play is in sub-phase 4;
            // setSequence returning true triggers the effect, and one wrap of the animation moves
            // on to ranking.
            if (player.velocity == 0 && vars[16] == 4) {
              if (player.setSequence(3, false)) {
                ServerClient.playEffects(1, 0);
              }

              player.step(0, 0, false);
              if (player.wrapped) {
                vars[16] = 5;
              }
            }
            break;
          case 5:
            if (player.velocity == 0 && vars[16] == 4) {
              if (player.setSequence(4, false)) {
                ServerClient.playEffects(3, 0);
              }

              player.step(0, 0, false);
              if (player.wrapped) {
                vars[16] = 6;
              }
            }
            break;
          case 6:
            player.step(0, 0, false);
            if (player.wrapped) {
              player.state = 1;
            }
        }

        // Score is held to 0..100 to match the HUD maximum set at round start.
        if (vars[23] > 100) {
          vars[23] = 100;
        }

        if (vars[23] < 0) {
          vars[23] = 0;
        }

        // Velocity stops at tickCounter; below 192 while slowing, acceleration is zeroed and moved
        // marks that the flight has ended.
        if (player.velocity >= player.tickCounter && player.acceleration > 0) {
          player.acceleration = 0;
          player.velocity = player.tickCounter;
        }

        if (player.velocity <= 192 && player.acceleration < 0) {
          player.acceleration = 0;
          player.moved = true;
        }

        // Once the animation wraps after a flight, the player stops and returns to state 1 for the
        // next three results.
        if (player.wrapped && player.moved) {
          player.velocity = 0;
          player.acceleration = 0;
          player.moved = false;
          player.state = 1;
        }

        player.velocity += player.acceleration;
        if (player.velocity > 0) {
          player.startPos += player.velocity;
          lane.startPos += player.velocity;
          // The lane is stepped only in the steps where player.step returns false.
          if (!player.step(player.startPos - player.speedStart >> 8, 0, true)) {
            lane.step(lane.startPos - lane.speedStart >> 8, 0, true);
          }
          // Distance units: each pixel past speedStart counts 40, so 256 startPos units add 40.
          vars[29] = (player.startPos - player.speedStart) * 40 >> 8;
        }

        int frameOffset = 0;
        if (vars[23] < 50) {
          // Below a score of 50 the frame shifts by 3 minus score*6/100: 0 gives 3, 25 gives 2, 49
          // gives 1.
          frameOffset = 3 - vars[23] * 6 / 100;
        }

        setSpriteFrame(2, 12, 0, 43 + frameOffset);
        if (player.state != 4 && player.state != 5) {
          // The counter drains 2 per step, 4096 steps or about 82 s without misses.
          vars[22] -= 2;
          if (vars[22] <= 0) {
            vars[22] = 0;
            // Later thresholds overwrite earlier ones: 80000 units ends as 44 in state 4, while
            // 40000 ends as 42 in state 5.
            vars[27] = 46;
            player.state = 4;
            if (vars[29] <= 105000) {
              vars[27] = 45;
            }

            if (vars[29] <= 90000) {
              vars[27] = 44;
            }

            if (vars[29] <= 70000) {
              vars[27] = 43;
            }

            if (vars[29] <= 45000) {
              vars[27] = 42;
              player.state = 5;
            }

            if (vars[29] <= 35000) {
              vars[27] = 41;
              player.state = 5;
            }

            // Mode 1 final score: three eighths of the distance plus the bonus, so 80000 units
            // give 30000 plus the bonus.
            vars[33] = (vars[29] * 3 >> 3) + vars[28];
            scrolling = false;
            itemText[0] = GameScreen.formatTimeHms(distance);
            itemText[1] = GameScreen.formatTimeMs(vars[29]);
            itemText[2] = Integer.toString(vars[28]);
            itemText[3] = Integer.toString(100 * TextScroller.totalHits / TextScroller.totalEvents) + '%';
            itemText[4] = Integer.toString(vars[33]);
            // A fast player slows down gradually, and a slow one stops at once.
            if (player.velocity > 128) {
              player.acceleration = -4;
            } else {
              player.velocity = 0;
              player.acceleration = 0;
            }
          }
        }

        break;
      }
      case 2: {
        // Same speed curve as mode 1; the glyph batch is 34 at speed 270 and 36 at 330.
        int speed = 270 + 120 * (8192 - vars[22]) / 8192;
        if (speed > 330) {
          speed = 330;
        }

        int glyphCount = 22 + speed * 22 * 2 / 330 / 3;
        int result = mainLayer.update(speed, true);
        // Results no longer count once the player has reached the end states 12 and 13.
        if (player.state != 12 && player.state != 13) {
          switch (result) {
            case 1:
              vars[23] += 10;
              if (vars[23] > 100) {
                vars[23] = 100;
              }

              lastResult = 1;
              ++streak;
              if (streak >= 3) {
                vars[28] += 100;
                showMessage(38, 1000, 72);
                streak = 0;
              }
              break;
            case 2:
              // A miss costs 12 score and 8 counter; the score never goes below 0.
              vars[23] += -12;
              vars[22] -= 8;
              if (vars[23] < 0) {
                vars[23] = 0;
              }

              lastResult = 2;
              streak = 0;
          }
        }

        // Mode 2 player states: 0 queue, 1 wait, 3 decide, 4 and 7 run, 5 failed attempt, 8 to 11
        // meet the partner and finish a round, 12 and 13 end.
        switch (player.state) {
          case 0:
            player.setSequence(0, false);
            if (partnerActive) {
              setSpriteFrame(24, 1, 0, 19 + partnerLane.state);
              partnerLane.setSequence(11, false);
            }

            mainLayer.appendGlyphs(3, glyphCount, glyphCount);
            player.state = 1;
          // Case 0 falls through into this break on purpose after setting state to 1.
          case 2:
          default:
            break;
          case 1:
            // Waits until the last result was a hit or the score has reached 22.
            if (lastResult != 1 && vars[23] < 22) {
              break;
            }

            player.setSequence(1, false);
            player.state = 3;
            break;
          case 3:
            // Both animations have to wrap before deciding; a score of at least 22 starts the run,
            // anything lower fails back to state 0.
            if (player.wrapped && partnerLane.wrapped) {
              if (vars[23] >= 22) {
                player.setSequence(2, false);
                partnerLane.setSequence(12, false);
                player.state = 4;
                partnerActive = true;
              } else {
                player.setSequence(5, false);
                partnerLane.setSequence(15, true);
                player.state = 5;
              }
            }
            break;
          case 4:
            if (player.wrapped) {
              player.state = 7;
              player.setSequence(3, false);
              player.acceleration = 2;
              player.velocity = 100;
              player.currentPos = player.startPos + 28160;
            }
            break;
          case 5:
            if (player.wrapped) {
              player.state = 0;
              lastResult = -1;
              partnerActive = false;
              showMessage(40, 1000, 72);
            }
            break;
          case 7:
            // During the run velocity is held at 100 plus the score, and the score drops 4 each
            // time the animation wraps.
            if (player.acceleration == 0 || player.velocity > 100 + vars[23]) {
              player.acceleration = 0;
              player.velocity = 100 + vars[23];
            }

            if (player.wrapped) {
              vars[23] -= 4;
            }

            if (vars[23] < 0) {
              vars[23] = 0;
            }
            break;
          case 8:
            if (partnerLane.wrapped) {
              player.setSequence(5, false);
              player.state = 9;
            }
            break;
          case 9:
            if (player.wrapped) {
              player.setSequence(6, false);
              partnerLane.setSequence(14, false);
              player.state = 10;
            }
            break;
          case 10:
            if (player.wrapped) {
              player.state = 11;
            }
            break;
          case 11:
            // A round ends when the partner animation wraps: vars[30] counts rounds, and
            // partnerLane.state advances only while fewer than 5 rounds are done.
            if (partnerLane.wrapped) {
              player.state = 0;
              ++vars[30];
              if (vars[30] < 5) {
                ++partnerLane.state;
              }
            }
            break;
          case 12:
            if (player.wrapped && vars[16] == 4) {
              vars[16] = 5;
            }
            break;
          case 13:
            if (player.wrapped && vars[16] == 4) {
              vars[16] = 6;
            }
        }

        player.velocity += player.acceleration;
        player.startPos += player.velocity;
        // Once the partner is 22 px left of the camera it moves 220 px (56320 units) ahead, and
        // moved allows the next meeting.
        if ((partnerLane.startPos >> 8) + 22 < scrollX) {
          partnerLane.startPos += 56320;
          player.moved = true;
        }

        // Meeting: the partner is ahead and no more than 17 px (4352 units) in front, so the
        // player is snapped 17 px behind it and state 8 begins.
        if (partnerLane.startPos > player.startPos && partnerLane.startPos - 4352 <= player.startPos && player.moved) {
          player.acceleration = 0;
          player.velocity = 0;
          player.moved = false;
          player.startPos = partnerLane.startPos - 4352;
          player.setSequence(4, false);
          partnerLane.setSequence(13, false);
          player.state = 8;
        }

        // The counter drains 1 per step, or 2 while the score is 0.
        --vars[22];
        if (vars[23] <= 0) {
          --vars[22];
        }

        vars[29] = (player.startPos - player.speedStart) * 40 >> 8;
        player.step(player.startPos - player.speedStart >> 8, 0, player.state == 7);
        partnerLane.step(0, 0, false);
        // The end is taken only in states 7 or 1, so a meeting sequence under way finishes first.
        if (vars[22] <= 0 && (player.state == 7 || player.state == 1)) {
          player.velocity = 0;
          player.acceleration = 0;
          vars[22] = 0;
          int previousState = player.state;
          // Rankings by completed rounds minus one: 13 or more give 46, 11..12 give 45, 9..10 give
          // 44, 7..8 give 43, 5..6 give 42 and fewer give 41, the last two being state 13. Ten
          // rounds give 9, which is 44.
          int rounds = vars[30] - 1;
          vars[27] = 46;
          player.state = 12;
          if (rounds < 13) {
            vars[27] = 45;
          }

          if (rounds < 11) {
            vars[27] = 44;
          }

          if (rounds < 9) {
            vars[27] = 43;
          }

          if (rounds < 7) {
            vars[27] = 42;
            player.state = 13;
          }

          if (rounds < 5) {
            vars[27] = 41;
            player.state = 13;
          }

          // The end sequence depends on whether the player was running (state 7) when the counter
          // ran out.
          if (player.state == 12) {
            ServerClient.playEffects(1, 0);
            if (previousState == 7) {
              player.setSequence(7, false);
            } else {
              player.setSequence(9, false);
            }
          } else {
            ServerClient.playEffects(3, 0);
            if (previousState == 7) {
              player.setSequence(8, false);
            }
          }

          // Each round is worth 3000 plus the bonus points.
          vars[34] = vars[30] * 3000 + vars[28];
          scrolling = false;
          itemText[0] = GameScreen.formatTimeHms(distance);
          itemText[1] = Integer.toString(vars[30]);
          itemText[2] = Integer.toString(vars[28]);
          itemText[3] = Integer.toString(100 * TextScroller.totalHits / TextScroller.totalEvents) + '%';
          itemText[4] = Integer.toString(vars[34]);
        }

        break;
      }
      case 3: {
        // Mode 3 starts slower, at 230 with a full counter, and also reaches the 330 cap at half
        // the counter.
        int speed = 230 + 200 * (8192 - vars[22]) / 8192;
        if (speed > 330) {
          speed = 330;
        }

        // All three layers update every step; the side and lower results are folded into
        // mainResult below.
        int sideResult = sideLayer.update(speed, false);
        int mainResult = mainLayer.update(speed, false);
        int lowerResult = lowerLayer.update(speed, false);
        switch (player.state) {
          // After the start animation wraps the run begins: score 200, velocity 128, and the first
          // glyph is queued.
          case 0:
            player.setSequence(2, false);
            if (player.wrapped) {
              player.state = 2;
              player.acceleration = 2;
              player.velocity = 128;
              vars[23] = 200;
              player.setSequence(3, false);
              playerPick();
            }
            break;
          case 2:
            player.velocity += player.acceleration;
            trackLane.velocity = player.velocity;
            // Caps the rise of velocity at 128 plus the current score, so a higher score allows a
            // faster speed.
            if (player.acceleration == 0 || player.velocity > 128 + vars[23]) {
              player.acceleration = 0;
              player.velocity = 128 + vars[23];
            }

            // A side hit moves holdPos down toward 3, and a side miss when holdPos is 3 or less
            // moves it lower; falling below 0 ends the run in state 5 with trackLane sliding at
            // 400. A side miss costs 8 counter here and 8 more through mainResult.
            switch (sideResult) {
              case 1:
                if (player.holdPos > 3) {
                  --player.holdPos;
                }

                mainResult = 1;
                break;
              case 2:
                if (player.holdPos <= 3) {
                  --player.holdPos;
                  if (player.holdPos < 0) {
                    player.holdPos = 0;
                    player.state = 5;
                    player.acceleration = 0;
                    player.velocity = 0;
                    trackLane.velocity = 400;
                    scrolling = false;
                  }
                }

                vars[22] -= 8;
                mainResult = 2;
            }

            // Mirror of the side layer toward 6 and state 6; a lower result overrides a side
            // result in the same step.
            switch (lowerResult) {
              case 1:
                if (player.holdPos < 3) {
                  ++player.holdPos;
                }

                mainResult = 1;
                break;
              case 2:
                if (player.holdPos >= 3) {
                  ++player.holdPos;
                  if (player.holdPos > 6) {
                    player.holdPos = 6;
                    player.state = 6;
                    player.acceleration = 0;
                    player.velocity = 0;
                    trackLane.velocity = -400;
                    scrolling = false;
                  }
                }

                vars[22] -= 8;
                mainResult = 2;
            }

            // A hit adds 40 score (capped at 400), a miss takes 50 and 8 counter, and either one
            // queues the next glyph.
            switch (mainResult) {
              case 1:
                vars[23] += 40;
                if (vars[23] > 400) {
                  vars[23] = 400;
                }

                playerPick();
                ++streak;
                if (streak >= 3) {
                  vars[28] += 100;
                  showMessage(38, 1000, 72);
                  streak = 0;
                }
                break;
              case 2:
                vars[23] -= 50;
                if (vars[23] < 0) {
                  vars[23] = 0;
                }

                vars[22] -= 8;
                playerPick();
                streak = 0;
            }

            if (player.wrapped) {
              vars[23] -= 4;
            }

            if (vars[23] < 0) {
              vars[23] = 0;
            }

            // The counter drains 2 per step, or 4 while the score is 0; at 0 the player starts to
            // slow down in state 3.
            vars[22] -= 2;
            if (vars[23] == 0) {
              vars[22] -= 2;
            }

            if (vars[22] <= 0) {
              vars[22] = 0;
              player.state = 3;
              player.acceleration = -4;
            }

            // The guard keeps the hit percentage from dividing by zero before any event; the mode
            // score is the distance over 8 plus the bonus.
            if (TextScroller.totalEvents > 0) {
              vars[35] = (vars[29] >> 3) + vars[28];
              itemText[0] = GameScreen.formatTimeHms(distance);
              itemText[1] = GameScreen.formatTimeMs(vars[29]);
              itemText[2] = Integer.toString(vars[28]);
              itemText[3] = Integer.toString(100 * TextScroller.totalHits / TextScroller.totalEvents) + '%';
              itemText[4] = Integer.toString(vars[35]);
            }
            break;
          case 3:
            // holdPos moves back one place toward 3 each step while slowing down.
            if (player.holdPos > 3) {
              --player.holdPos;
            }

            if (player.holdPos < 3) {
              ++player.holdPos;
            }

            if (player.velocity < 128) {
              player.acceleration = 0;
              player.velocity = 0;
              player.state = 4;
              // Below velocity 128 the distance picks the ranking: 180000 gives 43 in state 4, and
              // under 175000 the states turn to 7.
              vars[27] = 46;
              if (vars[29] < 290000) {
                vars[27] = 45;
              }

              if (vars[29] < 260000) {
                vars[27] = 44;
              }

              if (vars[29] < 200000) {
                vars[27] = 43;
              }

              if (vars[29] < 175000) {
                vars[27] = 42;
                player.state = 7;
              }

              if (vars[29] < 150000) {
                vars[27] = 41;
                player.state = 7;
              }

              if (player.state == 4) {
                ServerClient.playEffects(1, 0);
              } else {
                ServerClient.playEffects(3, 0);
              }

              scrolling = false;
            }

            player.velocity += player.acceleration;
            trackLane.velocity = player.velocity;
            break;
          // End states wait for play sub-phase 4. States 5 and 6 set vars[27] to 26, which makes
          // sub-phase 6 skip its random raise.
          case 4:
            if (vars[16] == 4) {
              player.setSequence(4, false);
              if (player.wrapped) {
                vars[16] = 5;
              }
            }

            break;
          case 5:
            if (vars[16] == 4) {
              player.setSequence(5, false);
              if (player.wrapped) {
                ServerClient.playEffects(3, 0);
                vars[16] = 6;
                vars[27] = 26;
              }
            }

            break;
          case 6:
            if (vars[16] == 4) {
              player.setSequence(6, false);
              if (player.wrapped) {
                ServerClient.playEffects(3, 0);
                vars[16] = 6;
                vars[27] = 26;
              }
            }

            break;
          case 7:
            if (vars[16] == 4) {
              player.setSequence(7, false);
              if (player.wrapped) {
                vars[16] = 6;
              }
            }

            break;
        }

        // Sets frame 3 + holdPos (3..9) as value 1 of sprite groups 10 to 17.
        setSpriteFrame(10, 8, 1, 3 + player.holdPos);
        player.startPos += player.velocity;
        boolean stepped = player.step(player.startPos - player.speedStart >> 8, 0, player.state == 2 || player.state == 3);
        trackLane.startPos += trackLane.velocity;
        // trackLane is stepped only in the steps where player.step returns false.
        if (!stepped) {
          trackLane.step(trackLane.startPos - trackLane.speedStart >> 8, 0, true);
        }
        vars[29] = (player.startPos - player.speedStart) * 40 >> 8;
        break;
      }
      default:
        break;
    }

    // keep the camera following the player
    posX = player.startPos >> 8;
    // The camera moves by the player's pixel movement only when the player is more than vars[26]
    // px ahead of it, or left of it; with a lead of 108, a player at scrollX + 110 moving 2 px
    // moves the camera 2 px.
    int scrollDelta = posX - lastScrollX;
    lastScrollX = posX;
    if (posX - scrollX > vars[26]) {
      scrollX += scrollDelta;
    }

    if (posX < scrollX) {
      scrollX += scrollDelta;
    }
  }

  /**
   * Queues one glyph into one of the three layers at random, so it relies on sideLayer and
   * lowerLayer, which only mode 3 builds.
   */
  private static void playerPick() {
    switch (nextRandom(3)) {
      case 0:
        sideLayer.appendGlyphs(1, 30, 20);
        break;
      case 1:
        mainLayer.appendGlyphs(1, 30, 20);
        break;
      case 2:
        lowerLayer.appendGlyphs(1, 30, 20);
    }

  }

  /**
   * Rewrites the low byte of value index in count consecutive groups from first; -256 clears bits
   * 0..7, so frame has to fit in 0..255.
   */
  public static void setSpriteFrame(int first, int count, int index, int frame) {
    for(int offset = 0; offset < count; ++offset) {
      sprites[first + offset].values[index] &= -256;
      sprites[first + offset].values[index] |= frame;
    }

  }

  public static void paint() {
    // Phase 2 draws progress with a mode name picked from strings 65..67; phases 4 and 5 draw the
    // scene.
    switch (vars[1]) {
      case 2:
        itemText[0] = ServerClient.strings[91];
        itemText[1] = ServerClient.strings[vars[5] - 1 + 65];
        drawProgress(vars[7] + screen.loadedCount, vars[8]);
        break;
      case 3:
      default:
        break;
      case 4:
      case 5:
        drawScene();
    }

    busy = false;
  }

  /**
   * The bar is 164 px wide and 10 high at y 105, with an outline one pixel outside it; 7 of 21
   * fills 54 px. A total of 0 or less skips the bar.
   */
  public static void drawProgress(int done, int total) {
    screen.setClipRect(0, 0, 0, 0, true);
    screen.fillRect(0, 0, 176, 220, 2371148);
    int barWidth = 164;
    if (total > 0) {
      int filled = barWidth * done / total;
      int barY = 105;
      screen.fillRect(6, barY, filled, 10, 7835323);
      screen.drawLine(5, barY, 5, barY + 10 - 1, 16777215);
      screen.drawLine(6 + barWidth, barY, 6 + barWidth, barY + 10 - 1, 16777215);
      screen.drawLine(6, barY - 1, 6 + barWidth - 1, barY - 1, 16777215);
      screen.drawLine(6, barY + 10, 6 + barWidth - 1, barY + 10, 16777215);
    }

    screen.setFontStyle(72);
    screen.drawText(itemText[0], 88, 100, 33, 16777215);
    screen.drawText(itemText[1], 88, 120, 17, 16777215);
  }

  /**
   * Ground entry 1 scrolls at full camera speed, while entries 0, 2 and 3 scroll at half speed
   * behind it. Any exception, such as missing tiles, ends drawing for that frame.
   */
  private static void drawScene() {
    try {
      int tileWidth = (int)(tileData[1] >> 8 & 255L);
      int groundHeight = (int)(tileData[1] >> 16 & 255L);
      int offset = scrollX % tileWidth;
      // Java % keeps the sign, so a negative scrollX gives a negative offset; with width 50, -240
      // gives -40, corrected to 10, and tiles start at x = -10.
      if (offset < 0) {
        offset += tileWidth;
      }

      for(int x = -offset; x < 176; x += tileWidth) {
        screen.drawSprite(tileData[1], x, 220, 36);
      }

      tileWidth = (int)(tileData[0] >> 8 & 255L);
      offset = (scrollX >> 1) % tileWidth;
      if (offset < 0) {
        offset += tileWidth;
      }

      // The back row sits 32 px above the top of the ground; entry 2 sits 38 px higher still and
      // is spaced 26 px apart.
      int horizonY = 220 - groundHeight - 32;

      for(int x = -offset; x < 176; x += tileWidth) {
        screen.drawSprite(tileData[0], x, horizonY, 36);
      }

      tileWidth = (int)(tileData[2] >> 8 & 255L) + 26;
      offset = (scrollX >> 1) % tileWidth;
      if (offset < 0) {
        offset += tileWidth;
      }

      for(int x = -offset; x < 176; x += tileWidth) {
        screen.drawSprite(tileData[2], x, horizonY - 38, 36);
      }

      tileWidth = (int)(tileData[3] >> 8 & 255L);
      offset = (scrollX >> 1) % tileWidth;
      if (offset < 0) {
        offset += tileWidth;
      }

      for(int x = -offset; x < 176; x += tileWidth) {
        screen.drawSprite(tileData[3], x, 220 - groundHeight, 36);
      }

      tileWidth = (int)(tileData[1] >> 8 & 255L);
      switch (vars[5]) {
        case 1:
          // The line runs from the lane sprite to a point offset from the player for its current
          // frame.
          int lineStartX = (lane.startPos >> 8) - scrollX;
          int lineStartY = 220 - lane.endPos;
          // The low two bytes of the line-end entry are signed X and Y offsets for the line end;
          // the bits from 16 up pick a shape, with -1 meaning a straight line.
          int lineEndX = posX - scrollX + (byte)(lineEnds[player.frameCode] & 255);
          int lineEndY = 220 - player.endPos + (byte)(lineEnds[player.frameCode] >> 8 & 255);
          int shape = lineEnds[player.frameCode] >> 16;
          if (shape == -1) {
            // Two lines a pixel apart make a 2 px thick straight line.
            screen.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, 1052688);
            screen.drawLine(lineStartX, lineStartY + 1, lineEndX, lineEndY + 1, 1052688);
          } else {
            int prevX = lineStartX;
            int prevY = lineStartY;

            for(int point = 0; point < lineShapes[shape].values.length; ++point) {
              int packed = lineShapes[shape].values[point];
              // Shifting the masked byte up to the top of the int and back down sign-extends it, so
              // each point's Y offset is a signed byte; bits 8..15 hold Y, bits 0..7 hold X.
              int pointY = lineStartY - ((packed & 0xff00) << 16 >> 24);
              int pointX = ((packed & 255) << 24 >> 24) + lineStartX;
              // Each segment is drawn three times, shifted up and left, to make it thicker.
              screen.drawLine(prevX, prevY, pointX, pointY, 1052688);
              screen.drawLine(prevX, prevY - 1, pointX, pointY - 1, 1052688);
              screen.drawLine(prevX - 1, prevY, pointX - 1, pointY, 1052688);
              prevX = pointX;
              prevY = pointY;
            }
          }

          // Draw order per mode keeps the scroller layers on top of the animators.
          drawSpriteGroup(player.frameCode, posX - scrollX, 220 - player.endPos);
          drawSpriteGroup(lane.frameCode, (lane.startPos >> 8) - scrollX, 220 - lane.endPos);
          drawLayer(mainLayer);
          break;
        case 2:
          drawSpriteGroup(partnerLane.frameCode, (partnerLane.startPos >> 8) - scrollX, 220 - partnerLane.endPos);
          drawSpriteGroup(player.frameCode, posX - scrollX, 220 - player.endPos);
          drawLayer(mainLayer);
          break;
        case 3:
          drawSpriteGroup(trackLane.frameCode, (trackLane.startPos >> 8) - scrollX, 220 - trackLane.endPos);
          drawSpriteGroup(player.frameCode, posX - scrollX, 220 - player.endPos);
          drawLayer(sideLayer);
          drawLayer(mainLayer);
          drawLayer(lowerLayer);
      }

      drawHud();
      if (vars[18] != 0) {
        screen.setFontStyle(vars[20]);
        // Lines are spaced 18 pixels from y 110.
        int textY = 110;

        // Each range packs the substring start in the high 16 bits and the end in the low 16, so
        // 0x0005000C draws characters 5 to 11.
        for(int line = 0; line < GameEngine.lineCount; ++line) {
          int range = GameEngine.lineRanges[line];
          screen.drawText(ServerClient.strings[vars[18]].substring(range >> 16 & 0xffff, range & 0xffff), 88, textY, 3, 15663103);
          textY += 18;
        }
      }
    } catch (Exception ex) {
    }

  }

  /**
   * Draws the top panel of frames and two gauges, then the clock, the distance or round text and
   * two labels.
   */
  private static void drawHud() {
    screen.setClipRect(0, 0, 0, 0, false);
    screen.translate(0, 0 - screen.getOriginY());
    screen.fillRect(0, 0, 176, 1, 0);
    screen.fillRect(0, 1, 30, 30, 5206685);
    screen.fillRect(30, 19, 25, 12, 5206685);
    screen.fillRect(146, 1, 30, 30, 5206685);
    screen.fillRect(121, 19, 25, 12, 5206685);
    screen.fillRect(30, 0, 1, 19, 2111314);
    screen.fillRect(31, 0, 1, 18, 7968693);
    screen.fillRect(55, 18, 1, 13, 2111314);
    screen.fillRect(56, 17, 1, 14, 7968693);
    screen.fillRect(119, 18, 1, 13, 2111314);
    screen.fillRect(120, 19, 1, 12, 7968693);
    screen.fillRect(144, 0, 1, 19, 2111314);
    screen.fillRect(145, 0, 1, 19, 7968693);
    screen.fillRect(32, 17, 24, 1, 7174815);
    screen.fillRect(119, 17, 25, 1, 7174815);
    screen.fillRect(31, 18, 25, 1, 2111314);
    screen.fillRect(120, 18, 25, 1, 2111314);
    screen.fillRect(32, 1, 112, 16, 6784450);
    screen.fillRect(57, 17, 62, 14, 6784450);
    screen.fillRect(0, 31, 176, 1, 2111314);
    screen.fillRect(0, 32, 176, 1, 0);
    screen.drawSprite(tileData[8], 3, 2, 20);
    screen.drawSprite(tileData[9], 149, 2, 20);
    // Gauges hide the top part in proportion to what is missing: a score of 50 of 100 gives 14 of
    // 28, and a full counter gives 0.
    screen.drawPackedSprite(tileData[10], 3, 2, 23, 28 - vars[22] * 28 / vars[24], 20);
    screen.drawPackedSprite(tileData[10], 149, 2, 23, 28 - vars[23] * 28 / vars[25], 20);
    String timeText = ServerClient.strings[34] + GameScreen.formatTimeHms(distance);
    screen.setFontStyle(72);
    screen.drawText(timeText, 88, 9, 3, 16777215);
    String statusText;
    // Mode 2 shows the round count; the other modes show the distance.
    if (vars[5] == 2) {
      statusText = ServerClient.strings[36] + Integer.toString(vars[30]);
    } else {
      statusText = GameScreen.formatTimeMs(vars[29]) + ServerClient.strings[35];
    }

    screen.drawText(statusText, 88, 24, 3, 16777215);
    screen.drawText(ServerClient.strings[32], 42, 25, 3, 16777215);
    screen.drawText(ServerClient.strings[33], 134, 25, 3, 16777215);
    screen.drawSprite(tileData[6], 30, 25, 10);
    screen.drawSprite(tileData[7], 146, 25, 6);
    screen.translate(0, -screen.getOriginY());
  }

  /**
   * Draws a group recursively. Each part packs a signed 10-bit x offset in bits 8..17, a signed
   * 10-bit y offset in bits 18..27, and an image or group index in the low byte.
   */
  private static void drawSpriteGroup(int group, int x, int y) {
    for(int part = 0; part < sprites[group].values.length; ++part) {
      int packed = sprites[group].values[part];
      int partX = x + (packed << 14 >> 22);
      int partY = y + (packed << 4 >> 22);
      // bit 28 marks a nested group instead of a single image
      if ((packed >> 28 & 1) == 1) {
        drawSpriteGroup(packed & 255, partX, partY);
      } else {
        screen.drawSprite(tileData[packed & 255], partX, partY, 20);
      }
    }

  }

  /**
   * Each glyph sits at start plus direction times its offset in pixels and is drawn only inside
   * the layer's min/max box. The high bits of a glyph give its tile and the low byte its
   * character; -1 turns off an optional sprite.
   */
  private static void drawLayer(TextScroller layer) {
    screen.setClipRect(0, 0, 0, 0, false);
    screen.setFontStyle(72);
    if (layer.underSprite != -1) {
      screen.drawSprite(tileData[layer.underSprite], layer.midX, layer.midY, 3);
    }

    for(int index = 0; index < layer.count; ++index) {
      int x = layer.startX + layer.dirX * (layer.offsets[index] >> 8);
      int y = layer.startY + layer.dirY * (layer.offsets[index] >> 8);
      if (x >= layer.minX && x <= layer.maxX && y >= layer.minY && y <= layer.maxY) {
        screen.drawSprite(tileData[layer.glyphs[index] >> 8], x, y, 3);
        screen.drawChar((char)(layer.glyphs[index] & 255), x, y, 3, 16776960);
      }
    }

    if (layer.overSprite != -1) {
      screen.drawSprite(tileData[layer.overSprite], layer.midX, layer.midY, 3);
    }

    if (layer.startSprite != -1) {
      screen.drawSprite(tileData[layer.startSprite], layer.startX, layer.startY, 3);
    }

    if (layer.endSprite != -1) {
      screen.drawSprite(tileData[layer.endSprite], layer.endX, layer.endY, 3);
    }

  }

  /**
   * Reacts to engine events for the actor in the given slot and always returns 0.
   */
  public static int handleKey(GameState state, int slot, int event) {
    Actor actor = state.slots[slot];
    switch (event) {
      case 4:
        // On level 27 the three mode scores and their total are put into text slots; the case then
        // falls through into the break.
        if (state.level == 27) {
          itemText[0] = Integer.toString(vars[33]);
          itemText[1] = Integer.toString(vars[34]);
          itemText[2] = Integer.toString(vars[35]);
          itemText[3] = Integer.toString(vars[36]);
        }
      case 8:
      case 32:
      case 64:
      case 128:
      case 512:
      case 1024:
      default:
        break;
      case 16:
        if (state.level == 23) {
          ServerClient.request(ServerClient.REQUEST_REGISTER);
        }

        // Request status 3 on level 25 changes the state's sequenceId to 29.
        if (state.level == 25 && ServerClient.request(ServerClient.REQUEST_LIST) == 3) {
          state.sequenceId = 29;
        }
        break;
      case 256:
        if (state.level == 9 && actor.imageId == 76) {
          vars[5] = 1;
        }

        if (state.level == 3) {
          ServerClient.saveState(2, 3);
        }
        break;
      case 2048:
        if (vars[1] == 5) {
          // Applies only while paused; -2 clears bit 0 of the screen flags. The low five flag bits
          // give the actor type tested below.
          state.screenFlags &= -2;
          if ((actor.flags & 31) == 2 && actor.imageId == 1) {
            actor.imageId = 4;
            actor.align = 20;
            actor.spriteFlags = 1;
            actor.x = 0;
            actor.y = 0;
          }

          if ((actor.flags & 31) == 1 && actor.imageId == 19 && vars[6] == 3) {
            actor.varIndex = 1;
            actor.varValue = 8;
          }

          if ((actor.flags & 31) == 1 && actor.imageId == 13 && state.level == 10) {
            actor.actionFlags &= -2;
            actor.variableSlot = -1;
          }
        }

        // Finishing a mode with vars[6] at 3 arms a reset (sub-phase 9) and moves on to the next
        // mode; after mode 3 the three scores are summed into vars[36].
        if ((state.level == 15 || state.level == 16 || state.level == 17) && vars[6] == 3 && actor.imageId == 14) {
          vars[16] = 9;
          actor.variableSlot = 10;
          switch (vars[5]) {
            case 1:
              vars[5] = 2;
              break;
            case 2:
              vars[5] = 3;
              break;
            case 3:
              vars[36] = vars[33] + vars[34] + vars[35];
              actor.variableSlot = 27;
          }
        }

        if (state.level == 10) {
          if (vars[5] == 2) {
            if (actor.imageId == 68) {
              actor.imageId = 69;
            } else if (actor.imageId == 72) {
              actor.imageId = 73;
            }
          }

          if (vars[5] == 3) {
            if (actor.imageId == 68) {
              actor.imageId = 70;
            } else if (actor.imageId == 72) {
              actor.imageId = 74;
            }
          }
        }

        if (state.level == 29 && actor.imageId == 78) {
          // Clears flag bits 64 and 32, then sets both unless status is 3 with a request type
          // other than 1.
          actor.flags &= -65;
          actor.flags &= -33;
          if (ServerClient.status != 3 || ServerClient.requestType == 1) {
            actor.flags |= 96;
          }
        }

        if (state.level == 30 && actor.imageId == 14) {
          if (vars[6] == 3) {
            actor.variableSlot = 9;
          } else {
            actor.variableSlot = 7;
          }
        }
    }

    return 0;
  }

  /**
   * Masking off the sign bit keeps the value non-negative, so the result is in 0..bound-1; bound
   * has to be positive.
   */
  public static int nextRandom(int bound) {
    return (random.nextInt() & Integer.MAX_VALUE) % bound;
  }
}
