package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One map unit: read from the level stream, moved along a path one waypoint at a
 * time, and resolving combat against the other side.
 */
public class Unit {

	public int id;
	public int team;         // owner (0/1)
	public int type;
	public int tileX;        // grid X
	public int tileY;        // grid Y
	public int facing;       // direction (0..5)
	/**
	 * Each offset is added to facing (0..5), so each block of six frames holds one pose in all six
	 * directions. The indices are static, so all units share them.
	 */
	public static int[] walkFrames={6, 12, 18};
	public static int[] attackFrames={0, 6, 12, 18};
	public static int walkFrameIndex=0, attackFrameIndex=0;
	
	public int moveMode;
	public int importance;
	public int stars;
	public int maxMoves;     // movement limit
	public int attackMin;
	public int attackMax;
	public int defenseMin;
	public int defenseMax;
	public int health;       // HP
	public int maxHealth;    // initial HP
	public int moveClass;
	public int terrainType;
	public int[] primaryActions;   // primary action
	public int[] fallbackActions;  // fallback action
	public int screenX;
	public int screenY;
	public int animOffsetX;
	public int animOffsetY;
	public int offsetX;      // screen X offset
	public int offsetY;      // screen Y offset
	public int spriteIndex;
	public int rank;
	public int stepSize;
	public int movePoints;   // remaining moves
	public int minCost;
	private int pathIndex;
	private int facingAccum;
	private int targetFacing;
	private int turnStep;
	private int nextX;
	private int nextY;
	private int stepLength;
	private int progress;
	private int deltaX;
	private int deltaY;
	private int[] path;
	public Unit target;
	public boolean moving;
	public boolean damaged;
	public boolean removed;
	public boolean alive=true;
	public boolean attacking;
	private Strategy2 game;

	public Unit(Strategy2 game) {
		this.game=game;
	}
	

	public void update() {
		if(moving) {
			advance();
		}
		updatePosition();
	}

	/**
	 * Reads the 31-byte record from the level stream in a fixed order. The order must
	 * match the data layout. Always returns true.
	 */
	public boolean read(InputStream in) throws IOException {
		id=(byte)in.read();
		team=(byte)in.read();
		type=(byte)in.read();
		tileX=(byte)in.read();
		tileY=(byte)in.read();
		facing=(byte)in.read();
		targetFacing=facing;
		moveMode=(byte)in.read();
		importance=(byte)in.read();
		maxMoves=(byte)in.read();
		attackMin=(byte)in.read();
		attackMax=(byte)in.read();
		defenseMin=(byte)in.read();
		defenseMax=(byte)in.read();
		health=(byte)in.read();
		maxHealth=health;
		moveClass=(byte)in.read();
		terrainType=(byte)in.read();
		// Byte 16 is the number of stars shown for the unit.
		stars=(byte)in.read();
		primaryActions=new int[6];
		primaryActions[0]=(byte)in.read();
		primaryActions[1]=(byte)in.read();
		primaryActions[2]=(byte)in.read();
		primaryActions[3]=(byte)in.read();
		primaryActions[4]=(byte)in.read();
		primaryActions[5]=(byte)in.read();
		fallbackActions=new int[6];
		fallbackActions[0]=(byte)in.read();
		fallbackActions[1]=(byte)in.read();
		fallbackActions[2]=(byte)in.read();
		fallbackActions[3]=(byte)in.read();
		fallbackActions[4]=(byte)in.read();
		fallbackActions[5]=(byte)in.read();
		rank=(byte)in.read();
		// Values of 4 or more become 3. A negative value matches no case below and leaves the
		// offsets unchanged.
		if(rank>=4) {
			rank=3;
		}
		stepSize=(byte)in.read();
		switch(rank%4) {
			case 0:
				offsetY=stepSize;
				offsetX=0;
				break;
			case 1:
				offsetX=stepSize;
				offsetY=0;
				break;
			case 2:
				offsetX=-stepSize;
				offsetY=0;
				break;
			case 3:
				offsetY=-stepSize;
				offsetX=0;
				break;
		}
		game.unitGrid[tileY][tileX]=this;
		movePoints=maxMoves;
		// Finds the smallest nonzero cost among entries whose bit 7 is clear. Example: entries 3,
		// 0x85, 2 give 2. If nothing qualifies, the value stays 100000.
		int col=game.terrainCount;
		minCost=100000;
		while(--col>=0) {
			byte b=game.tileData[moveClass][col];
			if((b&128)==0) {
				int cost=b&127;
				if(cost<minCost&&cost!=0) {
					minCost=cost;
				}
			}
		}
		return true;
	}

