// MakeData: writes every binary resource of the dungeon game (string tables, bitmap font,
// actor packs, boss art, effects art, rooms and dungeon maps) from the plain tables below.
// The formats are those the game's loaders read (GameEngine, BitmapFont, Actor, LevelBoard,
// Effects). All numbers are big-endian (DataOutputStream). An "image" is a u16 byte length
// followed by PNG bytes.
// The art is placeholder: each image is one plain colour.
//
// Run from the project root:   java tools/MakeData.java src/main/resources

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Each static step builds one or more resource files in memory and writes them under outDir; main
 * checks the text tables first and then runs the steps one after another.
 */
public class MakeData {
    /**
     * Set by main before any writer runs; file() places every output under this directory.
     */
    static File outDir;

    // ---------------------------------------------------------------- texts
    static final String[] EN = {
        "Yes", "No", "New game", "Continue", "Help", "Settings", "About", "Cheats", "Exit", "Resume",
        "Main menu", "Sound options", "Language", "Reset progress", "Controls",
        "Sound: on", "Sound: off", "Vibration: on", "Vibration: off", "Sound test: %n%",
        "Start at level %n%", "Boss of level %n%", "God mode: %b%", "off", "on",
        // 25 about, 26 controls, 27 help
        "A hero and his companion roam the overworld and brave four dungeons to rescue their friends.",
        "Arrows or 2/4/6/8 move. 5 or fire attacks and talks. 0 changes weapon. Left soft key: OK. Right soft key: back or pause.",
        "Find keys and chests, beat the boss of each dungeon and leave by the stairs. Attack toward a person to talk. The shop and the healer take points.",
        // 28..37 dialog for events 0..9
        "Welcome!",
        "I am the healer. I restore your health for points.",
        "Welcome to my shop. Spend your points here.",
        "Old man: strike the crystal to switch the blocks.",
        "Thank you for rescuing me!",
        "The boss is defeated!",
        "A friend arrives.",
        "Take care out there.",
        "Nothing to see here.",
        "Keep going!",
        // 38..49
        "Game over. OK to continue.", "Points: %n%", "Heal for 5 points?", "You need more points.",
        "All four dungeons are cleared. Well done!", "Loading", "Heart container", "Strong sword",
        "Armour", "Potion", "OK", "Back",
    };
    /**
     * Must stay index-aligned with EN, entry for entry, and main rejects either table unless it
     * holds exactly 50 entries.
     */
    static final String[] DE = {
        "Ja", "Nein", "Neues Spiel", "Fortsetzen", "Hilfe", "Einstellungen", "Info", "Cheats", "Beenden", "Weiter",
        "Hauptmenü", "Tonoptionen", "Sprache", "Fortschritt löschen", "Steuerung",
        "Ton: an", "Ton: aus", "Vibration: an", "Vibration: aus", "Tontest: %n%",
        "Start in Level %n%", "Boss von Level %n%", "Gottmodus: %b%", "aus", "an",
        "Ein Held und sein Gefährte durchstreifen die Oberwelt und wagen sich in vier Verliese, um ihre Freunde zu retten.",
        "Pfeile oder 2/4/6/8 bewegen. 5 oder Feuer greift an und spricht. 0 wechselt die Waffe. Linke Softtaste: OK. Rechte Softtaste: zurück oder Pause.",
        "Finde Schlüssel und Truhen, besiege den Boss jedes Verlieses und geh über die Treppe hinaus. Greif zu einer Person hin an, um zu reden. Laden und Heiler kosten Punkte.",
        "Willkommen!",
        "Ich bin der Heiler. Für Punkte heile ich dich.",
        "Willkommen in meinem Laden. Hier kannst du Punkte ausgeben.",
        "Alter Mann: Schlag den Kristall, dann wechseln die Blöcke.",
        "Danke, dass du mich gerettet hast!",
        "Der Boss ist besiegt!",
        "Ein Freund kommt.",
        "Pass gut auf dich auf.",
        "Hier gibt es nichts zu sehen.",
        "Weiter so!",
        "Spiel vorbei. OK zum Fortfahren.", "Punkte: %n%", "Für 5 Punkte heilen?", "Du brauchst mehr Punkte.",
        "Alle vier Verliese sind befreit. Gut gemacht!", "Lädt", "Herzcontainer", "Starkes Schwert",
        "Rüstung", "Trank", "OK", "Zurück",
    };

