/*
 * Holds one unit's stats, tile, screen offsets and two AI orders, loaded from a byte record that
 * also places the unit in Strategy2.unitGrid. setPath starts a move, and updateFrame then advances
 * it once per frame: stepAlongPath turns the unit toward each step, slides it along, and attacks
 * when the path ends with a target. executeOrders turns the primary or secondary order into a
 * destination and calls tryOrderTo, which pathfinds through Strategy2 and calls setPath. Mode 1
 * units walk tile by tile and update the grid; mode 0 units keep their tile and act on the last
 * path tile only.
 */
import java.io.InputStream;
import java.util.Vector;

public class Unit 
{
	public byte id;
	public byte team;
	public byte type;
	public byte tileX;
	public byte tileY;
	public byte facing;
	public byte mode;
	public byte importance;
	public byte rank;
	public byte maxActionPoints;
	public byte attackStat;
	public byte attackBonus;
	public byte defenseStat;
	public byte defenseBonus;
	public byte hitPoints;
	public byte terrainIndex;
	public byte terrainType;
	/**
	 * Each order is 6 bytes: an opcode, a share of action points, then up to four arguments read
	 * by executeOrder.
	 */
	public byte[] orders;
	public byte[] secondaryOrders;
	public int screenX;
	public int screenY;
	public byte offsetX;
	public byte offsetY;
	public byte deltaX;
	public byte deltaY;
	public byte spriteId;
	public byte orientation;
	public byte orientationStep;
	public byte actionPoints;
	public byte maxHitPoints;
	public int range;
	private int[] path;
	private byte pathIndex;
	/**
	 * Facing in 16.16 fixed point while a turn is in progress.
	 */
	private int turnProgress;
	private byte targetFacing;
	private int turnStep;
	private byte targetX;
	private byte targetY;
	private byte stepLength; // in path movement
	/**
	 * Pixels covered in the current step, in 16.16, compared with stepLength << 16.
	 */
	private int moveProgress; // in path movement
	private byte stepDeltaX; // in path movement
	private byte stepDeltaY; // in path movement
	public Unit target;
	public boolean alive = true;
	public boolean attacking;
	public boolean moving;
	public boolean damaged;
	public boolean removed;
	
	

	public Unit(Strategy2 owner) 
	{
	}

	public void updateFrame() 
	{
		if (moving) 
		{
			stepAlongPath();
		}
		updateScreenPosition();
	}

	/**
	 * Reads a fixed record: 16 field bytes, the rank, 6 primary order bytes, 6 secondary
	 * order bytes, orientation, step. The byte order must match the data.
	 */
	public boolean loadFrom(InputStream in) 
	{
		try 
		{
			if(in == null)
		     {
		     	return false;
		     }
			// InputStream.read returns -1 at end of stream, so a short record stores -1 bytes and
			// does not reach the catch.
			id = (byte) in.read();
			team = (byte) in.read();
			type = (byte) in.read();
			tileX = (byte) in.read();
			tileY = (byte) in.read();
			facing = (byte) in.read();
			// Matching targetFacing to facing means no turn starts before the first path step.
			targetFacing = facing;
			mode = (byte) in.read();
			importance = (byte) in.read();
			maxActionPoints = (byte) in.read();
			attackStat = (byte) in.read();
			attackBonus = (byte) in.read();
			defenseStat = (byte) in.read();
			defenseBonus = (byte) in.read();
			hitPoints = (byte) in.read();
			maxHitPoints = hitPoints;
			terrainIndex = (byte) in.read();
			terrainType = (byte) in.read();
			rank = (byte) in.read();
			orders = new byte[6];
			orders[0] = (byte) in.read();
			orders[1] = (byte) in.read();
			orders[2] = (byte) in.read();
			orders[3] = (byte) in.read();
			orders[4] = (byte) in.read();
			orders[5] = (byte) in.read();
			this.secondaryOrders = new byte[6];
			secondaryOrders[0] = (byte) in.read();
			secondaryOrders[1] = (byte) in.read();
			secondaryOrders[2] = (byte) in.read();
			secondaryOrders[3] = (byte) in.read();
			secondaryOrders[4] = (byte) in.read();
			secondaryOrders[5] = (byte) in.read();
			orientation = (byte) in.read();
			// A negative byte stays negative, matches no case below, and leaves deltaX and deltaY
			// unchanged.
			if(orientation >= 4)
			{
				orientation = 3;
			}
			orientationStep = (byte) in.read();
			switch(orientation % 4)
       	 {
       	 	case 0:
    		 deltaX = 0;
    		 deltaY = orientationStep;
    		 break;
       	 	case 1:
       	 	deltaX = orientationStep;
    		 deltaY = 0;
    		 break;
       	 	case 2:
    		 deltaX = (byte)-orientationStep;
    		 deltaY = 0;
    		 break;
       	 	case 3:
	    		 deltaX = 0;
	    		 deltaY = (byte)-orientationStep;
	    		 break;
       	 }
		} 
		catch (Exception e) 
		{
			return false;
		}

		// This runs outside the try, so out-of-range tile bytes throw instead of returning false.
		Strategy2.unitGrid[tileY][tileX] = this;
		actionPoints = maxActionPoints;

		// range ends as the smallest non-zero cost among terrain entries with bit 7 clear. For
		// example, entries 3, 0, 0x82 and 2 give 2; with no such entry it stays 100000.
		range = 100000;
		// With tileTypeCount 4 the loop visits i = 3, 2, 1, 0.
		for(int i = Strategy2.tileTypeCount; --i >= 0; ) 
		{
			byte b = Strategy2.terrainTypes[terrainIndex][i];
			if((b & 128) == 0) 
			{
				int k = b & 127;
				if(k < range && k != 0) 
				{
					range = k;
				}
			}
		}
		System.gc();
		return true;
	}