	public void updatePosition() {
		int[] pos={tileX, tileY};
		game.toScreenCoords(pos);
		screenX=animOffsetX+offsetX+pos[0];
		screenY=animOffsetY+offsetY+pos[1];
		Sprite sprite=game.getSprite(spriteIndex);
		sprite.setPosition(screenX+(game.cellW-sprite.frameWidth)/2, screenY+(game.cellH-sprite.frameHeight)/2);
	}

	/**
	 * newPath holds count (x,y) pairs, and the last pair is the destination. team^1 looks for a unit
	 * of the opposite owner there. A count of 0 or less leaves all state unchanged.
	 */
	public void followPath(int[] newPath, int count) {
		if(count<=0) {
			return;
		}
		int len=count+count;
		target=game.getUnitAt(newPath[len-2], newPath[len-1], team^1);
		if(moveMode==0){
			// Move mode 0 pays for every pair except the last up front. Example: count 3 gives len 6,
			// so pairs at 2 and 0 are charged. The last pair is charged in advance() only when
			// there is no target.
			for(int i=len-4;i>=0;i-=2) {
				movePoints-=game.getTileCost(this, newPath[i], newPath[i+1]);
			}
			path=new int[2];
			path[0]=newPath[len-2];
			path[1]=newPath[len-1];
		} else{
			path=new int[len];
			System.arraycopy(newPath, 0, path, 0, len);
		}
		pathIndex=0;
		nextX=tileX;
		nextY=tileY;
		// A zero stepLength makes the first advance() load the first waypoint at once.
		stepLength=0;
		progress=0;
		moving=true;
	}

