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
 * the twelve levels (formats: /tmp/team/formats.md and GameCanvas.loadMap).
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
	static final String RES = "src/main/resources/res/", NOKIA = RES + "nokia_240x320/";
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans";
	static final ByteArrayOutputStream pack = new ByteArrayOutputStream();
	static Font symbols;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(Paths.get(NOKIA));
		symbols = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + ".ttf"));
		fonts();
		logos();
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

	/** Halfway to white: the hit frames' flash. */
	static int light(int rgb) { return (rgb & 0xfefefe) / 2 + 0x7f7f7f; }

	/** A flat rectangle (opaque unless rgb has an alpha byte) with a darker 1 px border. */
	static void panel(Graphics2D g, int x, int y, int w, int h, int rgb) {
		g.setColor(new Color(rgb >>> 24 == 0 ? rgb | 0xff000000 : rgb, true));
		g.fillRect(x, y, w, h);
		g.setColor(new Color(rgb).darker());
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Draws a symbol or word centred on (cx, cy), if DejaVu Sans has its characters. */
	static void symbol(Graphics2D g, String s, int cx, int cy, float size, int rgb) {
		Font f = symbols.deriveFont(Font.BOLD, size);
		if (f.canDisplayUpTo(s) != -1) return;
		g.setFont(f);
		g.setColor(new Color(rgb));
		FontMetrics m = g.getFontMetrics();
		g.drawString(s, cx - m.stringWidth(s) / 2, cy + (m.getAscent() - m.getDescent()) / 2);
	}

	/** A flat box with an optional white symbol: most placeholders. */
	static BufferedImage box(int w, int h, int rgb, String sym) {
		BufferedImage i = img(w, h);
		Graphics2D g = gfx(i);
		panel(g, 0, 0, w, h, rgb);
		if (sym != null) symbol(g, sym, w / 2, h / 2, Math.min(w, h) - 4, 0xffffff);
		return i;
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

	static void logos() throws IOException {
		BufferedImage a = box(160, 90, 0x203c8c, null), b = box(160, 90, 0xe8e8e8, null);
		Graphics2D g = gfx(a);
		g.setColor(new Color(0xf0d040));
		g.fillPolygon(new int[] {80, 92, 124, 98, 106, 80, 54, 62, 36, 68}, new int[] {14, 36, 38, 54, 80, 66, 80, 54, 38, 36}, 10);
		g = gfx(b);
		g.setColor(new Color(0xd02830));
		g.fillOval(30, 15, 60, 60);
		g.setColor(new Color(0x2850d0));
		g.fillPolygon(new int[] {84, 134, 84}, new int[] {20, 45, 70}, 3);
		rec(png(a));
		rec(png(b));
		save(RES + "logo.pak");
	}

	/** Four tunes of 16 eighth notes (4 s at 120 bpm) with a bass note per bar, MIDI type 0. */
	static void sounds() throws Exception {
		int[] scale = {0, 2, 4, 5, 7, 9, 11, 12};
		String[] tunes = {"0242454375420240", "4320432154320000", "0044554433221100", "7654321076543210"};
		int[] programs = {80, 0, 11, 33};
		for (int k = 0; k < 4; k++) {
			Sequence s = new Sequence(Sequence.PPQ, 2);
			Track t = s.createTrack();
			t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, programs[k], 0), 0));
			for (int j = 0; j < 16; j++) {
				int note = 60 + scale[tunes[k].charAt(j) - '0'], len = 1;
				do {
					t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), j));
					t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), j + len));
					note -= 24;
					len = 4;
				} while (j % 4 == 0 && note > 40);
			}
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			MidiSystem.write(s, 0, o);
			rec(o.toByteArray());
		}
		save(RES + "sound.pak");
	}

	/** 0 background, 1 bottom frame, 2 item, 3 selection (two stacked halves), 4 top frame. */
	static void menu() throws IOException {
		BufferedImage bg = img(240, 320), sel = img(180, 12);
		Graphics2D g = gfx(bg);
		g.setPaint(new GradientPaint(0, 0, new Color(0x101040), 0, 320, new Color(0x501050)));
		g.fillRect(0, 0, 240, 320);
		g.setColor(new Color(0x8080c0));
		for (int i = 0; i < 60; i++) g.fillRect(i * 97 % 240, i * 53 % 320, 1 + i % 2, 1 + i % 2);
		symbol(g, "\u2605 \u266a \u2605", 120, 34, 26, 0xf0d040);
		g = gfx(sel);
		panel(g, 0, 1, 180, 4, 0xf0d040);
		panel(g, 0, 7, 180, 4, 0xf08020);
		for (BufferedImage i : new BufferedImage[] {bg, frame(false), box(180, 20, 0x402870, null), sel, frame(true)}) rec(png(i));
		save(NOKIA + "menu.pak");
	}

	/** A 200 x 40 half panel, open at the bottom (top frame) or top (bottom frame); the weapon
	 *  choice joins both at y 160. */
	static BufferedImage frame(boolean top) {
		BufferedImage i = img(200, 40);
		Graphics2D g = gfx(i);
		g.setColor(new Color(0x8070c0));
		g.fillRoundRect(0, top ? 0 : -20, 200, 60, 24, 24);
		g.setColor(new Color(0x281848));
		g.fillRoundRect(3, top ? 3 : -20, 194, 57, 20, 20);
		return i;
	}

	/** interface.pak, placed as GameCanvas.drawInterface and the intro draw them. */
	static void ui() throws IOException {
		int dark = 0x302848, mid = 0x706090;
		BufferedImage[] u = new BufferedImage[13];
		u[0] = box(130, 28, dark, null);  // bottom middle, from x 60: health bar at 90..187
		Graphics2D g = gfx(u[0]);
		panel(g, 29, 6, 99, 16, 0x20c040);
		symbol(g, "\u2665", 15, 14, 14, 0xe03040);
		u[1] = box(60, 54, dark, null);  // bottom left: the level picture at 8, 268
		panel(gfx(u[1]), 6, 0, 49, 50, mid);
		u[2] = box(50, 44, dark, null);  // bottom right: weapon icon at 215, 295
		panel(gfx(u[2]), 11, 5, 28, 28, mid);
		u[3] = box(130, 24, dark, null);  // top right: mine guard, keys, notes
		g = gfx(u[3]);
		symbol(g, "\u26b7", 50, 12, 14, 0xf0d040);
		symbol(g, "\u266a", 94, 12, 14, 0x40d0f0);
		u[4] = box(44, 12, 0x600060, null);  // boss bar: 36 px from x 4
		panel(gfx(u[4]), 4, 2, 36, 8, 0xe020e0);
		int[] girls = {0xe050a0, 0x50a0e0, 0xa0e050};
		for (int i = 0; i < 3; i++) {  // 5-7 the heroine of each map pack
			g = gfx(u[5 + i] = box(45, 46, 0x181828, null));
			g.setColor(new Color(girls[i]));
			g.fillOval(12, 6, 21, 21);
			g.fillRoundRect(8, 26, 29, 20, 10, 10);
		}
		u[8] = box(45, 23, 0x808890, "\u25b2");  // shutters opening at a level start
		u[9] = box(45, 23, 0x808890, "\u25bc");
		g = gfx(u[10] = box(200, 100, 0x101850, null));  // intro and ending picture
		g.setColor(new Color(0xd0a040));
		g.fillOval(130, 20, 50, 50);
		g.setColor(new Color(0x6080d0));
		g.fillOval(20, 60, 90, 90);
		symbol(g, "\u266a \u266b \u266a", 100, 30, 22, 0xffffff);
		u[11] = u[12] = box(10, 8, mid, null);  // corners under the top panel
		for (BufferedImage i : u) rec(png(i));
		save(NOKIA + "interface.pak");
	}

	/** Pickup.images, indexed as Pickup.draw and both weapon HUDs use them: w h colour [symbol]. */
	static void bonus() throws IOException {
		String[] s = {
			"14 14 d02030 \u2665", "18 18 ff3050 \u2665",  // 0 heart (type 18), 1 big heart (19)
			"14 14 20a0a0 2", "16 16 e0b020 \u2605",  // 2 disk ammo (24; weapon 1), 3 invulnerable (21; weapon 8)
			"14 14 30b030 \u2191", "12 14 f0d040 \u26b7",  // 4 boost (26), 5 key (27)
			"14 6 603030",  // 6 mine (15)
			"10 14 206878 \u266a", "10 14 207850 \u266a", "10 14 787820 \u266a", "10 14 784820 \u266a",
			"10 14 783060 \u266a", "10 14 504078 \u266a", "10 14 686868 \u266a",  // 7-13 notes (22)
			"30 30 602060ff ~", "14 14 8090a0 \u25c6",  // 14 slow zone (16), 15 mine guard (20)
			"14 14 2060c0 3", "14 14 20c0e0 1",  // 16 disk ammo (23; weapon 2), 17 (25; weapon 0)
			"12 12 606060", "12 12 606060", "12 12 606060", "12 12 606060",  // 18-21 unused
			"20 20 7030c0 \u2726", "20 20 7030c0 \u2248",  // 22 homing (weapon 7), 23 wave (4)
			"12 12 606060", "20 20 7030c0 \u21d1",  // 24 unused, 25 high jump (3)
			"20 20 7030c0 \u2694", "20 20 7030c0 \u2744",  // 26 sword (5), 27 freeze (6)
			"20 20 f0c030 \u266b", "20 20 c0c0d0 \u266b", "20 20 c07030 \u266b"};  // 28-30 the bosses' drops
		for (String b : s) {
			String[] v = b.split(" ");
			rec(png(box(Integer.parseInt(v[0]), Integer.parseInt(v[1]), (int) Long.parseLong(v[2], 16), v.length > 3 ? v[3] : null)));
		}
		save(NOKIA + "bonus.pak");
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

	/** A body facing right: a flat box with an eye near its right edge. */
	static BufferedImage body(int w, int h, int rgb) {
		BufferedImage i = box(w, h, rgb, null);
		Graphics2D g = gfx(i);
		g.setColor(Color.white);
		if (h > 6 && w > 8) g.fillRect(w - 6, 3, 3, 3);
		return i;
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
			BufferedImage[][] f = new BufferedImage[2][9];
			int n = 0;
			for (String g : e[s].split("\\|")) {
				String[] v = g.split("[x ]");
				for (int i = 0, c = Integer.parseInt(v[2], 16); i < Integer.parseInt(v[3]); i++, n++, c ^= 0x201020)
					for (int k = 0; k < 2; k++)
						f[k][n] = body(Integer.parseInt(v[0]), Integer.parseInt(v[1]), k == 0 ? c : light(c));
			}
			anim(seqs[s], null, java.util.Arrays.copyOf(f[0], n), java.util.Arrays.copyOf(f[1], n));
		}
		save(NOKIA + "enemy.pak");

		// hero.pak: 0 stand, 1-2 walk, 3 sword, 4 jump, 5-6 climb, 7 turn, 8 lever, 9 crouch, 10 dead, 11 throw
		BufferedImage[][] hero = new BufferedImage[2][12];
		for (int k = 0; k < 2; k++) {
			int c = k == 0 ? 0xe050a0 : light(0xe050a0);
			for (int i = 0; i < 12; i++) {
				BufferedImage b = hero[k][i] = i == 9 ? body(20, 35, c) : i == 10 ? body(30, 10, c) : img(i == 3 ? 36 : i == 11 ? 24 : 20, 60);
				if (i == 9 || i == 10) continue;
				Graphics2D g = gfx(b);
				g.drawImage(body(20, 60, c), 0, 0, null);
				g.setColor(new Color(0x602040));
				g.fillRect(1, 1, 18, 3);  // hair
				g.setComposite(AlphaComposite.Clear);
				if (i == 1 || i == 2) g.fillRect(i * 8 - 4, 50, 4, 10);  // stride
				if (i == 4) g.fillRect(7, 52, 6, 8);  // legs tucked in
				g.setComposite(AlphaComposite.SrcOver);
				g.setColor(new Color(i == 3 ? 0x60f0ff : 0xf0a0c0));
				if (i == 3) g.fillRect(20, 24, 16, 3);  // the sword's blade
				if (i == 8 || i == 11) g.fillRect(i == 8 ? 14 : 20, 24, 4, 3);  // arm
				if (i == 5 || i == 6) g.fillRect(i == 5 ? 2 : 14, 8, 4, 14);  // arm up the ladder
			}
		}
		anim("0,1020,333,4,56,65,64,7,88,9,aaa,bb", new int[] {0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 2}, hero);
		save(NOKIA + "hero.pak");

		// effects.pak: 0 sparks, 1 explosion, 2 smoke, 3 summon, 4 hit, 5 sparkle, 6 dust, 7 splash, 8 flash
		int[] size = {6, 24, 16, 20, 12, 8, 10, 12, 16};
		int[] col = {0xff9020, 0xffd030, 0x909090, 0xb060f0, 0xffffff, 0xffffa0, 0xa08060, 0x60a0ff, 0xf0f0ff};
		BufferedImage[] fx = new BufferedImage[9];
		for (int i = 0; i < 9; i++) {
			int d = size[i];
			Graphics2D g = gfx(fx[i] = img(d, d));
			g.setColor(new Color(col[i]));
			g.fillOval(0, 0, d, d);
			g.setColor(new Color(light(col[i])));
			g.fillOval(d / 4, d / 4, d / 2, d / 2);
		}
		anim("00,11,22,33,44,55,66,77,88", null, fx);
		save(NOKIA + "effects.pak");
	}

	// ---- maps ----

	/** 64 x 64, ids 1-16: 1 ground, 2 earth, 4 platform, 9 sky, 10 star, 11 exit, 12 lever,
	 *  the ladder 16 in pack 1 and 8 in packs 2 and 3, the rest bricks. */
	static BufferedImage tileset(int p) {
		int[] pal = new int[][] {{0x3a9a3a, 0x6b4a2a, 0x8a5a40, 0xa08060, 0x101830, 0xc08040},
								 {0x9ad0e8, 0x506878, 0x607890, 0xb0c8d8, 0x0c1c28, 0xe0e0e0},
								 {0xd04060, 0x502030, 0x703050, 0xc07080, 0x180810, 0xe0b040}}[p - 1];
		int ladder = p == 1 ? 16 : 8;
		BufferedImage i = img(64, 64);
		Graphics2D g = gfx(i);
		for (int id = 1; id <= 16; id++) {
			int x = (id - 1) % 4 * 16, y = (id - 1) / 4 * 16;
			boolean back = id >= 9 && id <= 12 || id == ladder;
			g.setClip(x, y, 16, 16);
			panel(g, x, y, 16, 16, id < 3 ? pal[1] : id == 4 ? pal[3] : back ? pal[4] : pal[2]);
			if (back) {  // no border on what is behind
				g.setColor(new Color(pal[4]));
				g.drawRect(x, y, 15, 15);
			} else if (id != 4) {  // bricks
				g.drawLine(x, y + 7, x + 15, y + 7);
				g.drawLine(x + 7, y, x + 7, y + 7);
				g.drawLine(x + 3, y + 8, x + 3, y + 15);
			}
			if (id == 1) panel(g, x, y, 16, 4, pal[0]);
			if (id == 10) panel(g, x + 7, y + 6, 2, 2, 0x9090c0);
			if (id == 11) {
				g.setColor(new Color(0x20a040));
				g.fillRoundRect(x + 1, y, 14, 16, 6, 6);
				symbol(g, "\u2192", x + 8, y + 8, 12, 0xffffff);
			}
			if (id == 12) {
				panel(g, x + 7, y + 4, 2, 10, 0xf0d040);
				panel(g, x + 3, y + 12, 10, 4, 0x808080);
			}
			if (id == ladder) {
				panel(g, x + 2, y - 1, 2, 18, pal[5]);
				panel(g, x + 12, y - 1, 2, 18, pal[5]);
				for (int r = 2; r < 16; r += 5) panel(g, x + 2, y + r, 12, 2, pal[5]);
			}
		}
		return i;
	}

	/* One plan for every level, made for a heroine 60 px tall who jumps 46 px: the floor's top
	 * is row 21 (5 rows under it keep it above the HUD); from the start (column 2) a wall under
	 * the end of a ledge (row 15, one cell thick, free above) shuts the way: the ladder (column
	 * 8) climbs onto the ledge, off its end she drops to the floor, jumps a block 32 px high
	 * (columns 24-25) and walks to the exit (column 37). Per level, "code col row [count]",
	 * count copies along the row: an object as GameCanvas.loadMap places it (an enemy of row 20
	 * stands on the floor, type 5 from row 19; type 14 stands 7.5 columns right and 21 rows
	 * down; type 7 hangs as a slab 15 columns wide from its cell; the door 6, 150 px tall, gets
	 * a wall above it) or, from 100 up, tile code - 100 from the row down to the floor. */
	static final int W = 40, H = 26, FLOOR = 21;
	static final String[] LEVELS = {
		"8 20 20,9 31 20,18 4 20,22 10 14 3,25 18 20",
		"13 20 20,10 29 20,19 4 20,23 11 14,24 18 20,22 26 20 3,103 31 19 2",
		"6 30 20,17 28 20,27 11 14,8 20 20,5 34 19,20 4 20,15 22 20,22 18 20 2,133 24 19 2",
		"2 30 20,18 4 20,19 20 20,22 10 14 3,103 33 19 2",
		"11 20 17,12 30 16,9 28 20,26 4 20,21 11 14,22 33 20 2",
		"7 15 2,14 20 0,10 21 20,16 31 20,23 11 14,22 33 20 2",
		"13 20 20,8 34 20,5 27 19,15 22 20,20 4 20,24 11 14,25 18 20,103 30 19 2",
		"3 30 20,18 4 20,19 20 20,23 10 14,103 19 19 2",
		"9 20 20,10 30 20,11 28 17,22 10 14 3,26 4 20,18 33 20",
		"12 20 16,14 20 0,7 15 2,19 4 20,21 11 14,22 32 20 2",
		"13 30 20,8 20 20,5 33 19,16 28 20,23 11 14,24 18 20,25 4 20",
		"4 30 20,18 4 20,19 20 20,26 10 14,26 18 20,22 33 20 2,103 19 19 2"};
	/* Cell bytes above the threshold 32 are animated slots: drawn but never solid (sky, star,
	 * exit, lever: tiles 9-12), so every cell is painted and the exit and lever can be seen. */
	static final int SKY = 33, STAR = 34, EXIT = 35, LEVER = 36;

	/** /res/mapP_L.tlm0 (header, 4 one-frame tile animations, cells) and .tlm1 (objects). */
	static void level(int level) throws IOException {
		byte[][] t = new byte[H][W], o = new byte[H][W];
		int ladder = level < 5 ? 16 : 8;  // GameCanvas.levelWidthBase[level / 5]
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
				for (int y = r; code >= 100 && y < FLOOR; y++) t[y][c] = (byte) (code - 100);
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