	public void updateScreenPosition() 
	{
		// toScreen rewrites the tile pair as pixels in place; the sprite is then centred in the
		// tile.
		int[] iXY = {tileX, tileY};
		Strategy2.toScreen(iXY);
		screenX = offsetX + deltaX + iXY[0];
		screenY = offsetY + deltaY + iXY[1];
		SpriteAnimation a = Strategy2.getSprite(spriteId);
		a.setPosition(screenX + (Strategy2.tileWidth - a.frameWidth) / 2, screenY + (Strategy2.tileHeight - a.frameHeight) / 2);
	}

	/**
	 * steps holds n (x, y) pairs, and n is doubled to the array length. The unit of the other team
	 * (team ^ 1) on the last tile becomes the target.
	 */
	public void setPath(int[] steps, int n) 
	{
		if(n <= 0) 
		{
			return;
		}
		// Pairs become ints: n = 3 gives 6, so the last tile is steps[4], steps[5].
		n += n;
		target = Strategy2.unitAt(steps[n - 2], steps[n - 1], team ^ 1);
		if(mode == 0) 
		{
			// Mode 0 charges every tile but the last now (n = 6 charges the pairs at 2 and 0); the
			// last is charged in stepAlongPath only when there is no target.
			for(int i = n - 4; i >= 0; i -= 2) 
			{
				actionPoints = (byte)(actionPoints - Strategy2.terrainCost(this, steps[i], steps[i + 1]));
			}
			path = new int[2];
			path[0] = steps[n - 2];
			path[1] = steps[n - 1];
		} 
		else 
		{
			path = new int[n];
			System.arraycopy(steps, 0, path, 0, n);
		}
		// Zero progress against a zero stepLength makes the next stepAlongPath take path[0] at
		// once.
		pathIndex = 0;
		targetX = tileX;
		targetY = tileY;
		stepLength = 0;
		moveProgress = 0;
		moving = true;
	}

