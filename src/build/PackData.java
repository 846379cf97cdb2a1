// PackData: packs the game's readable data sources (src/data) into the files the game reads.
// Run with Java 17, no dependencies:  java src/build/PackData.java src/data target/classes
// Writes res.raw, res1.raw..res5.raw (resource packs read by GameMidlet.openResource) and
// sr.ini, sr_fr.ini, sr_it.ini, sr_de.ini, sr_es.ini (string tables read by
// GameMidlet.lookupString). The formats of the sources are described at the top of each file.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * All converters fill the three static maps below, and packs only writes what is in them. So every
 * put must happen before packs runs, and the maps are never cleared within a run.
 */
public class PackData {
    /**
     * Maps each resource id to its packed bytes. Being a TreeMap, packs walks the ids in ascending
     * order, so every pack table lists its ids sorted.
     */
    static final Map<Integer, byte[]> resources = new TreeMap<>();
    /**
     * Holds the value written as the extra byte of a pack entry. Only sounds fills it; every other
     * id gets 0 through getOrDefault.
     */
    static final Map<Integer, Integer> extras = new HashMap<>();
    /**
     * Records width and height per bank id. bank fills it and frames reads it, so images must run
     * before frames.
     */
    static final Map<Integer, int[]> bankSizes = new HashMap<>();

