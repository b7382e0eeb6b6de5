package unnamed;

import java.util.Vector;

/**
 * One map unit: read from the shared Strategy2.data stream, moved along a path one waypoint at a
 * time, and resolving combat against the other side.
 */
public class Unit {

	public int kind;
	public int id;           // owner (0/1)
	public int mode;
	public int gridX;        // grid X
	public int gridY;        // grid Y
	public int facing;       // direction (0..5)
	/**
	 * Each offset is added to facing (0..5), so each block of six frames holds one pose in all six
	 * directions. The indices are static, so all units share them.
	 */
	public static int[] walkFrames={6, 12, 18};
	public static int[] attackFrames={0, 6, 12, 18};
	public static int walkFrameIndex=0, attackFrameIndex=0;
	
	public int type;
	public int unitSubtype;
	public int maxMoves;     // movement limit
	public int tileX;
	public int tileY;
	public int targetTileX;
	public int targetTileY;
	public int hp;           // HP
	public int initialHp;    // initial HP
	public int terrainRow;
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
	public int direction;
	public int stepSize;
	public int movesLeft;    // remaining moves
	public int minCost;
	private int pathIndex;
	private int moveAccum;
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
	public boolean needsRedraw;
	public boolean finished;
	public boolean alive=true;
	public boolean acting;

	public Unit(Strategy2 g) {}
	

	public void update() {
		if(moving) {
			advance();
		}
		draw();
	}

	/**
	 * Reads 31 values in a fixed order and advances Strategy2.dataPos for each. The order must
	 * match the data layout. Always returns true.
	 */
	public boolean load() {
		kind=Strategy2.data[Strategy2.dataPos++];
		id=Strategy2.data[Strategy2.dataPos++];
		mode=Strategy2.data[Strategy2.dataPos++];
		gridX=Strategy2.data[Strategy2.dataPos++];
		gridY=Strategy2.data[Strategy2.dataPos++];
		facing=Strategy2.data[Strategy2.dataPos++];
		targetFacing=facing;
		type=Strategy2.data[Strategy2.dataPos++];
		unitSubtype=Strategy2.data[Strategy2.dataPos++];
		maxMoves=Strategy2.data[Strategy2.dataPos++];
		tileX=Strategy2.data[Strategy2.dataPos++];
		tileY=Strategy2.data[Strategy2.dataPos++];
		targetTileX=Strategy2.data[Strategy2.dataPos++];
		targetTileY=Strategy2.data[Strategy2.dataPos++];
		hp=Strategy2.data[Strategy2.dataPos++];
		initialHp=hp;
		terrainRow=Strategy2.data[Strategy2.dataPos++];
		terrainType=Strategy2.data[Strategy2.dataPos++];
		// One value is skipped here. Removing this line shifts every later field.
		Strategy2.dataPos++;
		primaryActions=new int[6];
		primaryActions[0]=Strategy2.data[Strategy2.dataPos++];
		primaryActions[1]=Strategy2.data[Strategy2.dataPos++];
		primaryActions[2]=Strategy2.data[Strategy2.dataPos++];
		primaryActions[3]=Strategy2.data[Strategy2.dataPos++];
		primaryActions[4]=Strategy2.data[Strategy2.dataPos++];
		primaryActions[5]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions=new int[6];
		fallbackActions[0]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions[1]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions[2]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions[3]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions[4]=Strategy2.data[Strategy2.dataPos++];
		fallbackActions[5]=Strategy2.data[Strategy2.dataPos++];
		direction=Strategy2.data[Strategy2.dataPos++];
		// Values of 4 or more become 3. A negative value matches no case below and leaves the
		// offsets unchanged.
		if(direction>=4) {
			direction=3;
		}
		stepSize=Strategy2.data[Strategy2.dataPos++];
		switch(direction%4) {
			case 0:
				offsetY=1*stepSize;
				offsetX=0;
				break;
			case 1:
				offsetX=1*stepSize;
				offsetY=0;
				break;
			case 2:
				offsetX=-1*stepSize;
				offsetY=0;
				break;
			case 3:
				offsetY=-1*stepSize;
				offsetX=0;
				break;
		}
		Strategy2.units[gridY][gridX]=this;
		movesLeft=maxMoves;
		// Finds the smallest nonzero cost among entries whose bit 7 is clear. The pre-decrement
		// means column mapRowLength-1 is never read. Example: entries 3, 0x85, 2 give 2. If
		// nothing qualifies, the value stays 100000.
		int col=Strategy2.mapRowLength-1;
		minCost=100000;
		while(--col>=0) {
			byte b=Strategy2.terrainFlags[terrainRow][col];
			if((b&128)==0) {
				int cost=b&127;
				if(cost<minCost&&cost!=0) {
					minCost=cost;
				}
			}
		}
		return true;
	}

