/*
 * Drives the player character: it holds energy, facing, weapon and a one-entry score and flag pair
 * that save and load stream, and runs an action state machine each tick. Move methods set a target
 * position in 10-bit fixed point, and fireIfReady starts an attack. update calls updateAnimation,
 * which for action 1 tries object collisions, then tile collisions, and commits the target only if
 * neither blocks. Action 2 fires when its animation ends, and action 3 plays the death animation
 * and then switches to 4, which calls Stage.onPlayerDead. paint draws the current frame and sets
 * animDone when a one-shot animation ends, which is what lets actions 2 and 3 advance.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.sh.Mid;

public final class Player extends Actor
{
  /**
   * One-entry array created by initArrays and refilled from initialScores; only index 0 is saved
   * and loaded.
   */
  private int[]        scores;
  private byte         weapon;
  /**
   * One-entry array that resetFlags sets to true; index 0 is saved with the score.
   */
  private boolean[]    flags;
  public byte          direction;
  /**
   * Mirror argument passed to every sprite draw; setDirection makes it 1 only for direction 3.
   */
  private byte         mirror;
  public byte          energy;
  /**
   * 0 draws the player and 1 hides it for that frame; it is recomputed at the start of each
   * updateAnimation.
   */
  private int          blinkPhase;
  public boolean       blinking;
  /**
   * Time given to startBlinking, compared against the update time to end blinking after 2000 ms.
   */
  private long         blinkStart;
  // target position in 10-bit fixed point, applied when no collision blocks it
  private int          targetX;
  private int          targetY;
  /**
   * Each frame table has four entries, indexed by direction 0..3.
   */
  public static final byte[] walkFrames = {
    10, 9, 11, 11
  };

  public static final byte[] runFrames = {
    13, 12, 14, 14
  };

  /**
   * Indexed as [weapon][direction]; init sets weapon to 0, the only row.
   */
  public static final byte[][] attackFrames = {
    {
      2, 0, 4, 4
    }
  };

  public static final byte[] jumpFrames = {
    6, 7, 8, 8
  };

  public static final byte[] stillFrames = {
    0, 0, 0, 0
  };

  public static final int[]  initialScores = {
    999
  };

  public Player()
  {
    init();
  }

  /**
   * Writes the flag first and then the score, and load reads them back in that order, so the two
   * must change together. Stream errors are printed and swallowed.
   */
  public final void save(DataOutputStream outputstream)
  {
    try
    {
      outputstream.writeBoolean(flags[0]);
      outputstream.writeInt(scores[0]);
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * If a read fails, values read before the failure stay in place and the rest keep their previous
   * values.
   */
  public final void load(DataInputStream inputstream)
  {
    try
    {
      flags[0] = inputstream.readBoolean();
      scores[0] = inputstream.readInt();
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Takes whole pixels and stores them shifted left 10 bits, so (5, 7) gives xFixed 5120 and
   * yFixed 7168. The target is set to the same point, so no move is pending afterwards.
   */
  public final void setPosition(int i, int j)
  {
    xFixed = i << 10;
    super.yFixed = j << 10;
    targetX = xFixed;
    targetY = super.yFixed;
  }

  public final int getSpeed()
  {
    return speed;
  }

  public final int getHeight()
  {
    return super.frameHeight;
  }

  /**
   * Restores full energy (50), speed 6, frame height 24 and weapon 0, then the score and flag
   * arrays and the Actor state.
   */
  private void init()
  {
    speed = 6;
    super.frameHeight = 24;
    energy = 50;
    blinking = false;
    weapon = 0;
    // The direction indexes the four-entry frame tables, so the level's start direction must lie
    // in 0..3.
    this.direction = GameCanvas.startDirections[GameCanvas.levelIndex];
    initArrays();
    resetFlags();
    resetActor();
    // A player made from the menu, to receive a saved game, exists before any sprite is loaded.
    if (GameCanvas.playerSprite != null)
    {
      updateSprite();
    }
  }

  /**
   * Restores full energy, stops blinking and moves to pixel (i, j); unlike init, it keeps the
   * scores, flags and direction.
   */
  public final void reset(int i, int j)
  {
    energy = 50;
    blinking = false;
    setX(i);
    setY(j);
    updateSprite();
  }

  /**
   * Arrays are allocated once and reused on later calls, but the score is always copied again from
   * initialScores.
   */
  private final void initArrays()
  {
    if (scores == null)
    {
      scores = new int[1];
    }
    if (flags == null)
    {
      flags = new boolean[1];
    }
    for (int i = 0; i < 1; i++)
    {
      scores[i] = initialScores[i];
    }
  }

  /**
   * Switches to standing action 0 starting now, then installs the frame that playerSprite.frameFor
   * builds from the still and run entries for the current direction. GameCanvas.playerSprite must
   * already be loaded.
   */
  public final void updateSprite()
  {
    setAction((byte)0, Stage.currentTime());
    setAction((byte)1, GameCanvas.playerSprite.frameFor(Player.stillFrames[this.direction],
        Player.runFrames[this.direction]), false);
  }

  /**
   * Changes only the facing and mirror; the sprite keeps its old frame until updateSprite runs.
   */
  public final void setDirection(byte byte0)
  {
    this.direction = byte0;
    switch (this.direction)
    {
      case 3:
        mirror = 1;
        break;

      default:
        mirror = 0;
        break;
    }
  }

  /**
   * Adds a signed amount and clamps the result to 0..50. When GameCanvas.cheatUnlocked[1] is set,
   * energy is left alone and only the sprite is refreshed. For example, energy 10 plus -15 gives
   * -5, which is clamped to 0 and starts action 3 unless action 3 or 4 is already running, so
   * repeated hits don't restart the death. The += narrows to byte, so a sum above 127 wraps to a
   * negative value.
   */
  public final void adjustEnergy(byte byte0)
  {
    if (!GameCanvas.cheatUnlocked[1])
    {
      energy += byte0;
      if (energy > 50)
      {
        energy = 50;
      }
      if (energy <= 0)
      {
        energy = 0;
        if (action != 3 && action != 4)
        {
          setAction((byte)3, Stage.currentTime());
          setAction((byte)0, Player.jumpFrames[this.direction], false);
          GameCanvas.setDrawPending((byte)0, true);
        }
        // Returns early so updateSprite does not overwrite the death animation.
        return;
      }
      GameCanvas.setDrawPending((byte)0, true);
    }
    updateSprite();
  }

  private void resetFlags()
  {
    flags[0] = true;
  }

  /**
   * Does nothing until GameCanvas.visibleItems exists. Every visible item is cast to Monster. An
   * item in state 0 is alerted once on its first contact. An armed item in state 3 acts once on
   * contact: mode 1 calls Stage.reachExit, mode 2 stores the item as the respawn point, and mode 4
   * shows the level text with the item's spawnId appended.
   */
  public final void update(long l)
  {
    if (GameCanvas.visibleItems == null)
    {
      return;
    }
    updateAnimation(l);
    for (int i = 0; i < GameCanvas.visibleItems.size(); i++)
    {
      Monster monsters = (Monster)GameCanvas.visibleItems.elementAt(i);
      switch (monsters.state)
      {
        case 0:
          if (!monsters.alerted && monsters.collidesWith(this))
          {
            monsters.alert();
          }
          break;

        case 3:
          if (monsters.collidesWith(this) && monsters.armed)
          {
            switch (monsters.mode)
            {
              case 1:
                // Clearing armed first stops the same contact from acting again on later ticks
                // while the player still overlaps it.
                monsters.armed = false;
                Stage.reachExit();
                break;

              case 2:
                monsters.armed = false;
                Stage.respawnX = monsters.getX();
                Stage.respawnY = monsters.getY();
                break;

              case 4:
                monsters.armed = false;
                updateSprite();
                Mid.canvas.showMessage(Strings.levelTexts[GameCanvas.levelIndex] + monsters.spawnId);
                break;
            }
          }
          break;
      }
    }

  }

  /**
   * Only action 3 counts as dead, so action 4 still returns true.
   */
  public final boolean isAlive()
  {
    switch (action)
    {
      case 3:
        return false;
    }
    return true;
  }

  /**
   * Spawns a shot at speed 13333, about 13 pixels in 10-bit fixed point. Directions 0 and 1 set
   * the x speed, and 2 and 3 set the y speed and start the shot 4 pixels higher. Any other
   * direction spawns the shot with zero speed.
   */
  private final void fire()
  {
    int vx = 0;
    int vy = 0;
    int i;
    int j;
    switch (direction)
    {
      case 0:
        vx = -13333;
        i = getX();
        j = getY();
        break;

      case 1:
        vx = 13333;
        i = getX();
        j = getY();
        break;

      case 2:
        vy = -13333;
        i = getX();
        j = getY() - 4;
        break;

      case 3:
        vy = 13333;
        i = getX();
        j = getY() - 4;
        break;

      default:
        i = getX();
        j = getY();
        break;
    }
    GameCanvas.spawnItem(i, j, vy, vx, weapon);
    GameCanvas.setDrawPending((byte)1, true);
  }

  public final void startBlinking(long l)
  {
    blinkStart = l;
    blinking = true;
  }

  private final void updateAnimation(long l)
  {
    blinkPhase = 0;
    if (blinking)
    {
      // Blinking lasts 2000 ms after startBlinking and alternates every 100 ms, giving blinkPhase 0
      // or 1.
      if (l - blinkStart > 2000L)
      {
        blinking = false;
        blinkPhase = 0;
      } else
      {
        blinkPhase = (int)((l / 100L) % 2L);
      }
    }
    // For walking (action 1), an object hit takes precedence over a tile hit. Each resolver places
    // the player itself and returns true, so the target is committed only when neither one blocks.
    switch (action)
    {
      case 1:
        if (resolveObjectCollision())
        {
          return;
        }
        if (resolveTileCollision())
        {
          return;
        }
        setX(targetX >> 10);
        setY(targetY >> 10);
        return;

      // Waits for paint to report that the attack animation is done. If GameCanvas.keyHeld[4] is
      // still held, another attack is chained; otherwise the player returns to standing.
      case 2:
        if (animDone)
        {
          fire();
          if (GameCanvas.keyHeld[4])
          {
            setAction((byte)2, l);
            setAction((byte)0, Player.attackFrames[weapon][direction], false);
            return;
          } else
          {
            updateSprite();
            return;
          }
        }
        break;

      // While dying, blinkPhase alternates every 100 ms even when blinking is off. When the
      // animation ends, the action becomes 4, and the next update then calls Stage.onPlayerDead.
      case 3:
        if (animDone)
        {
          setAction((byte)4, l);
          setAction((byte)1, GameCanvas.playerSprite.frameFor(3, Player.jumpFrames[direction]), false);
          return;
        } else
        {
          blinkPhase = (int)((l / 100L) % 2L);
          return;
        }

      case 4:
        Stage.onPlayerDead();
        break;
    }
  }

  /**
   * Each move sets a target 4000 units, about 3.9 pixels, away on one axis and pins the other axis
   * to the current position. Nothing moves until updateAnimation runs while the action is 1.
   */
  public final void moveUp()
  {
    targetY = super.yFixed - 4000;
    targetX = xFixed;
  }

  public final void moveDown()
  {
    targetY = super.yFixed + 4000;
    targetX = xFixed;
  }

  public final void moveLeft()
  {
    targetX = xFixed - 4000;
    targetY = super.yFixed;
  }

  public final void moveRight()
  {
    targetX = xFixed + 4000;
    targetY = super.yFixed;
  }

  private boolean resolveTileCollision()
  {
    // Probes the tile at the target's leading edge; tile value 1 counts as passable and lets the
    // move go through.
    byte tile = Stage.tileAt(probeX(targetX >> 10, direction), probeY(targetY >> 10, direction), 0);
    if (tile == 1)
    {
      return false;
    }
    // On a block, the player takes the target on one axis and is set 2 pixels clear of the aligned
    // probe coordinate on the other. For example, with direction 0, alignY 64 and frameHeight 24,
    // y becomes 64 + 16 + 24 + 2 = 106.
    switch (direction)
    {
      case 0:
        setX(targetX >> 10);
        setY((Stage.alignY(probeY(targetY >> 10, direction)) + 16 + frameHeight) + 2);
        break;

      case 1:
        setX(targetX >> 10);
        setY(Stage.alignY(probeY(targetY >> 10, direction)) - 2);
        break;

      case 2:
        setX(Stage.alignX(probeX(targetX >> 10, direction)) + 16 + (frameWidth >> 1) + 2);
        setY(targetY >> 10);
        break;

      case 3:
        setX(Stage.alignX(probeX(targetX >> 10, direction)) - (frameWidth >> 1) - 2);
        setY(targetY >> 10);
        break;
    }
    updateSprite();
    return true;
  }

  /**
   * Tests a 1x1 probe point at the target against each visible item's frame box and acts on the
   * first item that both overlaps and blocks. An active item blocks only when it is in state 3 and
   * is a mode 5 platform while facing 0 or a mode 6 platform while facing 1; any other active item
   * is passed over. An inactive item always blocks and pushes the player 2 pixels clear of its
   * box.
   */
  private boolean resolveObjectCollision()
  {
    for (int i = 0; i < GameCanvas.visibleItems.size(); i++)
    {
      Monster monsters = (Monster)GameCanvas.visibleItems.elementAt(i);
      if (!Collision.overlaps(probeX(targetX >> 10, direction), probeY(targetY >> 10, direction), 1, 1, monsters.getLeft(),
          monsters.getTop(), monsters.frameWidth, monsters.frameHeight)) {
        continue;
      }
      if (monsters.isActive())
      {
        switch (monsters.state)
        {
          case 3:
            switch (monsters.mode)
            {
              case 5:
                if (direction == 0)
                {
                  setPlatformEdge(monsters.getX(), monsters.getY(), (byte)5);
                  return true;
                }
                break;

              case 6:
                if (direction == 1)
                {
                  setPlatformEdge(monsters.getX(), monsters.getY(), (byte)6);
                  return true;
                }
                break;
            }
            break;
        }
      } else
      {
        switch (direction)
        {
          case 0:
            setX(targetX >> 10);
            setY((monsters.getTop() + monsters.frameHeight + frameHeight) + 2);
            break;

          case 1:
            setX(targetX >> 10);
            setY((monsters.getY() - monsters.frameHeight) - 2);
            break;

          case 2:
            setX((monsters.getX() + (monsters.frameWidth >> 1) + (frameWidth >> 1)) + 2);
            setY(targetY >> 10);
            break;

          case 3:
            setX((monsters.getX() - (monsters.frameWidth >> 1) - (frameWidth >> 1)) - 2);
            setY(targetY >> 10);
            break;
        }
        updateSprite();
        return true;
      }
    }

    return false;
  }

  /**
   * Finds the item of the given kind at (i, j) and sets only yFixed: 33 pixels above the item's y
   * for kind 5, and 1 pixel below it for kind 6. targetX and targetY are left unchanged.
   */
  private void setPlatformEdge(int i, int j, byte kind)
  {
    Actor actor = GameCanvas.findItemAt(i, j, kind);
    switch (kind)
    {
      case 5:
        super.yFixed = (actor.getY() - 32 - 1) << 10;
        break;

      case 6:
        super.yFixed = (actor.getY() + 1) << 10;
        break;

      default:
        break;
    }
  }

  /**
   * Attacks only from standing action 0, so a walk, attack or death already in progress is not
   * interrupted.
   */
  public final void fireIfReady()
  {
    if (action == 0)
    {
      setAction((byte)2, Stage.currentTime());
      setAction((byte)0, Player.attackFrames[weapon][direction], false);
    }
  }

  /**
   * Releasing a direction ends a walk by returning to the standing sprite; every other action is
   * left to finish. The three methods below behave the same way.
   */
  public final void stopWalkingRight()
  {
    switch (action)
    {
      case 1:
        updateSprite();
        break;
    }
  }

  public final void stopWalkingLeft()
  {
    switch (action)
    {
      case 1:
        updateSprite();
        break;
    }
  }

  public final void stopWalkingUp()
  {
    switch (action)
    {
      case 1:
        updateSprite();
        break;
    }
  }

  public final void stopWalkingDown()
  {
    switch (action)
    {
      case 1:
        updateSprite();
        break;
    }
  }

  /**
   * Clips drawing to the 128x85 rectangle at (0, 32), draws at the position offset by (i, j), and
   * draws nothing while blinkPhase is 1. Render mode 0 animates from the time elapsed since
   * actionStart.
   */
  public final void paint(Graphics g, long l, int i, int j)
  {
    long l1 = l - actionStart;
    g.setClip(0, 32, 128, 85);
    if (blinkPhase == 0)
    {
      switch (renderMode)
      {
        case 1:
          GameCanvas.playerSprite.drawFlipped(g, frame, getX() - i, getY() - j, mirror);
          return;

        case 2:
          GameCanvas.playerSprite.drawFrame(g, frame, getX() - i, getY() - j, mirror);
          break;

        case 0:
          if (looping)
          {
            super.animStatus = GameCanvas.playerSprite.drawAnimated(g, frame, l1, getX() - i, getY() - j, mirror, looping);
            return;
          } else
          {
            super.animStatus = GameCanvas.playerSprite.drawAnimated(g, frame, l1, getX() - i, getY() - j, mirror, looping);
            // A frame of -1 marks the end of a one-shot animation, which the state machine waits
            // on through animDone.
            if (super.animStatus == -1)
            {
              animDone = true;
              return;
            }
          }
          break;
      }
    }
  }
}
