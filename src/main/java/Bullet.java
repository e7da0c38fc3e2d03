import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot. It flies along its velocity (the lob 39 falls), steers to its target when it has one
 * (through tiles), hurts the other side on contact and ends there, on a solid tile or wall, or
 * off the map.
 * The player's shots (owner type 1, or any shot the sword sent back: homing 1) hurt enemies;
 * the others hurt the player. Kinds: 35 enemy shot, 39 enemy lob, 36-38 disks, 40 wave, 41 homing.
 */
public final class Bullet extends Sprite {
    // what World reads for the hitboxes' contacts
    public static Bullet[] bullets = new Bullet[16];
    public static int count;
    private static int cursor = -1;

    // the actor it steers to, if any
    public Actor target;
    // 1 once the sword has sent it back: it is the player's now
    public int homing;
    private byte ownerType;
    private int speed;
    private int age;

    /**
     * A new shot at (x, y) moving along (dirX, dirY) at `speed` units a frame, with a box of
     * halfW x halfH each way. kind is its spriteType; ownerType the shooter's.
     */
    public static Bullet spawn(int x, int y, int dirX, int dirY, int speed, short halfW, short halfH, boolean flag, byte ownerType, byte kind) {
        Bullet bullet = new Bullet();
        bullet.spriteType = kind;
        bullet.ownerType = ownerType;
        bullet.setPosition(x, y);
        bullet.setBounds(halfW, halfH);
        bullet.speed = speed;
        bullet.aim(dirX, dirY, speed);
        add(bullet);
        return bullet;
    }

    /**
     * Ends every shot (a new level).
     */
    public static void clearAll() {
        for (int i = 0; i < count; ++i) {
            bullets[i] = null;
        }
        count = 0;
        cursor = -1;
    }

    static void add(Bullet bullet) {
        if (count == bullets.length) {
            Bullet[] bigger = new Bullet[count * 2];
            System.arraycopy(bullets, 0, bigger, 0, count);
            bullets = bigger;
        }
        bullets[count++] = bullet;
    }

    static void drop(Bullet bullet) {
        for (int i = 0; i < count; ++i) {
            if (bullets[i] == bullet) {
                System.arraycopy(bullets, i + 1, bullets, i, count - i - 1);
                bullets[--count] = null;
                if (i <= cursor) {
                    --cursor;
                }
                return;
            }
        }
    }

    static void updateAll() {
        for (cursor = 0; cursor < count; ++cursor) {
            bullets[cursor].update();
        }
        cursor = -1;
    }

    static void drawAll() {
        for (int i = 0; i < count; ++i) {
            bullets[i].draw();
        }
    }

    private void update() {
        ++age;
        if (spriteType == 39) {
            velY += 40;
        }
        if (target != null) {
            if (!World.contains(target)) {
                target = null;
            } else {
                // a quarter of the way to full speed toward the target each frame
                short oldX = velX;
                short oldY = velY;
                aim(target.posX - posX, target.posY - posY, speed);
                velX = (short) (oldX + (velX - oldX) / 4);
                velY = (short) (oldY + (velY - oldY) / 4);
            }
        }
        posX += velX;
        posY += velY;
        // a shot with a target flies through tiles to it
        if (age > 200 || (target == null && !World.isFree(null, posX, posY, posX + 1, posY + 1)) || posY < 0) {
            World.remove(this);
            return;
        }
        if (ownerType == 1 || homing == 1) {
            for (int i = 0; i < World.actorCount; ++i) {
                Actor actor = World.actors[i];
                if (actor instanceof Enemy && !actor.checkFlag(16384) && hits(actor)) {
                    World.remove(this);
                    ((Enemy) actor).takeDamage(damage());
                    return;
                }
            }
        } else if (PlayerUnit.instance != null && hits(PlayerUnit.instance)) {
            World.remove(this);
            PlayerUnit.instance.takeDamage(damage());
        }
    }

    /**
     * True when the shot's box meets the actor's box.
     */
    private boolean hits(Actor actor) {
        return World.overlaps(actor, actor.getOffsetX(), actor.heightOffset, posX - offsetX, posY - offsetY, posX + offsetX, posY + offsetY);
    }

    private void draw() {
        int x = posX / 100 - GameCanvas.cameraX / 100;
        int y = posY / 100 - GameCanvas.cameraY / 100;
        Graphics g = GameCanvas.graphics;
        Image image = null;
        switch (spriteType) {
            case 36:
                image = Pickup.images[17];
                break;
            case 37:
                image = Pickup.images[2];
                break;
            case 38:
                image = Pickup.images[16];
                break;
            case 40:
                image = Pickup.images[23];
                break;
            case 41:
                image = Pickup.images[22];
                break;
        }
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        int r = offsetX / 100 < 2 ? 2 : offsetX / 100;
        if (homing == 1) {
            g.setColor(255, 255, 0);
        } else {
            g.setColor(255, 64, 0);
        }
        g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }

    /**
     * What a hit takes off: the enemy's shot and lob, the disks, the wave, the homing shot.
     */
    private int damage() {
        switch (spriteType) {
            case 36:
                return 40;
            case 37:
                return 60;
            case 38:
                return 80;
            case 39:
                return 15;
            case 40:
                return 100;
            case 41:
                return 50;
            default:
                return homing == 1 ? 40 : 10;
        }
    }

    /**
     * Sets the velocity along (dirX, dirY) with length speed.
     */
    private void aim(int dirX, int dirY, int speed) {
        while (dirX > 20000 || dirX < -20000 || dirY > 20000 || dirY < -20000) {
            dirX /= 2;
            dirY /= 2;
        }
        int length = GameCanvas.isqrt(dirX * dirX + dirY * dirY);
        if (length == 0) {
            velX = (short) speed;
            velY = 0;
            return;
        }
        velX = (short) (dirX * speed / length);
        velY = (short) (dirY * speed / length);
    }
}