    // ---------------------------------------------------------------- sizes (copied from GameData.java)
    static final int[] FINN_W = {19, 19, 33, 33, 21, 15, 27, 14, 18, 21};
    /**
     * Per-frame heights; actorPacks multiplies each by 16 to get the sheet height, so entry 0
     * gives a 19 x 416 image.
     */
    static final int[] FINN_H = {26, 24, 45, 45, 27, 15, 41, 14, 27, 26};
    /**
     * One fill colour per entry of FINN_W, used for its whole sheet.
     */
    static final int[] FINN_RGB = {0x2050ff, 0x3068e0, 0x4080ff, 0x5a90ff, 0xff4070, 0xffff40, 0x40c0ff, 0xe0e0e0, 0x6070c0, 0x9090ff};
    // res-chars: {type, w, h, colour}, the sets of types 1..19 with FRAME_SET_COUNTS > 0, by type
    static final int[][] CHARS = {
        {1, 15, 17, 0x00c0c0}, {2, 21, 21, 0xffa000}, {3, 16, 19, 0xff80c0}, {4, 24, 22, 0xa0a0ff},
        {9, 19, 25, 0xd03030}, {10, 18, 24, 0x30d030}, {11, 20, 18, 0xd0d030}, {12, 22, 24, 0xd06000},
        {12, 28, 40, 0xa04000}, {13, 18, 26, 0x9030d0}, {14, 21, 27, 0x30a0a0}, {14, 30, 48, 0x207070},
        {15, 20, 19, 0x80ff80}, {16, 14, 16, 0xc0ffc0}, {17, 21, 21, 0xb0b0b0}, {18, 18, 23, 0x806040},
        {19, 21, 27, 0x404080}, {19, 8, 8, 0xff6060},
    };
    /**
     * Icon strips are 4 frames tall rather than 16, so icon 0 becomes a 27 x 108 image.
     */
    static final int[] ICON_W = {27, 27, 18, 18, 48, 15, 18, 12, 48};   // ICON_WIDTHS
    static final int[] ICON_H = {27, 27, 18, 18, 48, 15, 18, 12, 48};   // ICON_HEIGHTS
    static final int[] ICON_RGB = {0xffffff, 0xff8080, 0x80ff80, 0xffff80, 0xff8000, 0xf0f0ff, 0xffe080, 0xfff0a0, 0xff6000};
    /**
     * Each row is one boss level and rows differ in frame count; bosses() writes row n to boss
     * n.bin, so BOSS_W, BOSS_H and BOSS_RGB must match row by row and entry by entry.
     */
    static final int[][] BOSS_W = {{44, 26}, {40, 48, 56, 48}, {33, 47, 37, 35, 18}, {43, 51, 46, 36}};  // BOSS_FRAME_WIDTHS
    static final int[][] BOSS_H = {{56, 26}, {48, 48, 54, 46}, {53, 60, 50, 47, 18}, {46, 54, 48, 30}};  // BOSS_FRAME_HEIGHTS
    /**
     * When true, bosses() appends one more 48 x 24 image after the frame sheets, so levels 0 and 1
     * carry one image more than their frame count.
     */
    static final boolean[] BOSS_GROUND = {true, true, false, false};                                      // BOSS_HAS_GROUND
    static final int[][] BOSS_RGB = {{0xb02020, 0xff5050}, {0x2040b0, 0x3050d0, 0x4060f0, 0x6080ff},
        {0x8020a0, 0x9030b0, 0xa040c0, 0xb050d0, 0xff60ff}, {0xc06000, 0xd07010, 0xe08020, 0xffa040}};

    // ---------------------------------------------------------------- actor scripts
    static final int[] I0 = {5, 0, 0, 1, 0};           // looping single frame, value 0
    static final int[] W0 = {6, 0, 0, 4, 0, 1};        // alternates 0/1
    static final int[] K0 = {7, 0, 1, 2, 0, 1, 0};     // finishes after 6 ticks, value 1 on tick 2
    static final int[] ON = {5, 0, 0, 1, 1};           // looping single frame, value 1
    /**
     * Each state record starts with its own length, so SWING's leading 8 matches its 8 values;
     * script() rejects any record where the two differ.
     */
    static final int[] SWING = {8, 0, 1, 1, 0, 1, 2, 3};
    /**
     * I(f) is I0 with the second value set to f; I(7) gives {5, 7, 0, 1, 0}.
     */
    static int[] I(int f) { return new int[]{5, f, 0, 1, 0}; }
    /**
     * T(f, p) sets the third value to 1 and the fourth to p, so T(0, 16) gives {5, 0, 1, 16, 0}.
     */
    static int[] T(int f, int p) { return new int[]{5, f, 1, p, 0}; }
    /**
     * Only returns its arguments as an array, so every call must pass the twelve header values in
     * the order named here; script() writes them before the states.
     */
    static int[] H(int... h) { return h; }  // kind,w,h,depth,icon,speed,hp,hit,kb,kbt,d40,d39

