/*
 * A map unit whose stats, tile, terrain zone and two standing orders come from a byte record read
 * by load, which also places it in Strategy2.unitGrid. For computer turns, act tries the primary
 * order and falls back to the secondary one; either can end in setPath. After setPath, update is
 * called every tick, and advance walks, turns and animates the unit in 16.16 fixed point, calling
 * fight when the path ends on an enemy. fight settles the attack and the counterattack and may
 * call kill, and reset restores moves between turns.
 */
import java.io.InputStream;
import java.util.Vector;

public class GameUnit {
	public int type;
	public int side;
	public int mode;
	public int tileX;
	public int tileY;
	public int facing;
	/**
	 * Frame offsets added to facing to pick walk frames; being static, the cycle position in
	 * walkIndex is shared by all units.
	 */
	public static int[] walkSteps = { 6, 12, 18 };
	public static int[] attackSteps = { 0, 6, 12, 18 };
	public static int walkIndex = 0;
	public static int attackIndex = 0;
	/**
	 * 0 keeps the unit on its tile and uses only the last path pair as the destination; 1 walks
	 * every pair and moves the unit between grid cells.
	 */
	public int pathType;
	public int reserve;
	public int maxMoves;
	/**
	 * rangeX..rangeY bounds this unit's random attack roll in fight, and aimX..aimY bounds its
	 * defense roll.
	 */
	public int rangeX;
	public int rangeY;
	public int aimX;
	public int aimY;
	public int hp;
	public boolean alive = true;
	/**
	 * Row of Strategy2.moveCosts used for this unit's terrain costs.
	 */
	public int zone;
	public int unitKind;
	/**
	 * Six values: order code, move-limit code for movesFor, then coordinates or a unit id,
	 * depending on the code.
	 */
	public int[] primaryOrder;
	public int[] secondaryOrder;
	private Strategy2 strategy;
	public boolean routing;
	public int drawX;
	public int drawY;
	public int offsetX;
	public int offsetY;
	public int shiftX;
	public int shiftY;
	public int spriteIndex;
	public int orientation;
	public int stepSize;
	public int moves;
	public int maxHp;
	/**
	 * Smallest passable movement cost, used by computeBounds to turn a move budget into a tile
	 * radius.
	 */
	public int range;
	/**
	 * Flat x,y pairs of the tiles still to visit.
	 */
	private int[] path;
	private int pathIndex;
	/**
	 * Facing in 16.16 fixed point while turning.
	 */
	private int fineFacing;
	private int targetFacing;
	private int turnStep;
	private int waypointX;
	private int waypointY;
	/**
	 * Segment length is in pixels; progress along it is in 16.16 pixels.
	 */
	private int segmentLength;
	private int segmentProgress;
	private int deltaX;
	private int deltaY;
	public GameUnit target;
	public boolean moving;
	public boolean changed;
	public boolean engaged;

	public GameUnit (Strategy2 strategy) {
		this.strategy = strategy;
	}

	/**
	 * updatePosition runs even when idle, so the sprite follows any change in tile, offset or
	 * tile-to-screen mapping.
	 */
	public void update () {
		if (moving) {
			advance ();
		}
		updatePosition ();
	}