	private void stepAlongPath() 
	{
		if(moveProgress >= (stepLength << 16)) 
		{
			if(mode == 1) 
			{
				Strategy2.unitGrid[tileY][tileX] = null;
				tileX = targetX;
				tileY = targetY;
				Strategy2.unitGrid[tileY][tileX] = this;
			}
			offsetX = 0;
			offsetY = 0;
			// With a target, the pass after the last step is taken attacks from the current tile,
			// so the unit never enters the target's tile.
			if(pathIndex >= path.length) 
			{
				moving = false;
				if(mode == 0 && target == null) 
				{
					Strategy2.addEffects(targetX, targetY, (byte)11, (byte)14, (byte)3);
				}
				return;
			}
			targetX = (byte)path[pathIndex];
			targetY = (byte)path[pathIndex + 1];
			int[] iXY = {tileX, tileY};
			Strategy2.toScreen(iXY);
			int[] iTargetXY = {targetX, targetY};
			Strategy2.toScreen(iTargetXY);
			stepDeltaX = (byte)(iTargetXY[0] - iXY[0]);
			stepDeltaY = (byte)(iTargetXY[1] - iXY[1]);
			stepLength = (byte)Strategy2.isqrt(stepDeltaX * stepDeltaX + stepDeltaY * stepDeltaY);
			moveProgress = 0;
			pathIndex += 2;
			// The step onto a target's tile is not charged, because it becomes the attack.
			if(pathIndex < path.length || target == null) 
			{
				actionPoints = (byte)(actionPoints - Strategy2.terrainCost(this, targetX, targetY));
			}
			// Six facings, using dy < 0 as up: 0 up, 1 up-right, 2 down-right, 3 down, 4
			// down-left, 5 up-left.
			if(stepDeltaX < 0) 
			{
				if(stepDeltaY < 0) 
				{
					targetFacing = 5;
				} 
				else 
				{
					targetFacing = 4;
				}
			} 
			else if(stepDeltaX == 0) 
			{
				if(stepDeltaY < 0) 
				{
					targetFacing = 0;
				} 
				else 
				{
					targetFacing = 3;
				}
			} 
			else if(stepDeltaX > 0) 
			{
				if(stepDeltaY < 0) 
				{
					targetFacing = 1;
				} 
				else 
				{
					targetFacing = 2;
				}
			}
			turnStep = 0;
			if(facing != targetFacing) 
			{
				// i counts facings in the positive direction and j in the negative; the shorter
				// way wins, and ties turn positive. Facing 0 toward 4 gives i = 4 and j = 2, so
				// the unit turns negative.
				int i = (6 + (targetFacing - facing)) % 6;
				int j = (6 + (facing - targetFacing)) % 6;
				turnStep = 0;
				// At frameScale 1.0 this is 8192, so one facing takes 8 frames.
				turnStep += (Strategy2.frameScale / 8);
				if(j < i) 
				{
					turnStep = -turnStep;
				}
				turnProgress = facing << 16;
			}
		}
		if(facing != targetFacing) 
		{
			turnProgress += turnStep;
			// Adding 6 wraps negative values: turning negative from 0 gives turnProgress −8192,
			// whose >> 16 is −1, so facing becomes 5.
			facing = (byte)((6 + (turnProgress >> 16)) % 6);
			Strategy2.getSprite(spriteId).setFrame(facing);
		} 
		else 
		{
			if(pathIndex >= path.length && target != null) 
			{
				attack(target);
				moving = false;
				return;
			}
			if(mode == 1) 
			{
				// moveProgress / stepLength is the step fraction in 16.16. Example with deltaX 0:
				// stepLength 20, progress 10 << 16 gives 32768; times stepDeltaX 16, rounded, this
				// is 8 pixels.
				offsetX = (byte)((moveProgress / stepLength * stepDeltaX + deltaX + 32768) >> 16);
				offsetY = (byte)((moveProgress / stepLength * stepDeltaY + deltaY + 32768) >> 16);
			}
			// Progress grows 1.5 × frameScale per frame, so a 20-pixel step takes 14 frames at
			// scale 1.0.
			moveProgress += Strategy2.frameScale;
			moveProgress += (Strategy2.frameScale / 2);
			// Completes the step in this frame; turns still animate.
			if(Strategy2.skipAnimation) 
			{
				moveProgress = stepLength << 16;
			}
		}
		moving = true;
	}

	public void kill() 
	{
		alive = false;
		damaged = true;
		removed = true;
		Strategy2.removeUnit(this);
	}

	/**
	 * The factors are 8.8 fixed point. Example: att 10, atklvl 8 (×2.0), full action points (×1.5)
	 * and def 4, deflvl 1 (×1.125) give (7680 − 1152 + 128) >> 8 = 26. maxActionPoints must be
	 * non-zero.
	 */
	public void attack(Unit target) 
	{
		byte atklvl = getTerrainBonus();
		if(atklvl <= 0) 
		{
			atklvl = 1;
		}
		byte deflvl = target.getTerrainBonus();
		if(deflvl <= 0) 
		{
			deflvl = 1;
		}
		byte att = Strategy2.randomRange(attackStat, attackBonus);
		byte def = Strategy2.randomRange(target.defenseStat, target.defenseBonus);
		int damage = (att 
				* ((atklvl << 8) / 8 + 256) 
				* ((actionPoints << 8) / (2 * maxActionPoints) + 256) 
				>> 8) - 
				(def * ((deflvl << 8) / 8 + 256)) + 
				128 >> 8;
		// Attacking spends all remaining action points, which also scale the damage above.
		actionPoints = 0;
		if(damage > 0) 
		{
			// The hit marker is damage as sixths of the target's current hit points, capped at 6:
			// damage 5 on 10 hp gives 3.
			Strategy2.showDamage(target, (byte)Math.min(6, ((damage << 16) / target.hitPoints) * 6 >> 16));
			target.hitPoints -= damage;
			target.damaged = true;
		}
		if(target.hitPoints <= 0) 
		{
			target.kill();
		} 
		else 
		{
			// The target strikes back unless a mode 0 attacker hits a mode 1 target from a
			// non-adjacent tile.
			boolean rangedAttack =  (mode == 0 && target.mode == 1 && !Strategy2.isAdjacent(tileX, tileY, target.tileX, target.tileY)); 
			if(!rangedAttack) 
			{
				att = Strategy2.randomRange(target.attackStat, target.attackBonus);
				def = Strategy2.randomRange(defenseStat, defenseBonus);
				// The counter has no action-point factor; the target's terrain bonus lifts its
				// attack and the attacker's bonus its defence. Example: att 8, deflvl 1, def 4,
				// atklvl 8 give (2304 − 2048 + 128) >> 8 = 1.
				damage = (att * ((deflvl << 8) / 8 + 256) - 
						(def * ((atklvl << 8) / 8 + 256))) +
						128 >> 8;
				if(damage > 0) 
				{
					Strategy2.showDamage(this, (byte)Math.min(6, ((damage << 16) / hitPoints) * 6 >> 16));
					hitPoints -= damage;
					damaged = true;
				}
				if(hitPoints <= 0) 
				{
					kill();
				}
			}
		}
	}

