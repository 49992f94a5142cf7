/*
 * Holds one 7 by 7 level of tiles, with 14 by 14 wall, edge and wall-mask grids and a 28 by 28
 * blocking grid, and answers movement and collision queries using 48 pixels per tile. loadLevel
 * reads the layout, a script of 5-byte records and spawn lists from the engine, then runs the
 * records once with apply true. Trip-line crossings, triggerRecord, startRound and finishRound
 * later rerun them with apply false to open walls, clear tiles, shut or reopen passages and spawn
 * items. Room flags 0..31 live in the host and flags 32..63 in flagBits, and both gate records.
 * paint draws tiles at 36 pixels and wall cells at 18 pixels, relative to a view that scrollTo
 * keeps within limits set by loadLevel.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelBoard implements GameData {
    /**
     * neighborDx/neighborDy give the four wall-cell neighbours refreshed after a wall is removed,
     * and dirX/dirY weight the two coordinates that sendMove combines.
     */
    private static final int[] neighborDx=Actor.dirDx; private static final int[] neighborDy=Actor.dirDy; private static final int[] dirX=Actor.dirAltX; private static final int[] dirY=Actor.dirAltY;
    /**
     * Paired with adjacentDy, the twelve offsets cover the 2 by 2 wall block at the origin plus
     * the eight cells sharing an edge with it.
     */
    private static final int[] adjacentDx={0,1,-1,0,1,2,-1,0,1,2,0,1};
    private static final int[] adjacentDy={-1,-1,0,0,0,0,1,1,1,1,2,2};
    /**
     * passageTypes, lockedTypes, shutTypes and doorFlags are parallel: a locked or shut tile at
     * index i maps to passageTypes[i], and doorFlags[i] is the room flag opening locked door i.
     * Passage 19 at index 4 has no locked or shut form.
     */
    private static final byte[] passageTypes={15,16,17,18,19};
    private static final byte[] lockedTypes={21,22,23,24};
    private static final byte[] shutTypes={25,26,27,28};
    private static final int[] doorFlags={29,28,27,26};
    private static final byte[] solidTypes={0,5,7,9,8,20};
    /**
     * Parallel to objectItems: a record of objectTypes[i] spawns an actor of type objectItems[i],
     * except that activateRecord maps type 13 through bossKeys.
     */
    private static final byte[] objectTypes={7,8,17,9,10,11,12,13,14,15,16};
    private static final byte[] objectItems={27,37,36,38,35,41,43,51,44,46,47};
    private static final int[] bossKeys=GameCore.BOSS_KEYS;
    /**
     * Maps a conversation direction to a state index, so dir 3 gives state 1 (healer) and dir 2
     * gives state 2 (shop) in executeState.
     */
    private static final byte[] dirIndex={0,3,2,4,5,6,7,8};
    private static final byte[] friendTypes={5,6,7,8};
    /**
     * Indexed by stageIndex in paint, so stageIndex must stay within 0..4.
     */
    private static final int[] backgroundColors={-11127737,-13879238,-14606819,-12502709,-16777216};
    private DungeonGame host;
    private int stageIndex; private boolean overworld;
    /**
     * tiles is 7 by 7; wallFlags and the next two arrays are 14 by 14, two cells per tile on each
     * axis, and blocked is 28 by 28, four per tile.
     */
    private byte[] tiles=new byte[49]; private byte[] wallFlags=new byte[196];
    private byte[] edgeFlags=new byte[196]; private byte[] wallMask=new byte[196]; private byte[] blocked=new byte[784];
    /**
     * Records whose type byte is set to -1 are consumed and skipped by processRecords, though
     * findRecord still matches their coordinates.
     */
    private byte[] scriptData;
    /**
     * tripLineX and tripLineY are -1 when disarmed and share one tripAction, the one set by the
     * last type 3 or 4 record.
     */
    private int cursorX; private int cursorY; private int selectedId; private int flagBits; private boolean waiting; private int pendingMask; private int tripLineY; private int tripLineX; private int tripAction;
    public int direction; private int queuedEvent; private int state; private int[] eventTable=new int[7];
    private int viewWidth; private int viewHeight; private int viewX; private int viewY; private int minX; private int minY; private int maxX; private int maxY; private int halfWidth; private int halfHeight; private int scrollStepX; private int scrollStepY;
    public LevelBoard(DungeonGame host){ this.host=host; }
    /**
     * Reads in a fixed order: tiles, an ignored count, walls, script, bonus spawns, another
     * ignored count, blockers, then finishLoad. setViewSize must run first, because the scroll
     * limits at the end use the view size.
     */
    public final void loadLevel(GameEngine engine,int stage,boolean overworld){
        stageIndex=stage; this.overworld=overworld;
        for(int i=196;--i>=0;){ edgeFlags[i]=0; wallMask[i]=-1; }
        for(int i=784;--i>=0;) blocked[i]=-1;
        Actor.init(this); flagBits=0; selectedId=-1; tripLineY=-1; tripLineX=-1; waiting=false; pendingMask=0;
        for(int i=7;--i>=0;) eventTable[i]=-1;
        queuedEvent=-1; state=-1;
        // Records run with apply true before any spawns below, filling eventTable, trip lines,
        // cursor and level markers.
        engine.readBytes(tiles); engine.readCount(); engine.readBytes(wallFlags); scriptData=engine.readScript(); processRecords(true);
        int bonusCount=engine.readCount();
        // bonusCount counts bytes, three per entry.
        for(int i=0;i<bonusCount;i+=3){
            int type=engine.readByte(); int x=engine.readByte(); int y=engine.readByte(); int px=x*6+16; int py=y*6+40;
            // Raw types below 7 become 2..8 facing dir 1. Higher ones pack type and direction: raw
            // 10 gives 3, so dir 3 and type 9.
            int dir=1; if(type<7) type+=2; else { type-=7; dir=type%4; type=type/4+9; }
            // Companion types spawn only when host.isLevelBefore accepts their friendTypes index;
            // other types always spawn.
            int friendIndex; if((friendIndex=indexOf(type,friendTypes))<0||host.isLevelBefore(friendIndex)){ Actor actor=Actor.spawnFromPool(type); actor.setPosition(px,py); actor.setDir(dir); }
        }
        engine.readCount();
        // Each blocker spawns as actor type+24, and a script record at the same coordinates
        // becomes its command.
        int blockerCount=engine.readByte(); for(int i=0;i<blockerCount;i++){ int x=engine.readByte(); int y=engine.readByte(); int type=engine.readByte(); Actor actor=Actor.spawnAtTile(type+24,x,y); int flag=findRecord(x,y,-1); if(flag>=0) actor.setCommand(flag); }
        engine.finishLoad();
        // On the overworld the masks stay at their reset values.
        if(!overworld){ for(int y=0;y<14;y++) for(int x=0;x<14;x++) updateWallMask(x,y); for(int y=0;y<7;y++) for(int x=0;x<7;x++) updateEdgeFlags(x,y); }
        // 252 is seven 36-pixel tiles, so the extents start inverted and shrink to the tiles
        // found.
        int minPx=252; int minPy=252; int maxPx=0; int maxPy=0; int row=0; int col=0;
        for(int i=0;i<49;i++){
            byte tile=tiles[i]; int px=col*36; int py=row*36;
            // Open tiles, or every tile on the overworld, count in full. Other non-negative tiles
            // count inset by 9 pixels, and negative tiles are ignored.
            if(tile==0||overworld){ if(px<minPx) minPx=px; if(py<minPy) minPy=py; if(px+36>maxPx) maxPx=px+36; if(py+36>maxPy) maxPy=py+36; }
            else if(tile>0){ if(px+9<minPx) minPx=px+9; if(py+9<minPy) minPy=py+9; if(px+36-9>maxPx) maxPx=px+36-9; if(py+36-9>maxPy) maxPy=py+36-9; }
            // Tile 20 reopens as passage 15 once room flag 29 is set, and tile 29 once room flag
            // 30 is set.
            if(tile==20){ if(host.hasRoomFlag(29)) tiles[i]=15; } else if(tile==29 && host.hasRoomFlag(30)) tiles[i]=15;
            // A locked door whose door flag is set becomes the passage at the same index.
            int typeIndex; if((typeIndex=indexOf(tile,lockedTypes))>=0 && host.hasRoomFlag(doorFlags[typeIndex])) tiles[i]=passageTypes[typeIndex];
            if(++col>=7){ col=0; row++; }
        }
        // When the level is narrower than the view, both limits collapse to their midpoint: minX
        // 36, maxPx 180 and width 176 give maxX 4, so both become 20.
        minX=minPx; minY=minPy; maxX=maxPx-viewWidth; maxY=maxPy-viewHeight; if(maxX<minX){ int mid=(minX+maxX)>>1; minX=mid; maxX=mid; } if(maxY<minY){ int mid=(minY+maxY)>>1; minY=mid; maxY=mid; }
        Actor.updateAll();
    }
    /**
     * Out-of-range cells count as walls; a wall flag of 0 or an underlying tile 2 makes a cell
     * walkable.
     */
    private boolean isWalkable(int x,int y){ if(x<0||x>=14||y<0||y>=14) return false; if(wallFlags[x+y*14]==0) return true; if(tiles[(x>>1)+(y>>1)*7]==2) return true; return false; }
    /**
     * Walkable cells record walls above (bit 1), right (bit 2) and left (bit 4); border cells get
     * no bit for the missing side.
     */
    private void updateWallMask(int x,int y){ if(x<0||x>=14||y<0||y>=14) return; int idx=x+y*14; if(!isWalkable(x,y)){ wallMask[idx]=-1; return; } int mask=0; if(y>0 && !isWalkable(x,y-1)) mask=1; if(x>0 && !isWalkable(x-1,y)) mask|=4; if(x+1<14 && !isWalkable(x+1,y)) mask|=2; wallMask[idx]=(byte)mask; }
    /**
     * Only open tiles get edges. base is the tile's top-left wall cell, 2x plus 28y; a raised tile
     * above marks the top pair, one to the left marks the left column, and one up-left marks bit
     * 4.
     */
    private void updateEdgeFlags(int x,int y){ int idx=x+y*7; if(tiles[idx]!=0) return; int base=(x<<1)+(y*7<<2); byte above=y>0?tiles[idx-7]:0; if(above>2){ edgeFlags[base]|=1; edgeFlags[base+1]|=5; if(x==0) edgeFlags[base]|=4; } byte left=x>0?tiles[idx-1]:0; if(left>2){ edgeFlags[base]|=2; edgeFlags[base+14]|=6; } byte upper=x>0 && y>0? tiles[idx-8]:0; if(upper>2) edgeFlags[base]|=4; }
    /**
     * Dir -1 dashes to the cursor cell. Otherwise a negative offset scans the bottom row, top row,
     * left column or right column for the first passage tile. It starts at 24 and adds 48 per cell,
     * so it ends on that cell's centre. Nothing else stops the scan, so that row or column must
     * hold a passage tile. For dir 1, tile 20 is turned into 15 along the way.
     */
    public final void focusTile(int dir,int offset,boolean animate,boolean withCompanion){ Actor actor=Actor.spawnFromPool(0); if(dir==-1){ int startX=cursorX*24; int startY=cursorY*24; if(selectedId<0){ startX+=12; startY+=12; } else { startX+=24; startY+=72; } actor.warpTo(startX,startY); } else { if(offset<0){ offset=24; int pos=0; int step=0; switch(dir){ case 0: pos=42; step=1; break; case 1: pos=0; step=1; break; case 2: pos=0; step=7; break; case 3: pos=6; step=7; break; default: break; } while(true){ byte tile=tiles[pos]; if(dir==1&&tile==20){ tile=15; tiles[pos]=15; } if(contains(tile,passageTypes)) break; pos+=step; offset+=48; } }
        // The fixed coordinate is pinned to the bottom, top, left or right edge. A bottom-row
        // passage in column 2 gives offset 120 and cell (2,6), walked to its centre (120,312).
        int screenX=offset; int screenY=offset; switch(dir){ case 0: screenY=335; break; case 1: screenY=0; break; case 2: screenX=0; break; case 3: screenX=335; break; default: break; }
        // Any non-passage entry cell launches the actor from the raw edge point instead.
        int cellX=screenX/48; int cellY=screenY/48; byte tile=tiles[cellX+cellY*7]; if(contains(tile,passageTypes)) actor.walkThrough(dir,cellX*48+24,cellY*48+24,animate); else actor.launchFrom(dir,screenX,screenY); }
        scrollTo(actor.screenX,actor.screenY,true);
        if(withCompanion){ if(dir==-1) dir=1; actor.spawnCompanion(dir); }
    }
    /**
     * Dir 0 at the start position returns to the overworld; dirs below 4 otherwise pass a profile
     * of both coordinates to moveToExit; 4 and above enter the final level.
     */
    public final void sendMove(int dir,int primary,int secondary){ if(dir==0&&host.atStartPosition()){ host.returnToOverworld(); return; } if(dir<4){ int profile=dirX[dir]*secondary+dirY[dir]*primary; host.moveToExit(dir,profile); return; } host.enterFinalLevel(); }
    public final void confirmSelection(){ host.goToLevel(selectedId); }
    /**
     * Writes -1, which isCellFree and canMoveTo treat as free. bx and by must be below 27.
     */
    public final void unblockCell(int bx,int by){ int idx=bx+by*28; blocked[idx]=-1; blocked[idx+1]=-1; blocked[idx+28]=-1; blocked[idx+28+1]=-1; }
    /**
     * Writes 0 to the 2 by 2 block, which isCellFree and canMoveTo treat as blocked; bx and by
     * must be below 27.
     */
    public final void blockCell(int bx,int by){  int idx=bx+by*28; blocked[idx]=0; blocked[idx+1]=0; blocked[idx+28]=0; blocked[idx+28+1]=0; }
    public static void updateWorld(){ Actor.updateWorld(); }
    /**
     * 336 is seven 48-pixel tiles; the margin narrows only the top edge.
     */
    public static boolean isOutOfBounds(int x,int y,boolean includeMargin){ int margin=includeMargin?20:0; return x<0||y<0||y<margin||x>=336||y>=336; }
    /**
     * Signed distance back into 0..335: positive left of 0, negative past 335 (340 gives -5), 0
     * inside.
     */
    public static int edgeOffsetX(int screenX){ int side=0; if(screenX<0) side=-screenX; else if(screenX>=336) side=336-(screenX+1); return side; }
    public static int edgeOffsetY(int screenY){ int side=0; if(screenY<0) side=-screenY; else if(screenY>=336) side=336-(screenY+1); return side; }
    /**
     * Returns the passageTypes index only when a box of half-size width by height fits inside the
     * cell. For example, width 10 requires localX between 10 and 37.
     */
    public final int checkCollision(int x,int y,int width,int height){ int cellX=x/48; int cellY=y/48; byte tile=tiles[cellX+cellY*7]; int typeIndex; if((typeIndex=indexOf(tile,passageTypes))>=0){ int localX=x-cellX*48; int localY=y-cellY*48; if(localX<width || localX+width>=48 || localY<height || localY+height>=48) typeIndex=-1; }
        return typeIndex;
    }
    /**
     * Takes blocked-grid coordinates 0..27. A free cell needs no blocker, a nonzero wall flag
     * unless on the overworld, and a tile below 2.
     */
    public final boolean isCellFree(int x,int y){ if(x<0||x>=28||y<0||y>=28) return false; if(blocked[x+y*28]>=0) return false; int wallX=x>>1; int wallY=y>>1; if(wallFlags[wallX+wallY*14]==0&&!overworld) return false; if(tiles[(wallX>>1)+(wallY>>1)*7]>=2) return false; return true; }
    /**
     * Out-of-bounds positions pass only with allowTeleport, and tile 2 only with allowPush. A
     * passage tile passes only with allowTeleport inside the 12..36 band of its cell. Tiles 15, 16
     * and 19 measure that band along x, the others along y.
     */
    public final boolean canMoveTo(int x,int y,boolean allowTeleport,boolean allowPush){ if(isOutOfBounds(x,y,true)) return allowTeleport; int blockX=x/12; int blockY=y/12; if(!allowPush&&blocked[blockX+blockY*28]>=0) return false; int wallX=blockX>>1; int wallY=blockY>>1; if(!allowPush&&!overworld&&wallFlags[wallX+wallY*14]==0) return false; int tileX=wallX>>1; int tileY=wallY>>1; byte tile=tiles[tileX+tileY*7]; if(overworld){ if(tile>3&&tile!=21) return false; }
        else { if(tile==2) return allowPush; if(tile>2){ boolean pushable=contains(tile,passageTypes)&&allowTeleport; if(pushable){ int offset; if(tile!=15&&tile!=16&&tile!=19) offset=y-tileY*48; else offset=x-tileX*48; if(offset>=12 && offset<=36) return true; } return false; } }
        // On the overworld, tiles up to 3 and tile 21 pass once the blocker and wall checks allow
        // them.
        return true; }
    /**
     * A locked door opens only if host.useKey accepts its doorFlags entry; tile 20 opens to 15
     * while item bit 2 is held.
     */
    public final void activateTile(int x,int y){ int idx=x/48+y/48*7; byte tile=tiles[idx]; int typeIndex; if((typeIndex=indexOf(tile,lockedTypes))>=0&&host.useKey(doorFlags[typeIndex])) tiles[idx]=passageTypes[typeIndex]; if(tile==20&&host.hasItemBit(2)){ tiles[idx]=15; host.setNeighborFlag(29); } }
    /**
     * Scans from the end, returning the last matching index or -1.
     */
    private static int indexOf(int value,byte[] list){ int idx=list.length; while(--idx>=0&&value!=list[idx]){} return idx; }
    private static boolean contains(int value,byte[] list){ return indexOf(value,list)>=0; }
    /**
     * Shuts pending passages while a type 0 record waits, then returns the turn to the host only
     * if no conversation was queued.
     */
    public final void endTurn(){ if(waiting) applyPendingMask(); if(!flushQueued()) host.finishTurn(); }
    public final void checkTripLines(int startX,int startY,int curX,int curY){ int dx=curX-startX; int dy=curY-startY; if(dx==0&&dy==0) return; if(dx!=0&&tripLineX>=0){ int delta=curX-tripLineX; if((delta>=0&&delta-dx<0)||(delta<=0&&delta-dx>0)){ if(tripAction<=31) host.setRoomFlag(tripAction); else setFlag(tripAction); processRecords(false); tripLineX=-1; } }
        if(dy!=0&&tripLineY>=0){ int delta=curY-tripLineY; if((delta>=0&&delta-dy<0)||(delta<=0&&delta-dy>0)){ if(tripAction<=31) host.setRoomFlag(tripAction); else setFlag(tripAction); processRecords(false); tripLineY=-1; } }
    }
    /**
     * Only while a level marker is selected; true when both axes are under 24 pixels from
     * (cursorX*24+24, cursorY*24+24).
     */
    public final boolean isNearCursor(int x,int y){ if(selectedId>=0){ int dx=cursorX*24+24-x; int dy=cursorY*24+24-y; if((dx<0?-dx:dx)<24&&(dy<0?-dy:dy)<24) return true; } return false; }
    /**
     * Actors are suspended before the queued conversation starts.
     */
    public final boolean flushQueued(){ boolean pending; if(pending=queuedEvent>=0){ Actor.setSuspended(true); host.startConversation(queuedEvent); queuedEvent=-1; } return pending; }
    /**
     * state becomes the direction index, or 6 for kind 2, and selects which eventTable
     * conversation starts before executeState acts on it.
     */
    public final void setDirection(int kind,int dir){ direction=indexOf(dir,dirIndex); state=(kind==2)?6:direction; host.startConversation(eventTable[state]); }
    public static void setHighlight(int i){ if(i>=0&&i<dirIndex.length) Actor.setLastAction(dirIndex[i]); else Actor.setLastAction(-1); }
    /**
     * State 5 queues eventTable[4] and then falls through to resumePlay. stageIndex must index
     * friendTypes here.
     */
    public final void executeState(){ switch(state){ case 1: host.openHealer(); break; case 2: host.openShop(); break; case 5: for(int i=49;--i>=0;) if(tiles[i]==29) tiles[i]=15; Actor.spawnFromPool(friendTypes[stageIndex]).startIntro(); state=4; queuedEvent=eventTable[4];
            // falls through
            default: host.resumePlay(); break; } state=-1; }
    /**
     * Flag 62 is bit 30 of flagBits. With intro, state 5 makes executeState open tile 29 gates and
     * play the companion intro; otherwise records rerun against the new flags.
     */
    public final void startRound(boolean intro){ host.setRoomFlag(30); setFlag(62); if(intro){ state=5; host.startConversation(eventTable[5]); waiting=false; } else processRecords(false); }
    public final void finishRound(){ host.setRoomFlag(25); processRecords(false); }
    /**
     * The record index doubles as a room flag marking it spent, beside room flag 24. The item
     * spawns at the actor, actors freeze, and a positive event waits for flushQueued.
     */
    public final void activateRecord(Actor actor,int index){ int idx=index*5; byte type=scriptData[idx]; byte event=scriptData[idx+4]; int itemType; if(type==13) itemType=bossKeys[stageIndex]; else itemType=objectItems[indexOf(type,objectTypes)]; Actor next=Actor.spawnFromPool(itemType); next.setPositionFrom(actor); next.startReward(); host.setRoomFlag(index); host.setRoomFlag(24); if(event>0) queuedEvent=event; Actor.freeze(); }
    /**
     * Flags up to 31 set both the record index and the flag as room flags; higher flags only set
     * flagBits.
     */
    public final void triggerRecord(int index){ byte flag=scriptData[index*5+4]; if(flag<=31){ host.setRoomFlag(index); host.setRoomFlag(flag); } else setFlag(flag); processRecords(false); }
    /**
     * Maps 32..63 to bits 0..31, so 62 sets bit 30.
     */
    private void setFlag(int id){ flagBits|=1<<(id-32); }
    /**
     * Returns the first record at (x,y) whose index differs from skip, or -1; skip -1 accepts any.
     */
    private int findRecord(int x,int y,int skip){ int index=0; int result=-1; for(int i=0;i<scriptData.length;i+=5){ byte tx=scriptData[i+1]; byte ty=scriptData[i+2]; if(tx==x&&ty==y&&index!=skip){ result=index; break; } index++; }
        return result; }
    // script records are 5 bytes each: type, x, y, parameter, event flag
    private void processRecords(boolean apply){ int index=0; for(int i=0;i<scriptData.length;i+=5){
        // Leaving this block ends work on one record while index still advances below.
        record: {
        /**
         * Type 1 records only fill eventTable at load, queuing parameter 0 on a first visit. The
         * event byte is read unsigned, 0..255.
         */
        byte type=scriptData[i]; if(type<0) break record; byte field=scriptData[i+3]; int event=scriptData[i+4]&255; if(type==1){ if(apply){ eventTable[field]=event; if(field==0&&host.isFirstVisit()) queuedEvent=event; } break record; }
        boolean execute; if(event<=31) execute=host.hasRoomFlag(event); else execute=(flagBits&(1<<(event-32)))!=0;
        /**
         * At load, an executed solid record gated on flag 30 marks the room cleared unless it is
         * an object with parameter 0. An executed object with a nonzero parameter becomes its item
         * actor and skips the switch below.
         */
        if(execute){ boolean echo=field!=0; boolean solid=contains(type,solidTypes); int itemIndex=indexOf(type,objectTypes); if(solid&&apply&&event==30&&(itemIndex<0||echo)) Actor.roomCleared=true; if(itemIndex>=0&&echo){ byte newType=objectItems[itemIndex];
        // Item 27 takes its command from another record at the same coordinates, or -1.
        byte x=scriptData[i+1]; byte y=scriptData[i+2]; int command=index; if(newType==27){ command=findRecord(x,y,command); }
        // Consuming the record keeps the item from spawning again.
        Actor actor=Actor.spawnAtTile(newType,x,y); actor.setCommand(command); scriptData[i]=-1;
        // During play only: parameter 1 also spawns actor 0, and parameter 2 makes the item fall.
        if(!apply){ switch(field){ case 1: actor.spawnActor(0); break; case 2: actor.startFall(); break; default: break; }
        actor.prepare(); }
        break record; } }
        /**
         * Record coordinates are halved into wall cells. A type 0 record keeps waiting true while
         * its flag is unset, and reopens shut passages once the flag is set. Types 5 and 20 are
         * consumed once done. After loading, they also refresh the masks around the changed cell.
         */
        int tx=scriptData[i+1]>>1; int ty=scriptData[i+2]>>1; switch(type){ case 0: if(execute&&waiting){ for(int k=49;--k>=0;){ int idx=indexOf(tiles[k],shutTypes); if(idx>=0) tiles[k]=passageTypes[idx]; } } waiting=!execute; pendingMask=field; if(apply&&!execute&&event==25) applyPendingMask(); break; case 3: if(apply){ tripLineY=ty*24+12; tripAction=event; } break; case 4: if(apply){ tripLineX=tx*24+12; tripAction=event; } break; case 5: if(execute){ wallFlags[tx+ty*14]=-1; if(!apply){ updateWallMask(tx,ty); for(int n=4;--n>=0;) updateWallMask(tx+neighborDx[n],ty+neighborDy[n]); } scriptData[i]=-1; } break; case 6: Actor.ambushHeld=!execute; break; case 18: if(apply){ int cellIndex=(tx>>1)+(ty>>1)*7; if(host.isLevelBefore(field)) tiles[cellIndex]=21; if(!host.isLevelUnlocked(field)) tiles[cellIndex]=20; cursorX=tx; cursorY=ty; selectedId=field; } break; case 19: if(apply){ cursorX=tx; cursorY=ty; } break; case 20: if(execute){ tiles[(tx>>1)+(ty>>1)*7]=0; if(!apply){ for(int n=12;--n>=0;) updateWallMask(tx+adjacentDx[n],ty+adjacentDy[n]); updateEdgeFlags(tx>>1,ty>>1); } scriptData[i]=-1; } break; default: break; }
        }
        // index counts every record, consumed or not, matching the indices used by findRecord,
        // activateRecord and triggerRecord.
        index++;
        }
    }
    /**
     * A pendingMask of 0 shuts every passage tile. Otherwise only tiles whose passageTypes index
     * bit is set are shut.
     */
    private void applyPendingMask(){ for(int i=49;--i>=0;){ int idx=indexOf(tiles[i],passageTypes); if(pendingMask>0&&(pendingMask&(1<<idx))==0) continue; if(idx<0||idx>=shutTypes.length) continue; tiles[i]=shutTypes[idx]; }
    }
    /**
     * Division truncates toward zero, so a negative view needs one more column or row: viewX -10
     * gives column -1 and offsetX -26.
     */
    public final void paint(Graphics g){ g.setColor(backgroundColors[stageIndex]); int startCol=viewX/36; int startRow=viewY/36; if(viewX<0) startCol--; if(viewY<0) startRow--; int offsetX=startCol*36-viewX; int offsetY=startRow*36-viewY; int px=offsetX; int py=offsetY; int row=0; int col=0; int idx=startCol+startRow*7;
        while(true){ if(px>=viewWidth){ py+=36; if(py>=viewHeight) break; px=offsetX; col=0; row++; idx+=7; }
            // Cells outside the grid read as -1 and are filled with the stage colour like negative
            // tiles; dungeons skip tile 2.
            byte tile=-1; if(startCol+col>=0&&startRow+row>=0&&startCol+col<7&&startRow+row<7) tile=tiles[idx+col]; if(tile!=2||overworld){ if(tile<0) g.fillRect(px,py,36,36); else Effects.drawTile(g,px,py,tile,overworld); } col++; px+=36;
            }
        int wallStartCol=viewX/18; int wallStartRow=viewY/18; if(viewX<0) wallStartCol--; if(viewY<0) wallStartRow--; int wallOffsetX=wallStartCol*18-viewX; int wallOffsetY=wallStartRow*18-viewY; int wallPxX=wallOffsetX; int wallPxY=wallOffsetY; int wallCol=0; int wallRow=0; int wallIdx=wallStartCol+wallStartRow*14;
        while(true){ if(wallPxX>=viewWidth){ wallPxY+=18; if(wallPxY>=viewHeight) break; wallPxX=wallOffsetX; wallCol=0; wallRow++; wallIdx+=14; }
            // One layer per cell by priority: wall mask, else a non-negative wall flag (shifted
            // down one in dungeons), else a positive edge flag.
            if(wallStartCol+wallCol>=0&&wallStartRow+wallRow>=0&&wallStartCol+wallCol<14&&wallStartRow+wallRow<14){ byte mask=wallMask[wallIdx+wallCol]; if(mask>=0) Effects.drawWallMask(g,wallPxX,wallPxY,wallMask[wallIdx+wallCol]); else { byte wall=wallFlags[wallIdx+wallCol]; if(wall>=0) { if(overworld) Effects.drawWall(g,wallPxX,wallPxY,wall,true); else Effects.drawWall(g,wallPxX,wallPxY,wall-1,false);} else { byte edge=edgeFlags[wallIdx+wallCol]; if(edge>0) Effects.drawEdge(g,wallPxX,wallPxY,edge); } } }
            wallCol++; wallPxX+=18; }
        // Overlays and then actors draw last, above tiles and walls.
        Actor.rebuildList(); Actor.renderOverlays(g); Actor.renderActors(g);
    }
    /**
     * The step is an eighth of the view and sets the dead zone in computeScroll.
     */
    public final void setViewSize(int width,int height){ viewWidth=width; viewHeight=height; halfWidth=width>>1; halfHeight=height>>1; scrollStepX=width>>3; scrollStepY=height>>3; }
    public final int toViewX(int x){ return x-viewX; } public final int toViewY(int y){ return y-viewY; }
    /**
     * Instant mode centres the target; otherwise only the offset beyond the dead zone applies.
     * Both results are clamped.
     */
    public final void scrollTo(int targetX,int targetY,boolean instant){ if(instant){ viewX=targetX-halfWidth; viewY=targetY-halfHeight; } else { int focusX=viewX+halfWidth; int focusY=viewY+halfHeight; int deltaX=computeScroll(focusX,targetX,scrollStepX); int deltaY=computeScroll(focusY,targetY,scrollStepY); viewX+=deltaX; viewY+=deltaY; }
        if(viewX<minX) viewX=minX; else if(viewX>maxX) viewX=maxX; if(viewY<minY) viewY=minY; else if(viewY>maxY) viewY=maxY; }
    /**
     * With step 22 the threshold is 11, so a diff of 30 moves 19 and diffs from -11 to 11 move
     * nothing.
     */
    private static int computeScroll(int current,int desired,int step){ int diff=desired-current; int threshold=step>>1; int delta=0; if(-diff>=threshold) delta=diff+threshold; else if(diff>=threshold) delta=diff-threshold; return delta; }
}