	/**
	 * Reads the record in this exact order; at end of stream InputStream.read returns -1 rather
	 * than throwing, so only an I/O error returns false.
	 */
	public boolean load (InputStream stream) {
		if (stream == null) return false;
		try {
			type = stream.read ();
			side = stream.read ();
			mode = stream.read ();
			tileX = stream.read ();
			tileY = stream.read ();
			facing = stream.read ();
			targetFacing = facing;
			pathType = stream.read ();
			reserve = stream.read ();
			maxMoves = stream.read ();
			rangeX = stream.read ();
			rangeY = stream.read ();
			aimX = stream.read ();
			aimY = stream.read ();
			hp = stream.read ();
			maxHp = hp;
			zone = stream.read ();
			unitKind = stream.read ();
			// One byte is read and discarded to stay aligned with the record.
			stream.read ();
			primaryOrder = new int[6];
			primaryOrder[0] = stream.read ();
			primaryOrder[1] = stream.read ();
			primaryOrder[2] = stream.read ();
			primaryOrder[3] = stream.read ();
			primaryOrder[4] = stream.read ();
			primaryOrder[5] = stream.read ();
			secondaryOrder = new int[6];
			secondaryOrder[0] = stream.read ();
			secondaryOrder[1] = stream.read ();
			secondaryOrder[2] = stream.read ();
			secondaryOrder[3] = stream.read ();
			secondaryOrder[4] = stream.read ();
			secondaryOrder[5] = stream.read ();
			orientation = stream.read ();
			// Values of 4 and above become 3, which selects the upward shift.
			if (orientation >= 4) orientation = 3;
			stepSize = stream.read ();
			switch (orientation % 4) {
				case 0:
					shiftY = stepSize;
					shiftX = 0;
					break;
				case 1:
					shiftX = stepSize;
					shiftY = 0;
					break;
				case 2:
					shiftX = -stepSize;
					shiftY = 0;
					break;
				case 3:
					shiftY = -stepSize;
					shiftX = 0;
					break;
			}
		} catch (Exception exception) {
			return false;
		}
		// The unit is put in the grid only after the whole record was read without error.
		Strategy2.unitGrid[tileY][tileX] = this;
		moves = maxMoves;
		int index = Strategy2.terrainTypeCount;
		range = 100000;
		// smallest non-zero movement cost among the passable terrain types
		while (--index >= 0) {
			byte value = Strategy2.moveCosts[zone][index];
			// Bit 7 marks a terrain impassable and the low seven bits hold its cost, so 0x83 is
			// skipped and 0x03 gives 3; with no passable non-zero cost, range stays 100000.
			if ((value & 128) == 0) {
				value &= 127;
				if (value < range && value != 0) {
					range = value;
				}
			}
		}
		return true;
	}

	/**
	 * Tile corner plus in-segment offset plus orientation shift, then centred: a 24-pixel-wide
	 * tile with a 16-pixel frame adds 4 to x.
	 */
	public void updatePosition () {
		int[] coords = { tileX, tileY };
		Strategy2.tileToScreen (coords);
		drawX = offsetX + shiftX + coords[0];
		drawY = offsetY + shiftY + coords[1];
		SpriteAnimation sprite = Strategy2.getSprite (spriteIndex);
		sprite.setPosition (drawX + (Strategy2.tileWidth - sprite.frameWidth) / 2, drawY + (Strategy2.tileHeight -
		 sprite.frameHeight) / 2);
	}

	/**
	 * The last pair is the destination, and an enemy there (side ^ 1) becomes target. For pathType
	 * 0, every step before the destination is paid now because it is never walked: with pairCount
	 * 3, len is 6 and the pairs at 2 and 0 are charged.
	 */
	public void setPath (int[] coords, int pairCount) {
		if (pairCount <= 0) return;
		int len = pairCount + pairCount;
		target = Strategy2.unitAt (coords[len - 2], coords[len - 1], side ^ 1);
		if (pathType == 0) {
			int rIndex;
			for (rIndex = len - 4; rIndex >= 0; rIndex -= 2) {
				moves -= Strategy2.moveCost (this, coords[rIndex], coords[rIndex + 1]);
			}
			path = new int[2];
			path[0] = coords[len - 2];
			path[1] = coords[len - 1];
		} else {
			path = new int[len];
			System.arraycopy (coords, 0, path, 0, len);
		}
		// Zero segment values make the next advance start the first segment at once.
		pathIndex = 0;
		waypointX = tileX;
		waypointY = tileY;
		segmentLength = 0;
		segmentProgress = 0;
		moving = true;
	}