	/**
	 * progress is 16.16 fixed point in pixels, compared against stepLength<<16.
	 */
	private void advance() {
		if(progress>=stepLength<<16) {
			if(moveMode==1) {
				// Only move mode 1 moves its grid cell per step. Move mode 0 keeps tileX and tileY here.
				game.unitGrid[tileY][tileX]=null;
				tileX=nextX;
				tileY=nextY;
				game.unitGrid[tileY][tileX]=this;
			}
			animOffsetX=0;
			animOffsetY=0;
			if(pathIndex>=path.length) {
				game.getSprite(spriteIndex).setFrame(facing);
				moving=false;
				if(moveMode==0 && target==null) {
					game.spawnEffects(nextX, nextY, 20, 20, 4);
				}
				return;
			}
			nextX=path[pathIndex];
			nextY=path[pathIndex+1];
			int[] pos={tileX, tileY};
			game.toScreenCoords(pos);
			int[] nextPos={nextX, nextY};
			game.toScreenCoords(nextPos);
			deltaX=nextPos[0]-pos[0];
			deltaY=nextPos[1]-pos[1];
			stepLength=Strategy2.integerSqrt(deltaX*deltaX+deltaY*deltaY);
			progress=0;
			pathIndex+=2;
			// The step onto a target's square is not charged, because the unit attacks from where
			// it stands instead.
			if(pathIndex<path.length || target==null) {
				movePoints-=game.getTileCost(this, nextX, nextY);
			}
			// Screen y grows downward. Facings: 0 up, 1 up-right, 2 right or down-right, 3 down, 4
			// left or down-left, 5 up-left.
			if(deltaX<0) {
				if(deltaY<0) {
					targetFacing=5;
				}else {
					targetFacing=4;
				}
			}else {
				if(deltaX==0) {
					if(deltaY<0) {
						targetFacing=0;
					}else {
						targetFacing=3;
					}
				}else {
					if(deltaX>0) {
						if(deltaY<0) {
							targetFacing=1;
						}else {
							targetFacing=2;
						}
					}
				}
			}
			turnStep=0;
			if(facing!=targetFacing) {
				// Turns the shorter way round six facings, and a tie turns clockwise. Example:
				// facing 0 to 5 gives cw 5 and ccw 1, so turnStep becomes negative.
				int cw=(6+(targetFacing-facing))%6;
				int ccw=(6+(facing-targetFacing))%6;
				turnStep=0;
				turnStep+=game.timeScale/8;
				if(ccw<cw) {
					turnStep=-turnStep;
				}
				// Facing is kept in 16.16 so that partial turns of timeScale/8 per frame
				// accumulate.
				facingAccum=facing<<16;
			}
		}
		if(facing!=targetFacing) {
			facingAccum+=turnStep;
			// Adding 6 wraps counter-clockwise turns below 0 back into 0..5.
			facing=(6+(facingAccum>>16))%6;
			game.getSprite(spriteIndex).setFrame(facing);
		} else{
			// With a target, the unit attacks once it is facing the last waypoint and never steps
			// onto it.
			if(pathIndex>=path.length && target!=null) {
				attack(target);
				game.getSprite(spriteIndex).setFrame(facing);
				moving=false;
				return;
			}
			if(type==4) {
				// For type 4, progress only advances while the sprite frame is neither 0 nor 2.
				if(game.getSprite(spriteIndex).getFrame()!=0 && game.getSprite(spriteIndex).getFrame()!=2) {
					if(moveMode==1) {
						// Addition binds tighter than >>, so the +32768 rounds the whole sum
						// before the shift.
						animOffsetX=progress/stepLength*deltaX+offsetX+32768>>16;
						animOffsetY=progress/stepLength*deltaY+offsetY+32768>>16;
					}
					// Adds 1.5 times timeScale per frame, which is 1.5 px at timeScale 1.0
					// (65536).
					progress+=game.timeScale;
					progress+=game.timeScale/2;
				}
			} else{
				if(moveMode==1) {
					animOffsetX=progress/stepLength*deltaX+offsetX+32768>>16;
					animOffsetY=progress/stepLength*deltaY+offsetY+32768>>16;
				}
				progress+=game.timeScale;
				progress+=game.timeScale/2;
			}
			if(game.fastMode) {
				progress=stepLength<<16;
			}
		}
		if(facing==targetFacing) {
			if(type==4) {
				game.getSprite(spriteIndex).setFrame(facing+attackFrames[attackFrameIndex]);
				attackFrameIndex++;
				if(attackFrameIndex>=attackFrames.length) {
					attackFrameIndex=0;
				}
			}else {
				game.getSprite(spriteIndex).setFrame(facing+walkFrames[walkFrameIndex]);
				walkFrameIndex++;
				if(walkFrameIndex>=walkFrames.length) {
					walkFrameIndex=0;
				}
			}
		}
		moving=true;
	}

	public void die() {
		alive=false;
		damaged=true;
		removed=true;
		game.removeUnit(this);
	}

