/*
 * Builds room entities from a data stream through four static readers, each of which sets up one
 * state (item, obstacle, colour marker or monster), while setup turns an instance into a
 * projectile. Each frame update branches on state: an alerted monster runs a state machine keyed
 * on its action number, a colour marker blends its colour, and a projectile moves and tests for
 * hits. paint branches on the same state. Monsters chase GameCanvas.player along a tile route from
 * Stage.findRoute and fall back to direct pursuit when no route is in use. Monsters also share
 * GameCanvas.visibleItems and killCount, plus the static spawnCount.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Entity read from the room data. Depending on its state it is an animated
 * monster that chases the player, a static item, a coloured marker, or a
 * projectile that flies in a straight line and damages the first monster it hits.
 */
public final class Monster extends Actor {
	/**
	 * Indexed by a projectile's damageType and added to a monster's health, so these negative
	 * values lower it.
	 */
	public static final byte[] shotDamage = {-1, -10, -4};
	/**
	 * Indexed by item kind in initItem and paintItem to pick the furniture sprite frame.
	 */
	public static final byte[] frameTable = {1};
	/**
	 * Indexed by obstacle variant to pick the furniture sprite frame.
	 */
	public static final byte[] typeFrames = {0, 1, 2, -1, 0, -1, -1, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Indexed by species: the pair gives frame width then height. Only species 2 carries data.
	 */
	public static final byte[][] sizeTable = {new byte[0], new byte[0], new byte[]{16, 8}, new byte[0], new byte[0]};
	/**
	 * animTable, turnTable and moveTable are indexed by species and then direction 0..3. They give
	 * the animation for idle or rest, for turning, and for attacking.
	 */
	public static final byte[][] animTable = {new byte[0], new byte[0], new byte[]{8, 7, 6, 6}, new byte[0], new byte[0]};
	public static final byte[][] turnTable = {new byte[0], new byte[0], new byte[]{1, 2, 0, 0}, new byte[0], new byte[0]};
	public static final byte[][] moveTable = {new byte[0], new byte[0], new byte[]{5, 4, 3, 3}, new byte[0], new byte[0]};
	/**
	 * Indexed by species and added to the player's energy when a bite lands.
	 */
	public static final byte[] biteDamage = {-5, -5, -5, -5, -15};
	public static final byte STATE_MONSTER = 0;
	public static final byte STATE_ITEM = 1;
	public static final byte STATE_AFTER_BATTLE = 2;
	public static final byte STATE_MARKER = 3;
	public static final byte STATE_OBSTACLE = 5;
	public static final byte STATE_PROJECTILE = 7;
	/**
	 * Length in ms of one colour step for markers in modes 1 and 2.
	 */
	private static final int COLOUR_STEP = 1500;
	/**
	 * Length in ms of both the hurt action (4) and the dying action (5).
	 */
	private static final long HURT_LENGTH = 1000L;
	/**
	 * While hurt, drawPhase flips every 100 ms, so the 1000 ms hurt window gives about ten visible
	 * or hidden phases.
	 */
	private static final long FLASH_PERIOD = 100L;
	public byte state;
	private byte size;
	public byte mode;
	private byte kind;
	private int health;
	private byte species;
	private byte variant;
	/**
	 * Rest time after a bite (action 3). It is read in seconds and stored in ms.
	 */
	private int durationMs;
	/**
	 * Direction 0 is up, 1 down, 2 left and 3 right, as set in setPathDirection. flip is 1 only
	 * for right.
	 */
	private byte direction;
	private byte flip;
	/**
	 * Per-update step in fixed point with 10 fractional bits. 1333/1024 is about 1.3 pixels.
	 */
	private int dx;
	private int dy;
	public boolean alerted;
	public boolean armed;
	/**
	 * Any nonzero value makes paintAnimated draw nothing this frame.
	 */
	private int drawPhase;
	/**
	 * The route is walked from its last index down to 0. pathIndex is the node reached and
	 * targetIndex the next node to head for.
	 */
	private Vector path;
	private int pathIndex;
	private int targetIndex;
	/**
	 * Set when no route is in use, which makes stepPath move by dx and dy on both axes.
	 */
	private boolean pathFailed;
	/**
	 * Incremented for each mode 4 marker to hand out spawnId. Nothing in this class resets it.
	 */
	public static byte spawnCount = 0;
	public byte spawnId;
	private byte damageType;
	private int stepX;
	private int stepY;
	private long lastTime;
	/**
	 * Three colour channels for modes 1 and 2: the current weights and the values they move
	 * toward.
	 */
	private int[] weights;
	private int[] targets;
	private int colour;

	/**
	 * In checkCollisions, a projectile ignores active entities unless they are items. So it can
	 * hit monsters, obstacles and items.
	 */
	public final boolean isActive() {
		switch (this.state) {
			case STATE_MONSTER:
			case STATE_OBSTACLE:
				return false;
			default:
				return true;
		}
	}

	/**
	 * stepX and stepY are in the same fixed-point units as xFixed and are added unchanged each
	 * update.
	 */
	public final void setup(byte damageType, int stepX, int stepY, int x, int y) {
		this.state = STATE_PROJECTILE;
		this.stepX = stepX;
		this.stepY = stepY;
		this.damageType = damageType;
		super.frameWidth = 10;
		super.frameHeight = 10;
		this.setX(x);
		this.setY(y);
		this.refresh();
		super.enabled = true;
	}

	private void initItem(byte kind, int x, int y) {
		this.state = STATE_ITEM;
		this.kind = kind;
		super.frame = frameTable[this.kind];
		super.frameWidth = (byte) GameCanvas.furnitureSprite.widthOf(super.frame);
		super.frameHeight = (byte) GameCanvas.furnitureSprite.heightOf(super.frame);
		this.setX(x);
		this.setY(y);
		this.refresh();
		super.enabled = true;
	}

	/**
	 * durationSec is scaled to ms. For example, 3 gives a 3000 ms rest.
	 */
	private void initMonster(byte species, int health, byte durationSec, byte dir, byte size, int x, int y) {
		this.state = STATE_MONSTER;
		this.species = species;
		this.health = health;
		this.durationMs = durationSec * 1000;
		this.direction = dir;
		this.flip = (byte) (this.direction == 3 ? 1 : 0);
		this.size = size;
		super.frameWidth = sizeTable[species][0];
		super.frameHeight = sizeTable[species][1];
		this.alerted = false;
		this.setX(x);
		this.setY(y);
		// The first call sets action 0 and its start time. The second selects the direction's idle
		// animation with looping on.
		this.setAction((byte) 0, Stage.currentTime());
		this.setAction((byte) 0, animTable[species][direction], true);
		this.pathFailed = false;
		this.refresh();
		super.enabled = true;
	}

	/**
	 * Mode 0 only publishes its position as the stage target. Modes 1 and 2 set up colour
	 * channels, and mode 2 starts channel 0 at 120 instead of 0. Mode 4 takes the next spawnId.
	 */
	private void initMarker(byte mode, byte size, int x, int y) {
		this.state = STATE_MARKER;
		this.mode = mode;
		this.armed = true;
		this.size = size;
		switch (this.mode) {
			case 0:
				Stage.targetX = x;
				Stage.targetY = y;
				break;
			case 1:
				this.weights = new int[3];
				this.targets = new int[3];
				this.weights[0] = 0;
				this.weights[1] = 100;
				this.weights[2] = 100;
				this.targets[0] = 100;
				this.targets[1] = 0;
				this.targets[2] = 100;
				this.lastTime = Stage.currentTime();
				break;
			case 2:
				this.weights = new int[3];
				this.targets = new int[3];
				this.weights[0] = 120;
				this.weights[1] = 100;
				this.weights[2] = 100;
				this.targets[0] = 100;
				this.targets[1] = 0;
				this.targets[2] = 100;
				this.lastTime = Stage.currentTime();
				break;
			case 4:
				this.spawnId = spawnCount;
				++spawnCount;
				break;
		}
		this.setX(x);
		this.setY(y);
		super.frameWidth = 16;
		super.frameHeight = 16;
		// Unlike the other states, the marker's hit box is set equal to its 16 by 16 frame.
		super.hitWidth = super.frameWidth;
		super.hitHeight = super.frameHeight;
		super.enabled = true;
	}

	private void initObstacle(byte variant, int x, int y) {
		this.state = STATE_OBSTACLE;
		this.variant = variant;
		super.frame = typeFrames[this.variant];
		super.frameWidth = (byte) GameCanvas.furnitureSprite.widthOf(super.frame);
		super.frameHeight = (byte) GameCanvas.furnitureSprite.heightOf(super.frame);
		this.setX(x);
		this.setY(y);
		this.refresh();
		super.enabled = true;
	}

	public final int getHeight() {
		return super.frameHeight;
	}

	public final int getWidth() {
		return super.frameWidth;
	}

	/**
	 * Keeps flip in step with direction so sprites face right only for direction 3.
	 */
	private void setDirection(byte dir) {
		this.direction = dir;
		this.flip = (byte) (this.direction == 3 ? 1 : 0);
	}

	/**
	 * Advances this monster one frame.
	 */
	public final void update(long currentTimeMs) {
		// Unalerted monsters stay still until alert or takeDamage is called. Items and obstacles
		// have no per-frame work.
		switch (this.state) {
			case STATE_MONSTER:
				if (this.alerted) {
					this.think(currentTimeMs);
				}
				break;
			case STATE_MARKER:
				this.updateMarker(currentTimeMs);
				break;
			case STATE_PROJECTILE:
				this.checkCollisions();
		}
	}

	/**
	 * Moves first, then tests the new position: a blocked area disables the projectile, but the
	 * hit loop still runs on the same frame.
	 */
	private final void checkCollisions() {
		super.xFixed += this.stepX;
		super.yFixed += this.stepY;
		if (!Stage.isClear(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight())) {
			super.enabled = false;
		}

		int index = 0;
		while (true) {
			if (index < GameCanvas.visibleItems.size()) {
				Monster other;
				// Skips itself, anything not overlapping, and active non-item entities such as
				// markers and other projectiles.
				if ((other = (Monster) GameCanvas.visibleItems.elementAt(index)) == this || !Collision.overlaps(this.getLeft(), this.getTop(), this.getWidth(), this.getHeight(), other.getLeft(), other.getTop(), other.getWidth(), other.getHeight())
						|| other.isActive() && other.state != STATE_ITEM) {
					++index;
					continue;
				}

				// Only monsters take damage. The projectile is spent on any object it reaches, and
				// the loop falls through to return after that first hit.
				if (other.state == STATE_MONSTER) {
					other.takeDamage(shotDamage[this.damageType]);
				}

				super.enabled = false;
			}

			// Runs whether or not a hit happened. A tile value other than 1 at the centre, on
			// layer 0, also ends the projectile.
			if (Stage.tileAt(this.getX(), this.getY(), 0) != 1) {
				super.enabled = false;
			}

			return;
		}
	}

	private final void updateMarker(long currentTimeMs) {
		long elapsed;
		switch (this.mode) {
			case 1:
			case 2:
				// Every COLOUR_STEP ms the colour weights advance one step. Between steps the
				// colour is blended linearly from weights toward targets by elapsed /
				// COLOUR_STEP.
				if ((elapsed = currentTimeMs - this.lastTime) > COLOUR_STEP) {
					// On a step frame the colour is not recomputed, so the previous blended colour
					// is kept for that frame.
					this.lastTime = currentTimeMs;
					Collision.advanceWeights(this.weights, this.targets);
				} else {
					this.colour = Collision.blend(Collision.interpolate(this.weights[0], this.targets[0], elapsed, COLOUR_STEP),
							Collision.interpolate(this.weights[1], this.targets[1], elapsed, COLOUR_STEP),
							Collision.interpolate(this.weights[2], this.targets[2], elapsed, COLOUR_STEP));
				}
			// Mode 2 falls through into an empty default, and other modes do nothing.
			default:
		}
	}

	public final void alert() {
		this.alerted = true;
	}

	/**
	 * amount is added, so negative shotDamage values reduce health. Reaching zero starts
	 * action 5 only once, and killCount is advanced once per death because of the action 5 check.
	 */
	private void takeDamage(int amount) {
		// A hit from outside wakes the monster so think runs on its next update.
		if (!this.alerted) {
			this.alert();
		}

		this.health += amount;
		if (this.health <= 0) {
			// Repeated hits while dying neither restart action 5 nor count extra kills.
			if (super.action != 5) {
				this.setAction((byte) 5, Stage.currentTime());
				++GameCanvas.killCount;
			}
		} else if (super.action != 4) {
			this.setAction((byte) 4, Stage.currentTime());
		}

		// Replaces the animation with the frame that frameFor gives for the direction's idle
		// animation, with looping off.
		this.setAction((byte) 1, GameCanvas.monsterSprites[this.species].frameFor(0, animTable[this.species][this.direction]), false);
	}

	public final boolean collidesWith(Player player) {
		// Compares a 6 by 4 box at the player's feet with a square of size*16 centred on the
		// monster. For example, size 2 gives a 32-pixel square from x-16 to x+16.
		int boxSize = this.size * 16;
		return Collision.overlaps(player.getX() - 3, player.getY() - 4, 6, 4, this.getX() - (boxSize >> 1), this.getY() - (boxSize >> 1), boxSize, boxSize);
	}

	private boolean overlapsBounds(Player player) {
		// Uses the player's full width but only half its height, measured down from the top,
		// against the monster's frame box.
		return Collision.overlaps(player.getX() - (player.getWidth() >> 1), player.getY() - (player.getHeight() >> 1), player.getWidth(), player.getHeight() >> 1, this.getLeft(), this.getTop(), this.getWidth(), this.getHeight());
	}

	private final void attack(long currentTimeMs) {
		// Action 2 with a non-looping attack animation. think waits for animDone, which
		// paintAnimated sets when that animation ends.
		this.setAction((byte) 2, currentTimeMs);
		this.setAction((byte) 0, moveTable[this.species][this.direction], false);
	}

	/**
	 * Per-frame behaviour of a chasing monster, driven by its current action.
	 */
	private final void think(long currentTimeMs) {
		// Milliseconds spent in the current action, used by the timed cases below.
		long elapsed = currentTimeMs - super.actionStart;
		// Cleared each frame so only the hurt flash and the dying actions hide the sprite.
		this.drawPhase = 0;
		switch (super.action) {
			case 0:
				// If no route is found the action stays 0, and the search is retried on the next
				// update.
				this.findPath();
				break;
			case 1:
				// Arrival means pathIndex has caught up with targetIndex while a route is still in
				// use. Otherwise the monster takes one more step.
				if (this.pathIndex == this.targetIndex && !this.pathFailed) {
					if (this.overlapsBounds(GameCanvas.player)) {
						this.attack(currentTimeMs);
					} else {
						this.setAction((byte) 0, currentTimeMs);
					}
				} else {
					this.stepPath();
				}
				break;
			case 2:
				// animDone is set only in paintAnimated, so an attack resolves only once the
				// monster has been painted through its animation.
				if (super.animDone) {
					// Damage lands only at the end of the attack animation. It lands only if the
					// player is not blinking from an earlier bite and still overlaps at that moment.
					if (!GameCanvas.player.blinking && this.overlapsBounds(GameCanvas.player)) {
						GameCanvas.player.startBlinking(currentTimeMs);
						GameCanvas.player.adjustEnergy(biteDamage[this.species]);
					}
					// After the bite attempt the monster rests in action 3 for durationMs, showing
					// its idle animation.
					this.setAction((byte) 3, currentTimeMs);
					this.setAction((byte) 0, animTable[this.species][this.direction], true);
				}
				break;
			case 3:
				// For example, with durationSec 2 the rest ends after 2000 ms. The monster then
				// bites again if still touching, or searches anew.
				if (elapsed > this.durationMs) {
					if (this.overlapsBounds(GameCanvas.player)) {
						this.attack(currentTimeMs);
					} else {
						this.setAction((byte) 0, currentTimeMs);
					}
				}
				break;
			case 4:
				if (elapsed > HURT_LENGTH) {
					if (this.overlapsBounds(GameCanvas.player)) {
						this.attack(currentTimeMs);
					} else {
						this.setAction((byte) 0, currentTimeMs);
					}
				} else {
					// Uses absolute time, not elapsed time. At 1250 ms, 12 mod 2 is 0, so the
					// sprite is drawn; at 1350 ms, 13 mod 2 is 1, so it is hidden.
					this.drawPhase = (int) (currentTimeMs / FLASH_PERIOD % 2L);
				}
				break;
			case 5:
				this.drawPhase = 1;
				if (elapsed > HURT_LENGTH) {
					// After 1000 ms of dying the monster moves to action 6, which disables it on
					// the next think.
					this.setAction((byte) 6, currentTimeMs);
				}
				break;
			case 6:
				this.drawPhase = 1;
				super.enabled = false;
		}
	}

	private final void stepPath() {
		// positions are fixed point with 10 fractional bits
		int nextX = super.xFixed;
		int nextY = super.yFixed;
		if (!this.pathFailed && this.path != null) {
			// On a route, each axis moves only while the current tile on that axis differs from
			// the target node, so finished axes hold still.
			if (Stage.tileColumn(this.getX()) != Stage.routeX(this.path, this.targetIndex)) {
				nextX = super.xFixed + this.dx;
			}

			if (Stage.tileRow(this.getY()) != Stage.routeY(this.path, this.targetIndex)) {
				nextY = super.yFixed + this.dy;
			}
		} else {
			nextX = super.xFixed + this.dx;
			nextY = super.yFixed + this.dy;
		}

		Actor player = GameCanvas.player;
		// A 1 by 1 probe is taken from the next pixel position, offset by direction, and tested
		// against the player's hit box before the move is committed.
		if (Collision.overlaps(probeX(nextX >> 10, this.direction), probeY(nextY >> 10, this.direction), 1, 1, player.getBoundsLeft(), player.getBoundsTop(), player.hitWidth, player.hitHeight)) {
			// On contact the monster is snapped just clear of the player on the side it came from,
			// with a 2-pixel gap, and then attacks.
			switch (this.direction) {
				case 0:
					this.setX(nextX >> 10);
					this.setY(player.getBoundsTop() + player.hitHeight + super.hitHeight + 2);
					break;
				case 1:
					this.setX(nextX >> 10);
					this.setY(player.getY() - player.hitHeight - 2);
					break;
				case 2:
					this.setX(player.getX() + (player.hitWidth >> 1) + (super.hitWidth >> 1) + 2);  // Adjust X to just beside the player
					this.setY(nextY >> 10);  // Keep the Y position of the monster
					break;
				case 3:
					this.setX(player.getX() - (player.hitWidth >> 1) - (super.hitWidth >> 1) - 2);  // Adjust X to just beside the player
					this.setY(nextY >> 10);  // Keep the Y position of the monster
					break;
			}

			this.attack(Stage.currentTime());
		} else {
			// The fixed-point position is committed only when the probe misses the player.
			super.xFixed = nextX;
			super.yFixed = nextY;
			if (!this.pathFailed && this.path != null) {
				// On reaching the target node in both column and row, the monster moves on to the
				// next node.
				if (Stage.tileColumn(this.getX()) == Stage.routeX(this.path, this.targetIndex) && Stage.tileRow(this.getY()) == Stage.routeY(this.path, this.targetIndex)) {
					this.advancePath();
				}
			} else if (Stage.tileColumn(this.getX()) == Stage.tileColumn(GameCanvas.player.getX()) && Stage.tileRow(this.getY()) == Stage.tileRow(GameCanvas.player.getY())) {
				this.moveDirectly();
			} else {
				this.findPath();
			}
		}

	}

	private final void findPath() {
		this.pathFailed = false;
		// A null route leaves action and indices unchanged, and pathFailed stays false.
		this.path = Stage.findRoute(this.getX(), this.getY(), GameCanvas.player.getX(), GameCanvas.player.getY());
		if (this.path != null) {
			// For a route of size 4, pathIndex starts at 3 and the first target is 2.
			this.pathIndex = this.path.size() - 1;
			this.targetIndex = this.pathIndex - 1;
			this.setPathDirection();
			this.setAction((byte) 1, Stage.currentTime());
		}
	}

	private final void setPathDirection() {
		int currentX = Stage.routeX(this.path, this.pathIndex);
		int currentY = Stage.routeY(this.path, this.pathIndex);

		int targetX = Stage.routeX(this.path, this.targetIndex);
		int targetY = Stage.routeY(this.path, this.targetIndex);

		// Check if we need to move along the X axis
		if (currentX < targetX) {
			this.dx = 1333;
			this.setDirection((byte) 3); // Move right
		} else if (currentX > targetX) {
			this.dx = -1333;
			this.setDirection((byte) 2); // Move left
		}

		// Check if we need to move along the Y axis
		if (currentY < targetY) {
			this.dy = 1333;
			this.setDirection((byte) 1); // Move down
		} else if (currentY > targetY) {
			this.dy = -1333;
			this.setDirection((byte) 0); // Move up
		}
		// Plays the turn animation for the final direction.
		setAction((byte) 0, turnTable[species][direction], true);
	}

	/**
	 * Both axes get a nonzero step. Equal coordinates give a left or up step, and direction ends
	 * vertical.
	 */
	private final void moveDirectly() {
		if (this.getX() < GameCanvas.player.getX()) {
			this.dx = 1333;
			this.setDirection((byte) 3);
		} else {
			this.dx = -1333;
			this.setDirection((byte) 2);
		}

		if (this.getY() < GameCanvas.player.getY()) {
			this.dy = 1333;
			this.setDirection((byte) 1);
		} else {
			this.dy = -1333;
			this.setDirection((byte) 0);
		}
		setAction((byte) 0, turnTable[species][direction], true);
	}

	private final void advancePath() {
		this.pathIndex = this.targetIndex;
		// At the last node the route is dropped: pathFailed switches stepPath to its direct
		// branch.
		if (this.targetIndex > 0) {
			--this.targetIndex;
			this.setPathDirection();
		} else {
			this.targetIndex = 0;
			this.pathFailed = true;
			this.moveDirectly();
		}
	}

	/**
	 * States 2 and 4, projectiles and any other state draw nothing here.
	 */
	public final void paint(Graphics graphics, long currentTimeMs, int offsetX, int offsetY) {
		switch (this.state) {
			case STATE_MONSTER:
				this.paintAnimated(graphics, currentTimeMs, offsetX, offsetY);
				break;
			case STATE_ITEM:
				this.paintItem(graphics, offsetX, offsetY);
				break;
			case STATE_AFTER_BATTLE:
			case 4:
			default:
				break;
			case STATE_MARKER:
				this.paintMarker(graphics, offsetX, offsetY);
				break;
			case STATE_OBSTACLE:
				this.paintObstacle(graphics, offsetX, offsetY);
		}

	}

	private final void paintAnimated(Graphics graphics, long currentTimeMs, int offsetX, int offsetY) {
		long elapsed = currentTimeMs - super.actionStart;
		// Limits drawing to the 128 by 85 area starting 32 pixels down.
		graphics.setClip(0, 32, 128, 85);
		if (this.drawPhase == 0) {
			switch (super.renderMode) {
				case 0:
					// Looping animations never set animDone. Only a non-looping one sets it, when
					// drawAnimated returns -1.
					if (super.looping) {
						super.animStatus = GameCanvas.monsterSprites[this.species].drawAnimated(graphics, super.frame, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.flip, super.looping);
						return;
					}

					super.animStatus = GameCanvas.monsterSprites[this.species].drawAnimated(graphics, super.frame, elapsed, this.getX() - offsetX, this.getY() - offsetY, this.flip, super.looping);
					if (super.animStatus == -1) {
						super.animDone = true;
					}
					break;
				case 1:
					GameCanvas.monsterSprites[this.species].drawFlipped(graphics, super.frame, this.getX() - offsetX, this.getY() - offsetY, this.flip);
					break;
				case 2:
					GameCanvas.monsterSprites[this.species].drawFrame(graphics, super.frame, this.getX() - offsetX, this.getY() - offsetY, this.flip);
			}
		}

	}

	private final void paintItem(Graphics graphics, int offsetX, int offsetY) {
		// Items and obstacles are anchored at the bottom centre: x is the middle and y the bottom
		// edge.
		int left = this.getX() - (super.frameWidth >> 1) - offsetX;
		int top = this.getY() - super.frameHeight - offsetY;
		GameCanvas.furnitureSprite.drawIcon(graphics, frameTable[this.kind], left, top, (byte)0);
	}

	private final void paintObstacle(Graphics graphics, int offsetX, int offsetY) {
		int left = this.getX() - (super.frameWidth >> 1) - offsetX;
		int top = this.getY() - super.frameHeight - offsetY;
		GameCanvas.furnitureSprite.drawIcon(graphics, super.frame, left, top, (byte)0);
	}

	private final void paintMarker(Graphics graphics, int offsetX, int offsetY) {
		// Draws an ellipse half as tall as it is wide, centred on the position. Size 2 gives 32 by
		// 16 with its top-left at x-16, y-8.
		int diameter = this.size * 16;
		int left = this.getX() - offsetX - (diameter >> 1);
		int top = this.getY() - offsetY - (diameter >> 2);
		// Only colour markers in modes 1 and 2 are drawn.
		switch (this.mode) {
			case 1:
			case 2:
				break;
			default:
				return;
		}

		graphics.setColor(this.colour);
		graphics.drawArc(left, top, diameter, diameter >> 1, 0, 360);
	}

	/**
	 * The record is a kind byte, one ignored byte, then x and y as ints. Any read error prints a
	 * trace and returns null, so callers must handle null.
	 */
	public static final Monster readItem(DataInputStream stream) {
		try {
			byte kind = stream.readByte();
			stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Monster monster = new Monster();
			monster.initItem(kind, x, y);
			return monster;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The record is a variant byte, then x and y as ints.
	 */
	public static final Monster readObstacle(DataInputStream stream) {
		try {
			byte variant = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Monster monster = new Monster();
			monster.initObstacle(variant, x, y);
			return monster;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Monster readMarker(DataInputStream stream) {
		try {
			byte mode = stream.readByte();
			byte size;
			// Only modes 2, 3 and 4 carry a size byte. Other modes get size 1.
			switch (mode) {
				case 2:
				case 3:
				case 4:
					size = stream.readByte();
					break;
				default:
					size = 1;
			}

			int x = stream.readInt();
			int y = stream.readInt();
			Monster monster = new Monster();
			monster.initMarker(mode, size, x, y);
			return monster;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The record is species, two ignored bytes, size, direction, an int health, a duration byte in
	 * seconds, then x and y.
	 */
	public static final Monster readMonster(DataInputStream stream) {
		try {
			byte species = stream.readByte();
			stream.readByte();
			stream.readByte();
			byte size = stream.readByte();
			byte dir = stream.readByte();
			int health = stream.readInt();
			byte durationSec = stream.readByte();
			int x = stream.readInt();
			int y = stream.readInt();
			Monster monster = new Monster();
			monster.initMonster(species, health, durationSec, dir, size, x, y);
			// A count byte follows, with that many pairs of ints. They are read and discarded so
			// the stream ends up past the whole record. An error here still yields null.
			for(byte remaining = stream.readByte(); remaining > 0; --remaining) {
				stream.readInt();
				stream.readInt();
			}

			return monster;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
