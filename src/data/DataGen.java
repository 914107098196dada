// Writes the game's resources into a folder from the readable sources beside this file: the sprite
// archive /s and its sheets from sprites.txt, the level archive /l from levels/m1.txt to m6.txt,
// and blank placeholders for the art and the music. The Maven build runs it:
// java DataGen.java <this folder> <output folder>
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DataGen {

    /** Map characters; a character's index is its tile id and the index into FLAGS. */
    static final String TILES = ".#=<~>^HThtN4321";
    static final int[] FLAGS = {0, 552, 616, 680, 744, 808, 872, 936, 1000, 360, 296, 424, 40, 104, 168, 232};
    /** Each tile's flat colour in /t: dark air, then solid, cap, ledges, ladders, niche and the shades. */
    static final int[] TILE_COLOURS = {0x101828, 0x8C7860, 0xB0A070, 0xD09040, 0x9C5A3C, 0xD0B040, 0xA04848,
            0x50A050, 0x90D090, 0x40A0A0, 0x90D0D0, 0x9050B0, 0x303030, 0x484848, 0x606060, 0x787878};

    /** Script values the loader scales by 8/11 besides x and y, per type: w, h, t and o (occ). */
    static final Map<Integer, String> SCALED = Map.of(1, "wh", 3, "wh", 5, "wh", 9, "w", 10, "wh",
            13, "whto", 16, "wh", 17, "wh");

    /** Images 18 to 29 of /p as {width, height, colour}; 1 to 17 are the sprite sheets. */
    static final int[][] IMAGES = {
            {22, 26, 0x406080}, // 18 briefing portrait, right
            {8, 8, 0x2B2B2F},   // 19 frame corners
            {8, 8, 0x808080},   // 20 unused
            {128, 131, 0x203040}, // 21 splash
            {22, 26, 0x604020}, // 22 briefing portrait, left
            {128, 11, 0x303830}, // 23 status bar
            {120, 40, 0x80A0C0}, // 24 title
            {66, 11, 0xC0C0C0}, // 25 objectives-view overlay
            {128, 128, 0x102030}, // 26 background of missions 3 and 4
            {380, 5, 0x000000}, // 27 dark 5x5 glyph strip, 76 glyphs
            {380, 5, 0xFFFFFF}, // 28 light 5x5 glyph strip
            {15, 4, 0x00C000},  // 29 HUD icon
    };

    static final Pattern STEP = Pattern.compile("(\\d+):(H|\\d+)(?:\\{(\\d+)@(\\d+)\\})?(?:\\*(\\d+))?");

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        List<byte[]> sprites = new ArrayList<>();
        List<byte[]> images = new ArrayList<>();
        int playerWidth = readSprites(new File(src, "sprites.txt"), sprites, images);
        for (int[] image : IMAGES)
            images.add(png(image[0], image[1], image[2]));
        write(out, "s", archive(sprites));
        write(out, "p", archive(images));

        // Player sheets: rows of 33 px; /2 and /3 are the darker set shown in shadow
        for (int i = 0; i < 4; i++)
            write(out, "" + i, png(playerWidth, 33, i < 2 ? 0x6080FF : 0x203060));
        write(out, "t", png(128, 8 * ((TILES.length() + 15) / 16), TILE_COLOURS));

        // Silent MIDI files: format 0, one track holding only its end
        List<byte[]> music = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            midi.write("MThd".getBytes("US-ASCII"));
            be32(midi, 6);
            be16(midi, 0);
            be16(midi, 1);
            be16(midi, 96);
            midi.write("MTrk".getBytes("US-ASCII"));
            be32(midi, 4);
            midi.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            music.add(midi.toByteArray());
        }
        write(out, "m", archive(music));

        List<byte[]> maps = new ArrayList<>();
        List<byte[]> scripts = new ArrayList<>();
        for (int m = 1; m <= 6; m++)
            readLevel(new File(src, "levels/m" + m + ".txt"), maps, scripts);
        ByteArrayOutputStream flags = new ByteArrayOutputStream();
        le16(flags, FLAGS.length);
        for (int flag : FLAGS)
            le16(flags, flag);
        List<byte[]> levels = new ArrayList<>(maps);
        levels.addAll(scripts);
        levels.add(flags.toByteArray());
        write(out, "l", archive(levels));
    }

    /**
     * Reads "sprite id colour", "cell W H ax ay" and "frame: steps" lines. A step is cell:ticks,
     * or cell:H to hold, then an optional {value@tick} tag and an optional *count repeat. Adds
     * each sprite's entry, and a sheet for every sprite but 0; returns sprite 0's total width.
     */
    static int readSprites(File file, List<byte[]> sprites, List<byte[]> images) throws IOException {
        int playerWidth = 0;
        List<int[]> cells = null;
        List<List<int[]>> groups = null;
        int colour = 0;
        List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
        lines.add("sprite end");
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty())
                continue;
            String[] word = line.split("\\s+");
            if (word[0].equals("sprite")) {
                if (cells != null) {
                    ByteArrayOutputStream entry = new ByteArrayOutputStream();
                    le16(entry, cells.size());
                    int width = 0;
                    int height = 0;
                    for (int[] cell : cells) {
                        for (int v : cell)
                            entry.write(v);
                        width += cell[0];
                        height = Math.max(height, cell[1]);
                    }
                    entry.write(groups.size());
                    entry.write(groups.stream().mapToInt(List::size).sum());
                    for (List<int[]> group : groups) {
                        entry.write(group.size());
                        for (int[] step : group)
                            entry.write(new byte[] {(byte) step[0], 0, (byte) step[1], (byte) step[2], (byte) step[3]});
                    }
                    sprites.add(entry.toByteArray());
                    if (sprites.size() == 1)
                        playerWidth = width;
                    else
                        images.add(png(width, 2 * height, colour));
                }
                if (word[1].equals("end"))
                    break;
                if (Integer.parseInt(word[1]) != sprites.size())
                    throw new IOException("sprite " + word[1] + " out of order");
                colour = Integer.parseInt(word[2], 16);
                cells = new ArrayList<>();
                groups = new ArrayList<>();
            } else if (word[0].equals("cell")) {
                cells.add(new int[] {Integer.parseInt(word[1]), Integer.parseInt(word[2]),
                        Integer.parseInt(word[3]), Integer.parseInt(word[4])});
            } else {
                if (!word[0].equals(groups.size() + ":"))
                    throw new IOException("frame " + word[0] + " out of order in " + line);
                List<int[]> group = new ArrayList<>();
                for (int i = 1; i < word.length; i++) {
                    Matcher m = STEP.matcher(word[i]);
                    if (!m.matches() || Integer.parseInt(m.group(1)) >= cells.size())
                        throw new IOException("bad step " + word[i]);
                    int raw = m.group(2).equals("H") ? 0 : 6 * Integer.parseInt(m.group(2));
                    int tick = m.group(3) == null ? 0xFF : Integer.parseInt(m.group(4));
                    int value = m.group(3) == null ? 0xFF : Integer.parseInt(m.group(3));
                    int count = m.group(5) == null ? 1 : Integer.parseInt(m.group(5));
                    for (int c = 0; c < count; c++)
                        group.add(new int[] {Integer.parseInt(m.group(1)), raw, tick, value});
                }
                groups.add(group);
            }
        }
        return playerWidth;
    }

    /**
     * Reads a mission: map rows of TILES characters up to the line "script", then script lines
     * "type x y w h t occ" in pixels; ";" starts a comment.
     */
    static void readLevel(File file, List<byte[]> maps, List<byte[]> scripts) throws IOException {
        List<String> rows = new ArrayList<>();
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        boolean inScript = false;
        for (String line : Files.readAllLines(file.toPath())) {
            if (line.startsWith(";") || line.trim().isEmpty())
                continue;
            if (line.equals("script")) {
                inScript = true;
            } else if (!inScript) {
                rows.add(line);
            } else {
                String[] word = line.replaceAll(";.*", "").trim().split("\\s+");
                int type = Integer.parseInt(word[0]);
                script.write(type);
                String scaled = "xy" + SCALED.getOrDefault(type, "");
                for (int i = 1; i <= 6; i++) {
                    int v = Integer.parseInt(word[i]);
                    le16(script, scaled.indexOf("xywhto".charAt(i - 1)) >= 0 ? (11 * v + 7) / 8 : v);
                }
            }
        }
        int width = rows.get(0).length();
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        map.write(8);
        map.write(8);
        le16(map, width);
        le16(map, rows.size());
        List<Integer> palette = new ArrayList<>();
        ByteArrayOutputStream cells = new ByteArrayOutputStream();
        for (String row : rows) {
            if (row.length() != width)
                throw new IOException(file + ": row of " + row.length() + " tiles: " + row);
            for (char c : row.toCharArray()) {
                int id = TILES.indexOf(c);
                if (id < 0)
                    throw new IOException(file + ": unknown tile " + c);
                if (!palette.contains(id))
                    palette.add(id);
                cells.write(palette.indexOf(id));
            }
        }
        map.write(palette.size());
        for (int id : palette)
            le16(map, id);
        map.write(cells.toByteArray());
        maps.add(map.toByteArray());
        scripts.add(script.toByteArray());
    }

    /** The container GameCanvas.openArchive reads: N entries take N+1 offsets, the last the end. */
    static byte[] archive(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, entries.size() + 1);
        int offset = 0;
        le32(out, offset);
        for (byte[] entry : entries)
            le32(out, offset += entry.length);
        for (byte[] entry : entries)
            out.write(entry);
        return out.toByteArray();
    }

    /** An image of flat colours, one for each 8 px column of cells in turn. */
    static byte[] png(int width, int height, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, colours[x / 8 % colours.length]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }

    static void be16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    static void be32(ByteArrayOutputStream out, int v) {
        be16(out, v >> 16);
        be16(out, v);
    }
}