	private void advance () {
		// Progress is 16.16, so the segment is complete when it reaches the length shifted left by
		// 16.
		if (segmentProgress >= (segmentLength << 16)) {
			if (pathType == 1) {
				Strategy2.unitGrid[tileY][tileX] = null;
				tileX = waypointX;
				tileY = waypointY;
				Strategy2.unitGrid[tileY][tileX] = this;
			}
			offsetY = 0;
			offsetX = 0;
			if (pathIndex >= path.length) {
				Strategy2.getSprite (spriteIndex).setFrame (facing);
				moving = false;
				// A pathType 0 move that ends on no enemy shows an effect on the destination tile.
				if (pathType == 0 && target == null)
					Strategy2.addEffect (waypointX, waypointY, 20, 20, 4);
				return;
			}
			waypointX = path[pathIndex];
			waypointY = path[pathIndex + 1];
			int[] start = { tileX, tileY };
			Strategy2.tileToScreen (start);
			int[] end = { waypointX, waypointY };
			Strategy2.tileToScreen (end);
			deltaX = end[0] - start[0];
			deltaY = end[1] - start[1];
			// Pixel distance between the two tile corners.
			segmentLength = Strategy2.sqrt (deltaX * deltaX + deltaY * deltaY);
			segmentProgress = 0;
			pathIndex += 2;
			// The final step onto an enemy is not charged, since the unit attacks rather than
			// enters.
			if (pathIndex < path.length || target == null) {
				moves -= Strategy2.moveCost (this, waypointX, waypointY);
			}
			// Six directions: 0 up, 1 up-right, 2 down-right, 3 down, 4 down-left, 5 up-left;
			// screen y grows downward, and no change at all gives 3.
			if (deltaX < 0) {
				if (deltaY < 0) {
					targetFacing = 5;
				} else {
					targetFacing = 4;
				}
			} else if (deltaX == 0) {
				if (deltaY < 0) {
					targetFacing = 0;
				} else {
					targetFacing = 3;
				}
			} else if (deltaX > 0) {
				if (deltaY < 0) {
					targetFacing = 1;
				} else {
					targetFacing = 2;
				}
			}
			turnStep = 0;
			if (facing != targetFacing) {
				// From facing 5 to 0, clockwise is 1 and anticlockwise is 5, so the unit turns
				// clockwise; from 1 to 4 both are 3 and the tie also goes clockwise.
				int clockWise = (6 + (targetFacing - facing)) % 6;
				int antiClockWise = (6 + (facing - targetFacing)) % 6;
				turnStep = 0;
				// The turn rate per tick is frameSpeed / 8, in the same 16.16 units as fineFacing.
				turnStep += Strategy2.frameSpeed / 8;
				if (antiClockWise < clockWise) {
					turnStep = -turnStep;
				}
				fineFacing = facing << 16;
			}
		}
		// turning ...
		if (facing != targetFacing) {
			fineFacing += turnStep;
			// Adding 6 before % maps an integer part of -1, reached when turning anticlockwise
			// past 0, to 5.
			facing = (6 + (fineFacing >> 16)) % 6;
			Strategy2.getSprite (spriteIndex).setFrame (facing);
		} else {
			// attack target
			if (pathIndex >= path.length && target != null) {
				fight (target);
				Strategy2.getSprite (spriteIndex).setFrame (facing);
				moving = false;
				return;
			} else { // movement
				if (mode == 4) {
					int mode4Frame = Strategy2.getSprite (spriteIndex).getFrame ();
					// In mode 4, progress is held back while the sprite shows frame 0 or 2.
					if (mode4Frame == 0 || mode4Frame == 2) {
						// skip advancing time if wrong animation frame
					} else {
						if (pathType == 1) {
							// Progress / length is the covered fraction in 16.16, and the +32768
							// >> 16 rounds; with length 20 and progress 10 << 16 the fraction is
							// 32768, and a deltaX of 20 gives 10 pixels.
							offsetX = segmentProgress / segmentLength * deltaX + shiftX + 32768 >> 16;
							offsetY = segmentProgress / segmentLength * deltaY + shiftY + 32768 >> 16;
						}
						// Each tick adds 1.5 times frameSpeed.
						segmentProgress += Strategy2.frameSpeed;
						segmentProgress += Strategy2.frameSpeed / 2;
					}
				} else {
					if (pathType == 1) {
						offsetX = segmentProgress / segmentLength * deltaX + shiftX + 32768 >> 16;
						offsetY = segmentProgress / segmentLength * deltaY + shiftY + 32768 >> 16;
					}
					segmentProgress += Strategy2.frameSpeed;
					segmentProgress += Strategy2.frameSpeed / 2;
				}
				// With skipAnimation set, each segment finishes in one tick.
				if (Strategy2.skipAnimation) {
					segmentProgress = segmentLength << 16;
				}
			}
		}
		// The frame is facing plus the next step of the shared walk or attack cycle.
		if (facing == targetFacing) {
			if (mode == 4) {
				Strategy2.getSprite (spriteIndex).setFrame (facing + attackSteps[attackIndex]);
				attackIndex++;
				if (attackIndex >= attackSteps.length) attackIndex = 0;
			} else {
				Strategy2.getSprite (spriteIndex).setFrame (facing + walkSteps[walkIndex]);
				walkIndex++;
				if (walkIndex >= walkSteps.length) walkIndex = 0;
			}
		}
		moving = true;
	}

