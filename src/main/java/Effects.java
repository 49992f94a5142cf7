import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the board's tiles, walls and edges, the shot-lit objects and the overlay icons from the
 * art of the current level (/dungeon.bin) or overworld region (/overworld.bin). Both packs hold
 * one block per level or region, each a length and then its pictures in the order read by load.
 */
public final class Effects implements GameData {
    private static Image[] tiles;
    private static Image[] walls;
    private static Image[] pieces;
    private static Image[] edges;
    private static Image[] levers;
    private static Image[] icons;

    private Effects() {
    }

    static void loadForLevel(GameEngine engine, int level) throws IOException {
        load(engine, level);
    }

    static void loadForRegion(GameEngine engine, int region) throws IOException {
        load(engine, region);
    }

    private static void load(GameEngine engine, int block) throws IOException {
        engine.skipBlocks(block);
        engine.readCount();
        tiles = loadImages(engine, 12);
        walls = loadImages(engine, 17);
        pieces = loadImages(engine, 23);
        edges = loadImages(engine, 8);
        levers = loadImages(engine, 2);
        icons = loadImages(engine, 1);
    }

    private static Image[] loadImages(GameEngine engine, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = engine.loadImage();
        }
        return images;
    }

    /**
     * A 36 px tile: TILE_PICTURES picks its picture and TILE_TURNS turns it to face up, down,
     * right or left, as Sprite.FRAME_ORDER does for frames.
     */
    static void drawTile(Graphics g, int x, int y, int tile, boolean overworld) {
        g.drawRegion(tiles[TILE_PICTURES[tile]], 0, 0, 36, 36, Sprite.FRAME_ORDER[TILE_TURNS[tile]],
                x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An 18 px floor cell. In dungeons WALL_PICTURES picks the picture and WALL_MIRRORS bit 4
     * mirrors it; on the overworld OVERWORLD_WALLS does. -1 has no picture.
     */
    static void drawWall(Graphics g, int x, int y, int wall, boolean overworld) {
        if (wall < 0) {
            return;
        }
        int picture = overworld ? OVERWORLD_WALLS[wall] : WALL_PICTURES[wall];
        boolean mirror = !overworld && (WALL_MIRRORS[wall] & 4) != 0;
        g.drawRegion(walls[picture], 0, 0, 18, 18, mirror ? Sprite.FRAME_ORDER[4] : 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A wall cell from four 9 px pieces, one per quarter. The mask entry's low 5 bits are the
     * piece and the next two bits flip it: 32 mirrors, 64 turns it upside down.
     */
    static void drawWallMask(Graphics g, int x, int y, int mask) {
        drawPiece(g, x, y, MASK_TOP_LEFT[mask]);
        drawPiece(g, x + 9, y, MASK_TOP_RIGHT[mask]);
        drawPiece(g, x, y + 9, MASK_BOTTOM_LEFT[mask]);
        drawPiece(g, x + 9, y + 9, MASK_BOTTOM_RIGHT[mask]);
    }

    private static void drawPiece(Graphics g, int x, int y, int code) {
        int[] transforms = {0, 2, 1, 3};
        g.drawRegion(pieces[code & 31], 0, 0, 9, 9, transforms[code >> 5 & 3], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    // The edge of an opened floor cell: bit 1 wall above, 2 wall left, 4 corner.
    static void drawEdge(Graphics g, int x, int y, int edge) {
        g.drawImage(edges[edge], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Shot-lit objects without frames: frame 0 off, 1 lit, centred on the actor.
    static void drawEffect(Graphics g, int x, int y, int frame) {
        if (frame >= 0 && frame < levers.length) {
            g.drawImage(levers[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static void drawIcon(Graphics g, int x, int y, int icon) {
        if (icon < icons.length) {
            g.drawImage(icons[icon], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
