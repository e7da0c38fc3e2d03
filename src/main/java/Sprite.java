/**
 * Anything placed in the world. Positions and velocities are in hundredths of a pixel. The box of
 * a plain sprite (pickup, bullet, hitbox) is centred on its position, offsetX and offsetY being
 * its half-width and half-height.
 */
public class Sprite {
	public byte spriteType;
	public int posX;
	public int posY;
	public short velX;
	public short velY;
	public int offsetX;
	public int offsetY;

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void setBounds(int halfW, int halfH) {
		offsetX = halfW;
		offsetY = halfH;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	/** One frame of motion along the velocity, with nothing in the way. */
	public void move() {
		posX += velX;
		posY += velY;
	}

	/** The length of the velocity. */
	public int getSpeed() {
		return GameCanvas.isqrt(velX * velX + velY * velY);
	}

	/** Scales the velocity to the given length, keeping its direction; a still sprite stays still. */
	public void setSpeed(int speed) {
		final int length = getSpeed();
		if (length != 0) {
			velX = (short)(velX * speed / length);
			velY = (short)(velY * speed / length);
		}
	}
}