    /**
     * Concatenates the header and every state record as single bytes; ByteArrayOutputStream.write
     * keeps only the low 8 bits, so the header's -1 is stored as 255.
     */
    static byte[] script(int[] header, int[]... states) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : header) b.write(v);
        for (int[] s : states) {
            // A record must be at least 5 values long and begin with its own length; this check
            // throws before any bad record reaches the output.
            if (s[0] != s.length || s.length < 5) throw new IllegalStateException("bad state record");
            for (int v : s) b.write(v);
        }
        return b.toByteArray();
    }

    /**
     * Every slot 0..60 is assigned exactly once below, since res-common.bin writes the scripts
     * back to back in index order with no type number, so position alone identifies each script.
     */
    static byte[][] scripts() {
        byte[][] s = new byte[61][];
        // Type 0 has the most states: eleven records, among them a 9-value and a 12-value record
        // whose leading numbers match their lengths.
        s[0] = script(H(0, 16, 16, 1, -1, 4, 6, 1, 4, 4, 0, 0), I0, new int[]{6, 0, 0, 3, 0, 1}, SWING, I0, I0,
                T(0, 16), I0, SWING, SWING, new int[]{9, 0, 1, 1, 0, 1, 2, 3, 3}, new int[]{12, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        s[1] = script(H(0, 12, 12, 1, -1, 5, 1, 0, 0, 0, 0, 0), I0, W0);
        // Types 2, 3 and 4 share one header and the same states; each iteration builds its own
        // byte array.
        for (int t = 2; t <= 4; t++) s[t] = script(H(1, 16, 16, 1, -1, 0, 1, 0, 0, 0, 0, 0), I0, W0);
        for (int t = 5; t <= 8; t++) s[t] = script(H(2, 16, 16, 1, -1, 2, 1, 0, 0, 0, 0, 0), I0, W0);
        s[9]  = script(H(3, 16, 16, 1, -1, 2, 1, 1, 4, 6, 3, 4), I0, I0, W0);
        s[10] = script(H(3, 16, 16, 1, -1, 3, 1, 1, 4, 6, 3, 4), I0, I0, W0);
        s[11] = script(H(3, 16, 16, 1, -1, 2, 1, 1, 4, 6, 3, 4), I0, I0, W0);
        s[12] = script(H(3, 16, 16, 1, -1, 2, 2, 1, 4, 6, 3, 4), I0, I0, W0, K0);
        s[13] = script(H(3, 16, 16, 1, -1, 3, 1, 1, 4, 6, 3, 4), I0, I0, W0);
        s[14] = script(H(3, 16, 16, 1, -1, 2, 2, 1, 4, 6, 3, 4), I0, I0, W0, K0);
        s[15] = script(H(3, 16, 16, 1, -1, 3, 2, 1, 4, 6, 0, 0), I0, I0, W0);
        s[16] = script(H(3, 12, 12, 1, -1, 3, 1, 1, 4, 6, 0, 0), I0, I0, W0);
        s[17] = script(H(4, 16, 16, 1, -1, 3, 1, 1, 0, 0, 0, 0), I0);
        s[18] = script(H(4, 16, 16, 1, -1, 2, 1, 1, 0, 0, 0, 0), I0, I0, I0, I0, I0);
        s[19] = script(H(4, 16, 16, 1, -1, 0, 1, 1, 0, 0, 0, 0), I0, I0, I0, I0, I0, I0, I0, I0, I0, I0);
        s[20] = script(H(5, 32, 32, 1, -1, 5, 3, 1, 4, 4, 0, 0), I0, I0, I0, I0, I0, I0);
        s[21] = script(H(5, 32, 32, 1, -1, 4, 3, 1, 4, 4, 0, 0), I0, I0, I0, I0, I0, K0);
        s[22] = script(H(5, 32, 32, 1, -1, 0, 3, 1, 4, 4, 0, 0), I0, I0, I0, T(0, 4), T(0, 4), T(0, 8));
        s[23] = script(H(5, 32, 32, 1, -1, 3, 3, 1, 4, 4, 0, 0), I0, I0, I0, T(0, 8), I0);
        for (int t : new int[]{24, 26, 28}) s[t] = script(H(8, 16, 16, 1, -1, 0, 1, 0, 0, 0, 0, 0), I0);
        // Type 25 differs from the other four types of this loop only in its first header value, 9
        // instead of 8.
        for (int t : new int[]{25, 27, 32, 33, 34}) s[t] = script(H(t == 25 ? 9 : 8, 16, 16, 1, -1, 0, 1, 0, 0, 0, 0, 0), I0, ON);
        s[29] = script(H(8, 16, 16, 1, -1, 0, 1, 0, 0, 0, 0, 0), I0, T(0, 1));
        s[30] = script(H(7, 16, 16, 2, -1, 0, 1, 0, 0, 0, 0, 0), I0, ON);
        s[31] = script(H(8, 16, 16, 1, -1, 0, 1, 1, 0, 0, 0, 0), I0, ON, I0);
        // Types 35..54 get the same single-state script except type 45, which is skipped here and
        // given its own header on the next line.
        for (int t = 35; t <= 54; t++) if (t != 45) s[t] = script(H(6, 12, 12, 1, -1, 0, 1, 0, 0, 0, 0, 0), I0);
        s[45] = script(H(11, 12, 12, 1, -1, 0, 1, 2, 0, 0, 0, 0), I0);
        s[55] = script(H(10, 8, 14, 0, -1, 8, 1, 1, 0, 0, 0, 0), I(7), I(7));
        s[56] = script(H(10, 8, 8, 0, -1, 8, 1, 1, 0, 0, 0, 0), I(5), T(5, 1), T(5, 2));
        s[57] = script(H(10, 8, 8, 0, -1, 4, 1, 1, 0, 0, 0, 0), I(1), T(1, 1), T(1, 1));
        s[58] = script(H(10, 12, 12, 0, -1, 5, 1, 1, 0, 0, 0, 0), I(1), T(1, 1), T(1, 1));
        s[59] = script(H(10, 12, 12, 0, -1, 5, 1, 1, 0, 0, 0, 0), I(4), T(4, 1), T(4, 1));  // state 2 = 1 tick
        s[60] = script(H(10, 12, 12, 0, -1, 3, 1, 1, 0, 0, 0, 0), I(3), T(3, 1), T(3, 1));
        return s;
    }

    // ---------------------------------------------------------------- effects art colours
    // 12 tile pictures: floor, floor variant, pit, wall x3, passage, stairs, boss door, key door, shutter, boss shutter
    static final int[] DUNGEON_TILES = {0x8a7f6a, 0x9a8f78, 0x101010, 0x4a4a58, 0x5a5a70, 0x3a3a48,
        0x6b5a3a, 0xd8c070, 0xa02020, 0xd0a020, 0x707070, 0x703070};
    /**
     * effects() blends each dungeon tile colour 25 percent toward one of these, giving each of the
     * four dungeons its own tint.
     */
    static final int[] LEVEL_TINT = {0x2e8b57, 0x3060c0, 0xb04020, 0x7040a0};
    // overworld: grass, grass variant, water, entrance, rock, tree, path, stairs, locked, completed, ...
    static final int[] OVERWORLD_TILES = {0x4caf50, 0x43a047, 0x2060c0, 0x5d4037, 0x8d8d8d, 0x1b5e20,
        0xc2a66b, 0xa0a0a0, 0x8b0000, 0xffd700, 0x6d4c41, 0x455a64};

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        // Set before any AWT class is used, so fonts and images can be drawn without a display.
        System.setProperty("java.awt.headless", "true");
        // Defaults to src/main/resources when no argument is given; mkdirs creates missing parents
        // and does nothing when the directory already exists.
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        // Both tables must hold exactly 50 texts, so a missing or extra entry stops the run before
        // any file is written.
        if (EN.length != 50 || DE.length != 50) throw new IllegalStateException("need 50 texts");
        // Locale codes and their display names are written in the same order, so entry i of
        // langs.bin sits beside entry i of locales.bin.
        strings("locales.bin", "en", "de");
        strings("langs.bin", "English", "Deutsch");
        strings("texts-en.bin", EN);
        strings("texts-de.bin", DE);
        font();
        // actorPacks also builds the actor scripts, so its output depends on scripts() as well as
        // the size tables.
        actorPacks();
        bosses();
        effects();
        world();
    }

    // ---------------------------------------------------------------- helpers
    interface Body { void write(DataOutputStream o) throws IOException; }

    /**
     * Collects the whole body in memory first, so a body that throws leaves no partly written
     * file; Files.write then creates or replaces the file.
     */
    static void file(String name, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        body.write(o);
        // Flushes o so b holds every byte written before it is copied out.
        o.flush();
        Files.write(new File(outDir, name).toPath(), b.toByteArray());
        System.out.println(name + ": " + b.size() + " bytes");
    }

    static void strings(String name, String... s) throws IOException {
        // Writes a u16 count, then each text with writeUTF, which prefixes its own u16 byte length
        // and uses modified UTF-8, so a text over 65535 encoded bytes would throw.
        file(name, o -> { o.writeShort(s.length); for (String t : s) o.writeUTF(t); });
    }

    /**
     * The PNG is encoded into a buffer first because its byte length has to be written before the
     * bytes.
     */
    static void image(DataOutputStream o, BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        // The limit keeps the length below 32768, so it is positive whether read back as a signed
        // or an unsigned short.
        if (b.size() > 32767) throw new IllegalStateException("image too big");
        o.writeShort(b.size());
        b.writeTo(o);
    }

    // One plain opaque colour.
    static void image(DataOutputStream o, int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so every pixel is fully opaque whatever the high bits of rgb
        // hold.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        image(o, img);
    }

    static void transparent(DataOutputStream o, int w, int h) throws IOException {
        image(o, new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));  // all pixels 0 = transparent
    }

    /**
     * Blends two 0xRRGGBB colours channel by channel with integer division; percentB 0 returns a,
     * 100 returns b. For example mix(0x000000, 0x0000c8, 25) gives 0x000032, as 200 * 25 / 100 =
     * 50.
     */
    static int mix(int a, int b, int percentB) {
        int r = 0;
        // sh takes 0, 8 and 16, covering blue, green and red; bits above 23 of either input are
        // dropped from the result.
        for (int sh = 0; sh <= 16; sh += 8) {
            int ca = (a >> sh) & 255, cb = (b >> sh) & 255;
            r |= ((ca * (100 - percentB) + cb * percentB) / 100) << sh;
        }
        return r;
    }

    // ---------------------------------------------------------------- font (BitmapFont layout)
    static void font() throws IOException {
        // TreeSet keeps the extra characters sorted and free of duplicates, so each appears once
        // after the ASCII range whatever order the texts use them in.
        TreeSet<Character> extra = new TreeSet<>();
        for (char c : "äöüÄÖÜß".toCharArray()) extra.add(c);
        for (String[] texts : new String[][]{EN, DE})
            for (String t : texts) for (char c : t.toCharArray()) if (c > 126) extra.add(c);
        StringBuilder chars = new StringBuilder();
        // Printable ASCII 33..126 comes first; the space gets no glyph, since the header gives it
        // its own width.
        for (char c = 33; c <= 126; c++) chars.append(c);
        for (char c : extra) chars.append(c);

        // If the named font is missing, Java substitutes another family; the check below only
        // warns, so glyph widths may then differ.
        Font f = new Font("DejaVu Sans", Font.PLAIN, 11);
        if (!f.getFamily().equals("DejaVu Sans")) System.out.println("warning: font is " + f.getFamily());
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(f);
        // Every glyph cell is 13 pixels high with the baseline 10 pixels below the cell top.
        int cell = 13, baseline = 10, n = chars.length();
        int[] gx = new int[n], gy = new int[n], gw = new int[n];
        int x = 0, y = 0;
        for (int i = 0; i < n; i++) {
            // The width is at least 1 so a character with zero advance still gets a cell.
            gw[i] = Math.max(1, fm.charWidth(chars.charAt(i)));
            // Glyphs are packed left to right in rows 256 pixels wide; with x at 250 and a width
            // of 7 the glyph would cross the edge, so it moves to x 0 one cell lower.
            if (x + gw[i] > 256) { x = 0; y += cell; }
            gx[i] = x; gy[i] = y; x += gw[i];
        }
        // y is the top of the last row used, so y + cell is exactly tall enough for every row.
        BufferedImage atlas = new BufferedImage(256, y + cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // With anti-aliasing off each glyph pixel is drawn in plain white on the transparent
        // atlas.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (int i = 0; i < n; i++) {
            g.setClip(gx[i], gy[i], gw[i], cell);  // keep each glyph inside its own cell
            // drawString takes the baseline position, hence the baseline offset added to the cell
            // top.
            g.drawString(String.valueOf(chars.charAt(i)), gx[i], gy[i] + baseline);
        }
        g.dispose();
        file("font.bin", o -> {
            o.writeByte(0);        // ignored
            o.writeByte(1);        // spacing
            o.writeByte(4);        // spaceWidth
            o.writeByte(14);       // lineHeight
            o.writeByte(6);        // defaultAdvance
            o.writeByte(cell);     // cellHeight
            // The character string is written in the same order as the glyph records that follow,
            // so record i belongs to character i.
            o.writeUTF(chars.toString());
            o.writeShort(0);       // hashMask 0: plain linear search
            for (int i = 0; i < n; i++) {
                o.writeShort(gx[i]); o.writeShort(gy[i]);
                // Each record is x and y as u16, then width, height and a zero byte; the height is
                // always the cell height.
                o.writeByte(gw[i]); o.writeByte(cell); o.writeByte(0);
            }
            image(o, atlas);
        });
    }

    // ---------------------------------------------------------------- actor packs and bosses
    static void actorPacks() throws IOException {
        // every sheet holds 16 frames; icons hold 4 (their frame count is their lifetime in ticks)
        file("res-finn.bin", o -> { for (int i = 0; i < 10; i++) image(o, FINN_W[i], FINN_H[i] * 16, FINN_RGB[i]); });
        // Each sheet stacks 16 frames vertically, so its height is the frame height times 16; the
        // first entry gives 15 x 272.
        file("res-chars.bin", o -> { for (int[] c : CHARS) image(o, c[1], c[2] * 16, c[3]); });
        byte[][] scripts = scripts();
        file("res-common.bin", o -> {
            image(o, 18, 18 * 16, 0xffc040);   // defaultFrame: pickups, chests, rocks, plates, switch blocks
            image(o, 21, 44 * 16, 0x40e0a0);   // shadowFrame: friends 5..8
            // Icons come in index order 0..8 with 4 frames each; icon 4 becomes 48 x 192.
            for (int k = 0; k < 9; k++) image(o, ICON_W[k], ICON_H[k] * 4, ICON_RGB[k]);
            // Scripts follow the images in type order, each as a u16 byte length then its bytes;
            // type 0 has 12 header bytes plus 76 record bytes, so it is stored as 88 followed by
            // 88 bytes.
            for (byte[] s : scripts) { o.writeShort(s.length); o.write(s); }
        });
    }

    static void bosses() throws IOException {
        for (int n = 0; n < 4; n++) {
            // Copied into a final local because the lambda can capture only effectively final
            // variables, and n changes each loop.
            final int level = n;
            file("boss" + n + ".bin", o -> {
                // Frame sheets come in the row's order, so level 2 gets five of them.
                for (int i = 0; i < BOSS_W[level].length; i++)
                    image(o, BOSS_W[level][i], BOSS_H[level][i] * 16, BOSS_RGB[level][i]);
                if (BOSS_GROUND[level]) image(o, 48, 24, 0x302020);  // ground image under the boss
            });
        }
    }

    // ---------------------------------------------------------------- effects art
    // One block: u16 length of the rest, then 63 images.
    static void effectsBlock(DataOutputStream out, int[] tiles) throws IOException {
        // The block is built in its own buffer so its total length can be written in front of it.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The counts here are 12 + 17 + 23 + 8 + 3 = 63 images, matching the block size stated
        // above.
        for (int i = 0; i < 12; i++) image(o, 36, 36, tiles[i]);              // tile pictures
        for (int i = 0; i < 17; i++) transparent(o, 18, 18);                  // wall pictures
        // Mask pieces shade from 0x101018 toward 0x404050 in 4 percent steps, so piece 22 is 88
        // percent of the way.
        for (int i = 0; i < 23; i++) image(o, 9, 9, mix(0x101018, 0x404050, i * 4));  // mask pieces
        // Edge pictures step 12 percent at a time, reaching 84 percent at piece 7.
        for (int i = 0; i < 8; i++) image(o, 18, 18, mix(0x282830, 0x505060, i * 12)); // edge pictures
        image(o, 18, 18, 0x606060);                                           // lever off
        image(o, 18, 18, 0xffeb3b);                                           // lever lit
        image(o, 18, 18, 0xff00ff);                                           // icon
        o.flush();
        out.writeShort(b.size());
        b.writeTo(out);
    }

    static void effects() throws IOException {
        file("dungeon.bin", o -> {
            for (int n = 0; n < 4; n++) {
                int[] tiles = new int[12];
                // Each dungeon block tints the same 12 base colours 25 percent toward its level
                // colour; for the first tile of level 0 the red channel becomes (138 * 75 + 46 *
                // 25) / 100 = 115.
                for (int i = 0; i < 12; i++) tiles[i] = mix(DUNGEON_TILES[i], LEVEL_TINT[n], 25);
                effectsBlock(o, tiles);
            }
        });
        // The overworld file holds a single block, and its colours are used untinted.
        file("overworld.bin", o -> effectsBlock(o, OVERWORLD_TILES));
    }

    // ---------------------------------------------------------------- rooms
    // Script records {type, x, y, field, event} and blockers {x, y, code} use occupancy cells:
    // tile (c,r) centre = (4c+1, 4r+1). Actor list {code, x, y}: tile (c,r) = (8c+1, 8r-3),
    // code = 7 + 4*(type-9) + dir, or type-2 for types 2..8.
    static final int[][] NONE = {};
    static final int[][] BOSS_ROOM = {{0, 0, 0, 0, 30}, {1, 0, 0, 5, 5}, {1, 0, 0, 4, 6}, {1, 0, 0, 6, 4}};
    static final int[][] ANTE_ROOM = {{7, 5, 9, 1, 31}, {13, 5, 9, 0, 0}};  // chest (1,2) with the boss key
    static final int[][] ENEMY_ROOM = {{0, 0, 0, 0, 30}, {9, 13, 13, 2, 30}}; // shutters; key falls at (3,3)
    /**
     * By the code rule above, type 20 facing direction 1 gives 7 + 4 * 11 + 1 = 52, and each later
     * boss type adds 4.
     */
    static final int[] BOSS_CODE = {52, 56, 60, 64};                          // types 20..23, dir 1

    // Level 1's entry room also has a trip line across row 2 that drops a pickup at (3,3).
    static final int[][][] ENTRY_SCRIPT = {
        {{7, 5, 5, 1, 31}, {12, 5, 5, 0, 0}, {11, 21, 5, 1, 31}},
        {{7, 5, 5, 1, 31}, {14, 5, 5, 0, 0}, {10, 5, 21, 1, 31}, {3, 0, 9, 0, 21}, {8, 13, 13, 2, 21}},
        {{7, 5, 5, 1, 31}, {15, 5, 5, 0, 0}, {2, 13, 13, 0, 20}, {20, 21, 21, 0, 20}, {17, 21, 21, 1, 20}},
        {{7, 5, 5, 1, 31}, {16, 5, 5, 0, 0}, {0, 0, 0, 1, 25}},
    };
    /**
     * Positions follow the tile rule above: {41, 25, 13} is code 41 at tile (3, 2), since 8 * 3 +
     * 1 = 25 and 8 * 2 - 3 = 13.
     */
    static final int[][][] ENTRY_ACTORS = {{{41, 25, 13}}, {{43, 41, 5}}, NONE, NONE};
    /**
     * Blockers use the script grid: {21, 17, 5} sits at tile (5, 4), as 4 * 5 + 1 = 21 and 4 * 4 +
     * 1 = 17.
     */
    static final int[][][] ENTRY_BLOCKERS = {
        {{21, 17, 5}},
        {{21, 17, 4}},
        {{13, 13, 6}, {21, 5, 10}, {9, 17, 8}, {17, 17, 9}},
        {{5, 13, 1}, {21, 13, 1}, {21, 21, 7}},
    };
    /**
     * Levels 1 and 2 reuse ENEMY_ROOM; levels 0 and 3 start with the same two records and add
     * their own.
     */
    static final int[][][] ENEMY_SCRIPT = {
        {{0, 0, 0, 0, 30}, {9, 13, 13, 2, 30}, {8, 5, 21, 1, 31}},
        ENEMY_ROOM,
        ENEMY_ROOM,
        {{0, 0, 0, 0, 30}, {9, 13, 13, 2, 30}, {2, 5, 13, 0, 21}, {6, 0, 0, 0, 21}},
    };
    /**
     * Row n fills only the enemy room of dungeon n, with id b + 2.
     */
    static final int[][][] ENEMY_ACTORS = {
        {{8, 17, 13}, {8, 33, 13}, {12, 25, 29}},
        {{16, 17, 13}, {20, 33, 13}, {20, 25, 29}},
        {{24, 17, 13}, {28, 33, 13}, {48, 41, 5}},
        {{32, 25, 13}, {36, 17, 29}},
    };
    /**
     * Only level 3's enemy room has a blocker.
     */
    static final int[][][] ENEMY_BLOCKERS = {NONE, NONE, NONE, {{5, 13, 6}}};

    // overworld rooms 0..3 at (0,0) (1,0) (0,1) (1,1)
    static final int[][][] OVER_SCRIPT = {
        {{18, 12, 8, 0, 31}, {1, 0, 0, 1, 1}, {1, 0, 0, 2, 2}, {1, 0, 0, 6, 4}, {17, 5, 9, 1, 31}},
        {{18, 12, 8, 1, 31}, {1, 0, 0, 3, 3}, {1, 0, 0, 6, 4}},
        {{18, 12, 8, 2, 31}, {1, 0, 0, 6, 4}},
        {{18, 12, 8, 3, 31}, {1, 0, 0, 6, 4}},
    };
    static final int[][][] OVER_ACTORS = {
        {{1, 9, 29}, {0, 41, 29}, {3, 41, 13}},  // healer (type 3), shop (type 2), friend 5
        {{2, 9, 29}, {4, 41, 13}},               // old man (type 4), friend 6
        {{5, 41, 13}},                           // friend 7
        {{6, 41, 13}},                           // friend 8
    };

    // 7x7 dungeon room: border 7, floor 0, column 3 holds the top and bottom passages.
    static byte[] dungeonTiles(int top, int bottom) {
        // Indices are c + 7r, so row 0 is t[0..6] and the bottom row t[42..48].
        byte[] t = new byte[49];
        for (int r = 0; r < 7; r++)
            for (int c = 0; c < 7; c++) t[c + r * 7] = (byte) (r == 0 || r == 6 || c == 0 || c == 6 ? 7 : 0);
        // The top passage replaces the border tile at column 3 of row 0, and the bottom one the
        // tile at index 45.
        t[3] = (byte) top;
        t[3 + 6 * 7] = (byte) bottom;
        return t;
    }

    // overworld room at (gx,gy) of the 2x2 map: borders 7, shared edges open in rows/cols 1..5
    static byte[] overworldTiles(int gx, int gy) {
        // Starts from a closed room: both passages get 7, so the border stays whole until the
        // openings below.
        byte[] t = dungeonTiles(7, 7);
        for (int i = 1; i <= 5; i++) {
            // A room in column 0 opens its right edge and one in column 1 its left edge; only rows
            // 1..5 open, so the corners stay border, and the next line does the same for the top
            // or bottom edge.
            t[(gx == 0 ? 6 : 0) + i * 7] = 0;   // open toward the other column
            t[i + (gy == 0 ? 6 : 0) * 7] = 0;   // open toward the other row
        }
        // Index 17 is column 3 of row 2.
        t[3 + 2 * 7] = 3;                       // entrance
        return t;
    }

    /**
     * Writes one room: id and grid position as bytes, the 49 tile bytes, then four sections, each
     * preceded by its u16 byte length.
     */
    static void room(DataOutputStream o, int id, int x, int y, byte[] tiles,
                     int[][] script, int[][] actors, int[][] blockers) throws IOException {
        o.writeByte(id); o.writeByte(x); o.writeByte(y);
        o.write(tiles);
        // The wall section is a fixed 196 bytes.
        o.writeShort(196);
        for (int i = 0; i < 196; i++) o.writeByte(1);             // walls: all floor
        // Lengths count bytes, not records, so this count matches the bytes written only if every
        // record has exactly 5 values.
        o.writeShort(5 * script.length);
        for (int[] r : script) for (int v : r) o.writeByte(v);
        o.writeShort(3 * actors.length);
        for (int[] a : actors) for (int v : a) o.writeByte(v);
        // The blocker section holds a count byte before its 3-byte records, so its length is one
        // more: two blockers give 7.
        o.writeShort(1 + 3 * blockers.length);
        o.writeByte(blockers.length);
        for (int[] b : blockers) for (int v : b) o.writeByte(v);
    }

    /**
     * For each dungeon n this writes a room file, a 7x7 map and a 7x7 id table; the overworld
     * follows as dungeon4.bin.
     */
    static void world() throws IOException {
        for (int n = 0; n < 4; n++) {
            // Room ids are b + 0..3 with b = 10, 20, 30 or 40, so dungeon 0 uses 10..13.
            final int lv = n, b = 10 * (n + 1);  // ids: b boss, b+1 antechamber, b+2 enemies, b+3 entry
            file("dungeon" + n + ".bin", o -> {
                // The boss room sits at grid (3, 0) and gets this level's boss actor at tile (3,
                // 2).
                room(o, b, 3, 0, dungeonTiles(29, 16), BOSS_ROOM, new int[][]{{BOSS_CODE[lv], 25, 13}}, NONE);
                room(o, b + 1, 3, 1, dungeonTiles(20, 22), ANTE_ROOM, NONE, NONE);
                room(o, b + 2, 3, 2, dungeonTiles(21, 16), ENEMY_SCRIPT[lv], ENEMY_ACTORS[lv], ENEMY_BLOCKERS[lv]);
                byte[] entry = dungeonTiles(15, 19);
                if (lv == 2) entry[5 + 5 * 7] = 7;  // wall tile removed by the plate (record type 20)
                room(o, b + 3, 3, 3, entry, ENTRY_SCRIPT[lv], ENTRY_ACTORS[lv], ENTRY_BLOCKERS[lv]);
            });
            byte[] map = new byte[49], ids = new byte[49];
            // Cells without a room keep id 99; map marks the four used cells with 1.
            java.util.Arrays.fill(ids, (byte) 99);
            // Cell (3, r) gets id b + r, matching the room written above at grid (3, r).
            for (int r = 0; r < 4; r++) { map[3 + r * 7] = 1; ids[3 + r * 7] = (byte) (b + r); }
            file("dungeon" + n + "_map.bin", o -> o.write(map));
            file("dungeon" + n + "_ids.bin", o -> o.write(ids));
        }
        // Each overworld id maps to its 2x2 grid cell by id % 2 and id / 2, so id 3 sits at (1, 1)
        // and opens toward (0, 1) and (1, 0).
        file("dungeon4.bin", o -> {
            for (int id = 0; id < 4; id++)
                room(o, id, id % 2, id / 2, overworldTiles(id % 2, id / 2), OVER_SCRIPT[id], OVER_ACTORS[id], NONE);
        });
    }
}