	public byte getTerrainBonus() 
	{
		byte b = Strategy2.mapTiles[tileY][tileX];
		// The bonus is looked up by this unit's terrainType and the map tile it stands on.
		return Strategy2.overlayTypes[terrainType][b];
	}

	public void reset() 
	{
		// Restores a unit for a new turn: full action points, flags cleared and target dropped.
		actionPoints = maxActionPoints;
		damaged = false;
		removed = false;
		target = null;
	}

	public void executeOrders() 
	{
		attacking = true;
		// The secondary order runs only when the primary one fails to start a path.
		if(!executeOrder(orders, true)) 
		{
			executeOrder(secondaryOrders, false);
		}
		attacking = false;
	}

	private boolean executeOrder(byte[] order, boolean primary) 
	{
		boolean r = false;
		// order[0] is the opcode and order[1] picks the share of action points that is the budget.
		byte budget = scaleByMode(order[1]);
		// The search box is a square around the unit whose radius comes from the budget and range.
		int[] rangeMin = new int[2];
		int[] rangeMax = new int[2];
		getRangeBounds(rangeMin, rangeMax, budget);
		Unit u;
		switch(order[0]) 
		{
		// Opcodes 20–22 pick an opponent by distance, lowest or highest hit points: primary orders
		// search the box, secondary orders the whole map.
		case 20:
			if(primary) 
			{
				u = Strategy2.findClosestInArea(this, rangeMin, rangeMax);
			} 
			else 
			{
				u = Strategy2.findClosestOpponent(this);
			}
			if(u != null) 
			{
				r = tryOrderTo(u.tileX, u.tileY, budget, primary);
			}
			break;
		case 21:
			if(primary) 
			{
				u = Strategy2.findLowestHpInArea(this, rangeMin, rangeMax);
			} 
			else 
			{
				u = Strategy2.findLowestHpOpponent(this);
			}
			if(u != null) 
			{
				r = tryOrderTo(u.tileX, u.tileY, budget, primary);
			}
			break;
		case 22:
			if(primary) 
			{
				u = Strategy2.findHighestHpInArea(this, rangeMin, rangeMax);
			} 
			else 
			{
				u = Strategy2.findHighestHpOpponent(this);
			}
			if(u != null) 
			{
				r = tryOrderTo(u.tileX, u.tileY, budget, primary);
			}
			break;
		case 23:
			u = Strategy2.findActorById(order[2]);
			if(u != null) 
			{
				r = tryOrderTo(u.tileX, u.tileY, budget, primary);
			}
			break;
		case 40:
			// Moves to the tile in order[2], order[3] unless the unit already stands on it.
			if(tileX != order[2] || tileY != order[3]) 
			{
				r = tryOrderTo(order[2], order[3], budget, primary);
			}
			break;
		case 41:
			r = tryOrderInArea(new int[] { order[2], order[3] }, new int[] { order[4], order[5] }, budget, primary);
			break;
		case 42:
			// Tries at most three random tiles and keeps the first one canEnter accepts.
			for(int i = 0; i < 3; i++) 
			{
				byte x = Strategy2.randomRange((byte)0, (byte)(Strategy2.mapWidth - 1));
				byte y = Strategy2.randomRange((byte)0, (byte)(Strategy2.mapHeight - 1));
				if(Strategy2.canEnter(this, x, y)) 
				{
					r = tryOrderTo(x, y, budget, primary);
					break;
				}
			}
			break;
		case 60:
			u = Strategy2.findActorById(order[2]);
			if(u != null) 
			{
				// Opcodes 60–62 engage the nearest opponent in a 5×5 box around a unit, a tile, or
				// a given rectangle.
				r = tryOrderNearest(new int[] { u.tileX - 2, u.tileY - 2 }, new int[] { u.tileX + 2, u.tileY + 2 }, budget, primary);
			}
			break;
		case 61:
			r = tryOrderNearest(new int[] { order[2] - 2, order[3] - 2 }, new int[] { order[2] + 2, order[3] + 2 }, budget, primary);
			break;
		case 62:
			r = tryOrderNearest(new int[] { order[2], order[3] }, new int[] { order[4], order[5] }, budget, primary);
			break;
		default:
			break;
		}
		return r;
	}