	/**
	 * Both defense values are clamped to at least 1. The attacker's remaining moves multiply its
	 * strength by 1 + movePoints/(2*maxMoves).
	 */
	public void attack(Unit other) {
		int attackDef=getDefense();
		if(attackDef<=0) {
			attackDef=1;
		}
		int defenseDef=other.getDefense();
		if(defenseDef<=0) {
			defenseDef=1;
		}
		int attackRoll=Strategy2.randomInRange(attackMin, attackMax);
		int defenseRoll=Strategy2.randomInRange(other.defenseMin, other.defenseMax);
		// Example: attackRoll 10, attackDef 8 (x2), full moves (x1.5) gives 7680. defenseRoll 5,
		// defenseDef 8 gives 2560. (5120+128)>>8 = 20.
		int damage=(attackRoll*((attackDef<<8)/8+256)*((movePoints<<8)/(2*maxMoves)+256)>>8)-defenseRoll*((defenseDef<<8)/8+256)+128>>8;
		// Attacking spends all remaining moves.
		movePoints=0;
		if(damage>0) {
			// Passes the hit as eighths of current hp, capped at 8, before hp drops. Example:
			// damage 20, hp 40 gives 4.
			game.spawnHitEffects(other, Math.min(8, (damage<<16)/other.health*8>>16));
			other.health=other.health-damage;
			other.damaged=true;
		}
		if(other.health<=0) {
			other.die();
		}else {
			// A counterattack is skipped only when move mode 0 hits move mode 1 and isAdjacent is false.
			// Counter damage has no moves factor.
			if(!(this.moveMode==0 && other.moveMode==1 && !game.isAdjacent(this.tileX, this.tileY, other.tileX, other.tileY))) {
				int counterRoll=Strategy2.randomInRange(other.attackMin, other.attackMax);
				int ownDefenseRoll=Strategy2.randomInRange(this.defenseMin, this.defenseMax);
				int counter=counterRoll*((defenseDef<<8)/8+256)-ownDefenseRoll*((attackDef<<8)/8+256)+128>>8;
				if(counter>0) {
					game.spawnHitEffects(this, Math.min(8, (counter<<16)/this.health*8>>16));
					this.health=this.health-counter;
					this.damaged=true;
				}
				if(this.health<=0) {
					this.die();
				}
			}
		}
	}

	public int getDefense() {
		byte terrain=game.mapGrid[tileY][tileX];
		return game.overlayData[terrainType][terrain];
	}

	public void resetTurn() {
		movePoints=maxMoves;
		damaged=false;
		removed=false;
		target=null;
	}

	/**
	 * Tries the primary actions within an area first. If they find nothing, tries the fallback
	 * actions over the whole map.
	 */
	public void startTurn() {
		attacking=true;
		if(!performActions(primaryActions, true)) {
			performActions(fallbackActions, false);
		}
		attacking=false;
	}

	/**
	 * Layout: [0] opcode, [1] reach kind, [2..5] parameters. An unknown opcode returns false.
	 */
	private boolean performActions(int[] actions, boolean useArea) {
		int range=getReach(actions[1]);
		int[] min=new int[2];
		int[] max=new int[2];
		getMoveRange(min, max, range);
		boolean found=false;
		switch(actions[0]) {
			case 20:
				Unit t;
				if(useArea) {
					t=game.findUnitInArea(this, min, max);
				} else{
					t=game.findNearestTarget(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.tileX, t.tileY, range, useArea);
				}
				break;
			case 21:
				if(useArea) {
					t=game.findWeakestInArea(this, min, max);
				} else{
					t=game.findWeakestTarget(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.tileX, t.tileY, range, useArea);
				}
				break;
			case 22:
				if(useArea) {
					t=game.findStrongestInArea(this, min, max);
				} else{
					t=game.findStrongestTarget(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.tileX, t.tileY, range, useArea);
				}
				break;
			case 23:
				t=game.findUnitById(actions[2]);
				if(t !=null ) {
					found=tryMoveTo(t.tileX, t.tileY, range, useArea);
				}
				break;
			case 40:
				if(this.tileX!=actions[2] || this.tileY!=actions[3]) {
					found=tryMoveTo(actions[2], actions[3], range, useArea);
				}
				break;
			case 41:
				found=tryMoveBetween(new int[]{actions[2], actions[3]}, new int[]{actions[4], actions[5]}, range, useArea);
				break;
			case 42:
				for(int i=0;i<3;i++) {
					int rx=Strategy2.randomInRange(0, game.mapW-1);
					int ry=Strategy2.randomInRange(0, game.mapH-1);
					if(game.canEnterTile(this, rx, ry)) {
						found=tryMoveTo(rx, ry, range, useArea);
						break;
					}
				}
				break;
			case 60:
				t=game.findUnitById(actions[2]);
				if(t!=null) {
					// Searches a 5x5 square centred on the unit.
					found=tryMoveAround(new int[]{t.tileX-2, t.tileY-2}, new int[]{t.tileX+2, t.tileY+2}, range, useArea);
				}
				break;
			case 61:
				found=tryMoveAround(new int[]{actions[2]-2, actions[3]-2}, new int[]{actions[2]+2, actions[3]+2}, range, useArea);
				break;
			case 62:
				found=tryMoveAround(new int[]{actions[2], actions[3]}, new int[]{actions[4], actions[5]}, range, useArea);
			break;
		}
		return found;
	}

