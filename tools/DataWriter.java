import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

// Writes the game's data files into src/main/resources in the formats ResourceLoader reads
// (big-endian DataOutputStream; Str = byte n + n chars; lists = short n + n items).
// Run from the project directory: java tools/DataWriter.java
@SuppressWarnings("unchecked")
public final class DataWriter {

    static final String OUT = "src/main/resources/";

    // pictures: one PNG file each (image bank slot = picture id, clip 0,0)
    static Vector picFiles = new Vector();
    static Vector picSizes = new Vector();

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        writePictures();
        writeWorldPictures();
        writeEventPictures();
        writeBattlePictures();
        writeMenuPictures();
        writeConfig();
        writePicHdr();
        writeOrz();
        writeMenuUi();
        writeAttr();
        writeTune("title.mid", new int[] {60, 64, 67, 72, 67, 64, 62, 65, 69, 72, 69, 65, 64, 67, 60, 60});
        writeTune("map.mid", new int[] {67, 65, 64, 62, 60, 62, 64, 67, 69, 67, 65, 64, 62, 64, 60, 60});
        writeTune("buluomi.mid", new int[] {57, 57, 60, 57, 62, 57, 64, 62, 57, 57, 60, 57, 65, 64, 62, 60});
        writeWorld();
        writeEvents();
        writeBattle();
        writeMenu();
        writeTables();
        System.out.println("data written to " + OUT);
    }

    // ---- helpers

    static DataOutputStream out(ByteArrayOutputStream bytes) {
        return new DataOutputStream(bytes);
    }

    static void save(String name, ByteArrayOutputStream bytes) throws Exception {
        FileOutputStream fos = new FileOutputStream(OUT + name);
        fos.write(bytes.toByteArray());
        fos.close();
    }

    static void writeStr(DataOutputStream ds, String s) throws Exception {
        if (s.length() > 127) {
            throw new IllegalArgumentException("string longer than 127 chars: " + s);
        }
        ds.writeByte(s.length());
        ds.writeChars(s);
    }

    // a CJK font for Chinese text when one is installed, else the plain sans serif font
    static Font labelFont(String text, int size) {
        if (text.charAt(0) > 127) {
            Font f = new Font("Droid Sans Fallback", Font.PLAIN, size);
            if (f.canDisplay(text.charAt(0))) {
                return f;
            }
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    // a coloured rectangle with a border and an optional centred text
    static int picture(String file, int w, int h, Color fill, String text, String ascii) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        if (text != null) {
            Font f = labelFont(text, Math.min(14, h - 4));
            if (!f.canDisplay(text.charAt(0))) {
                text = ascii;
                f = labelFont(text, Math.min(14, h - 4));
            }
            g.setFont(f);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        }
        g.dispose();
        return savePicture(file, img);
    }

    // a filled triangle pointing left (0), right (1), up (2) or down (3) on a transparent ground
    static int arrow(String file, int w, int h, int dir) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.YELLOW);
        int[] xs;
        int[] ys;
        if (dir == 0) {
            xs = new int[] {w, 0, w};
            ys = new int[] {0, h / 2, h};
        } else if (dir == 1) {
            xs = new int[] {0, w, 0};
            ys = new int[] {0, h / 2, h};
        } else if (dir == 2) {
            xs = new int[] {0, w / 2, w};
            ys = new int[] {h, 0, h};
        } else {
            xs = new int[] {0, w / 2, w};
            ys = new int[] {0, h, 0};
        }
        g.fillPolygon(xs, ys, 3);
        g.dispose();
        return savePicture(file, img);
    }

    static int savePicture(String file, BufferedImage img) throws Exception {
        ImageIO.write(img, "png", new File(OUT + file));
        picFiles.addElement(file);
        picSizes.addElement(new int[] {img.getWidth(), img.getHeight()});
        return picFiles.size() - 1;
    }

    // ---- pictures

    static int LOGO1, LOGO2, INTRO, TITLE, NEW_GAME, LOAD, SOUND, HELP, ABOUT, EXIT, CONTINUE, MORE,
            ARROW_L, ARROW_R, UP, DOWN, SOFT_L, SOFT_R;

    static void writePictures() throws Exception {
        LOGO1 = picture("logo1.png", 120, 60, new Color(0x2060C0), "LOGO 1", "LOGO 1");
        LOGO2 = picture("logo2.png", 120, 60, new Color(0xC04020), "LOGO 2", "LOGO 2");
        INTRO = picture("intro.png", 120, 40, new Color(0x208040), "\u7247\u5934\u52a8\u753b", "INTRO");
        TITLE = picture("title.png", 160, 100, new Color(0x603080), "\u6e38\u620f\u6807\u9898", "TITLE");
        Color item = new Color(0x404040);
        NEW_GAME = picture("new_game.png", 80, 20, item, "\u65b0\u6e38\u620f", "NEW GAME");
        LOAD = picture("load.png", 80, 20, item, "\u8bfb\u53d6\u8fdb\u5ea6", "LOAD");
        SOUND = picture("sound.png", 80, 20, item, "\u58f0\u97f3\u8bbe\u7f6e", "SOUND");
        HELP = picture("help.png", 80, 20, item, "\u6e38\u620f\u5e2e\u52a9", "HELP");
        ABOUT = picture("about.png", 80, 20, item, "\u5173\u4e8e\u6e38\u620f", "ABOUT");
        EXIT = picture("exit.png", 80, 20, item, "\u9000\u51fa\u6e38\u620f", "EXIT");
        CONTINUE = picture("continue.png", 80, 20, item, "\u7ee7\u7eed\u6e38\u620f", "CONTINUE");
        MORE = picture("more.png", 80, 20, item, "\u66f4\u591a\u6e38\u620f", "MORE");
        ARROW_L = arrow("arrow_left.png", 8, 12, 0);
        ARROW_R = arrow("arrow_right.png", 8, 12, 1);
        UP = arrow("arrow_up.png", 12, 6, 2);
        DOWN = arrow("arrow_down.png", 12, 6, 3);
        Color soft = new Color(0x806020);
        SOFT_L = picture("soft_left.png", 30, 16, soft, "\u786e\u5b9a", "OK");
        SOFT_R = picture("soft_right.png", 30, 16, soft, "\u8fd4\u56de", "BACK");
    }

    // /Config: byte memory profile, short tileWidth, tileHeight, byte speed, short tileSize,
    // short firstLogo, secondLogo (picture ids), short currentMap, defaultMapId,
    // short delayMs, extraDelayMs (logo times), Str title tune, Str map tune (the battle tune is buluomi.mid)
    static void writeConfig() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeByte(0);
        ds.writeShort(16);
        ds.writeShort(16);
        ds.writeByte(2);
        ds.writeShort(4);
        ds.writeShort(LOGO1);
        ds.writeShort(LOGO2);
        ds.writeShort(VILLAGE);
        ds.writeShort(0);
        ds.writeShort(2000);
        ds.writeShort(2000);
        writeStr(ds, "title.mid");
        writeStr(ds, "map.mid");
        // the edition (GameScreen.paymentMode): the one whose menu holds 转职 (job change) and whose SMS page is PAID_ITEM_NAMES
        ds.writeBoolean(true);
        save("Config", bytes);
    }

    // /PicHdr: short n + n Str image file names; short m + m pictures
    // (short image slot, clipX, clipY, width, height, layer)
    static void writePicHdr() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        int n = picFiles.size();
        ds.writeShort(n);
        for (int i = 0; i < n; i++) {
            writeStr(ds, (String) picFiles.elementAt(i));
        }
        ds.writeShort(n);
        for (int i = 0; i < n; i++) {
            int[] size = (int[]) picSizes.elementAt(i);
            ds.writeShort(i);
            ds.writeShort(0);
            ds.writeShort(0);
            ds.writeShort(size[0]);
            ds.writeShort(size[1]);
            ds.writeShort(size.length > 2 ? size[2] : 0);
        }
        save("PicHdr", bytes);
    }

    // ---- animations

    // one animation: width, height, loop (-1 loop, 0 once), frame delay, parts {frame, picture, dx, dy}
    static Vector anims = new Vector();

    static int anim(int w, int h, int loop, int[][] parts) {
        int frames = 0;
        for (int i = 0; i < parts.length; i++) {
            frames = Math.max(frames, parts[i][0]);
        }
        anims.addElement(new Object[] {new int[] {w, h, frames, loop}, parts});
        return anims.size() - 1;
    }

    static int still(int pic) {
        int[] size = (int[]) picSizes.elementAt(pic);
        return anim(size[0], size[1], -1, new int[][] {{1, pic, 0, 0}});
    }

    // the arrow slides 8 pixels in three frames (dir -1: to the left)
    static int slide(int pic, int dir) {
        int[] size = (int[]) picSizes.elementAt(pic);
        int[][] parts = new int[3][];
        for (int f = 0; f < 3; f++) {
            int dx = dir < 0 ? 8 - f * 4 : f * 4;
            parts[f] = new int[] {f + 1, pic, dx, 0};
        }
        return anim(size[0] + 8, size[1], 0, parts);
    }

    static int INTRO_ANIM, TITLE_ANIM, NEW_GAME_ANIM, LOAD_ANIM, SOUND_ANIM, HELP_ANIM, ABOUT_ANIM, EXIT_ANIM,
            CONTINUE_ANIM, ARROW_L_ANIM, ARROW_R_ANIM, UP_ANIM, DOWN_ANIM, MORE_ANIM, SOFT_L_ANIM, SOFT_R_ANIM;

    // /OrzTbl: short n + n headers (short picture, width, height, byte frames, byte loop, short delay, short layer)
    // /Orz: n int offsets (record i starts at 4 * i + offset), then per record short 2 (header size),
    // short bounds x, y, w, h, short layer, short n + n parts (byte frame, short picture, short dx, short dy, byte transform)
    static void writeOrz() throws Exception {
        int[][] introParts = new int[40][];
        for (int f = 0; f < 40; f++) {
            introParts[f] = new int[] {f + 1, INTRO, f, 20};
        }
        INTRO_ANIM = anim(160, 80, 0, introParts);
        TITLE_ANIM = still(TITLE);
        NEW_GAME_ANIM = still(NEW_GAME);
        LOAD_ANIM = still(LOAD);
        SOUND_ANIM = still(SOUND);
        HELP_ANIM = still(HELP);
        ABOUT_ANIM = still(ABOUT);
        EXIT_ANIM = still(EXIT);
        CONTINUE_ANIM = still(CONTINUE);
        ARROW_L_ANIM = slide(ARROW_L, -1);
        ARROW_R_ANIM = slide(ARROW_R, 1);
        UP_ANIM = still(UP);
        DOWN_ANIM = still(DOWN);
        MORE_ANIM = still(MORE);
        SOFT_L_ANIM = still(SOFT_L);
        SOFT_R_ANIM = still(SOFT_R);
        writeWorldAnims();
        writeEventAnims();
        writeBattleAnims();
        writeMenuAnims();

        int n = anims.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeShort(n);
        for (int i = 0; i < n; i++) {
            Object[] a = (Object[]) anims.elementAt(i);
            int[] head = (int[]) a[0];
            int[][] parts = (int[][]) a[1];
            ds.writeShort(parts[0][1]);
            ds.writeShort(head[0]);
            ds.writeShort(head[1]);
            ds.writeByte(head[2]);
            ds.writeByte(head[3]);
            ds.writeShort(a.length > 2 ? 150 : 100);
            ds.writeShort(0);
        }
        save("OrzTbl", bytes);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bs = out(body);
        int[] starts = new int[n];
        for (int i = 0; i < n; i++) {
            starts[i] = body.size();
            Object[] a = (Object[]) anims.elementAt(i);
            int[] head = (int[]) a[0];
            int[][] parts = (int[][]) a[1];
            bs.writeShort(2);
            int[] box = a.length > 2 ? (int[]) a[2] : new int[] {0, 0, head[0], head[1], 0};
            for (int b = 0; b < 5; b++) {
                bs.writeShort(box[b]);
            }
            bs.writeShort(parts.length);
            for (int p = 0; p < parts.length; p++) {
                bs.writeByte(parts[p][0]);
                bs.writeShort(parts[p][1]);
                bs.writeShort(parts[p][2]);
                bs.writeShort(parts[p][3]);
                bs.writeByte(0);
            }
        }
        bytes = new ByteArrayOutputStream();
        ds = out(bytes);
        for (int i = 0; i < n; i++) {
            ds.writeInt(4 * n + starts[i] - 4 * i);
        }
        ds.write(body.toByteArray());
        save("Orz", bytes);
    }

    // GameState.stateA: the screens' shared animation ids (-1 none), filled by the content areas' animation methods
    static int[] STATE_A = new int[74];

    static {
        java.util.Arrays.fill(STATE_A, -1);
    }

    // /MenuUi: 26 ints GameState.keys (animation ids, -1 none), short n + n ints stateA (menu ids),
    // byte lives; the title texts (Str help, about, more games, hints, notice, exit title)
    // and the text pages (short n pages, each short n + n Str lines)
    static void writeMenuUi() throws Exception {
        int[] keys = new int[26];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = -1;
        }
        keys[0] = INTRO_ANIM;
        keys[1] = TITLE_ANIM;
        keys[2] = NEW_GAME_ANIM;
        keys[3] = LOAD_ANIM;
        keys[4] = SOUND_ANIM;
        keys[5] = HELP_ANIM;
        keys[6] = ABOUT_ANIM;
        keys[7] = EXIT_ANIM;
        keys[8] = CONTINUE_ANIM;
        keys[9] = ARROW_L_ANIM;
        keys[10] = ARROW_R_ANIM;
        keys[11] = UP_ANIM;
        keys[12] = DOWN_ANIM;
        keys[15] = INTRO_ANIM;
        keys[23] = SOFT_L_ANIM;
        keys[24] = SOFT_R_ANIM;
        keys[25] = MORE_ANIM;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        for (int i = 0; i < keys.length; i++) {
            ds.writeInt(keys[i]);
        }
        int[] menu = menuIds();
        ds.writeShort(menu.length);
        for (int i = 0; i < menu.length; i++) {
            ds.writeInt(STATE_A[i] >= 0 ? STATE_A[i] : menu[i]);
        }
        ds.writeByte(7);

        writeStr(ds, "\u6e38\u620f\u5e2e\u52a9");
        writeStr(ds, "\u5173\u4e8e\u6e38\u620f");
        writeStr(ds, "\u66f4\u591a\u6e38\u620f");
        writeStr(ds, "\u6e38\u620f\u63d0\u793a");
        writeStr(ds, "\u516c\u544a");
        writeStr(ds, "");
        String[][] pages = {
            // 300 help
            {
                "\u3010\u6309\u952e\u3011",
                "\u65b9\u5411\u952e/2468: \u79fb\u52a8",
                "5\u952e/\u786e\u8ba4\u952e: \u786e\u5b9a",
                "\u5de6\u8f6f\u952e: \u83dc\u5355/\u786e\u5b9a",
                "\u53f3\u8f6f\u952e: \u8fd4\u56de",
                "",
                "\u3010\u6807\u9898\u83dc\u5355\u3011",
                "\u5de6\u53f3\u952e: \u9009\u62e9",
                "\u786e\u8ba4\u952e: \u8fdb\u5165",
                "",
                "\u3010\u6587\u5b57\u9875\u3011",
                "\u4e0a\u4e0b\u952e: \u6eda\u52a8",
                "\u53f3\u8f6f\u952e: \u8fd4\u56de",
                "",
                "\u3010\u5b58\u6863\u3011",
                "\u5171\u6709\u4e09\u4e2a\u5b58\u6863\u4f4d\u7f6e\u3002",
            },
            // 400 about
            {
                "\u4e2d\u6587\u89d2\u8272\u626e\u6f14\u6e38\u620f",
                "MIDP 2.0 / CLDC 1.1",
                "",
                "\u56fe\u7247\u4e0e\u97f3\u4e50\u4e3a\u5360\u4f4d\u6570\u636e\u3002",
            },
            // 500 more games
            {
                "\u6682\u65e0\u66f4\u591a\u6e38\u620f\u3002",
            },
            // 600 hints
            {
                "",
            },
            // 700 notice
            {
                "",
            },
            // 800 exit
            {
                "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f",
            },
        };
        ds.writeShort(pages.length);
        for (int i = 0; i < pages.length; i++) {
            ds.writeShort(pages[i].length);
            for (int k = 0; k < pages[i].length; k++) {
                writeStr(ds, pages[i][k]);
            }
        }
        save("MenuUi", bytes);
    }

    // /Attr: short n + n Str stat names (index = column of UnitTable.stats: 0 HP, 1 MP, 6 attack, 7 defence,
    // 8 magic attack, 9 magic defence, 10 hit, 11 evasion, 12 critical, 13 level, 14 experience; BattleController)
    static void writeAttr() throws Exception {
        String[] names = {
            "\u751f\u547d", "\u6cd5\u529b", "\u529b\u91cf", "\u4f53\u8d28", "\u667a\u529b", "\u901f\u5ea6",
            "\u653b\u51fb", "\u9632\u5fa1", "\u6cd5\u653b", "\u6cd5\u9632", "\u547d\u4e2d", "\u95ea\u907f",
            "\u66b4\u51fb", "\u7b49\u7ea7", "\u7ecf\u9a8c",
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            writeStr(ds, names[i]);
        }
        save("Attr", bytes);
    }

    // a short looping tune (one track, piano, quarter notes)
    static void writeTune(String file, int[] notes) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track track = seq.createTrack();
        MetaMessage tempo = new MetaMessage();
        byte[] usPerQuarter = {0x07, (byte) 0xA1, 0x20};
        tempo.setMessage(0x51, usPerQuarter, 3);
        track.add(new MidiEvent(tempo, 0));
        ShortMessage program = new ShortMessage();
        program.setMessage(ShortMessage.PROGRAM_CHANGE, 0, 0, 0);
        track.add(new MidiEvent(program, 0));
        long tick = 0;
        for (int i = 0; i < notes.length; i++) {
            ShortMessage on = new ShortMessage();
            on.setMessage(ShortMessage.NOTE_ON, 0, notes[i], 90);
            track.add(new MidiEvent(on, tick));
            ShortMessage off = new ShortMessage();
            off.setMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0);
            track.add(new MidiEvent(off, tick + 3));
            tick += 4;
        }
        MidiSystem.write(seq, 0, new File(OUT + file));
    }

    // ---- the world: one map, the player and a villager, items, professions, skills, battle tables, walking scripts

    static int GRASS, GRASS2, PATH, ROCK, VILLAGER;
    static int[][] HERO = new int[4][2]; // direction (0 up, 1 down, 2 left, 3 right) x frame

    static void writeWorldPictures() throws Exception {
        GRASS = picture("grass.png", 16, 16, new Color(0x2E8B3A), null, null);
        GRASS2 = picture("grass2.png", 16, 16, new Color(0x3A9A46), null, null);
        PATH = picture("path.png", 16, 16, new Color(0xA08050), null, null);
        ROCK = picture("rock.png", 24, 24, new Color(0x707070), "\u77f3", "R");
        VILLAGER = picture("villager.png", 16, 24, new Color(0xC08030), "\u6751", "V");
        String[] dirs = {"U", "D", "L", "R"};
        for (int d = 0; d < 4; d++) {
            for (int f = 0; f < 2; f++) {
                HERO[d][f] = picture("hero_" + dirs[d].toLowerCase() + (f + 1) + ".png", 16, 24,
                        new Color(f == 0 ? 0x2040E0 : 0x4070FF), dirs[d], dirs[d]);
            }
        }
    }

    // animations with a ground box (x, y, w, h, depth) used for collisions and depth sorting
    static int boxed(int w, int h, int loop, int[][] parts, int[] box) {
        int id = anim(w, h, loop, parts);
        Object[] a = (Object[]) anims.elementAt(id);
        anims.setElementAt(new Object[] {a[0], a[1], box}, id);
        return id;
    }

    static final int[] FEET = {2, 16, 12, 8, 16};
    static int[] WALK = new int[4], STAND = new int[4];
    static int VILLAGER_ANIM, ROCK_ANIM;

    static void writeWorldAnims() {
        for (int d = 0; d < 4; d++) {
            WALK[d] = boxed(16, 24, 0, new int[][] {{1, HERO[d][0], 0, 0}, {2, HERO[d][1], 0, 0}}, FEET);
            STAND[d] = boxed(16, 24, -1, new int[][] {{1, HERO[d][0], 0, 0}}, FEET);
        }
        VILLAGER_ANIM = boxed(16, 24, -1, new int[][] {{1, VILLAGER, 0, 0}}, FEET);
        ROCK_ANIM = boxed(24, 24, -1, new int[][] {{1, ROCK, 0, 0}}, new int[] {0, 8, 24, 16, 16});
    }

    // a file of records read by id: int offsets (record i starts at 4 * i + offset), each record short 2 + payload
    static void saveIndexed(String name, ByteArrayOutputStream[] records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        int n = records.length;
        int pos = 4 * n;
        for (int i = 0; i < n; i++) {
            ds.writeInt(pos - 4 * i);
            pos += 2 + records[i].size();
        }
        for (int i = 0; i < n; i++) {
            ds.writeShort(2);
            ds.write(records[i].toByteArray());
        }
        save(name, bytes);
    }

    static final int MAP_W = 320, MAP_H = 320, VILLAGE = 1;
    static final int PLAYER_X = 80, PLAYER_Y = 80, ROCK_X = 80, ROCK_Y = 140;

    // ---- the shared tables: each content method adds its records, writeTables saves them
    // (ids are list positions; script ids: walking 0-9, events 10-99, battle 100-149, menu 150-199)

    static Vector items = new Vector();      // /ItemName records
    static Vector profs = new Vector();      // /Prof records
    static Vector skills = new Vector();     // /Skill records
    static Vector npcs = new Vector();       // /Npc records (characters and battle units)
    static Vector zones = new Vector();      // /Mongen records
    static Vector maps = new Vector();       // /Map: per map {Str name, int[] {width, height}, Vector sprites, int[] {player, ground}}
    static Vector[] events = {new Vector(), new Vector(), new Vector(), new Vector()}; // /Event: scripts per map

    static int add(Vector list, ByteArrayOutputStream record) {
        list.addElement(record.toByteArray());
        return list.size() - 1;
    }

    // items: int id; Str name; byte kind, level; int price, sell; byte bits, flags
    static int item(String name, int kind, int level, int price, int sell, int bits, int flags) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeInt(items.size());
        writeStr(ds, name);
        ds.writeByte(kind);
        ds.writeByte(level);
        ds.writeInt(price);
        ds.writeInt(sell);
        ds.writeByte(bits);
        ds.writeByte(flags);
        return add(items, bytes);
    }

    // a map: returns its id; sprites are added with mapSprite(map, ...)
    static int map(String name, int w, int h) {
        maps.addElement(new Object[] {name, new int[] {w, h}, new Vector(), new int[] {-1, 0}});
        return maps.size() - 1;
    }

    // one sprite (byte kind 1 picture / 2 animation / 3 character; short ref, x, y, z; byte layer, direction, hidden);
    // returns its index in the map
    static int mapSprite(int mapId, int kind, int ref, int x, int y, int z, int layer, int dir) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mapSprite(out(bytes), kind, ref, x, y, z, layer, dir);
        return add((Vector) ((Object[]) maps.elementAt(mapId))[2], bytes);
    }

    static ByteArrayOutputStream[] records(Vector list) {
        ByteArrayOutputStream[] recs = new ByteArrayOutputStream[list.size()];
        for (int i = 0; i < recs.length; i++) {
            recs[i] = new ByteArrayOutputStream();
            recs[i].write((byte[]) list.elementAt(i), 0, ((byte[]) list.elementAt(i)).length);
        }
        return recs;
    }

    // short n + n records, after an optional header
    static void saveList(String name, byte[] head, Vector list) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.write(head);
        ds.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
            ds.write((byte[]) list.elementAt(i));
        }
        save(name, bytes);
    }

    static void writeTables() throws Exception {
        saveList("ItemName", new byte[] {0, 0, 0, 0}, items);
        saveList("Prof", new byte[0], profs);
        saveList("Skill", new byte[0], skills);
        saveList("Npc", new byte[0], npcs);
        saveList("Mongen", new byte[0], zones);
        // /Map id: Str name; short width, height, player sprite, ground count; short n + n sprites
        ByteArrayOutputStream[] mapRecs = new ByteArrayOutputStream[maps.size()];
        for (int m = 0; m < mapRecs.length; m++) {
            Object[] a = (Object[]) maps.elementAt(m);
            mapRecs[m] = new ByteArrayOutputStream();
            DataOutputStream ds = out(mapRecs[m]);
            writeStr(ds, (String) a[0]);
            ds.writeShort(((int[]) a[1])[0]);
            ds.writeShort(((int[]) a[1])[1]);
            ds.writeShort(((int[]) a[3])[0]);
            ds.writeShort(((int[]) a[3])[1]);
            Vector sprites = (Vector) a[2];
            ds.writeShort(sprites.size());
            for (int i = 0; i < sprites.size(); i++) {
                ds.write((byte[]) sprites.elementAt(i));
            }
        }
        saveIndexed("Map", mapRecs);
        // /Event map: short n + n scripts, short n + n blocked script ids (none)
        ByteArrayOutputStream[] eventRecs = new ByteArrayOutputStream[maps.size()];
        for (int m = 0; m < eventRecs.length; m++) {
            eventRecs[m] = new ByteArrayOutputStream();
            DataOutputStream ds = out(eventRecs[m]);
            ds.writeShort(events[m].size());
            for (int i = 0; i < events[m].size(); i++) {
                ds.write((byte[]) events[m].elementAt(i));
            }
            shorts(ds, blockedIds[m]);
        }
        saveIndexed("Event", eventRecs);
    }

    // ---- the parts of the three content areas (map events, battles, the in-game menu)

    // ---- map events (issue 5): a second map, characters to talk to, and scripts 10-99 that use every opcode
    // and condition kind EventRunner runs (ops 9, 13, 14 belong to the battle and menu areas)

    static int SIGN, CHEST, CHEST_OPEN, WELL, EXIT_MARK, SAND, SAND2, CIRCLE, NOTICE, STABLEMAN, FERRYMAN;
    static int[] ELDER = new int[4]; // up, down, left, right

    // a picture with depth 16: it blocks walking and can be faced
    static int solid(int pic) {
        int[] s = (int[]) picSizes.elementAt(pic);
        picSizes.setElementAt(new int[] {s[0], s[1], 16}, pic);
        return pic;
    }

    static void writeEventPictures() throws Exception {
        SIGN = solid(picture("sign.png", 16, 16, new Color(0x8B5A2B), "\u724c", "S"));
        CHEST = picture("chest.png", 16, 16, new Color(0xC0A000), "\u7bb1", "C");
        CHEST_OPEN = picture("chest_open.png", 16, 16, new Color(0x806000), "\u7a7a", "c");
        WELL = picture("well.png", 24, 24, new Color(0x4060A0), "\u4e95", "W");
        EXIT_MARK = picture("exit_north.png", 16, 16, new Color(0xA08050), "\u5317", "N");
        SAND = picture("sand.png", 16, 16, new Color(0xB8A060), null, null);
        SAND2 = picture("sand2.png", 16, 16, new Color(0xC8B070), null, null);
        CIRCLE = picture("circle.png", 24, 24, new Color(0x8040C0), "\u9635", "O");
        NOTICE = solid(picture("notice.png", 16, 16, new Color(0x603020), "\u544a", "!"));
        STABLEMAN = picture("stableman.png", 16, 24, new Color(0x40A080), "\u9a6c", "H");
        FERRYMAN = picture("ferryman.png", 16, 24, new Color(0x2080C0), "\u8239", "F");
        String[] dirs = {"U", "D", "L", "R"};
        for (int d = 0; d < 4; d++) {
            ELDER[d] = picture("elder_" + dirs[d].toLowerCase() + ".png", 16, 24, new Color(0xE0E0E0 - d * 0x202020),
                    "\u8001", dirs[d]);
        }
    }

    static int CHEST_ANIM, WELL_ANIM, STABLE_ANIM, FERRY_ANIM;
    static int[] ELDER_ANIM = new int[4];

    static void writeEventAnims() throws Exception {
        CHEST_ANIM = boxed(16, 16, -1, new int[][] {{1, CHEST, 0, 0}}, new int[] {0, 0, 16, 16, 16});
        WELL_ANIM = boxed(24, 24, -1, new int[][] {{1, WELL, 0, 0}}, new int[] {0, 8, 24, 16, 16});
        STABLE_ANIM = boxed(16, 24, -1, new int[][] {{1, STABLEMAN, 0, 0}}, FEET);
        FERRY_ANIM = boxed(16, 24, -1, new int[][] {{1, FERRYMAN, 0, 0}}, FEET);
        for (int d = 0; d < 4; d++) {
            ELDER_ANIM[d] = boxed(16, 24, -1, new int[][] {{1, ELDER[d], 0, 0}}, FEET);
        }
    }

    // a character (/Npc record): current animation, then walking and standing animations for up, down, left, right
    static int character(String name, int[] dirAnims) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        writeStr(ds, name);
        ds.writeShort(0);
        ds.writeShort(dirAnims[1]);
        for (int k = 0; k < 8; k++) {
            ds.writeShort(dirAnims[k % 4]);
        }
        for (int k = 0; k < 3 + 17 + 7; k++) {
            ds.writeShort(-1);
        }
        ds.writeByte(0);
        ds.writeShort(0);
        return add(npcs, bytes);
    }

    // one map script in the order ResourceLoader.loadEvents reads; a clause is -1 or empty when absent.
    // Operands go into four pools (bytes, shorts, ints, texts), each read in opcode order.
    static final class Script {
        int id, state = 0, down = -1, press = -1, onMap = -1, nearMap = -1, nearObj = -1, pic = -1, anim = -1, chr = -1;
        int[] area = {-1, -1, -1, -1, -1, -1}; // map, centre x, y, width, height, layer
        int[] notOn = {}, done = {}, notStarted = {};
        int[][] owned = {}, notOwned = {}; // {item, count}
        ByteArrayOutputStream ops = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        Vector s = new Vector(), i = new Vector(), t = new Vector();

        Script(int id) {
            this.id = id;
        }

        Script op(int code) {
            ops.write(code);
            return this;
        }

        Script b(int... v) {
            for (int x : v) {
                b.write(x);
            }
            return this;
        }

        Script s(int... v) {
            for (int x : v) {
                s.addElement(x);
            }
            return this;
        }

        Script i(int... v) {
            for (int x : v) {
                i.addElement(x);
            }
            return this;
        }

        // op 0: dialogue lines, each with a face animation (-1 none) and the script op 8 runs from it (-1 none)
        Script say(int modal, int autoClose, int face, int[] extras, String... lines) {
            op(0).b(modal, autoClose).s(lines.length);
            for (int k = 0; k < lines.length; k++) {
                b(face).s(extras == null ? -1 : extras[k]);
                t.addElement(lines[k]);
            }
            return this;
        }

        // op 15: the table fires with chance num/den; entries {random amount 0/1, item, amount, chance per million},
        // the last `forced` entries are given when fewer were won
        Script loot(int show, int num, int den, int forced, int[][] entries) {
            op(15).b(show).i(num, den).b(forced, 0).s(entries.length);
            for (int k = 0; k < entries.length; k++) {
                b(entries[k][0]).s(entries[k][1]).i(entries[k][2], entries[k][3]);
            }
            return this;
        }

        // op 3: target 0 player / 1 camera / else sprite slot, destMap 0 = stay, mode 0 place, 1/2 walk; signs 0 = absolute
        Script move(int target, int destMap, int mode, int speed, int x, int y) {
            return op(3).s(0, target, destMap).b(mode).s(speed).b(0, 0, 0).s(x, y, 0);
        }

        Script effects(int... e) {
            return op(20).s(e.length).s(e);
        }

        int add(int map) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ds = out(bytes);
            ds.writeInt(id);
            ds.writeByte(state);
            ds.writeByte(down);
            ds.writeByte(press);
            int[] scalars = {area[0], area[1], area[2], area[3], area[4], area[5], onMap, nearMap, nearObj, pic, anim, chr,
                -1, -1, -1};
            for (int k = 0; k < scalars.length; k++) {
                ds.writeShort(scalars[k]);
            }
            shorts(ds, notOn);
            for (int[][] items : new int[][][] {owned, notOwned}) {
                ds.writeShort(items.length);
                for (int k = 0; k < items.length; k++) {
                    ds.writeShort(items[k][0]);
                }
                for (int k = 0; k < items.length; k++) {
                    ds.writeInt(items[k][1]);
                }
            }
            shorts(ds, done);
            shorts(ds, notStarted);
            ds.writeShort(ops.size());
            ds.write(ops.toByteArray());
            ds.writeShort(b.size());
            ds.write(b.toByteArray());
            ds.writeShort(s.size());
            for (int k = 0; k < s.size(); k++) {
                ds.writeShort((Integer) s.elementAt(k));
            }
            ds.writeShort(i.size());
            for (int k = 0; k < i.size(); k++) {
                ds.writeInt((Integer) i.elementAt(k));
            }
            ds.writeShort(t.size());
            for (int k = 0; k < t.size(); k++) {
                writeStr(ds, (String) t.elementAt(k));
            }
            return DataWriter.add(events[map], bytes);
        }
    }

    static void shorts(DataOutputStream ds, int[] v) throws Exception {
        ds.writeShort(v.length);
        for (int k = 0; k < v.length; k++) {
            ds.writeShort(v[k]);
        }
    }

    // /Event: per map the ids of the scripts that wait until the map has been idle two frames
    static int[][] blockedIds = {{}, {}, {}, {}};

    static final int MONEY = 0, HERB = 1, SWORD = 2, VILLAGER_ID = 1, FIRE_KEY = 5;
    static int ELDER_ID, STABLE_ID, FERRY_ID, VALLEY, WELL_SLOT, BOULDER_SLOT, ELDER_SLOT;

    static void writeEvents() throws Exception {
        ELDER_ID = character("\u957f\u8001", ELDER_ANIM);
        STABLE_ID = character("\u9a6c\u592b", new int[] {STABLE_ANIM, STABLE_ANIM, STABLE_ANIM, STABLE_ANIM});
        FERRY_ID = character("\u8239\u592b", new int[] {FERRY_ANIM, FERRY_ANIM, FERRY_ANIM, FERRY_ANIM});
        // the two SMS purchases of ops 22 / 23 (price 2: two SMS of GameScreen.smsPrice 1)
        item("\u5927\u96d5\u7684\u724c\u7167", 3, 1, 2, 0, 0, 0);
        item("\u8239\u592b\u7684\u65e7\u8239\u7968", 3, 1, 2, 0, 0, 0);

        // the village (map 1): a sign, a chest (and an opened one), the way north, a well and the stable man
        int cols = MAP_W / 16;
        mapSprite(VILLAGE, 1, SIGN, 24, 72, 0, 1, 0);
        mapSprite(VILLAGE, 2, CHEST_ANIM, 24, 160, 0, 1, 0);
        mapSprite(VILLAGE, 1, CHEST_OPEN, 48, 160, 0, 1, 0);
        mapSprite(VILLAGE, 1, EXIT_MARK, 152, 0, 0, 1, 0);
        WELL_SLOT = mapSprite(VILLAGE, 2, WELL_ANIM, 240, 240, 0, 1, 0);
        mapSprite(VILLAGE, 3, STABLE_ID, 240, 80, 0, 1, 4);

        // map 2, the valley: ground, the player, a boulder (at the villager's slot number, removed from the village by script 11),
        // the elder, the ferryman, a magic circle and a notice board
        VALLEY = map("\u5c71\u8c37", MAP_W, MAP_H);
        for (int y = 0; y < MAP_H / 16; y++) {
            for (int x = 0; x < cols; x++) {
                mapSprite(VALLEY, 1, x == 9 ? PATH : (x + y) % 2 == 0 ? SAND : SAND2, x * 16, y * 16, 0, 0, 0);
            }
        }
        int[] head = (int[]) ((Object[]) maps.elementAt(VALLEY))[3];
        head[1] = cols * (MAP_H / 16);
        head[0] = mapSprite(VALLEY, 3, 0, 152, 264, 0, 1, 2);
        walkingScripts(VALLEY);
        BOULDER_SLOT = mapSprite(VALLEY, 2, ROCK_ANIM, 148, 180, 0, 1, 0);
        ELDER_SLOT = mapSprite(VALLEY, 3, ELDER_ID, 152, 100, 0, 1, 8);
        mapSprite(VALLEY, 3, FERRY_ID, 264, 200, 0, 1, 4);
        mapSprite(VALLEY, 1, CIRCLE, 40, 40, 0, 1, 0);
        mapSprite(VALLEY, 1, NOTICE, 264, 40, 0, 1, 0);

        // 11: the villager, first talk (FIRE pressed facing him, once): a modal dialogue, a herb, his script value and position;
        // 19 then removes the boulder on the valley road (op 1 on another map; a faced object would replace its target)
        Script s = new Script(11);
        s.press = FIRE_KEY;
        s.chr = VILLAGER_ID;
        s.notStarted = new int[] {11};
        s.say(1, 0, VILLAGER_ANIM, null, "\u6751\u6c11\uff1a\u4f60\u597d\uff0c\u52c7\u58eb\uff01", "\u6751\u6c11\uff1a\u8fd9\u682a\u8349\u836f\u9001\u7ed9\u4f60\u3002\u5317\u8fb9\u7684\u5c71\u8c37\u91cc\uff0c\u957f\u8001\u5728\u7b49\u4f60\u3002\u6211\u5df2\u7ecf\u642c\u5f00\u4e86\u5c71\u8c37\u8def\u4e0a\u7684\u5927\u77f3\u5934\u3002")
                .loot(1, 1, 1, 1, new int[][] {{0, HERB, 1, 1000000}})
                .op(16).s(1, VILLAGER_ID).i(1).s(1000)
                .op(18).s(VILLAGER_ID, 1).add(VILLAGE);
        s = new Script(19);
        s.done = new int[] {11};
        s.notStarted = new int[] {19};
        s.op(1).b(0, 1).s(VALLEY, BOULDER_SLOT).b(2).s(ROCK_ANIM).add(VILLAGE);
        // 12 / 13: talking again, with a herb (an auto-closing line) or without one (another herb)
        s = new Script(12);
        s.press = FIRE_KEY;
        s.chr = VILLAGER_ID;
        s.done = new int[] {11};
        s.owned = new int[][] {{HERB, 1}};
        s.say(0, 1, VILLAGER_ANIM, null, "\u6751\u6c11\uff1a\u8349\u836f\u80fd\u6062\u590d\u4f53\u529b\u3002").add(VILLAGE);
        s = new Script(13);
        s.press = FIRE_KEY;
        s.chr = VILLAGER_ID;
        s.done = new int[] {11};
        s.notOwned = new int[][] {{HERB, 1}};
        s.say(1, 0, VILLAGER_ANIM, null, "\u6751\u6c11\uff1a\u8349\u836f\u7528\u5b8c\u4e86\uff1f\u518d\u7ed9\u4f60\u4e00\u682a\u3002").loot(1, 1, 1, 1, new int[][] {{0, HERB, 1, 1000000}}).add(VILLAGE);
        // 14: the sign (a picture faced)
        s = new Script(14);
        s.press = FIRE_KEY;
        s.pic = SIGN;
        s.say(0, 1, -1, null, "\u544a\u793a\uff1a\u5f80\u5317\u8d70\u662f\u5c71\u8c37\u3002").add(VILLAGE);
        // 15: the chest (an animation faced, FIRE held down): loot with chances, then it shows the opened chest picture
        s = new Script(15);
        s.down = FIRE_KEY;
        s.anim = CHEST_ANIM;
        s.loot(1, 1, 1, 0, new int[][] {{1, MONEY, 100, 1000000}, {0, HERB, 1, 500000}, {0, SWORD, 1, 200000}})
                .op(1).b(0, 0).s(0, 0).b(1).s(CHEST_OPEN)
                .say(0, 1, -1, null, "\u6253\u5f00\u4e86\u5b9d\u7bb1\uff01").add(VILLAGE);
        // 16: the way north (an area in the village): fade to black, then the valley
        s = new Script(16);
        s.area = new int[] {VILLAGE, 160, 8, 320, 24, 0};
        s.onMap = VILLAGE;
        s.effects(1).move(0, VALLEY, 0, 0, 160, 276).add(VILLAGE);
        // 17: near the well, once: money
        s = new Script(17);
        s.nearMap = VILLAGE;
        s.nearObj = WELL_SLOT;
        s.notStarted = new int[] {17};
        s.say(0, 1, -1, null, "\u4e95\u91cc\u6709\u4e1c\u897f\u5728\u95ea\u5149\u2026\u2026\u6361\u5230\u4e86\u91d1\u5e01\u3002").loot(1, 1, 1, 1, new int[][] {{0, MONEY, 20, 1000000}}).add(VILLAGE);
        // 18: the stable man: the SMS purchase prompt for the eagle licence
        s = new Script(18);
        s.press = FIRE_KEY;
        s.chr = STABLE_ID;
        s.op(22).add(VILLAGE);
        blockedIds[VILLAGE] = new int[] {12, 13, 14, 18};

        // 30: arriving in the valley (once): shake, a line, the camera to the elder and back, the line again
        s = new Script(30);
        s.onMap = VALLEY;
        s.notStarted = new int[] {30};
        s.effects(3).say(0, 0, -1, null, "\u5730\u9762\u5728\u9707\u52a8\u2026\u2026\u957f\u8001\u5728\u5317\u8fb9\u7b49\u4f60\u3002").op(21).s(1000).op(5).effects(11)
                .move(1, 0, 2, 6, 160, 112).op(21).s(500).op(11).op(4).op(21).s(1000).op(5).op(6).add(VALLEY);
        // 31: the elder (once): he turns to the player and offers two choices; 35 shows the next one (RIGHT),
        // 36 takes the shown one (FIRE: op 8 runs its script 33 or 34)
        s = new Script(31);
        s.press = FIRE_KEY;
        s.chr = ELDER_ID;
        s.notStarted = new int[] {31};
        s.op(2).b(0, 0).s(ELDER_ID).b(3).s(ELDER_ANIM[1])
                .say(0, 0, ELDER_ANIM[1], new int[] {33, 34}, "\u957f\u8001\uff1a\u542c\u4e00\u4e2a\u6545\u4e8b\uff1f\uff085\u952e\u9009\u62e9\uff0c\u53f3\u952e\u4e0b\u4e00\u9879\uff09", "\u957f\u8001\uff1a\u63a5\u53d7\u795d\u798f\uff1f\uff085\u952e\u9009\u62e9\uff09")
                .add(VALLEY);
        s = new Script(35);
        s.state = 2;
        s.press = 6;
        s.done = new int[] {31};
        s.notStarted = new int[] {35, 36};
        s.op(7).add(VALLEY);
        s = new Script(36);
        s.state = 2;
        s.press = FIRE_KEY;
        s.done = new int[] {31};
        s.notStarted = new int[] {36};
        s.op(8).op(5).op(6).add(VALLEY);
        s = new Script(33);
        s.state = -1;
        s.done = new int[] {36};
        s.notStarted = new int[] {33, 34};
        s.say(1, 0, ELDER_ANIM[1], null, "\u957f\u8001\uff1a\u5f88\u4e45\u4ee5\u524d\uff0c\u8fd9\u5ea7\u5c71\u8c37\u4f4f\u7740\u4e00\u6761\u5de8\u9f99\u2026\u2026", "\u957f\u8001\uff1a\u4e00\u4f4d\u52c7\u58eb\u6253\u8d25\u4e86\u5b83\uff0c\u6751\u5b50\u4ece\u6b64\u592a\u5e73\u3002").add(VALLEY);
        // 34 (run by op 8 only: it needs 36 done and neither choice started): the blessing: a flash, a sword, the villager's script values dropped (op 19)
        s = new Script(34);
        s.state = -1;
        s.done = new int[] {36};
        s.notStarted = new int[] {33, 34};
        s.effects(5, 0).say(1, 0, ELDER_ANIM[1], null, "\u957f\u8001\uff1a\u613f\u795e\u4fdd\u4f51\u4f60\uff01\u8fd9\u628a\u6728\u5251\u9001\u7ed9\u4f60\u3002")
                .loot(1, 1, 1, 1, new int[][] {{0, SWORD, 1, 1000000}}).op(19).s(VILLAGER_ID).add(VALLEY);
        // 40: off the village and owning two swords, the new-game one and the elder's (once): the elder walks aside
        s = new Script(40);
        s.notOn = new int[] {VILLAGE};
        s.owned = new int[][] {{SWORD, 2}};
        s.notStarted = new int[] {40};
        s.move(ELDER_SLOT, 0, 1, 2, 112, 100).say(0, 1, ELDER_ANIM[1], null, "\u957f\u8001\uff1a\u5e26\u7740\u6728\u5251\u53bb\u5192\u9669\u5427\uff01").add(VALLEY);
        // 37: the ferryman: the SMS purchase prompt for the ferry ticket
        s = new Script(37);
        s.press = FIRE_KEY;
        s.chr = FERRY_ID;
        s.op(23).add(VALLEY);
        // 41: the notice board: lines on the screen, the game's web page (op 25), lines off
        s = new Script(41);
        s.press = FIRE_KEY;
        s.pic = NOTICE;
        s.effects(4).say(0, 1, -1, null, "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\uff0c\u8bf7\u8bbf\u95ee\u5b98\u65b9\u7f51\u7ad9\u3002").op(25).t.addElement("http://wap.example.com/");
        s.op(21).s(1500).effects(7).add(VALLEY);
        // 42: the magic circle (an area): a flash and back to the valley entrance (a teleport on the same map)
        s = new Script(42);
        s.area = new int[] {VALLEY, 52, 52, 16, 16, 0};
        s.effects(5, 0).move(0, 0, 0, 0, 160, 276).add(VALLEY);
        // 43: the way south (an area at the valley's bottom edge): fade to black, then the village below its way north
        s = new Script(43);
        s.area = new int[] {VALLEY, 160, 314, 320, 12, 0};
        s.effects(1).move(0, VILLAGE, 0, 0, 160, 48).add(VALLEY);
        blockedIds[VALLEY] = new int[] {37, 41};
    }

    // ---- battles: pictures and animations of the units and the battle screen, enemies, items, skills,
    // the scripted battle and the encounter zone in the village

    static int B_HERO, B_HERO_HIT, B_SLIME, B_WOLF, B_DEAD, B_BUTTON, B_BUTTON_SEL, B_ROW, B_ROW_SEL, B_GROUND,
            B_CURSOR, B_HP, B_MP, B_WIN, B_LOSE, B_FX, B_FACE, B_LEVEL_UP, B_POISON, B_STUN, B_BUFF,
            B_GOLD, B_TOKEN, B_CRIT;
    static int[] B_TABS = new int[6];
    static int[] B_DIGITS = new int[11];

    static void writeBattlePictures() throws Exception {
        B_HERO = picture("b_hero.png", 24, 32, new Color(0x2040E0), "\u4e3b", "H");
        B_HERO_HIT = picture("b_hero_hit.png", 24, 32, new Color(0xE04040), "\u4e3b", "H");
        // enemies taller than 48: on screens up to 220 high their rows start above the screen and BattleRenderer
        // draws their HP bars and target cursor 36 lower
        B_SLIME = picture("b_slime.png", 32, 52, new Color(0x30B040), "\u53f2", "S");
        B_WOLF = picture("b_wolf.png", 36, 56, new Color(0x806040), "\u72fc", "W");
        B_DEAD = picture("b_dead.png", 24, 8, new Color(0x404040), null, null);
        B_BUTTON = picture("b_button.png", 48, 18, new Color(0x304060), null, null);
        B_BUTTON_SEL = picture("b_button_sel.png", 48, 18, new Color(0xC08020), null, null);
        B_ROW = picture("b_row.png", 120, 18, new Color(0x304060), null, null);
        B_ROW_SEL = picture("b_row_sel.png", 120, 18, new Color(0xC08020), null, null);
        B_GROUND = picture("b_ground.png", 32, 32, new Color(0x405030), null, null);
        B_CURSOR = arrow("b_cursor.png", 10, 8, 3);
        B_HP = picture("b_hp.png", 16, 10, new Color(0xC02020), "HP", "HP");
        B_MP = picture("b_mp.png", 16, 10, new Color(0x2040C0), "MP", "MP");
        B_WIN = picture("b_win.png", 120, 30, new Color(0xC0A020), "\u80dc\u5229", "WIN");
        B_LOSE = picture("b_lose.png", 120, 30, new Color(0x602020), "\u5931\u8d25", "LOSE");
        B_FX = picture("b_fx.png", 24, 24, new Color(0xFFFF80), "*", "*");
        B_GOLD = picture("b_gold.png", 10, 10, new Color(0xE0C020), null, null);
        B_TOKEN = picture("b_token.png", 10, 10, new Color(0x40C0C0), null, null);
        B_CRIT = picture("b_crit.png", 12, 12, new Color(0xE02020), "\u66b4", "!");
        String[] tabNames = {"\u5546\u57ce", "\u5546\u57ce", "\u5151\u6362", "\u5151\u6362", "\u91d1\u5e01", "\u91d1\u5e01"};
        for (int i = 0; i < 6; i++) {
            B_TABS[i] = picture("b_tab" + i + ".png", 36, 16, new Color(i % 2 == 0 ? 0xC08020 : 0x304060), tabNames[i], "TAB");
        }
        B_FACE = picture("b_face.png", 20, 20, new Color(0x2040E0), "\u4e3b", "H");
        B_LEVEL_UP = picture("b_level_up.png", 60, 18, new Color(0xC0A020), "\u5347\u7ea7", "LV UP");
        B_POISON = picture("b_poison.png", 10, 10, new Color(0x40A040), null, null);
        B_STUN = picture("b_stun.png", 10, 10, new Color(0xE0E040), null, null);
        B_BUFF = picture("b_buff.png", 10, 10, new Color(0x4080E0), null, null);
        for (int d = 0; d < 11; d++) {
            String t = d < 10 ? String.valueOf(d) : "/";
            B_DIGITS[d] = picture("b_digit" + d + ".png", 7, 10, new Color(0x000000), t, t);
        }
    }

    static int BA_HERO, BA_HERO_ATTACK, BA_HERO_HIT, BA_SLIME, BA_SLIME_ATTACK, BA_SLIME_HIT, BA_WOLF, BA_WOLF_ATTACK,
            BA_WOLF_HIT, BA_DEAD, BA_FX, BA_FACE, BA_LEVEL_UP;
    static int[] STATUS_ICONS = new int[14];
    static int[] BATTLE_UI = new int[13];

    // an animation of n frames of one picture; attack frames step forward by dy per frame
    static int moving(int pic, int frames, int dy) {
        int[] size = (int[]) picSizes.elementAt(pic);
        int[][] parts = new int[frames][];
        for (int f = 0; f < frames; f++) {
            parts[f] = new int[] {f + 1, pic, 0, (f < frames / 2 ? f : frames - 1 - f) * dy};
        }
        return anim(size[0], size[1], 0, parts);
    }

    static void writeBattleAnims() {
        BA_HERO = still(B_HERO);
        BA_HERO_ATTACK = moving(B_HERO, 4, -4);
        BA_HERO_HIT = moving(B_HERO_HIT, 3, 0);
        BA_SLIME = still(B_SLIME);
        BA_SLIME_ATTACK = moving(B_SLIME, 4, 4);
        BA_SLIME_HIT = moving(B_SLIME, 3, 0);
        BA_WOLF = still(B_WOLF);
        BA_WOLF_ATTACK = moving(B_WOLF, 4, 4);
        BA_WOLF_HIT = moving(B_WOLF, 3, 0);
        BA_DEAD = still(B_DEAD);
        BA_FX = moving(B_FX, 3, 0);
        BA_FACE = still(B_FACE);
        BA_LEVEL_UP = still(B_LEVEL_UP);
        // status icons: 0 poison, 1 stun, 2-13 raised / lowered stats
        STATUS_ICONS[0] = still(B_POISON);
        STATUS_ICONS[1] = still(B_STUN);
        int buff = still(B_BUFF);
        for (int i = 2; i < 14; i++) {
            STATUS_ICONS[i] = buff;
        }
        int[][] digits = new int[11][];
        for (int d = 0; d < 11; d++) {
            digits[d] = new int[] {d + 1, B_DIGITS[d], 0, 0};
        }
        // /Fight order: command, command selected, list row, list row selected, background, cursor,
        // HP label, MP label, digits, victory, defeat, left and right soft-key icons
        int[] pics = {B_BUTTON, B_BUTTON_SEL, B_ROW, B_ROW_SEL, B_GROUND, B_CURSOR, B_HP, B_MP, -1, B_WIN, B_LOSE};
        for (int i = 0; i < pics.length; i++) {
            BATTLE_UI[i] = pics[i] < 0 ? anim(7, 10, -1, digits) : still(pics[i]);
        }
        BATTLE_UI[11] = SOFT_L_ANIM;
        BATTLE_UI[12] = SOFT_R_ANIM;
        // GameState.stateA entries of the battle screen and its shop: 45/46 list arrows, 47/48 quantity arrows,
        // 49 gold icon, 50 large digits, 67 more-items mark, 69 critical-hit mark; shop tabs 70/71 (SMS), 8/25 (token), 18/27 (gold), 72 token icon
        STATE_A[45] = UP_ANIM;
        STATE_A[46] = DOWN_ANIM;
        STATE_A[47] = ARROW_L_ANIM;
        STATE_A[48] = ARROW_R_ANIM;
        STATE_A[49] = still(B_GOLD);
        STATE_A[50] = BATTLE_UI[8];
        STATE_A[67] = DOWN_ANIM;
        String[] tabs = {"70", "71", "8", "25", "18", "27"};
        for (int i = 0; i < tabs.length; i++) {
            STATE_A[Integer.parseInt(tabs[i])] = still(B_TABS[i]);
        }
        STATE_A[72] = still(B_TOKEN);
        STATE_A[69] = still(B_CRIT);
    }

    // the 17 battle animation ids of a character record (ResourceLoader.loadNpc): picture, idle, attack, cast,
    // hurt, dead, 8 preloaded only, portrait, weapon (the idle figure: the menu's member chooser rows take its height),
    // level-up; then its battle unit id
    static void battleAnims(DataOutputStream ds, int idle, int attack, int hurt, int unit) throws Exception {
        int[] ids = {idle, idle, attack, attack, hurt, BA_DEAD};
        for (int k = 0; k < 16; k++) {
            ds.writeShort(k < ids.length ? ids[k] : k == 13 ? BA_FACE : k == 14 ? idle : k == 15 ? BA_LEVEL_UP : -1);
        }
        ds.writeShort(unit);
    }

    // /Skill record in the order ResourceLoader.loadSkills reads: id, name, description, effect animations
    // (caster, screen, target), hits, range (0 allies, 1 enemies), all targets, level, status turns and chances,
    // power / recover; then the caster's lines (stats, values, turns, message) and the target's lines
    // (stats, values, turns, message), heal amount for the enemies' choice, HP and MP cost formulas
    static int skill(String name, String desc, int range, int level, int power, int recover, int poison,
            String mpCost) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeShort(skills.size());
        writeStr(ds, name);
        writeStr(ds, desc);
        ds.writeShort(-1);
        ds.writeShort(-1);
        ds.writeShort(BA_FX);
        ds.writeShort(1);
        ds.writeShort(range);
        byte[] b = {0, (byte) level, 0, 0, 0, 0, (byte) poison, -1};
        ds.write(b);
        ds.writeInt(power);
        ds.writeInt(recover);
        boolean[] flags = {false, false, false, power > 0, recover > 0, false, poison > 0, false};
        for (int i = 0; i < flags.length; i++) {
            ds.writeBoolean(flags[i]);
        }
        String[] lines = {mpCost.equals("0") ? "" : "\u6cd5\u529b", mpCost, "", "", "\u751f\u547d", "", "", ""};
        for (int i = 0; i < lines.length; i++) {
            writeStr(ds, lines[i]);
        }
        ds.writeShort(1);
        writeStr(ds, String.valueOf(recover));
        ds.writeShort(2);
        writeStr(ds, "0");
        writeStr(ds, mpCost);
        return add(skills, bytes);
    }

    // /Prof record: name, max level, next professions (the jobs 转职 offers), stats (UnitTable columns), skill ids
    static int prof(String name, int[] stats, int[] skillIds, int... next) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        writeStr(ds, name);
        ds.writeInt(99);
        ds.writeShort(next.length);
        for (int i = 0; i < next.length; i++) {
            ds.writeInt(next[i]);
        }
        ds.writeShort(stats.length);
        for (int i = 0; i < stats.length; i++) {
            ds.writeInt(stats[i]);
        }
        ds.writeShort(skillIds.length);
        for (int i = 0; i < skillIds.length; i++) {
            ds.writeInt(skillIds[i]);
        }
        return add(profs, bytes);
    }

    // an enemy: character record with its profession, battle animations and drops {chance of 1000000, item, amount}
    static int enemy(String name, int profId, int idle, int attack, int hurt, int[][] drops) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        writeStr(ds, name);
        ds.writeShort(profId);
        for (int k = 0; k < 12; k++) {
            ds.writeShort(idle);
        }
        battleAnims(ds, idle, attack, hurt, npcs.size());
        for (int k = 0; k < 7; k++) {
            ds.writeShort(-1);
        }
        ds.writeByte(0);
        ds.writeShort(drops.length);
        for (int i = 0; i < drops.length; i++) {
            for (int k = 0; k < 3; k++) {
                ds.writeInt(drops[i][k]);
            }
        }
        return add(npcs, bytes);
    }

    static int POTION, TOKEN, SWORD2, DOUBLE_EXP, SLASH, HEAL, BITE, SLIME, WOLF;

    static void writeBattle() throws Exception {
        // battle items: a healing potion (gold shop), the token item, a token-exchange sword, an SMS product
        POTION = item("\u91d1\u521b\u836f", 1, 1, 20, 10, 0, 1);
        TOKEN = item("\u7075\u77f3", 3, 1, 0, 0, 0, 0);
        SWORD2 = item("\u7384\u94c1\u5251", 2, 1, 3, 0, 0, 2);
        DOUBLE_EXP = item("\u7ecf\u9a8c\u53cc\u500d", 3, 1, 2, 0, 0, 0);

        // enemies: professions (stats by UnitTable column: 0 HP, 1 MP, 6 attack, 7 defence, 8/9 magic,
        // 10 hit, 11 evasion, 12 critical of 1000, 13 level, 14 experience given), a skill, drops
        BITE = skill("\u6495\u54ac", "\u4f24\u5bb3\u5e76\u53ef\u80fd\u4e2d\u6bd2", 1, 1, 5, 0, 50, "0");
        int slimeProf = prof("\u53f2\u83b1\u59c6", new int[] {40, 0, 0, 0, 0, 0, 12, 2, 0, 0, 900, 30, 0, 1, 40}, new int[0]);
        int wolfProf = prof("\u91ce\u72fc", new int[] {70, 10, 0, 0, 0, 0, 18, 5, 0, 0, 900, 80, 50, 1, 60}, new int[] {BITE});
        SLIME = enemy("\u53f2\u83b1\u59c6", slimeProf, BA_SLIME, BA_SLIME_ATTACK, BA_SLIME_HIT,
                new int[][] {{1000000, 0, 15}, {1000000, POTION, 1}});
        WOLF = enemy("\u91ce\u72fc", wolfProf, BA_WOLF, BA_WOLF_ATTACK, BA_WOLF_HIT,
                new int[][] {{1000000, 0, 30}, {500000, POTION, 1}, {300000, TOKEN, 1}});

        // /Fight: exp to the next level per level, the 13 battle UI animations, the special items
        // (token, token-exchange item owned check, encounters on, encounter blocker, walking regeneration),
        // the new-game party (slot, character, level), the status icons
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeShort(99);
        for (int i = 0; i < 99; i++) {
            ds.writeInt(50 * (i + 1) * (i + 1));
        }
        for (int i = 0; i < 13; i++) {
            ds.writeShort(BATTLE_UI[i]);
        }
        int[] special = {TOKEN, SWORD2, 0, -1, -1};
        for (int i = 0; i < special.length; i++) {
            ds.writeShort(special[i]);
        }
        ds.writeShort(1);
        ds.writeShort(0);
        ds.writeShort(0);
        ds.writeShort(1);
        ds.writeShort(STATUS_ICONS.length);
        for (int i = 0; i < STATUS_ICONS.length; i++) {
            ds.writeShort(STATUS_ICONS[i]);
        }
        save("Fight", bytes);

        // the village: script 100 once, when the player stands north of the start: a battle with two slimes of level 1;
        // op 9: short n; per enemy byte kind 0 (enemy), byte slot, short character, short level
        Script s = new Script(100);
        s.area = new int[] {VILLAGE, 80, 40, 64, 16, 0};
        s.notStarted = new int[] {100};
        s.op(9).s(2).b(0, 0).s(SLIME, 1).b(0, 1).s(SLIME, 1).add(VILLAGE);

        // encounter zone in the lower right of the village: 1 or 2 wolves of level 2, 150 of 1000 per step
        bytes = new ByteArrayOutputStream();
        ds = out(bytes);
        short[] zone = {150, VILLAGE, 260, 260, 100, 100, 0, (short) WOLF, 2, 1, 2};
        for (int k = 0; k < zone.length; k++) {
            ds.writeShort(zone[k]);
        }
        add(zones, bytes);
    }

    static int MENU_BG, MENU_TAB, MENU_TAB_SEL, MENU_ICON;

    static void writeMenuPictures() throws Exception {
        MENU_BG = picture("menu_bg.png", 16, 16, new Color(0x202848), null, null);
        MENU_TAB = picture("menu_tab.png", 64, 18, new Color(0x404070), null, null);
        MENU_TAB_SEL = picture("menu_tab_sel.png", 64, 18, new Color(0x8060C0), null, null);
        MENU_ICON = picture("menu_icon.png", 12, 12, new Color(0xC0A030), null, null);
    }

    static int MENU_BG_ANIM, MENU_TAB_ANIM, MENU_TAB_SEL_ANIM, MENU_ICON_ANIM;

    static void writeMenuAnims() throws Exception {
        MENU_BG_ANIM = still(MENU_BG);
        MENU_TAB_ANIM = still(MENU_TAB);
        MENU_TAB_SEL_ANIM = still(MENU_TAB_SEL);
        MENU_ICON_ANIM = still(MENU_ICON);
    }

    // GameState.stateA: the menu's icons (1 background, 2/3 tab, 45/46 up/down, 47/48 left/right, the rest small icons)
    static int[] menuIds() {
        int[] ids = new int[74];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MENU_ICON_ANIM;
        }
        ids[1] = MENU_BG_ANIM;
        ids[2] = MENU_TAB_SEL_ANIM;
        ids[3] = MENU_TAB_ANIM;
        ids[45] = UP_ANIM;
        ids[46] = DOWN_ANIM;
        ids[47] = ARROW_L_ANIM;
        ids[48] = ARROW_R_ANIM;
        return ids;
    }

    static int CLOTH, ROBE, SWORD1, STONE, ORE, WOOD, IRON_SWORD, PILL, GIFT;

    // the menu's items, their texts (/Item) and equipment slots, the forge tables (/ItemExt),
    // and the village scripts: key 0 opens the menu, key # the merchant's shop
    static void writeMenu() throws Exception {
        CLOTH = item("\u5e03\u8863", 0, 1, 80, 40, 4, 1);
        ROBE = item("\u6cd5\u888d", 0, 1, 60, 30, 4, 1);
        SWORD1 = item("+1\u6728\u5251", 0, 1, 0, 80, 12, 0);
        STONE = item("\u5f3a\u5316\u77f3", 1, 1, 50, 25, 20, 1);
        ORE = item("\u94c1\u77ff", 3, 1, 30, 15, 12, 1);
        WOOD = item("\u6728\u6750", 3, 1, 10, 5, 12, 1);
        IRON_SWORD = item("\u94c1\u5251", 0, 2, 300, 150, 12, 0);
        PILL = item("\u5927\u529b\u4e38", 1, 1, 2, 0, 0, 2);
        GIFT = item("\u5feb\u4e50\u5927\u793c\u5305", 1, 1, 2, 0, 0, 0);
        // the SMS page's two books (its six products are GameScreen.SMS_ITEM_NAMES, checked by their place on the page)
        item("\u300a\u788e\u788e\u795e\u529f\u300b", 3, 1, 2, 0, 0, 0);
        item("\u300a\u6613\u7b4b\u7ecf\u300b", 3, 1, 2, 0, 0, 0);
        // the other SMS page's own products (GameScreen.PAID_ITEM_NAMES, the edition with 转职), at the places its purchase
        // checks expect (2, 4, 6, 7, 9); 黄金飞龙 and 采集精灵 are also what ops 22 / 23 sell in that edition
        String[] paid = {"4\u500d\u7ecf\u9a8c", "\u9ec4\u91d1\u98de\u9f99", "\u7acb\u523b\u534710\u7ea7", "\u91c7\u96c6\u7cbe\u7075", "\u795e\u4e4b\u91d1\u5c5e", "\u65e0\u654c\u4f5c\u5f0a\u7ec4\u5408"};
        for (int i = 0; i < paid.length; i++) {
            item(paid[i], 3, 1, 2, 0, 0, 0);
        }
        int n = items.size();
        // per item: equipment slot (-1 none) and the jobs that may wear it (none listed = every job)
        int[] slot = new int[n];
        byte[][] jobs = new byte[n][0];
        // per item the 9 texts of /Item: description; use effect stats, turns, message, values; second effect
        String[][] texts = new String[n][];
        for (int i = 0; i < n; i++) {
            slot[i] = -1;
            texts[i] = new String[] {"", "", "", "", "", "", "", "", ""};
        }
        slot[2] = slot[SWORD1] = slot[IRON_SWORD] = 0;
        slot[CLOTH] = slot[ROBE] = 1;
        jobs[ROBE] = new byte[] {1};
        texts[1] = new String[] {"\u6062\u590d50\u70b9\u751f\u547d", "\u751f\u547d,", "0,", "", "50,", "", "", "", ""};
        texts[POTION] = texts[1];
        texts[2] = new String[] {"\u653b\u51fb+5", "\u653b\u51fb,", "", "", "5,", "", "", "", ""};
        texts[SWORD1] = new String[] {"\u653b\u51fb+10", "\u653b\u51fb,", "", "", "10,", "", "", "", ""};
        texts[IRON_SWORD] = new String[] {"\u653b\u51fb+20", "\u653b\u51fb,", "", "", "20,", "", "", "", ""};
        texts[CLOTH] = new String[] {"\u9632\u5fa1+5", "\u9632\u5fa1,", "", "", "5,", "", "", "", ""};
        texts[ROBE] = new String[] {"\u6cd5\u5e08\u7684\u888d\u5b50", "\u9632\u5fa1,", "", "", "3,", "", "", "", ""};
        texts[STONE] = new String[] {"\u6b66\u5668\u5f3a\u5316\u6750\u6599", "", "", "", "", "", "", "", ""};
        texts[ORE] = new String[] {"\u94c1\u77ff+\u6728\u6750=\u94c1\u5251", "", "", "", "", "", "", "", ""};
        texts[WOOD] = texts[ORE];
        texts[TOKEN] = new String[] {"\u5546\u57ce\u5151\u6362\u7528", "", "", "", "", "", "", "", ""};
        texts[PILL] = new String[] {"\u6062\u590d20\u70b9\u6cd5\u529b", "\u6cd5\u529b,", "0,", "", "20,", "", "", "", ""};
        texts[GIFT] = new String[] {"\u77ed\u4fe1\u8d2d\u4e70", "", "", "", "", "", "", "", ""};
        ByteArrayOutputStream[] recs = new ByteArrayOutputStream[n];
        for (int i = 0; i < n; i++) {
            recs[i] = new ByteArrayOutputStream();
            for (int k = 0; k < 9; k++) {
                writeStr(out(recs[i]), texts[i][k]);
            }
        }
        saveIndexed("Item", recs);

        // /ItemExt: short n + n (short icon animation, byte tag, byte slot, byte list jobs);
        // int lists refine materials and their success percent; short lists recipes (a + b -> c); int lists new-game items, counts
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        ds.writeShort(n);
        for (int i = 0; i < n; i++) {
            ds.writeShort(MENU_ICON_ANIM);
            ds.writeByte(0);
            ds.writeByte(slot[i]);
            ds.writeShort(jobs[i].length);
            ds.write(jobs[i]);
        }
        int[][] lists = {{STONE}, {70}, {ORE}, {WOOD}, {IRON_SWORD}, {0, 1, 2, TOKEN}, {100, 2, 1, 2}};
        for (int l = 0; l < lists.length; l++) {
            ds.writeShort(lists[l].length);
            for (int k = 0; k < lists[l].length; k++) {
                if (l >= 2 && l <= 4) {
                    ds.writeShort(lists[l][k]);
                } else {
                    ds.writeInt(lists[l][k]);
                }
            }
        }
        save("ItemExt", bytes);

        Script s = new Script(150);
        s.down = 0;
        s.op(14).add(VILLAGE);
        s = new Script(151);
        s.down = 11;
        s.op(13).s(7, 1, 2, CLOTH, ROBE, STONE, ORE, WOOD).add(VILLAGE);
    }

    static void writeWorld() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ds = out(bytes);
        // /Tips
        ds.writeShort(1);
        writeStr(ds, "\u65b9\u5411\u952e\u884c\u8d70\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de\u83dc\u5355");
        save("Tips", bytes);

        // items 0 money, 1 herb, 2 wooden sword
        // (kind 0 equipment, 1 usable, 3 material, 4 none; bits 16 refine material, 8 forgeable, 4 sellable; flags 1 gold shop, 2 token shop)
        item("\u91d1\u5e01", 4, 1, 1, 0, 0, 0);
        item("\u8349\u836f", 1, 1, 20, 10, 4, 1);
        item("\u6728\u5251", 0, 1, 100, 50, 12, 1);

        // /Prof 0 and /Skill 0, 1: the player's profession (stats by UnitTable column, see writeBattle) and skills;
        // /Prof 1 and /Skill 2: the mage, the job 转职 offers the swordsman (and the swordsman the mage; the robe is its wear)
        SLASH = skill("\u65a9\u51fb", "\u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u6210\u4f24\u5bb3", 1, 1, 10, 0, 0, "-5");
        HEAL = skill("\u6cbb\u7597", "\u6062\u590d\u4e00\u4e2a\u540c\u4f34\u7684\u751f\u547d", 0, 2, 0, 30, 0, "-8");
        int fireball = skill("\u706b\u7403", "\u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u6210\u6cd5\u672f\u4f24\u5bb3", 1, 1, 16, 0, 0, "-6");
        prof("\u5251\u58eb", new int[] {120, 30, 0, 0, 0, 0, 30, 8, 20, 5, 950, 50, 50, 1, 0}, new int[] {SLASH, HEAL}, 1);
        prof("\u6cd5\u5e08", new int[] {90, 80, 0, 0, 0, 0, 18, 5, 36, 12, 950, 50, 50, 1, 0}, new int[] {fireball, HEAL}, 0);

        // /Npc: 0 the player (walking 2 up, 8 down, 4 left, 6 right; standing the same; its battle animations),
        // 1 the villager
        bytes = new ByteArrayOutputStream();
        ds = out(bytes);
        writeStr(ds, "\u4e3b\u89d2");
        ds.writeShort(0);
        ds.writeShort(STAND[1]);
        for (int k = 0; k < 4; k++) {
            ds.writeShort(WALK[k]);
        }
        for (int k = 0; k < 4; k++) {
            ds.writeShort(STAND[k]);
        }
        for (int k = 0; k < 3; k++) {
            ds.writeShort(-1);
        }
        battleAnims(ds, BA_HERO, BA_HERO_ATTACK, BA_HERO_HIT, 0);
        for (int k = 0; k < 7; k++) {
            ds.writeShort(-1);
        }
        ds.writeByte(0);
        ds.writeShort(0);
        add(npcs, bytes);
        character("\u6751\u6c11", new int[] {VILLAGER_ANIM, VILLAGER_ANIM, VILLAGER_ANIM, VILLAGER_ANIM});

        // the village: ground tiles first, then the player, the villager and two rocks
        // map id 0 stands for "the current map" in the scripts (op 3 cannot go to it): no map has it
        map("", 0, 0);
        int m = map("\u65b0\u624b\u6751", MAP_W, MAP_H);
        int cols = MAP_W / 16;
        int rows = MAP_H / 16;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int pic = y == 8 || x == 12 ? PATH : (x + y) % 2 == 0 ? GRASS : GRASS2;
                mapSprite(m, 1, pic, x * 16, y * 16, 0, 0, 0);
            }
        }
        int[] head = (int[]) ((Object[]) maps.elementAt(m))[3];
        head[1] = cols * rows;
        head[0] = mapSprite(m, 3, 0, PLAYER_X, PLAYER_Y, 0, 1, 8);
        mapSprite(m, 3, 1, 160, 80, 0, 1, 8);
        mapSprite(m, 2, ROCK_ANIM, ROCK_X, ROCK_Y, 0, 1, 0);
        mapSprite(m, 2, ROCK_ANIM, 200, 200, 0, 1, 0);

        // the village scripts: walking; script 4 runs once when the map first shows: op 20 effect 0, fade in from black
        // (EventRunner starts with the screen faded to black)
        walkingScripts(m);
        Script s = new Script(4);
        s.notStarted = new int[] {4};
        s.effects(0).add(m);
    }

    // a map's four walking scripts 0-3 (key 2/8/4/6 down): op 2 shows the walking animation, op 3 moves 4 pixels
    static void walkingScripts(int map) throws Exception {
        int[] keys = {2, 8, 4, 6};
        int[][] signs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int d = 0; d < 4; d++) {
            Script s = new Script(d);
            s.down = keys[d];
            s.op(2).b(0, 0).s(0).b(0).s(WALK[d]);
            s.op(3).s(0, 0, 0).b(0).s(0).b(signs[d][0], signs[d][1], 0).s(4, 4, 0).add(map);
        }
    }

    static void mapSprite(DataOutputStream ds, int kind, int ref, int x, int y, int z, int layer, int dir) throws Exception {
        ds.writeByte(kind);
        ds.writeShort(ref);
        ds.writeShort(x);
        ds.writeShort(y);
        ds.writeShort(z);
        ds.writeByte(layer);
        ds.writeByte(dir);
        ds.writeByte(0);
    }
}