	private boolean tryOrderTo(int x, int y, byte budget, boolean primary) 
	{
		if(x >= 0 && x < Strategy2.mapWidth && y >= 0 && y < Strategy2.mapHeight) 
		{
			Strategy2.findPath(this, x, y);
			// A path is used only when findPath sets pathResult to 1; primary orders also need
			// pathCost within the budget.
			if(Strategy2.pathResult == 1 && (!primary || Strategy2.pathCost <= budget)) 
			{
				// countReachable's result becomes the pair count n for setPath; the method still
				// returns true when it is 0 and setPath does nothing.
				budget = Strategy2.countReachable(this, budget);
				setPath(Strategy2.pathNodes, budget);
				// The view follows only moves that walk (mode 1) or end on a target.
				if(budget > 0 && (mode == 1 || target != null)) 
				{
					int i = path.length;
					Strategy2.centerView(path[i - 2], path[i - 1]);
					Strategy2.updateViewport();
					Strategy2.updateCursorSprite();
				}
				return true;
			}
		}
		return false;
	}

	private boolean tryOrderInArea(int[] min, int[] max, byte budget, boolean primary) 
	{
		// A unit already inside the area gets no order, so the secondary order may run.
		if(Strategy2.inRectangle(tileX, tileY, min[0], min[1], max[0], max[1])) 
		{
			return false;
		}
		int[] iNearest = new int[2];
		if(Strategy2.findBestCellInArea(this, min[0], min[1], max[0], max[1], iNearest) == -1) 
		{
			return false;
		}
		return tryOrderTo(iNearest[0], iNearest[1], budget, primary);
	}

	private boolean tryOrderNearest(int[] min, int[] max, byte budget, boolean primary) 
	{
		Strategy2.clampToMap(min);
		Strategy2.clampToMap(max);
		Vector v = new Vector();
		// When the area holds opponents, the closest one is the destination; when it has none, the
		// unit moves into the area instead.
		if(Strategy2.collectOpponentsInArea(this, v, min[0], min[1], max[0], max[1])) 
		{
			Unit u = Strategy2.findClosestUnit(this, v);
			if(u != null) 
			{
				return tryOrderTo(u.tileX, u.tileY, budget, primary);
			}
		} 
		else 
		{
			return tryOrderInArea(min, max, budget, primary);
		}
		return false;
	}

	private byte scaleByMode(byte share) 
	{
		byte result = 0;
		switch(share) 
		{
		case 0: // half
			// Rounded to nearest: with 5 action points, half is (163840 + 32768) >> 16 = 3. Two
			// thirds gives 109226 × 2 + 32768 = 251220, and >> 16 gives 3. An unknown share gives
			// 0.
			result = (byte)((actionPoints << 16) / 2 + 32768 >> 16);
			break;
		case 1: // two thirds
			result = (byte)((actionPoints << 16) / 3 * 2 + 32768 >> 16);
			break;
		case 2: // full
			result = actionPoints;
			break;
		case 3: // random
			result = Strategy2.randomRange((byte)0, actionPoints);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The radius is ceil(budget / range): budget 7 with range 3 gives 3 tiles.
	 */
	public void getRangeBounds(int[] rangeMin, int[] rangeMax, byte budget) 
	{
		int range = 0;
		if(this.range != 0) 
		{
			range = budget / this.range;
		}
		if(budget % this.range > 0) 
		{
			++range;
		}
		// The square has side 2r + 1 before clampToMap trims it to the map.
		rangeMin[0] = tileX - range;
		rangeMin[1] = tileY - range;
		rangeMax[0] = tileX + range;
		rangeMax[1] = tileY + range;
		Strategy2.clampToMap(rangeMin);
		Strategy2.clampToMap(rangeMax);
	}
}