	/**
	 * Returns false for off-map squares. Otherwise returns true whenever findPath leaves pathResult 1
	 * within range, even if no turn is ended.
	 */
	private boolean tryMoveTo(int x, int y, int range, boolean useArea) {
		if(x>=0 && x<game.mapW && y>=0 && y<game.mapH) {
			game.findPath(this, x, y);
			if(game.pathResult==1 && (!useArea || game.pathCost<=range)) {
				int steps=game.countReachable(this, range);
				followPath(game.pathBuffer, steps);
				if(steps>0 && (this.moveMode==1 || target!=null)) {
					int length=path.length;
					game.centerView(path[length-2], path[length-1]);
					game.updateViewport();
					game.updateCursor();
				}
				return true;
			}
		}
		return false;
	}

	private boolean tryMoveBetween(int[] from, int[] to, int range, boolean useArea) {
		if(!game.inRect(tileX, tileY, from[0], from[1], to[0], to[1])) {
			int[] found=new int[2];
			if(game.findClosestTile(this, from[0], from[1], to[0], to[1], found) != -1) {
				return tryMoveTo(found[0], found[1], range, useArea);
			}
		}
		return false;
	}

	private boolean tryMoveAround(int[] from, int[] to, int range, boolean useArea) {
		game.clampToMap(from);
		game.clampToMap(to);
		Vector units=new Vector();
		if(game.collectUnitsFor(this, units, from[0], from[1], to[0], to[1])) {
			Unit t=game.findNearestUnit(this, units);
			if(t != null) {
				return tryMoveTo(t.tileX, t.tileY, range, useArea);
			}
			return false;
		}
		return tryMoveBetween(from, to, range, useArea);
	}

	private int getReach(int reachType) {
		int reach=0;
		switch(reachType) {
			case 0:
				// Rounded 16.16 fractions of movePoints. Example: movePoints 5 gives 3 for kind 0
				// (2.5) and 3 for kind 1 (3.33). An unknown kind gives 0.
				reach=(movePoints<<16)/2+32768>>16;
				break;
			case 1:
				reach=(movePoints<<16)/3*2+32768>>16;
				break;
			case 2:
				reach = movePoints;
				break;
			case 3:
				reach = Strategy2.randomInRange(0, movePoints);
				break;
		}
		return reach;
	}

	public void getMoveRange(int[] min, int[] max, int range) {
		int radius=0;
		if(minCost!=0) {
			// Rounds range/minCost up. Example: range 7, minCost 3 gives radius 3.
			radius=range/minCost;
		}
		if(range%minCost > 0) {
			radius++;
		}
		min[0]=tileX-radius;
		min[1]=tileY-radius;
		max[0]=tileX+radius;
		max[1]=tileY+radius;
		game.clampToMap(min);
		game.clampToMap(max);
	}
}
