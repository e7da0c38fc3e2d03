import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frame sequences read from a pack: frameTable[seq] = {image, ticks, image, ticks, ...},
 * plus each image's x and y draw offsets (px, x for facing right).
 */
public final class Animation {
	public int[][] frameTable;
	/** How frames step in sequences played with setAnimation(seq, -1): 1 forward, -1 back, 0 held. */
	public int direction = 1;
	public Animation hitFrames;
	private Image[] images;
	private byte[] offsetsX;
	private byte[] offsetsY;
	private int imageCount;

	/**
	 * table: seqCount, then per sequence a pair count and that many (image, ticks) byte pairs.
	 * offsetsX, offsetsY: one signed byte per image. The last argument changes nothing: every
	 * image faces right and is mirrored for facing -1.
	 */
	public Animation(byte[] table, byte[] offsetsX, byte[] offsetsY, int frameCount, boolean flag) {
		int at = 0;
		frameTable = new int[table[at++] & 0xff][];
		for (int seq = 0; seq < frameTable.length; ++seq) {
			final int[] frames = new int[(table[at++] & 0xff) * 2];
			for (int i = 0; i < frames.length; ++i) {
				frames[i] = table[at++] & 0xff;
			}
			frameTable[seq] = frames;
		}
		this.offsetsX = offsetsX;
		this.offsetsY = offsetsY;
		images = new Image[frameCount];
	}

	public void addFrame(byte[] png) {
		images[imageCount++] = Image.createImage(png, 0, png.length);
	}

	/**
	 * Draws frame `frame` of sequence `seq` at (x, y) px with the Graphics anchor, mirrored when
	 * facing is -1 (its x offset then negated).
	 */
	public void drawFrame(int x, int y, int seq, int facing, int frame, int anchor) {
		final int image = frameTable[seq][frame * 2];
		final Image picture = images[image];
		if (picture == null) {
			return;
		}
		int dx = offsetsX[image];
		int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		if (facing == -1) {
			dx = -dx;
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		}
		final Graphics g = GameCanvas.graphics;
		g.drawRegion(picture, 0, 0, picture.getWidth(), picture.getHeight(), transform, x + dx, y + offsetsY[image], anchor);
	}
}