	public void draw() {
		int[] pos={gridX, gridY};
		Strategy2.toScreen(pos);
		screenX=animOffsetX+offsetX+pos[0];
		screenY=animOffsetY+offsetY+pos[1];
		SpriteAnimation sprite=Strategy2.getSprite(spriteIndex);
		sprite.setPosition(screenX+(Strategy2.screenWidth-sprite.frameWidth)/2, screenY+(Strategy2.screenHeight-sprite.frameHeight)/2);
	}

	/**
	 * newPath holds count (x,y) pairs, and the last pair is the destination. id^1 looks for a unit
	 * of the opposite owner there. A count of 0 or less leaves all state unchanged.
	 */
	public void setPath(int[] newPath, int count) {
		if(count<=0) {
			return;
		}
		int len=count+count;
		target=Strategy2.unitAt(newPath[len-2], newPath[len-1], id^1);
		if(type==0){
			// Type 0 pays for every pair except the last up front. Example: count 3 gives len 6,
			// so pairs at 2 and 0 are charged. The last pair is charged in advance() only when
			// there is no target.
			for(int i2=len-4;i2>=0;i2-=2) {
				movesLeft-=Strategy2.moveCost(this, newPath[i2], newPath[i2+1]);
			}
			path=new int[2];
			path[0]=newPath[len-2];
			path[1]=newPath[len-1];
		} else{
			path=new int[len];
			System.arraycopy(newPath, 0, path, 0, len);
		}
		pathIndex=0;
		nextX=gridX;
		nextY=gridY;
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
			if(type==1) {
				// Only type 1 moves its grid cell per step. Type 0 keeps gridX and gridY here.
				Strategy2.units[gridY][gridX]=null;
				gridX=nextX;
				gridY=nextY;
				Strategy2.units[gridY][gridX]=this;
			}
			animOffsetX=0;
			animOffsetY=0;
			if(pathIndex>=path.length) {
				Strategy2.getSprite(spriteIndex).setFrame(facing);
				moving=false;
				if(type==0 && target==null) {
					Strategy2.addEffect(nextX, nextY, 20, 20, 4);
				}
				return;
			}
			nextX=path[pathIndex];
			nextY=path[pathIndex+1];
			int[] pos={gridX, gridY};
			Strategy2.toScreen(pos);
			int[] nextPos={nextX, nextY};
			Strategy2.toScreen(nextPos);
			deltaX=nextPos[0]-pos[0];
			deltaY=nextPos[1]-pos[1];
			stepLength=Strategy2.isqrt(deltaX*deltaX+deltaY*deltaY);
			progress=0;
			pathIndex+=2;
			// The step onto a target's square is not charged, because the unit attacks from where
			// it stands instead.
			if(pathIndex<path.length || target==null) {
				movesLeft-=Strategy2.moveCost(this, nextX, nextY);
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
				turnStep=0*Strategy2.timeScale;
				turnStep+=Strategy2.timeScale/8;
				if(ccw<cw) {
					turnStep=-turnStep;
				}
				// Facing is kept in 16.16 so that partial turns of timeScale/8 per frame
				// accumulate.
				moveAccum=facing<<16;
			}
		}
		if(facing!=targetFacing) {
			moveAccum+=turnStep;
			// Adding 6 wraps counter-clockwise turns below 0 back into 0..5.
			facing=(6+(moveAccum>>16))%6;
			Strategy2.getSprite(spriteIndex).setFrame(facing);
		} else{
			// With a target, the unit attacks once it is facing the last waypoint and never steps
			// onto it.
			if(pathIndex>=path.length && target!=null) {
				attack(target);
				Strategy2.getSprite(spriteIndex).setFrame(facing);
				moving=false;
				return;
			}
			if(mode==4) {
				// In mode 4, progress only advances while the sprite frame is neither 0 nor 2.
				if(Strategy2.getSprite(spriteIndex).getFrame()!=0 && Strategy2.getSprite(spriteIndex).getFrame()!=2) {
					if(type==1) {
						// Addition binds tighter than >>, so the +32768 rounds the whole sum
						// before the shift.
						animOffsetX=progress/stepLength*deltaX+offsetX+32768>>16;
						animOffsetY=progress/stepLength*deltaY+offsetY+32768>>16;
					}
					// Adds 1.5 times timeScale per frame, which is 1.5 px at timeScale 1.0
					// (65536).
					progress+=1*Strategy2.timeScale;
					progress+=Strategy2.timeScale/2;
				}
			} else{
				if(type==1) {
					animOffsetX=progress/stepLength*deltaX+offsetX+32768>>16;
					animOffsetY=progress/stepLength*deltaY+offsetY+32768>>16;
				}
				progress+=1*Strategy2.timeScale;
				progress+=Strategy2.timeScale/2;
			}
			if(Strategy2.skipAnimation) {
				progress=stepLength<<16;
			}
		}
		if(facing==targetFacing) {
			if(mode==4) {
				Strategy2.getSprite(spriteIndex).setFrame(facing+attackFrames[attackFrameIndex]);
				attackFrameIndex++;
				if(attackFrameIndex>=attackFrames.length) {
					attackFrameIndex=0;
				}
			}else {
				Strategy2.getSprite(spriteIndex).setFrame(facing+walkFrames[walkFrameIndex]);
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
		needsRedraw=true;
		finished=true;
		Strategy2.removeUnit(this);
	}

	/**
	 * Both defense values are clamped to at least 1. The attacker's remaining moves multiply its
	 * strength by 1 + movesLeft/(2*maxMoves).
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
		int terrainA=Strategy2.rangeValue(tileX, tileY);
		int terrainB=Strategy2.rangeValue(other.targetTileX, other.targetTileY);
		// Example: terrainA 10, attackDef 8 (x2), full moves (x1.5) gives 7680. terrainB 5,
		// defenseDef 8 gives 2560. (5120+128)>>8 = 20.
		int damage=(terrainA*((attackDef<<8)/8+256)*((movesLeft<<8)/(2*maxMoves)+256)>>8)-terrainB*((defenseDef<<8)/8+256)+128>>8;
		// Attacking spends all remaining moves.
		movesLeft=0;
		if(damage>0) {
			// Passes the hit as eighths of current hp, capped at 8, before hp drops. Example:
			// damage 20, hp 40 gives 4.
			Strategy2.applyDamage(other, Math.min(8, (damage<<16)/other.hp*8>>16));
			other.hp=other.hp-damage;
			other.needsRedraw=true;
		}
		if(other.hp<=0) {
			other.die();
		}else {
			// A counterattack is skipped only when type 0 hits type 1 and blockedBetween is false.
			// Counter damage has no moves factor.
			if(!(this.type==0 && other.type==1 && !Strategy2.blockedBetween(this.gridX, this.gridY, other.gridX, other.gridY))) {
				int counterTerrain=Strategy2.rangeValue(other.tileX, other.tileY);
				int ownTerrain=Strategy2.rangeValue(this.targetTileX, this.targetTileY);
				int counter=counterTerrain*((defenseDef<<8)/8+256)-ownTerrain*((attackDef<<8)/8+256)+128>>8;
				if(counter>0) {
					Strategy2.applyDamage(this, Math.min(8, (counter<<16)/this.hp*8>>16));
					this.hp=this.hp-counter;
					this.needsRedraw=true;
				}
				if(this.hp<=0) {
					this.die();
				}
			}
		}
	}

	public int getDefense() {
		byte terrain=Strategy2.tileTypes[gridY][gridX];
		return Strategy2.defenseTable[terrainType][terrain];
	}

	public void reset() {
		movesLeft=maxMoves;
		needsRedraw=false;
		finished=false;
		target=null;
	}

	/**
	 * Tries the primary actions within an area first. If they find nothing, tries the fallback
	 * actions over the whole map.
	 */
	public void act() {
		acting=true;
		if(!performActions(primaryActions, true)) {
			performActions(fallbackActions, false);
		}
		acting=false;
	}

	/**
	 * Layout: [0] opcode, [1] reach kind, [2..5] parameters. An unknown opcode returns false.
	 */
	private boolean performActions(int[] actions, boolean useArea) {
		int range=getReach(actions[1]);
		int[] min=new int[2];
		int[] max=new int[2];
		getAreaBounds(min, max, range);
		boolean found=false;
		switch(actions[0]) {
			case 20:
				Unit t;
				if(useArea) {
					t=Strategy2.findNearestIn(this, min, max);
				} else{
					t=Strategy2.findNearest(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.gridX, t.gridY, range, useArea);
				}
				break;
			case 21:
				if(useArea) {
					t=Strategy2.findWeakestIn(this, min, max);
				} else{
					t=Strategy2.findWeakest(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.gridX, t.gridY, range, useArea);
				}
				break;
			case 22:
				if(useArea) {
					t=Strategy2.findStrongestIn(this, min, max);
				} else{
					t=Strategy2.findStrongest(this);
				}
				if(t!=null) {
					found=tryMoveTo(t.gridX, t.gridY, range, useArea);
				}
				break;
			case 23:
				t=Strategy2.unitById(actions[2]);
				if(t !=null ) {
					found=tryMoveTo(t.gridX, t.gridY, range, useArea);
				}
				break;
			case 40:
				if(this.gridX!=actions[2] || this.gridY!=actions[3]) {
					found=tryMoveTo(actions[2], actions[3], range, useArea);
				}
				break;
			case 41:
				found=tryMoveBetween(new int[]{actions[2], actions[3]}, new int[]{actions[4], actions[5]}, range, useArea);
				break;
			case 42:
				for(int i=0;i<3;i++) {
					int rx=Strategy2.rangeValue(0, Strategy2.mapWidth-1);
					int ry=Strategy2.rangeValue(0, Strategy2.mapHeight-1);
					if(Strategy2.isPassable(this, rx, ry)) {
						found=tryMoveTo(rx, ry, range, useArea);
						break;
					}
				}
				break;
			case 60:
				t=Strategy2.unitById(actions[2]);
				if(t!=null) {
					// Searches a 5x5 square centred on the unit.
					found=tryMoveAround(new int[]{t.gridX-2, t.gridY-2}, new int[]{t.gridX+2, t.gridY+2}, range, useArea);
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
	 * Returns false for off-map squares. Otherwise returns true whenever select leaves phase 1
	 * within range, even if no turn is ended.
	 */
	private boolean tryMoveTo(int x, int y, int range, boolean useArea) {
		if(x>=0 && x<Strategy2.mapWidth && y>=0 && y<Strategy2.mapHeight) {
			Strategy2.select(this, x, y);
			if(Strategy2.phase==1 && (!useArea || Strategy2.apRemaining<=range)) {
				int cost=Strategy2.reachCost(this, range);
				setPath(Strategy2.pathBuffer, cost);
				if(cost>0 && (this.type==1 || target!=null)) {
					int length=path.length;
					Strategy2.showTarget(path[length-2], path[length-1]);
					Strategy2.endTurn();
					Strategy2.refresh();
				}
				return true;
			}
		}
		return false;
	}

	private boolean tryMoveBetween(int[] from, int[] to, int range, boolean useArea) {
		if(!Strategy2.insideArea(gridX, gridY, from[0], from[1], to[0], to[1])) {
			int[] found=new int[2];
			if(Strategy2.findPath(this, from[0], from[1], to[0], to[1], found) != -1) {
				return tryMoveTo(found[0], found[1], range, useArea);
			}
		}
		return false;
	}

	private boolean tryMoveAround(int[] from, int[] to, int range, boolean useArea) {
		Strategy2.toTile(from);
		Strategy2.toTile(to);
		Vector route=new Vector();
		if(Strategy2.findRoute(this, route, from[0], from[1], to[0], to[1])) {
			Unit t=Strategy2.pickFromRoute(this, route);
			if(t != null) {
				return tryMoveTo(t.gridX, t.gridY, range, useArea);
			}
			return false;
		}
		return tryMoveBetween(from, to, range, useArea);
	}

	private int getReach(int reachType) {
		int reach=0;
		switch(reachType) {
			case 0:
				// Rounded 16.16 fractions of movesLeft. Example: movesLeft 5 gives 3 for kind 0
				// (2.5) and 3 for kind 1 (3.33). An unknown kind gives 0.
				reach=(movesLeft<<16)/2+32768>>16;
				break;
			case 1:
				reach=(movesLeft<<16)/3*2+32768>>16;
				break;
			case 2:
				reach = movesLeft;
				break;
			case 3:
				reach = Strategy2.rangeValue(0, movesLeft);
				break;
		}
		return reach;
	}

	public void getAreaBounds(int[] min, int[] max, int range) {
		int radius=0;
		if(minCost!=0) {
			// Rounds range/minCost up. Example: range 7, minCost 3 gives radius 3.
			radius=range/minCost;
		}
		if(range%minCost > 0) {
			radius++;
		}
		min[0]=gridX-radius;
		min[1]=gridY-radius;
		max[0]=gridX+radius;
		max[1]=gridY+radius;
		Strategy2.toTile(min);
		Strategy2.toTile(max);
	}
}