	/**
	 * The flags are set before Strategy2.removeUnit is called.
	 */
	public void kill () {
		alive = false;
		changed = true;
		engaged = true;
		Strategy2.removeUnit (this);
	}

	/**
	 * Factors are 8.8 fixed point: power 2 gives 256 + 64 = 320 (1.25), and full moves give a
	 * vitality factor of 384 (1.5). An attack of 10 becomes 10*320*384 >> 8 = 4800. Against a
	 * defense of 6 at power 1 (6*288 = 1728), the damage is (4800 - 1728 + 128) >> 8 = 12.
	 */
	public void fight (GameUnit other) {
		int myPower = getPower ();
		if (myPower <= 0) myPower = 1;
		int otherPower = other.getPower ();
		if (otherPower <= 0) otherPower = 1;
		int myAttack = Strategy2.randomBetween (rangeX, rangeY);
		int otherDefense = Strategy2.randomBetween (other.aimX, other.aimY);
		int myAttackFactor = 256 + (myPower << 8) / 8;
		int otherDefenseFactor = 256 + (otherPower << 8) / 8;
		int myVitalityFormation = 256 + (moves << 8) / (2 * maxMoves);
		int myFinalAttack = (myAttack * myAttackFactor * myVitalityFormation) >> 8;
		int otherFinalDefense = (otherDefense * otherDefenseFactor);
		int damageToOtherUnit = (myFinalAttack - otherFinalDefense + 128) >> 8;
		// Moves are cleared only after the vitality factor has used them.
		moves = 0; // zero moves on attack
		if (damageToOtherUnit > 0) {
			// Hit effects scale with damage over remaining hp: 12 damage on hp 24 gives 32768,
			// then 8 * 32768 >> 16 = 4 effects, capped at 8.
			int effectIndex = (damageToOtherUnit << 16) / other.hp;
			int effectCount = Math.min (8, 8 * effectIndex >> 16);
			Strategy2.showHits (other, effectCount);
			other.hp -= damageToOtherUnit;
			other.changed = true;
		}
		if (other.hp <= 0) {
			other.kill ();
		} else {
			// a moving defender that is not adjacent cannot strike back at a stationary attacker
			boolean forcedDefense = (pathType == 0 && other.pathType == 1 && !Strategy2.isAdjacent (tileX, tileY, other.tileX, other.tileY));
			if (!forcedDefense) { // counterattack
				// The counterattack uses the same formula without the moves factor.
				int otherAttack = Strategy2.randomBetween (other.rangeX, other.rangeY);
				int myDefense = Strategy2.randomBetween (aimX, aimY);
				int otherAttackFactor = 256 + (otherPower << 8) / 8;
				int myDefenseFactor = 256 + (myPower << 8) / 8;
				int otherFinalAttack = (otherAttack * otherAttackFactor);
				int myFinalDefense = (myDefense * myDefenseFactor);
				int damageToMe = (otherFinalAttack - myFinalDefense + 128) >> 8;
				if (damageToMe > 0) {
					int effectIndex = (damageToMe << 16) / hp;
					int effectCount = Math.min (8, 8 * effectIndex >> 16);
					Strategy2.showHits (this, effectCount);
					hp -= damageToMe;
					changed = true;
				}
				if (hp <= 0) {
					kill ();
				}
			}
		}
	}

