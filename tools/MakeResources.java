import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes every data file under src/main/resources/res: fonts, logos, sounds, placeholder art and
 * the twelve levels (formats: GameCanvas.loadAssets, loadFont and loadMap, which read them).
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
	static final String RES = "src/main/resources/res/", NOKIA = RES + "nokia_240x320/";
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans";
	static final ByteArrayOutputStream pack = new ByteArrayOutputStream();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(Paths.get(NOKIA));
		fonts();
		boxes(RES + "logo.pak", "160 90 203c8c", "160 90 e8e8e8");
		sounds();
		menu();
		ui();
		bonus();
		sprites();
		for (int p = 1; p <= 3; p++) {
			rec(png(tileset(p)));
			save(NOKIA + "map" + p + ".pak");
		}
		for (int level = 1; level <= 12; level++) level(level);
	}

	// ---- packs and images ----

	/** A pack record: 4-byte big-endian length, then the bytes. */
	static void rec(byte[] b) throws IOException {
		new DataOutputStream(pack).writeInt(b.length);
		pack.write(b);
	}

	static void save(String file) throws IOException {
		Files.write(Paths.get(file), pack.toByteArray());
		pack.reset();
	}

	static byte[] png(BufferedImage i) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(i, "png", o);
		return o.toByteArray();
	}

	static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	static Graphics2D gfx(BufferedImage i) {
		Graphics2D g = i.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/** A flat rectangle, opaque unless rgb has an alpha byte. */
	static void panel(Graphics2D g, int x, int y, int w, int h, int rgb) {
		g.setColor(new Color(rgb >>> 24 == 0 ? rgb | 0xff000000 : rgb, true));
		g.fillRect(x, y, w, h);
	}

	/** A flat box: every placeholder. */
	static BufferedImage box(int w, int h, int rgb) {
		BufferedImage i = img(w, h);
		panel(gfx(i), 0, 0, w, h, rgb);
		return i;
	}

	/** A pack of flat boxes, one "w h colour" each. */
	static void boxes(String file, String... s) throws IOException {
		for (String b : s) {
			String[] v = b.split(" ");
			rec(png(box(Integer.parseInt(v[0]), Integer.parseInt(v[1]), (int) Long.parseLong(v[2], 16))));
		}
		save(file);
	}

	// ---- fonts ----

	static void fonts() throws Exception {
		StringBuilder chars = new StringBuilder(" 0123456789");
		for (char c = 'A'; c <= 'Z'; c++) chars.append(c).append(Character.toLowerCase(c));
		for (char c = 'А'; c <= 'Я'; c++) chars.append(c).append(Character.toLowerCase(c));
		chars.append("Ёё.,-!?:;[]()\"'/+%#*=<>_");
		// and any other character of the game's string literals
		Matcher m = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"").matcher("");
		for (String f : new String[] {"GameCanvas", "PlayerUnit", "Texts"}) {
			Path p = Paths.get("src/main/java/" + f + ".java");
			if (!Files.exists(p)) continue;
			m.reset(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			while (m.find())
				for (char c : m.group(1).replaceAll("\\\\.", "").toCharArray())
					if (c >= ' ' && chars.indexOf("" + c) < 0) chars.append(c);
		}
		font("-Bold.ttf", 11f, chars.toString());  // 0: menus
		font(".ttf", 10f, chars.toString());  // 1: HUD and panels
		save(RES + "font.pak");
	}

	/** Sheet PNG, letters (UTF-8), rects (count; index, x, y, w, h each), widths. */
	static void font(String file, float size, String chars) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + file)).deriveFont(size);
		BufferedImage t = img(64, 64);
		Graphics2D g = gfx(t);
		g.setFont(font);
		g.setBackground(new Color(0, true));
		FontMetrics fm = g.getFontMetrics();
		// all cells as tall as the union of the glyphs, so the baseline stays put
		int top = 64, bottom = 0, n = chars.length(), x = 0, y = 0;
		for (char c : chars.toCharArray()) {
			g.clearRect(0, 0, 64, 64);
			g.drawString("" + c, 16, 40);
			for (int r = 0; r < 64; r++)
				for (int k = 0; k < 64; k++)
					if ((t.getRGB(k, r) >>> 24) > 60) {
						top = Math.min(top, r);
						bottom = Math.max(bottom, r);
					}
		}
		int h = bottom - top + 1;
		int[] xs = new int[n], ys = new int[n];
		byte[] rects = new byte[1 + 5 * n], widths = new byte[n];
		rects[0] = (byte) n;
		for (int i = 0; i < n; i++) {
			int w = fm.charWidth(chars.charAt(i));
			if (x + w > 255) {
				x = 0;
				y += h;
			}
			xs[i] = x;
			ys[i] = y;
			System.arraycopy(new byte[] {(byte) i, (byte) x, (byte) y, (byte) w, (byte) h}, 0, rects, 1 + 5 * i, 5);
			widths[i] = (byte) w;
			x += w;
		}
		if (n > 255 || y + h > 255) throw new IllegalStateException("font too big");
		BufferedImage sheet = img(255, y + h);
		g = gfx(sheet);
		g.setFont(font);
		for (int i = 0; i < n; i++) {
			g.setClip(xs[i], ys[i], widths[i], h);
			g.drawString("" + chars.charAt(i), xs[i], ys[i] + 40 - top);
		}
		rec(png(sheet));
		rec(chars.getBytes(StandardCharsets.UTF_8));
		rec(rects);
		rec(widths);
	}

	// ---- logos, sounds, menu, HUD, pickups ----

	/** Four tunes of 16 eighth notes (4 s at 120 bpm), MIDI type 0. */
	static void sounds() throws Exception {
		int[] scale = {0, 2, 4, 5, 7, 9, 11, 12};
		String[] tunes = {"0242454375420240", "4320432154320000", "0044554433221100", "7654321076543210"};
		int[] programs = {80, 0, 11, 33};
		for (int k = 0; k < 4; k++) {
			Sequence s = new Sequence(Sequence.PPQ, 2);
			Track t = s.createTrack();
			t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, programs[k], 0), 0));
			for (int j = 0; j < 16; j++) {
				int note = 60 + scale[tunes[k].charAt(j) - '0'];
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), j));
				t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), j + 1));
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			MidiSystem.write(s, 0, o);
			rec(o.toByteArray());
		}
		save(RES + "sound.pak");
	}

	/** 0 background, 1 bottom frame, 2 item, 3 selection (two stacked halves), 4 top frame: the
	 *  frames are 200 x 40 halves of one panel, the weapon choice joins them at y 160. */
	static void menu() throws IOException {
		BufferedImage sel = img(180, 12), frame = box(200, 40, 0x281848);
		Graphics2D g = gfx(sel);
		panel(g, 0, 1, 180, 4, 0xf0d040);
		panel(g, 0, 7, 180, 4, 0xf08020);
		for (BufferedImage i : new BufferedImage[] {box(240, 320, 0x101040), frame, box(180, 20, 0x402870), sel, frame}) rec(png(i));
		save(NOKIA + "menu.pak");
	}

	/** interface.pak, placed as GameCanvas.drawInterface and the intro draw them. */
	static void ui() throws IOException {
		BufferedImage health = box(130, 28, 0x302848);  // 0 bottom middle, from x 60
		panel(gfx(health), 29, 6, 99, 16, 0x20c040);  // the health bar at 90..187, covered as it is lost
		rec(png(health));
		boxes(NOKIA + "interface.pak",
			"60 54 403868",  // 1 bottom left: the level picture at 8, 268
			"50 44 504878",  // 2 bottom right: weapon icon at 215, 295
			"130 24 302848",  // 3 top right: mine guard, keys, notes
			"44 12 e020e0",  // 4 boss bar: 36 px from x 4
			"45 46 e050a0", "45 46 50a0e0", "45 46 a0e050",  // 5-7 the heroine of each map pack
			"45 23 808890", "45 23 606870",  // 8, 9 shutters opening at a level start
			"200 100 101850",  // 10 intro and ending picture
			"10 8 706090", "10 8 706090");  // 11, 12 corners under the top panel
	}

	/** Pickup.images, indexed as Pickup.draw and both weapon HUDs use them: w h colour. */
	static void bonus() throws IOException {
		boxes(NOKIA + "bonus.pak",
			"14 14 d02030", "18 18 ff3050",  // 0 heart (type 18), 1 big heart (19)
			"14 14 20a0a0", "16 16 e07010",  // 2 disk ammo (24; weapon 1), 3 invulnerable (21; weapon 8)
			"14 14 30b030", "12 14 f0d040",  // 4 boost (26), 5 key (27)
			"14 6 603030",  // 6 mine (15)
			"10 14 206878", "10 14 207850", "10 14 787820", "10 14 784820",
			"10 14 783060", "10 14 504078", "10 14 686868",  // 7-13 notes (22)
			"30 30 602060ff", "14 14 8090a0",  // 14 slow zone (16), 15 mine guard (20)
			"14 14 2060c0", "14 14 20c0e0",  // 16 disk ammo (23; weapon 2), 17 (25; weapon 0)
			"12 12 606060", "12 12 606060", "12 12 606060", "12 12 606060",  // 18-21 unused
			"20 20 7030c0", "20 20 3050e0",  // 22 homing (weapon 7), 23 wave (4)
			"12 12 606060", "20 20 30c090",  // 24 unused, 25 high jump (3)
			"20 20 c03030", "20 20 a0e0ff",  // 26 sword (5), 27 freeze (6)
			"20 20 f0c030", "20 20 c0c0d0", "20 20 c07030");  // 28-30 the bosses' drops
	}

	// ---- animations ----

	/** For each frame set: the 3 table records (sequences, x offsets, y offsets), then the frames.
	 *  seqs: sequences split by ',', one base-36 image index per frame, 3 ticks each. */
	static void anim(String seqs, int[] dx, BufferedImage[]... sets) throws IOException {
		String[] s = seqs.split(",");
		for (BufferedImage[] frames : sets) {
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			t.write(s.length);
			for (String q : s) {
				t.write(q.length());
				for (char c : q.toCharArray()) {
					t.write(Character.digit(c, 36));
					t.write(3);
				}
			}
			rec(t.toByteArray());
			byte[] x = new byte[frames.length];
			for (int i = 0; i < x.length && dx != null; i++) x[i] = (byte) dx[i];
			rec(x);
			rec(new byte[frames.length]);
			for (BufferedImage f : frames) rec(png(f));
		}
	}

	static void sprites() throws IOException {
		// enemy.pak, sets as Enemy.animationLengths {2, 3, 3, 1, 9, 8, 2}: "WxH colour count|..."
		// twice heightOffset tall: posY is the body's middle
		String[] e = {"20x60 c03030 2", "20x60 e08020 3", "24x60 30a040 3", "60x60 806040 1",  // types 8, 9, 10, 13
					  "26x60 8040c0 9",  // bosses 2-4, type 5
					  "12x12 e0e020 1|16x20 20c0e0 3|16x20 4060f0 2|16x28 909090 2",  // 7; 11; 12; 14
					  "16x150 7080a0 1|16x6 506070 1"};  // door 6: shut, open
		// a melee sequence (1) lasts 9 ticks, so its hitbox reaches the player before it ends
		String[] seqs = {"01,111,0,0,0,0,0,0", "01,2,2,0,0,0,0,0", "01,222,2,0,0,0,0,0", "0,0,0,0,0,0,0,0",
						 "01,222,3,4,5,6,7,8", "0,1,2,3,4,5,6,7", "0,1,0,0,0,0,0,0"};
		for (int s = 0; s < e.length; s++) {
			BufferedImage[] f = new BufferedImage[9];
			int n = 0;
			for (String g : e[s].split("\\|")) {
				String[] v = g.split("[x ]");
				for (int i = 0, c = Integer.parseInt(v[2], 16); i < Integer.parseInt(v[3]); i++, n++, c ^= 0x201020)
					f[n] = box(Integer.parseInt(v[0]), Integer.parseInt(v[1]), c);
			}
			f = java.util.Arrays.copyOf(f, n);
			anim(seqs[s], null, f, f);  // the hit frames are the same images
		}
		save(NOKIA + "enemy.pak");

		// hero.pak: 0 stand, 1-2 walk, 3 sword, 4 jump, 5-6 climb, 7 turn, 8 lever, 9 crouch, 10 dead, 11 throw
		BufferedImage[] hero = new BufferedImage[12];
		for (int i = 0; i < 12; i++)
			hero[i] = box(i == 3 ? 36 : i == 10 ? 30 : i == 11 ? 24 : 20, i == 9 ? 35 : i == 10 ? 10 : 60, 0xe050a0);
		anim("0,1020,333,4,56,65,64,7,88,9,aaa,bb", new int[] {0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 2}, hero, hero);
		save(NOKIA + "hero.pak");

		// effects.pak: 0 sparks, 1 explosion, 2 smoke, 3 summon, 4 hit, 5 sparkle, 6 dust, 7 splash, 8 flash
		int[] size = {6, 24, 16, 20, 12, 8, 10, 12, 16};
		int[] col = {0xff9020, 0xffd030, 0x909090, 0xb060f0, 0xffffff, 0xffffa0, 0xa08060, 0x60a0ff, 0xf0f0ff};
		BufferedImage[] fx = new BufferedImage[9];
		for (int i = 0; i < 9; i++) fx[i] = box(size[i], size[i], col[i]);
		anim("00,11,22,33,44,55,66,77,88", null, fx);
		save(NOKIA + "effects.pak");
	}

	// ---- maps ----

	/** 64 x 64, ids 1-16, a flat colour each: 1 ground, 2 earth, 4 platform, 9 sky, 10 star (as
	 *  sky), 11 exit, 12 lever, the ladder 16 in pack 1 and 8 in packs 2 and 3, the rest bricks. */
	static BufferedImage tileset(int p) {
		int[] pal = new int[][] {{0x3a9a3a, 0x6b4a2a, 0x8a5a40, 0xa08060, 0x101830, 0xc08040},
								 {0x9ad0e8, 0x506878, 0x607890, 0xb0c8d8, 0x0c1c28, 0xe0e0e0},
								 {0xd04060, 0x502030, 0x703050, 0xc07080, 0x180810, 0xe0b040}}[p - 1];
		int ladder = p == 1 ? 16 : 8;
		BufferedImage i = img(64, 64);
		Graphics2D g = gfx(i);
		for (int id = 1; id <= 16; id++)
			panel(g, (id - 1) % 4 * 16, (id - 1) / 4 * 16, 16, 16, id == ladder ? pal[5] : id == 11 ? 0x20a040 : id == 12 ? 0xf0d040
					: id <= 4 ? pal[id - 1] : id == 9 || id == 10 ? pal[4] : pal[2]);
		return i;
	}

	/* One plan for every level, made for a heroine 60 px tall who jumps 46 px: the floor's top
	 * is row 21 (5 rows under it keep it above the HUD); from the start (column 2) a wall under
	 * the end of a ledge (row 15, one cell thick, free above) shuts the way: the ladder (column
	 * 8) climbs onto the ledge, off its end she drops to the floor, jumps a block 32 px high
	 * (columns 24-25) and walks to the exit (column 37). On level 9 a tower (columns 16-18 from
	 * row 5) stands after the ledge: she climbs its ladder (column 16) and falls 16 rows off its
	 * far side, hard enough to hurt. Per level, "code col row [count]", count copies along the
	 * row: an object as GameCanvas.loadMap places it (an enemy of row 20 stands on the floor,
	 * type 5 from row 19; type 14 stands 7.5 columns right and 21 rows down; type 7 hangs as a
	 * slab 15 columns wide from its cell and wakes when tile 1 lies 7 columns right of its cell,
	 * as on level 6; the door 6, 150 px tall, gets a wall above it) or, from 100 up, tile
	 * code - 100 from the row down to the floor (from 200 up, tile code - 200 in that cell). */
	static final int W = 40, H = 26, FLOOR = 21;
	static final String[] LEVELS = {
		"8 20 20,9 31 20,18 4 20,22 10 14 3,25 18 20",
		"13 20 20,10 29 20,19 4 20,23 11 14,24 18 20,22 26 20 3,103 31 19 2",
		"6 30 20,17 28 20,27 11 14,8 20 20,5 34 19,20 4 20,15 22 20,22 18 20 2,133 24 19 2",
		"2 30 20,18 4 20,19 20 20,22 10 14 3,103 33 19 2",
		"11 20 17,12 30 16,9 28 20,26 4 20,21 11 14,22 33 20 2",
		"7 15 2,201 22 2,14 20 0,10 21 20,16 31 20,23 11 14,22 33 20 2",
		"13 20 20,8 34 20,5 27 19,15 22 20,20 4 20,24 11 14,25 18 20,103 30 19 2",
		"3 30 20,18 4 20,19 20 20,23 10 14,103 19 19 2",
		"9 20 20,10 30 20,11 28 17,22 10 14 3,26 4 20,18 33 20,103 16 5 3,108 16 6",
		"12 20 16,14 20 0,7 15 2,19 4 20,21 11 14,22 32 20 2",
		"13 30 20,8 20 20,5 33 19,16 28 20,23 11 14,24 18 20,25 4 20",
		"4 30 20,18 4 20,19 20 20,26 10 14,26 18 20,22 33 20 2,103 19 19 2"};
	/* Cell bytes above the threshold 32 are animated slots: drawn but never solid (sky, star,
	 * exit, lever: tiles 9-12), so every cell is painted and the exit and lever can be seen. */
	static final int SKY = 33, STAR = 34, EXIT = 35, LEVER = 36;

	/** /res/mapP_L.tlm0 (header, 4 one-frame tile animations, cells) and .tlm1 (objects). */
	static void level(int level) throws IOException {
		byte[][] t = new byte[H][W], o = new byte[H][W];
		int ladder = level < 5 ? 16 : 8;  // GameCanvas.ladderTiles[level / 5]
		for (int r = 0; r < H; r++)
			for (int c = 0; c < W; c++)
				t[r][c] = (byte) (r >= FLOOR ? (r == FLOOR ? 1 : 2) : c == 0 || c == W - 1 ? 3
						: (r * 7 + c * 5 + level) % 23 == 0 ? STAR : SKY);
		for (int c = 5; c <= 14; c++) t[15][c] = 4;  // the ledge
		for (int r = 16; r < FLOOR; r++) {
			t[r][8] = (byte) ladder;
			t[r][13] = t[r][14] = 3;  // the wall under the ledge's end
		}
		t[19][24] = t[19][25] = t[20][24] = t[20][25] = 3;  // the low block
		o[20][2] = 1;  // the start
		if (level != 12) {  // level 12 ends by the boss's drop
			o[20][37] = 29;
			for (int r = 17; r <= 20; r++) t[r][37] = t[r][38] = EXIT;
		}
		for (String s : LEVELS[level - 1].split(",")) {
			String[] v = (s + " 1").split(" ");
			int code = Integer.parseInt(v[0]), c = Integer.parseInt(v[1]), r = Integer.parseInt(v[2]);
			for (int k = 0; k < Integer.parseInt(v[3]); k++, c++) {
				for (int y = r; code >= 100 && y < (code < 200 ? FLOOR : r + 1); y++) t[y][c] = (byte) (code % 100);
				if (code < 100) o[r][c] = (byte) code;
				if (code == 17) t[r][c] = LEVER;
				for (int y = 0; code == 6 && y < r - 8; y++) t[y][c] = 3;  // the wall above the door
			}
		}
		ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
		a.write(new byte[] {0, 16, 16, W, H, 32, 4, 1, 9, 1, 10, 1, 11, 1, 12});
		b.write(new byte[] {0, 16, 16, W, H, 0, 0});
		for (int r = 0; r < H; r++) {
			a.write(t[r]);
			b.write(o[r]);
		}
		String name = RES + "map" + ((level + 3) / 4) + "_" + ((level - 1) % 4 + 1) + ".tlm";
		Files.write(Paths.get(name + "0"), a.toByteArray());
		Files.write(Paths.get(name + "1"), b.toByteArray());
	}
}