    /**
     * args[0] is the source directory and args[1] the output directory. The order of steps
     * matters: images feeds frames through bankSizes, and packs needs every resource already put.
     * Any failed check throws IllegalArgumentException before packs runs, so only the output
     * directory has been created by then.
     */
    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // A source named like 12-x.txt becomes resource 12: all of its tokens in file order, each
        // stored as a 4-byte big-endian int.
        for (Path p : list(in.resolve("ints"), ".txt")) {
            List<Integer> values = new ArrayList<>();
            for (String[] line : lines(p)) {
                for (String token : line) {
                    values.add(num(token));
                }
            }
            put(idOf(p), ints(values));
        }
        for (Path p : list(in.resolve("tracks"), ".txt")) {
            put(idOf(p), track(p));
        }
        images(in.resolve("images.txt"));
        frames(in.resolve("frames.txt"));
        screens(in.resolve("screens.txt"));
        sounds(in.resolve("sounds.txt"));
        packs(out);
        strings(in.resolve("strings"), out);
    }

    // ---- reading helpers

    static List<Path> list(Path dir, String suffix) throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*" + suffix)) {
            stream.forEach(result::add);
        }
        // Sorting by the paths' natural order makes processing and duplicate-id errors the same
        // whatever order the directory listing returns.
        result.sort(null);
        return result;
    }

    /** The non-empty lines of a file as tokens, with '#' comments removed. */
    static List<String[]> lines(Path p) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            // A '#' anywhere starts a comment, so no token can contain '#'.
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!text.isEmpty()) {
                // Trimming first keeps split from producing an empty leading token.
                result.add(text.split("\\s+"));
            }
        }
        return result;
    }

    static int num(String token) {
        // Long.decode accepts signs, 0x hex and a leading 0 as octal: "010" is 8. Narrowing keeps
        // the low 32 bits, so 0xFFFFFFFF gives -1 instead of overflowing as Integer.decode would.
        return (int) (long) Long.decode(token);
    }

    static int idOf(Path p) {
        String name = p.getFileName().toString();
        // Parses the part before the first '-'. A name without '-' gets -1 from indexOf, and
        // substring then throws.
        return Integer.parseInt(name.substring(0, name.indexOf('-')));
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    static void put(int id, byte[] bytes) {
        // The pack table stores the id in one byte, and ids from 192 up all share /res5.raw.
        check(id >= 0 && id <= 255, "resource id out of range: " + id);
        // Ids share one namespace across all sources, so an id used both by a bank and by a sound
        // is rejected.
        check(!resources.containsKey(id), "resource defined twice: " + id);
        resources.put(id, bytes);
    }

    /**
     * Writes big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shift. For
     * example, 300 becomes 00 00 01 2C.
     */
    static byte[] ints(List<Integer> values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int v : values) {
            bytes.write(v >> 24);
            bytes.write(v >> 16);
            bytes.write(v >> 8);
            bytes.write(v);
        }
        return bytes.toByteArray();
    }

    // ---- track: segments, heights, rival targets (loadSceneData)

    static byte[] track(Path p) throws IOException {
        // Accepts seg lines with six numbers and ai lines with three; any other first word fails.
        List<int[]> segs = new ArrayList<>();
        List<Integer> ai = new ArrayList<>();
        for (String[] t : lines(p)) {
            if (t[0].equals("seg")) {
                int[] s = new int[6];
                for (int i = 0; i < 6; i++) {
                    s[i] = num(t[i + 1]);
                }
                // The loader divides turn * 4 and pitch by the steps and stores 16 bits.
                check(s[1] >= 1 && s[1] <= 127, p + ": steps must be 1..127");
                // Worked case: with 10 steps, a turn of 10000 gives 4000, which fits, while 90000
                // gives 36000, which becomes -29536 as a short and is rejected.
                check((short) (s[2] * 4 / s[1]) == s[2] * 4 / s[1], p + ": turn too sharp");
                check((short) (s[3] / s[1]) == s[3] / s[1], p + ": pitch too steep");
                segs.add(s);
            } else if (t[0].equals("ai")) {
                for (int i = 1; i <= 3; i++) {
                    ai.add(num(t[i]));
                }
            } else {
                check(false, p + ": unknown line " + t[0]);
            }
        }
        int steps = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The segment count is one byte, followed by 8 bytes per segment.
        bytes.write(segs.size());
        for (int[] s : segs) {
            steps += s[1];
            // Per segment: s[0] and the steps as bytes, then turn and pitch as little-endian
            // 16-bit values, then s[4] and s[5]. Turn and pitch are stored undivided.
            bytes.write(s[0]);
            bytes.write(s[1]);
            bytes.write(s[2]);
            bytes.write(s[2] >> 8);
            bytes.write(s[3]);
            bytes.write(s[3] >> 8);
            bytes.write(s[4]);
            bytes.write(s[5]);
        }
        // Checked after the segments are written, but it still throws before anything is returned.
        check(segs.size() >= 2 && steps > 33, p + ": a lap needs two segments and more than 33 steps");
        // Writes two zero bytes for each step of the lap. Two segments of 20 steps give 40 steps
        // and 80 zero bytes.
        bytes.write(new byte[2 * steps], 0, 2 * steps);
        List<Integer> tail = new ArrayList<>();
        // The tail is the number of ai triples followed by the triples themselves, all as
        // big-endian ints. Two ai lines give 7 ints, or 28 bytes.
        tail.add(ai.size() / 3);
        tail.addAll(ai);
        for (int i = 0; i < ai.size(); i += 3) {
            // The first value of each triple must be below the lap's step count and strictly
            // greater than the previous triple's first value, so 10 followed by 10 fails.
            check(ai.get(i) < steps && (i == 0 || ai.get(i) > ai.get(i - 3)), p + ": ai steps must ascend below " + steps);
        }
        bytes.write(ints(tail), 0, tail.size() * 4);
        return bytes.toByteArray();
    }

    // ---- image banks and palettes (loadImageBank)

    static void images(Path p) throws IOException {
        // Collects the lines of the current bank until the next bank or palette header, or the end
        // of the input, then hands them to bank.
        List<String[]> bank = null;
        for (String[] t : lines(p)) {
            if (t[0].equals("bank") || t[0].equals("palette")) {
                bank(bank);
                bank = null;
            }
            if (t[0].equals("palette")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // t[0] is the word and t[1] the id, so colours start at t[2] and the count byte is
                // colours minus one. Four colours store 3.
                bytes.write(t.length - 3);
                for (int i = 2; i < t.length; i++) {
                    rgb(bytes, t[i]);
                }
                put(num(t[1]), bytes.toByteArray());
            } else if (t[0].equals("bank")) {
                bank = new ArrayList<>();
                bank.add(t);
            } else {
                check(bank != null, p + ": line outside a bank: " + t[0]);
                bank.add(t);
            }
        }
        // Flushes the bank still open at the end of the input. bank ignores null when there is
        // none.
        bank(bank);
    }

    static void rgb(ByteArrayOutputStream bytes, String hex) {
        // Parses hex as RRGGBB and writes the low 24 bits as three bytes, so ff8800 becomes ff 88
        // 00.
        int c = Integer.parseInt(hex, 16);
        bytes.write(c >> 16);
        bytes.write(c >> 8);
        bytes.write(c);
    }

    static void bank(List<String[]> lines) {
        if (lines == null) {
            return;
        }
        String[] head = lines.get(0);
        int id = num(head[1]);
        int w = num(head[2]);
        int h = num(head[3]);
        int variants = 1;
        int flags = 0;
        int stepW = 0;
        int stepH = 0;
        // Each word takes its values from the following tokens through ++i. A word missing its
        // values runs past the array and throws ArrayIndexOutOfBoundsException.
        for (int i = 4; i < head.length; i++) {
            switch (head[i]) {
                case "variants": variants = num(head[++i]); break;
                case "flags": flags = num(head[++i]); break;
                case "step": stepW = num(head[++i]); stepH = num(head[++i]); break;
                default: check(false, "bank " + id + ": unknown word " + head[i]);
            }
        }
        // Flag 1 would pass the pixels on as compressed PNG data; one stored block holds 65535.
        check((flags & 1) == 0 && (w + 1) * h <= 65535 && variants >= 1, "bank " + id + ": bad size or flags");
        String[] pal = null;
        List<byte[]> frames = new ArrayList<>();
        for (String[] t : lines.subList(1, lines.size())) {
            if (t[0].equals("pal")) {
                pal = t;
            } else if (t[0].equals("frame")) {
                frames.add(pixels(t, w, h));
            } else {
                check(false, "bank " + id + ": unknown line " + t[0]);
            }
        }
        // The pal line is the word followed by 1 to 256 colours, so at most 256 indices are
        // usable.
        check(pal != null && pal.length >= 2 && pal.length <= 257, "bank " + id + ": needs a palette");
        check(!frames.isEmpty() && frames.size() <= 255, "bank " + id + ": 1..255 frames");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 13-byte header: flags, width and height as big-endian 16-bit values, a zero, the
        // colour count minus one, the frame count, variants, both step values, and a zero.
        // Single-byte fields keep only their low 8 bits.
        int[] header = {flags >> 8, flags, w >> 8, w, h >> 8, h, 0, pal.length - 2, frames.size(), variants, stepW, stepH, 0};
        for (int b : header) {
            bytes.write(b);
        }
        for (int i = 1; i < pal.length; i++) {
            rgb(bytes, pal[i]);
        }
        for (int f = 0; f < frames.size(); f++) {
            for (byte px : frames.get(f)) {
                // Pixels are signed bytes, so a colour value above 127 turns negative here and
                // fails like any index past the palette.
                check(px >= 0 && px < pal.length - 1, "bank " + id + ": colour index outside the palette");
            }
            byte[] rle = rle(frames.get(f));
            // x, y offset, width and height cut (none), dup = own index (decode it), spare, length
            int[] frameHead = {0, 0, 0, 0, f, 0, rle.length >> 8, rle.length};
            for (int b : frameHead) {
                bytes.write(b);
            }
            bytes.write(rle, 0, rle.length);
        }
        put(id, bytes.toByteArray());
        bankSizes.put(id, new int[] {w, h});
    }

    static byte[] pixels(String[] t, int w, int h) {
        byte[] px = new byte[w * h];
        // Three forms are accepted: solid c, box inner border, or '/'-separated rows of base-36
        // digits. The rows are stretched by nearest neighbour to w by h.
        String[] rows = t[1].equals("solid") || t[1].equals("box") ? null : t[1].split("/");
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c;
                if (t[1].equals("solid")) {
                    c = num(t[2]);
                } else if (t[1].equals("box")) {
                    c = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? num(t[3]) : num(t[2]);
                } else {
                    // Worked example: with rows 01/10 and h 4, y values 0 and 1 map to row 0 and y
                    // values 2 and 3 to row 1. Columns scale the same way.
                    String row = rows[y * rows.length / h];
                    // Character.digit returns -1 for a non-digit, and bank's palette check then
                    // rejects it.
                    c = Character.digit(row.charAt(x * row.length() / w), 36);
                }
                px[y * w + x] = (byte) c;
            }
        }
        return px;
    }

    /** decodeRle: u16 pair count, the commands, the counts, the values; 1 = repeat a value. */
    static byte[] rle(byte[] px) {
        List<int[]> runs = new ArrayList<>();
        for (int i = 0; i < px.length; ) {
            int n = 1;
            // Runs are capped at 255 so each count fits a byte. 600 equal pixels become runs of
            // 255, 255 and 90.
            while (i + n < px.length && px[i + n] == px[i] && n < 255) {
                n++;
            }
            runs.add(new int[] {px[i], n});
            i += n;
        }
        // Layout: the pair count (runs plus one), a command 1 per run then 0, the counts then 0,
        // the values. The 600-pixel case gives 00 04 01 01 01 00 FF FF 5A 00 00 00 00, 13 bytes.
        int pairs = runs.size() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(pairs >> 8);
        bytes.write(pairs);
        runs.forEach(r -> bytes.write(1));
        bytes.write(0);
        runs.forEach(r -> bytes.write(r[1]));
        bytes.write(0);
        runs.forEach(r -> bytes.write(r[0]));
        // The frame header stores this length in two bytes, hence the 65535 limit.
        check(bytes.size() <= 65535, "frame too complex");
        return bytes.toByteArray();
    }

    // ---- frame table, resource 249

    static void frames(Path p) throws IOException {
        // Slot 0 is kept for the table length, which is filled in after all records are placed.
        int[] table = new int[1];
        for (String[] t : lines(p)) {
            check(t[0].equals("frame"), p + ": unknown line " + t[0]);
            int at = num(t[1]);
            int bank = num(t[2]);
            int palette = -1;
            int flags = 0;
            for (int i = 3; i < t.length; i++) {
                if (t[i].equals("palette")) {
                    palette = num(t[++i]);
                } else {
                    check(t[i].equals("keep"), p + ": unknown word " + t[i]);
                    flags = 4;
                }
            }
            int[] size = bankSizes.get(bank);
            check(size != null, p + ": frame " + at + " names no bank");
            // Records must start at 1, 11, 21 and so on, one per block of ten ints. A taken slot
            // is detected because every record's first word is non-zero.
            check(at % 10 == 1 && (at >= table.length || table[at] == 0), p + ": bad frame offset " + at);
            // Grows the table to cover the record's block: a record at 21 needs at least 31 ints.
            table = Arrays.copyOf(table, Math.max(table.length, at + 10));
            // Stores bank id, palette (-1 when none is named), flags 4 for keep, and height above
            // width. Width 32 and height 16 give 0x00100020.
            int[] record = {655872, bank, palette, flags, size[1] << 16 | size[0]};
            System.arraycopy(record, 0, table, at, record.length);
        }
        // Records at 1 and 11 give a table of 21 ints, so table[0] is 21.
        table[0] = table.length;
        put(249, ints(boxed(table)));
    }

    static List<Integer> boxed(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }

    // ---- menu screen table, resource 128

    static void screens(Path p) throws IOException {
        // Groups lines under each screen header; any line before the first header fails.
        List<List<String[]>> screens = new ArrayList<>();
        for (String[] t : lines(p)) {
            if (t[0].equals("screen")) {
                screens.add(new ArrayList<>());
            }
            check(!screens.isEmpty(), p + ": line before the first screen");
            screens.get(screens.size() - 1).add(t);
        }
        int[] table = new int[0];
        boolean[] used = new boolean[0];
        for (List<String[]> s : screens) {
            String[] head = s.get(0);
            int at = num(head[1]);
            List<Integer> items = new ArrayList<>();
            List<Integer> keys = new ArrayList<>();
            for (String[] t : s.subList(1, s.size())) {
                // Item and keys lines both carry exactly four numbers after the word.
                check(t.length == 5 && (t[0].equals("item") || t[0].equals("keys")), p + ": bad line in screen " + at);
                List<Integer> target = t[0].equals("item") ? items : keys;
                if (t[0].equals("item")) {
                    for (int i = 1; i < 5; i++) {
                        target.add(num(t[i]));
                    }
                } else {
                    // soft keys: {label, 0, 0, action} for the left, then the right key
                    target.addAll(List.of(num(t[1]), 0, 0, num(t[2]), num(t[3]), 0, 0, num(t[4])));
                }
            }
            int count = items.size() / 4;
            int flags = num(head[3]);
            int selected = num(head[4]);
            // Flag 2 must be set exactly when the screen has a keys line; either one without the
            // other is rejected.
            check(((flags & 2) != 0) == !keys.isEmpty(), p + ": screen " + at + ": flag 2 goes with a keys line");
            // Selection 0 is allowed even for a screen with no items.
            check(selected == 0 || selected < count, p + ": screen " + at + ": selected item out of range");
            // The record holds head[2], flags, the item count and the selection, then 4 ints per
            // item and 8 per keys line. Two items at 10 fill 10..21.
            List<Integer> record = new ArrayList<>(List.of(num(head[2]), flags, count, selected));
            record.addAll(items);
            record.addAll(keys);
            table = Arrays.copyOf(table, Math.max(table.length, at + record.size()));
            used = Arrays.copyOf(used, table.length);
            for (int i = 0; i < record.size(); i++) {
                // Screens may leave zero gaps between them but never share a slot.
                check(!used[at + i], p + ": screen " + at + " overlaps another");
                used[at + i] = true;
                table[at + i] = record.get(i);
            }
        }
        put(128, ints(boxed(table)));
    }

    // ---- sounds: one silent WAV clip for every id (preparePlayer: extra byte = 3 + format)

    static void sounds(Path p) throws IOException {
        byte[] wav = null;
        for (String[] t : lines(p)) {
            if (t[0].equals("wav")) {
                int rate = num(t[1]);
                int samples = num(t[2]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
                // The RIFF size is the file length minus 8: 36 header bytes plus one byte per
                // 8-bit mono sample.
                le(bytes, 36 + samples, 4);
                bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
                le(bytes, 16, 4);
                le(bytes, 1, 2);        // PCM
                le(bytes, 1, 2);        // mono
                le(bytes, rate, 4);
                // With one byte per block, bytes per second equals the sample rate.
                le(bytes, rate, 4);     // bytes per second
                le(bytes, 1, 2);        // block align
                le(bytes, 8, 2);        // bits per sample
                bytes.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
                le(bytes, samples, 4);
                for (int i = 0; i < samples; i++) {
                    // 128 is the zero level of unsigned 8-bit PCM, so the clip is silence.
                    bytes.write(128);
                }
                wav = bytes.toByteArray();
            } else {
                // An ids line needs a wav line before it, and uses the most recent one. All those
                // ids share one array, which packs stores once.
                check(t[0].equals("ids") && wav != null, p + ": unknown line " + t[0]);
                for (int i = 1; i < t.length; i++) {
                    put(num(t[i]), wav);
                    extras.put(num(t[i]), 3 + 1); // mimeTypes[1] = audio/x-wav
                }
            }
        }
    }

    /**
     * Writes n bytes little-endian, as WAV requires.
     */
    static void le(ByteArrayOutputStream bytes, int v, int n) {
        for (int i = 0; i < n; i++) {
            bytes.write(v >> (8 * i));
        }
    }

    // ---- packs: ids 0..127 in /res.raw, 128.. in blocks of 16 in /res1..4.raw, 192.. in /res5.raw

    static void packs(Path out) throws IOException {
        for (int file = 0; file <= 5; file++) {
            List<Integer> ids = new ArrayList<>();
            for (int id : resources.keySet()) {
                // Ids below 128 go to file 0. From 128 on, the file is 1 + (id-128)/16, capped at
                // 5. For example, 150 goes to file 2 and 231 to file 5.
                if ((id < 128 ? 0 : Math.min(5, 1 + (id - 128) / 16)) == file) {
                    ids.add(id);
                }
            }
            // 4 unread bytes, u8 count, count x {u8 id, u8 extra, s32 offset, s32 length}, then the
            // data; offsets count from the end of the table. Equal contents are stored once.
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Map<String, Integer> stored = new HashMap<>();
            table.write(new byte[4], 0, 4);
            table.write(ids.size());
            for (int id : ids) {
                byte[] bytes = resources.get(id);
                // Keying by Arrays.toString compares contents, so a second id with equal bytes
                // reuses the first one's offset and adds nothing to the body.
                String key = Arrays.toString(bytes);
                Integer offset = stored.get(key);
                if (offset == null) {
                    offset = body.size();
                    stored.put(key, offset);
                    body.write(bytes, 0, bytes.length);
                }
                table.write(id);
                table.write(extras.getOrDefault(id, 0));
                // Offset and length are big-endian ints, making each entry 10 bytes: id, extra,
                // offset, length.
                table.write(ints(List.of(offset, bytes.length)), 0, 8);
            }
            table.write(body.toByteArray(), 0, body.size());
            String name = file == 0 ? "res.raw" : "res" + file + ".raw";
            Files.write(out.resolve(name), table.toByteArray());
            // All six packs are written on every run, including an empty one with count 0.
            System.out.println(name + ": " + table.size() + " bytes, ids " + ids);
        }
    }

    // ---- string tables: one language per file (lookupString)

    static void strings(Path dir, Path out) throws IOException {
        // Languages are keyed by file name without .txt, and the TreeMap writes them in tag order.
        Map<String, TreeMap<Integer, String>> languages = new TreeMap<>();
        for (Path p : list(dir, ".txt")) {
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                // Only a leading '#' marks a comment here, so texts may contain '#', unlike files
                // read through lines.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                // The id must not be empty. The text runs from the first '=', so it may itself
                // contain '='.
                check(eq > 0, p + ": not id=text: " + line);
                int key = Integer.parseInt(line.substring(0, eq).trim());
                // Keys are cached as short by lookupString.
                check(key >= 0 && key < 32768 && !texts.containsKey(key), p + ": bad or repeated id " + key);
                // A literal backslash-n becomes a newline. The text is kept untrimmed.
                texts.put(key, line.substring(eq + 1).replace("\\n", "\n"));
            }
            languages.put(p.getFileName().toString().replace(".txt", ""), texts);
        }
        // An en.txt must be present: without it english is null and the next check throws.
        TreeMap<Integer, String> english = languages.get("en");
        for (Map.Entry<String, TreeMap<Integer, String>> language : languages.entrySet()) {
            String tag = language.getKey();
            TreeMap<Integer, String> texts = language.getValue();
            // Every language, en included, must define exactly the ids of en.
            check(texts.keySet().equals(english.keySet()), tag + ": ids differ from en");
            // s32 language count (1: with more, a language chosen in the menu reads nothing), the
            // tag and the offset of its table, then s32 count, s32 spare, {s32 id, UTF text} by id.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(1);
            data.writeUTF(tag);
            // The offset points just past the header: 4 for the count, 2 for the UTF length, the
            // tag, and 4 for this int. For fr that is 4+2+2+4=12, assuming an ASCII tag whose
            // length equals its encoded length.
            data.writeInt(4 + 2 + tag.length() + 4);
            data.writeInt(texts.size());
            data.writeInt(0);
            for (Map.Entry<Integer, String> text : texts.entrySet()) {
                data.writeInt(text.getKey());
                // writeUTF prefixes a two-byte length and throws UTFDataFormatException for texts
                // over 65535 encoded bytes.
                data.writeUTF(text.getValue());
            }
            String name = tag.equals("en") ? "sr.ini" : "sr_" + tag + ".ini";
            Files.write(out.resolve(name), bytes.toByteArray());
            System.out.println(name + ": " + bytes.size() + " bytes, " + texts.size() + " texts");
        }
    }
}