	/**
	 * Bonus looked up by unit kind and the terrain type under the unit.
	 */
	public int getPower () {
		int zoneIndex = Strategy2.terrainMap[tileY][tileX];
		return Strategy2.terrainBonus[unitKind][zoneIndex];
	}

	public void reset () {
		moves = maxMoves;
		changed = false;
		engaged = false;
		target = null;
	}

	/**
	 * routing is true only while the orders are being carried out.
	 */
	public void act () {
		routing = true;
		if (!executeOrder (primaryOrder, true)) {
			executeOrder (secondaryOrder, false);
		}
		routing = false;
	}

	/**
	 * order[0] chooses what to head for and order[1] how much of the move budget to use. With
	 * include set, the search is limited to the reachable box and the path must cost no more than
	 * limit. Otherwise the whole map is searched and the unit goes as far as limit allows.
	 */
	private boolean executeOrder (int[] order, boolean include) {
		int limit = movesFor (order[1]);
		int[] lowerBound = new int[2];
		int[] upperBound = new int[2];
		computeBounds (lowerBound, upperBound, limit);
		boolean moved = false;
		switch (order[0]) {
			case 20:
				GameUnit enemyUnit;
				if (include) {
					enemyUnit = Strategy2.findEnemyUnitInArea (this, lowerBound, upperBound);
				} else {
					enemyUnit = Strategy2.findEnemyUnit (this);
				}
				if (enemyUnit != null) {
					moved = moveTo (enemyUnit.tileX, enemyUnit.tileY, limit, include);
				}
				break;
			case 21:
				GameUnit enemyZoneUnit;
				if (include) {
					enemyZoneUnit = Strategy2.findEnemyZoneInArea (this, lowerBound, upperBound);
				} else {
					enemyZoneUnit = Strategy2.findEnemyZone (this);
				}
				if (enemyZoneUnit != null) {
					moved = moveTo (enemyZoneUnit.tileX, enemyZoneUnit.tileY, limit, include);
				}
				break;
			case 22:
				GameUnit enemyUnitForSide;
				if (include) {
					enemyUnitForSide = Strategy2.findEnemySideUnitInArea (this, lowerBound, upperBound);
				} else {
					enemyUnitForSide = Strategy2.findEnemySideUnit (this);
				}
				if (enemyUnitForSide != null) {
					moved = moveTo (enemyUnitForSide.tileX, enemyUnitForSide.tileY, limit, include);
				}
				break;
			case 23:
				GameUnit nativeUnit = Strategy2.findUnit (order[2]);
				if (nativeUnit != null) {
					moved = moveTo (nativeUnit.tileX, nativeUnit.tileY, limit, include);
				}
				break;
			case 40:
				// Already on the destination, so false lets act fall through to the secondary
				// order.
				if (tileX == order[2] && tileY == order[3]) break;
				moved = moveTo (order[2], order[3], limit, include);
				break;
			case 41:
				int[] fromArray = { order[2], order[3] };
				int[] toArray = { order[4], order[5] };
				moved = moveToward (fromArray, toArray, limit, include);
				break;
			case 42:
				// Up to three random tiles are tried; the first one the unit can enter is used
				// whether or not moveTo succeeds.
				int tries = 3;
				while (tries-- > 0) {
					int sourceX = Strategy2.randomBetween (0, (Strategy2.mapWidth - 1));
					int sourceY = Strategy2.randomBetween (0, (Strategy2.mapHeight - 1));
					if (Strategy2.canEnter (this, sourceX, sourceY)) {
						moved = moveTo (sourceX, sourceY, limit, include);
						break;
					}
				}
				break;
			case 60:
				GameUnit nativeUnitI = Strategy2.findUnit (order[2]);
				if (nativeUnitI != null) {
					// A 5×5 box centred on the unit with the given id.
					moved = moveToNearest (new int[] { nativeUnitI.tileX -
					 2, nativeUnitI.tileY - 2 }, new int[]{ nativeUnitI.tileX + 2,
					 nativeUnitI.tileY + 2 }, limit, include);
				}
				break;
			case 61:
				moved = moveToNearest (new int[]{ order[2] - 2, order[3] -
				 2 }, new int[]{ order[2] + 2, order[3] + 2 }, limit, include);
				break;
			case 62:
				int[] fromArrayI = { order[2], order[3] };
				int[] toArrayI = { order[4], order[5] };
				moved = moveToNearest (fromArrayI, toArrayI, limit, include);
				break;
		}
		return moved;
	}

