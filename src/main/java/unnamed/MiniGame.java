/*
 * Runs a small tile puzzle on a grid of 3 columns and 13 rows with 24-pixel cells, where the hero
 * walks one cell per key press and must step on tiles 0, 1, 2 and 3 in that order. Finishing the
 * order turns the eight-tile ring in rows 9 to 11 by one place, then builds or removes a step in
 * column 1 above it, so repeated rounds form a path up to row 1, where pressing up leaves the
 * puzzle. A wrong tile teleports the hero back to the start, dissolves the built steps and
 * restores the map from startMap. status is the state machine that handleKey, update and paint all
 * share: handleKey acts only at status 0, and update advances each animation frame by frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniGame extends Screen {

    public Image background = null;
    public AnimSprite tiles = null;
    public AnimSprite hero = null;
    public AnimSprite heroTeleport = null;
    public AnimSprite mainTeleport = null;
    /**
     * Status values: 0 idle, 1 walking, 2 ring turning, 3 building a step, 4 removing a step, 5
     * hero appearing at the start, 6 hero teleporting away, 7 built steps dissolving before the
     * reset.
     */
    public int status = 0;
    /**
     * Centres the 72-pixel-wide grid (3 cells of 24) horizontally.
     */
    public int gridX = (Screen2.width - 72 ) / 2;
    public int gridY = 0;
    /**
     * The hero's grid cell, as column x and row y. The start is row 12, column 0, which holds a
     * step tile.
     */
    public int x = 0;
    public int y = 12;
    /**
     * hero pixel position: row 12, column 0 gives heroX 0*24+12 = 12 and heroY 12*24+16
     * = 304
     */
    public int heroX = 12;
    public int heroY = 304;
    /**
     * step counts walking frames and ringStep counts the six frames of one ring turn. direction is
     * 0 up, 1 down, 2 left or 3 right, and selects hero sequence 4 + direction when standing or 8
     * + direction when walking.
     */
    public int step = 0;
    public int ringStep = 0;
    public int direction = 0;
    /**
     * xDis and yDis are pixel offsets added when drawing tiles and are used only for the ring
     * animation. reach marks the tiles visited in the current round so that they draw highlighted.
     */
    public int xDis[][] = new int[13][3];
    public int yDis[][] = new int[13][3];
    public boolean reach[][] = new boolean[13][3];
    /**
     * -1 is an empty cell the hero cannot enter, 0 to 3 are the ordered tiles, 5 is a step, and 4
     * draws as sequence 0. Rows 9 to 11 hold the ring around the centre tile.
     */
    public int map[][] = {
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  -1,  -1,  -1 } ,  
            {  3,  3,  1 },  
            {  1,  2,  0 },  
            {  0,  1,  3 },  
            {  5,  -1,  -1 } };  
    /**
     * Snapshot taken in show. It undoes ring turns and built steps after a wrong tile.
     */
    public int startMap[][] = new int[13][3];
    /**
     * number of steps built in column 1; the next one goes to row 8 - stepsBuilt, so rows 8 up
     * to 1 are used
     */
    public int stepsBuilt = 0;
    /**
     * nextTile is the tile value that must be stepped on next, and stepFrame is the current frame
     * of the step build or dissolve animation.
     */
    public int nextTile = 0;
    public int stepFrame = 0;


    /**
     * Must run before play: it loads the sprites and background and copies map into startMap.
     */
    public final void show() {	
        tiles = new AnimSprite("/animationFile/smallgame1", 0);
        hero = new AnimSprite("/animationFile/hero01", 0);
        heroTeleport = new AnimSprite("/animationFile/herochuansong", 0);
        mainTeleport = new AnimSprite("/animationFile/zhujuechuansong2", 0);
        background = GraphicsUtil.loadImage("/smallgame/smallgame.png");
        hero.setSequence(4);
        for (int i = 0; i < startMap.length; i ++) {
            for (int j = 0; j < startMap[0].length; j ++) {
                startMap[i][j] = map[i][j];
            }
        }
    }


    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen2.width, Screen2.height);
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i < map.length; i ++) {
            for (int j = 0; j < map[0].length; j ++) {
                if (map[i][j] != -1) {
                    switch (map[i][j]) {
                        case 0: 
                        case 1: 
                        case 2: 
                        case 3:
                            // Tile value c uses sequence 1 + 2c when unvisited and 2 + 2c once
                            // visited; for example, tile 2 uses 5 and then 6.
                            if (reach[i][j]) {
                                tiles.setSequence(2 + map[i][j] * 2);
                            } else {
                                tiles.setSequence(1 + map[i][j] * 2);
                            }
                            break;
                        case 4:
                            tiles.setSequence(0);
                            break;
                        case 5:
                            tiles.setSequence(9);
                            break;
                    }
                    tiles.drawAt(g, j * 24 + gridX + xDis[i][j], i * 24 + gridY + yDis[i][j]);
                }
            }
        }	
        // The hero is drawn only in statuses 0, 1 and 7. Statuses 3 and 4 draw only the step in
        // progress, and 5 and 6 draw a teleport sprite in place of the hero.
        switch (status) {
            case 0: 
            case 1: 
                hero.drawAt(g, gridX + heroX, gridY + heroY);
                break;
            case 2: 

                break;
            case 3:
            case 4: 
                tiles.setSequence(0);
                tiles.setFrame(stepFrame);
                // The step in progress sits in column 1 at row 8 - stepsBuilt, the cell that
                // update fills when the animation ends.
                tiles.drawAt(g, gridX + 24, gridY + (8 - stepsBuilt) * 24);
                break;
            case 5: 
                heroTeleport.drawAt(g, gridX + heroX, gridY + heroY);
                break;
            case 6: 
                mainTeleport.drawAt(g, gridX + heroX, gridY + heroY);
                break;
            case 7:
                tiles.setSequence(0);
                tiles.setFrame(stepFrame);
                // Every built step is redrawn with the shared reversing frame, because update has
                // already cleared their map cells.
                for (int i = 0; i < stepsBuilt; i ++) {
                    tiles.drawAt(g, gridX + 24, gridY + (8 - i) * 24);
                }
                hero.drawAt(g, gridX + heroX, gridY + heroY);
                break;
        }
    }

    public final void handleKey(int k) {
        // Keys are ignored while any animation runs, so moves cannot overlap.
        if (status != 0) {
            return;
        }
        switch(KeyInput.toGameKey(k)) {
            case -4:	
                direction = 3;
                // A move is allowed only inside the grid and onto a non-empty cell. direction
                // changes even when the move is refused, but the sprite sequence does not.
                if (x + 1 >= 3 || map[y][x + 1] == -1) {
                    return;
                }
                status = 1;
                x ++;
                break;
            case -3:	
                direction = 2;
                if (x - 1 < 0 || map[y][x - 1] == -1) {
                    return;
                }
                status = 1;
                x --;
                break;
            case -2:
                direction = 1;
                if (y + 1 >= map.length || map[y + 1][x] == -1) {
                    return;
                }
                status = 1;
                y ++;
                break;
            case -1:
                // Row 1 holds the last step built (8 - 7 when stepsBuilt is 7). Pressing up there
                // sets GameData to leave the puzzle and frees the sprites.
                if (y == 1) {
                    GameData.mode = 0;
                    GameData.nextScene = 1;
                    release();
                    return;
                }
                direction = 0;
                if (y - 1 < 0 || map[y - 1][x] == -1) {
                    return;
                }
                status = 1;
                y --;
                break;
            default:
                return;
        }
        hero.setSequence(8 + direction);
    }

    private void release() {
        tiles.release();
        hero.release();
        heroTeleport.release();
        mainTeleport.release();
        background = null;
    }

    public final void update() {
        // The hero sprite animates on every frame, even while idle.
        hero.advanceFrame();
        switch (status) {
            case 0:
                return;
            case 1: 
                slide();
                step ++;
                // Six frames of 4 pixels cover one 24-pixel cell, so heroX and heroY land exactly
                // on the next cell centre.
                if (step == 6) {
                    step = 0;
                    status = 0;
                    hero.setSequence(4 + direction);
                    reach[y][x] = true;
                    // Landing on a step resets the round. Landing on the expected tile advances
                    // nextTile, and tile 3 completes the round and starts a ring turn.
                    if (map[y][x] == 5) {	
                        for (int i = 0; i < map.length; i ++) {
                            for (int j = 0; j < map[i].length; j ++) {
                                reach[i][j] = false;
                            }
                        }
                        nextTile = 0;
                    } else if (map[y][x] == nextTile) {
                        if (nextTile == 3) {
                            status = 2;
                            nextTile = 0;
                        } else {
                            nextTile ++;
                        }
                    } else {
                        // wrong tile: teleport the hero back to the start
                        status = 6;	
                        mainTeleport.setSequence(0);
                    }
                }
                break;
            case 2: 
                // ringStep counts 1 to 5 with growing offsets, reaching 20 pixels, then wraps to 0
                // on the sixth frame, when the tiles snap into their new cells 24 pixels on.
                ringStep = ++ ringStep % 6;
                applyWobble();
                if (ringStep == 0) {
                    rotateRing();
                    for (int i = 0; i < map.length; i ++) {
                        for (int j = 0; j < map[i].length; j ++) {
                            reach[i][j] = false;
                        }
                    }
                    // if the cell already holds a step, which happens once stepsBuilt has wrapped,
                    // it is removed with the animation run backwards
                    if (map[8 - stepsBuilt][1] == 5) {
                        // Removal plays the animation from frame 7 down to 0, and the cell is
                        // freed at once.
                        stepFrame = 7;	
                        status = 4;	
                        map[8 - stepsBuilt][1] = -1;
                    } else {
                        stepFrame = 0;	
                        status = 3;	
                    }
                }
                break;
            case 3: 
                stepFrame ++;
                // The cell becomes a step only after frame 7 is shown. stepsBuilt then wraps after
                // 8, so the ninth round returns to row 8.
                if (stepFrame == 8) {	
                    status = 0;
                    map[8 - stepsBuilt][1] = 5;
                    stepsBuilt = (++ stepsBuilt ) % 8;
                }
                break;
            case 4: 
                stepFrame --;
                if (stepFrame == -1) {
                    status = 0;
                    stepsBuilt = (++ stepsBuilt ) % 8;
                }
                break;
            case 5: 
                // When the arrival animation reports completion, the cells of the built steps are
                // cleared and status 7 dissolves them on screen.
                if (heroTeleport.advanceFrame()) {
                    hero.setSequence(4);
                    status = 7; 
                    stepFrame = 7;
                    for (int i = 0; i < map.length; i ++) {
                        for (int j = 0; j < map[i].length; j ++) {
                            reach[i][j] = false;
                        }
                    }
                    for (int i = 0; i < stepsBuilt; i ++) {
                        map[8 - i][1] = -1;
                    }
                }
                break;
            case 6: 
                // After the departure animation, the hero moves back to row 12, column 0, and the
                // tile order restarts from 0.
                if (mainTeleport.advanceFrame()) {
                    heroTeleport.setSequence(0);
                    status = 5; 
                    nextTile = 0;
                    heroX = 12;
                    heroY = 304;
                    x = 0;
                    y = 12;
                }
                break;
            case 7: 
                stepFrame --;
                // When the dissolve ends, stepsBuilt and the whole map return to their starting
                // state, which also undoes every ring turn.
                if (stepFrame == -1) {
                    stepsBuilt = 0;
                    status = 0; 
                    for (int i = 0; i < startMap.length; i ++) {
                        for (int j = 0; j < startMap[0].length; j ++) {
                            map[i][j] = startMap[i][j];
                        }
                    }
                }
                break;
        }
    }

    /**
     * Moves the hero 4 pixels in the current direction. update calls it six times for each move.
     */
    private void slide() {
        switch (direction) {
            case 0: 
                heroY -= 4;
                break;
            case 1: 
                heroY += 4;
                break;
            case 2: 
                heroX -= 4;
                break;
            case 3: 
                heroX += 4;
                break;
        }
    }


    // offsets the ring tiles towards their next position while it turns
    private void applyWobble() {

        // each tile moves towards the cell it takes in rotateRing; for example, ringStep 3 gives
        // 12 pixels
        yDis[9][0] = ringStep * 4;
        yDis[10][0] = ringStep * 4;
        xDis[11][0] = ringStep * 4;
        xDis[11][1] = ringStep * 4;
        yDis[11][2] = - ringStep * 4;
        yDis[10][2] = - ringStep * 4;
        xDis[9][2] = - ringStep * 4;
        xDis[9][1] = - ringStep * 4;
    }


    // shifts the eight tiles around rows 9..11 by one place
    private void rotateRing() {

        // Offsets are cleared before the shift because each tile has now reached the cell it was
        // drifting towards.
        for (int i = 0; i < map.length; i ++) {
            for (int j = 0; j < map[0].length; j ++) {
                yDis[i][j] = 0;
                xDis[i][j] = 0;
            }
        }
        int temp = map[9][0];
        map[9][0] = map[9][1];
        map[9][1] = map[9][2];
        map[9][2] = map[10][2];
        map[10][2] = map[11][2];
        map[11][2] = map[11][1];
        map[11][1] = map[11][0];
        map[11][0] = map[10][0];
        map[10][0] = temp;
    }

}
