import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Build step: writes the MIDlet's resources from the readable sources beside it.
 * strings.txt gives the string table "/l" (ServerClient.loadStrings); data.txt the chunk file
 * named by strings[7] (ServerClient.loadChunk); screens.txt the screen file named by strings[8]
 * (GameEngine.loadLevel). Every string that names a .png gets a blank placeholder image.
 * Usage: java MakeResources.java SOURCE_DIR OUTPUT_DIR
 */
public class MakeResources {

    // GameEngine.loadLevel's field order; 'b' byte, 's' short, 'i' int.
    static final String[] SCREEN = {"score:s", "sequenceId:b", "holdCount:i", "background:i", "state:b", "height:i", "mode:b"};
    /**
     * Actor fields in the order they are read; writeScreen appends the blocks chosen by flags
     * after them.
     */
    static final String[] ACTOR = {"imageId:s", "x:s", "y:s", "columnCount:s", "rowCount:s", "cellWidth:s", "cellHeight:s",
            "flags:s", "align:b", "actionFlags:s", "frameCount:b", "frame:b", "varIndex:b", "varValue:b", "eventFlags:s",
            "sortKey:b", "variableSlot:b", "mode:b", "targetX:s", "extra:s", "frameDelay:i"};

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Always 111 entries in index order; indices that strings.txt skips stay empty.
        String[] strings = new String[111];
        java.util.Arrays.fill(strings, "");
        for (String line : lines(new File(src, "strings.txt"))) {
            int sp = line.indexOf(' ');
            // "7 name.bin" sets strings[7], and a bare number sets an empty string. A repeated
            // index keeps its last line, and \t and \n become a tab and a newline.
            strings[Integer.parseInt(sp < 0 ? line : line.substring(0, sp))] =
                    sp < 0 ? "" : line.substring(sp + 1).replace("\\t", "\t").replace("\\n", "\n");
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(table);
        for (String s : strings) {
            // writeUTF prefixes a 2-byte length, so a string over 65535 encoded bytes throws.
            d.writeUTF(s);
            if (s.endsWith(".png")) {
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(out, s));
            }
        }
        // The leading slash of "/l" still resolves under out. Strings 7 and 8 must be set in
        // strings.txt, or the name is empty.
        write(out, "/l", table.toByteArray());
        write(out, strings[7], data(lines(new File(src, "data.txt"))));
        write(out, strings[8], screens(lines(new File(src, "screens.txt"))));
    }

    /** Lines without comments and blank lines; a string keeps its trailing spaces. */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath())) {
            // A line starting with # is dropped whole. Elsewhere only " #" starts a comment, so a
            // # inside a word stays.
            int hash = line.startsWith("#") ? 0 : line.indexOf(" #");
            line = hash < 0 ? line : line.substring(0, hash);
            if (!line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(File dir, String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(bytes);
        }
    }

    /**
     * Decimal or 0x hex, with an optional leading minus: "-0x10" is -16.
     */
    static long num(String s) {
        boolean neg = s.startsWith("-");
        String v = neg ? s.substring(1) : s;
        long n = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
        return neg ? -n : n;
    }

    /**
     * A value "a,b,c" packs one byte per element from the lowest up, the last element unmasked;
     * in a "part" block it is a sprite-group part: tile, x and y (10 bits each), nested flag.
     * "v*n" repeats a value n times.
     */
    static List<Long> values(String[] tokens, int from, String type) {
        List<Long> result = new ArrayList<>();
        for (int t = from; t < tokens.length; t++) {
            String[] rep = tokens[t].split("\\*");
            String[] e = rep[0].split(",");
            long v = 0;
            if (type.equals("part")) {
                // "3,5,2,1" gives 3 | 5<<8 | 2<<18 | 1<<28 = 0x10080503. Fewer than three elements
                // throws.
                v = num(e[0]) & 255 | (num(e[1]) & 1023) << 8 | (num(e[2]) & 1023) << 18 | (e.length > 3 ? num(e[3]) << 28 : 0);
            } else {
                for (int i = 0; i < e.length; i++) {
                    // "1,2,3" gives 0x030201. "1,-1" gives -255, because the unmasked -1 sets
                    // every higher bit.
                    v |= (i == e.length - 1 ? num(e[i]) : num(e[i]) & 255) << (8 * i);
                }
            }
            for (int n = rep.length > 1 ? (int) num(rep[1]) : 1; n > 0; n--) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * "chunk ID" starts a record; "block ID TYPE values" adds a block; "blocks ID TYPE" makes each
     * following line a block of that type with the next id; "*N values" repeats that block N times.
     */
    static byte[] data(List<String> lines) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ByteArrayOutputStream chunk = null;
        int chunkId = 0;
        int next = 0;
        String type = null;
        for (String line : lines) {
            String[] tok = line.trim().split("\\s+");
            if (tok[0].equals("chunk")) {
                flush(file, chunkId, chunk);
                chunkId = (int) num(tok[1]);
                chunk = new ByteArrayOutputStream();
            } else if (tok[0].equals("blocks")) {
                // next and type persist across chunk lines, and block lines leave them alone.
                next = (int) num(tok[1]);
                type = tok[2];
            } else if (tok[0].equals("block")) {
                block(chunk, (int) num(tok[1]), tok[2], values(tok, 3, tok[2]));
            } else {
                // "*3 1,2" writes three identical blocks with ids next to next+2. Such lines need
                // an earlier blocks line and an earlier chunk line.
                int repeat = tok[0].startsWith("*") ? (int) num(tok[0].substring(1)) : 1;
                List<Long> v = values(tok, tok[0].startsWith("*") ? 1 : 0, type);
                for (; repeat > 0; repeat--) {
                    block(chunk, next++, type, v);
                }
            }
        }
        flush(file, chunkId, chunk);
        return file.toByteArray();
    }

    static void flush(ByteArrayOutputStream file, int id, ByteArrayOutputStream chunk) throws IOException {
        if (chunk != null) {
            DataOutputStream d = new DataOutputStream(file);
            // The length counts the blocks only, not this 5-byte header.
            d.writeByte(id);
            d.writeInt(chunk.size());
            chunk.writeTo(file);
        }
    }

    /** ServerClient.getChunk's block: id - 128, type (0 byte, 2 int, 3 long), count, elements. */
    static void block(ByteArrayOutputStream chunk, int id, String type, List<Long> v) throws IOException {
        DataOutputStream d = new DataOutputStream(chunk);
        int code = type.equals("byte") ? 0 : type.equals("long") ? 3 : 2;
        // 128 is written as 0 and 130 as 2, so ids 0..255 stay distinct.
        d.writeByte(id - 128);
        d.writeByte(code);
        d.writeShort(v.size());
        for (long x : v) {
            if (code == 0) {
                d.writeByte((int) x);
            } else if (code == 3) {
                d.writeLong(x);
            } else {
                d.writeInt((int) x);
            }
        }
    }

    /**
     * "screen ID key=value..." starts a screen; "actor key=value..." adds an actor, its optional
     * blocks chosen by its flags as loadLevel reads them; "default key=value..." sets values that
     * later actors start from. Keys are the GameState and Actor field names; missing ones are 0.
     */
    static byte[] screens(List<String> lines) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Map<String, Long> defaults = new HashMap<>();
        Map<String, Long> screen = null;
        List<Map<String, Long>> actors = new ArrayList<>();
        for (String line : lines) {
            String[] tok = line.trim().split("\\s+");
            // Actors copy the defaults set so far, and those persist across screens; screen lines
            // never take them.
            Map<String, Long> m = new HashMap<>(tok[0].equals("actor") ? defaults : new HashMap<>());
            for (int t = tok[0].equals("screen") ? 2 : 1; t < tok.length; t++) {
                String[] kv = tok[t].split("=", 2);
                m.put(kv[0], num(kv[1]));
            }
            if (tok[0].equals("screen")) {
                writeScreen(file, screen, actors);
                screen = m;
                screen.put("id", num(tok[1]));
                actors = new ArrayList<>();
            } else if (tok[0].equals("default")) {
                defaults.putAll(m);
            } else {
                // Any other first word is an actor. Actors before the first screen line are
                // dropped with the list that screen replaces.
                actors.add(m);
            }
        }
        writeScreen(file, screen, actors);
        return file.toByteArray();
    }

    static void writeScreen(ByteArrayOutputStream file, Map<String, Long> screen, List<Map<String, Long>> actors) throws IOException {
        if (screen == null) {
            return;
        }
        // state always holds the actor count, as one byte. A missing height is -1, while other
        // missing keys are 0.
        screen.put("state", (long) actors.size());
        screen.putIfAbsent("height", -1L);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        fields(d, screen, SCREEN);
        for (Map<String, Long> a : actors) {
            fields(d, a, ACTOR);
            // Blocks can combine, in this order: flags 0x05 writes stateFlags, textIndex and both
            // colors, then stateFlags and colorNormal again.
            long flags = a.getOrDefault("flags", 0L);
            if ((flags & 0x02) != 0) {
                fields(d, a, new String[] {"spriteFlags:b"});
            }
            if ((flags & 0x01) != 0) {
                fields(d, a, new String[] {"stateFlags:b", "textIndex:b", "colorNormal:i", "colorSelected:i"});
            }
            if ((flags & 0x04) != 0) {
                fields(d, a, new String[] {"stateFlags:b", "colorNormal:i"});
            }
            if ((flags & 0x18) != 0) {
                fields(d, a, new String[] {"textIndex:b", "colorNormal:i", "colorSelected:i"});
            }
        }
        DataOutputStream f = new DataOutputStream(file);
        f.writeByte(screen.get("id").intValue());
        f.writeInt(body.size());
        body.writeTo(file);
    }

    static void fields(DataOutputStream d, Map<String, Long> m, String[] names) throws IOException {
        for (String name : names) {
            String[] nt = name.split(":");
            // Values keep only the field's width: 70000 as a short is 4464.
            int v = m.getOrDefault(nt[0], 0L).intValue();
            if (nt[1].equals("b")) {
                d.writeByte(v);
            } else if (nt[1].equals("s")) {
                d.writeShort(v);
            } else {
                d.writeInt(v);
            }
        }
    }
}