	/**
	 * pathStatus 1 means a path was found in pathCoords, and reachableSteps cuts it to the pairs
	 * affordable within limit. A found path counts as success even when no step is affordable. The
	 * view is centred only for walking units or attacks.
	 */
	private boolean moveTo (int destX, int destY, int limit, boolean inclusive) {
		if (destX >= 0 && destX < Strategy2.mapWidth && destY >= 0 && destY < Strategy2.mapHeight) {
			Strategy2.findPath (this, destX, destY);
			if (Strategy2.pathStatus == 1) {
				if (!inclusive || Strategy2.pathCost <= limit) {
					int moveAmount = Strategy2.reachableSteps (this, limit);
					setPath (Strategy2.pathCoords, moveAmount);
					if (moveAmount <= 0) return true;
					if (pathType == 1 || target != null) {
						int len = path.length;
						Strategy2.centerOn (path[len - 2], path[len - 1]);
						Strategy2.updateView ();
						Strategy2.repaintMap ();
					}
					return true;
				}
			}
		}
		return false;
	}

	private boolean moveToward (int[] from, int[] to, int limit, boolean inclusive) {
		// Nothing is done if the unit already stands inside the area.
		if (!Strategy2.isInArea (tileX, tileY, from[0], from[1], to[0], to[1])) {
			int[] destination = new int[2];
			if (Strategy2.findTileInArea (this, from[0], from[1], to[0], to[1], destination) != -1)
				return moveTo (destination[0], destination[1], limit, inclusive);
		}
		return false;
	}

	private boolean moveToNearest (int[] from, int[] to, int limit, boolean inclusive) {
		// Both corners are clamped first; if no unit is collected in the area, the unit heads into
		// the area instead.
		Strategy2.clampToMap (from);
		Strategy2.clampToMap (to);
		Vector nearestUnits = new Vector ();
		boolean found = Strategy2.collectUnitsInArea (this, nearestUnits, from[0], from[1], to[0], to[1]);
		if (found) {
			GameUnit gameUnit = Strategy2.nearestUnit (this, nearestUnits);
			if (gameUnit != null) {
				return moveTo (gameUnit.tileX, gameUnit.tileY, limit, inclusive);
			}
			return false;
		} else {
			return moveToward (from, to, limit, inclusive);
		}
	}

	/**
	 * 0 gives half and 1 two thirds, both rounded by +32768 >> 16, 2 gives all moves and 3 a
	 * random share; any other code gives 0. With 5 moves, code 0 gives 3 and code 1 gives 3.
	 */
	private int movesFor (int code) {
		int val = 0;
		switch (code) {
			case 0:
				val = (moves << 16) / 2 + 32768 >> 16;
				break;
			case 1:
				val = (moves << 16) / 3 * 2 + 32768 >> 16;
				break;
			case 2:
				val = moves;
				break;
			case 3:
				val = Strategy2.randomBetween (0, moves);
				break;
		}
		return val;
	}

	/**
	 * The radius is limit / range rounded up: with limit 7 and range 3 it is 2 + 1 = 3, and the
	 * box is then clamped to the map.
	 */
	public void computeBounds (int[] lowerBound, int[] upperBound, int limit) {
		int radius = 0;
		if (range != 0) radius = limit / range;
		if (limit % range > 0) radius++;
		lowerBound[0] = tileX - radius;
		lowerBound[1] = tileY - radius;
		upperBound[0] = tileX + radius;
		upperBound[1] = tileY + radius;
		Strategy2.clampToMap (lowerBound);
		Strategy2.clampToMap (upperBound);
	}
}
