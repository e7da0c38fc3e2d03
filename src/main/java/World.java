/**
 * The game world (static): the level's tiles, its actors, pickups and hitboxes, and the
 * per-frame update and drawing. Positions are in hundredths of a pixel (a 16 px tile is 1600).
 * An actor's box is centred on its position: posX +- half-width across, posY +- heightOffset
 * down; a pickup's, a bullet's and a hitbox's box too, offsetX/offsetY each way.
 */
public final class World {
    public static int viewWidth = 24000;
    public static int viewHeight = 32000;
    // [row][col], set by GameCanvas.loadMap; positive ids are solid, except the ladder tile
    public static byte[][] tiles;
    public static int tileSize = 1600;
    public static int tileWidth;
    public static int tileHeight;

    public static Actor[] actors = new Actor[32];
    public static int actorCount;
    public static int enemyCount;

    // pickups and other plain sprites
    private static Sprite[] sprites = new Sprite[32];
    private static int spriteCount;
    // live hitboxes (type 34) and the spare ones kept for reuse
    private static Actor[] hitboxes = new Actor[8];
    private static int hitboxCount;
    private static Actor[] pool = new Actor[8];
    private static int poolCount;

    // index of the actor / pickup being updated; remove() keeps it on the next one
    private static int actorCursor = -1;
    private static int spriteCursor = -1;

    // centre of the active area (the player), set by centerOn
    private static int centerX;
    private static int centerY;

    /**
     * The tile size in world units, and an empty world for the next level's objects.
     */
    public static void setSize(int w, int h) {
        tileSize = w;
        clear();
    }

    /**
     * Actors (Actor's constructor adds itself) go to actors, anything else (pickups) to the
     * sprites. Adding what is already there does nothing.
     */
    public static void add(Sprite sprite) {
        if (sprite instanceof Actor) {
            if (indexOf(actors, actorCount, sprite) < 0) {
                if (actorCount == actors.length) {
                    actors = (Actor[]) grow(actors, new Actor[actorCount * 2]);
                }
                actors[actorCount++] = (Actor) sprite;
                if (sprite instanceof Enemy) {
                    ++enemyCount;
                }
            }
        } else if (indexOf(sprites, spriteCount, sprite) < 0) {
            if (spriteCount == sprites.length) {
                sprites = (Sprite[]) grow(sprites, new Sprite[spriteCount * 2]);
            }
            sprites[spriteCount++] = sprite;
        }
    }

    /**
     * Keeps a new actor only where its box is free of solid tiles and walls inside the map; the
     * caller removes it on false.
     */
    public static boolean tryAdd(Actor actor) {
        add(actor);
        int half = actor.getOffsetX();
        int h = actor.heightOffset;
        return insideMap(actor.posX - half, actor.posY - h) && insideMap(actor.posX + half - 1, actor.posY + h - 1)
                && isFree(actor, actor.posX - half, actor.posY - h, actor.posX + half, actor.posY + h);
    }

    /**
     * Takes a sprite out of the world; harmless on what is not there. A hitbox goes back to the
     * pool with no owner, and keeps its parts until it is handed out again.
     */
    public static void remove(Sprite sprite) {
        int i;
        if (sprite == null) {
            return;
        }
        if (sprite instanceof Bullet) {
            Bullet.drop((Bullet) sprite);
        } else if ((i = indexOf(actors, actorCount, sprite)) >= 0) {
            cut(actors, actorCount--, i);
            if (i <= actorCursor) {
                --actorCursor;
            }
            if (sprite instanceof Enemy) {
                --enemyCount;
            }
        } else if ((i = indexOf(hitboxes, hitboxCount, sprite)) >= 0) {
            cut(hitboxes, hitboxCount--, i);
            ((Actor) sprite).owner = null;
            if (poolCount == pool.length) {
                pool = (Actor[]) grow(pool, new Actor[poolCount * 2]);
            }
            pool[poolCount++] = (Actor) sprite;
        } else if ((i = indexOf(sprites, spriteCount, sprite)) >= 0) {
            cut(sprites, spriteCount--, i);
            if (i <= spriteCursor) {
                --spriteCursor;
            }
        }
    }

    /**
     * Empties the world: actors, pickups, hitboxes (back to the pool) and bullets.
     */
    public static void clear() {
        for (int i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }
        for (int i = 0; i < spriteCount; ++i) {
            sprites[i] = null;
        }
        while (hitboxCount > 0) {
            remove(hitboxes[hitboxCount - 1]);
        }
        actorCount = 0;
        spriteCount = 0;
        enemyCount = 0;
        actorCursor = -1;
        spriteCursor = -1;
        Bullet.clearAll();
    }

    /**
     * The centre of the active area: actors farther than a view width or height from it wait.
     */
    public static void centerOn(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * One play frame: the touches between the sprites and the hitboxes' contacts (before the
     * player's keys are taken: fire works the lever), then the player, every other actor near
     * the view, the pickups and the bullets.
     */
    public static void update() {
        PlayerUnit player = PlayerUnit.instance;
        if (player == null || indexOf(actors, actorCount, player) < 0) {
            return;
        }
        touch();
        if (PlayerUnit.instance != player || indexOf(actors, actorCount, player) < 0) {
            return;
        }
        player.update();
        for (actorCursor = 0; actorCursor < actorCount; ++actorCursor) {
            Actor actor = actors[actorCursor];
            if (actor != player && distance(actor.posX, centerX) < viewWidth && distance(actor.posY, centerY) < viewHeight) {
                actor.update();
            }
        }
        actorCursor = -1;
        for (spriteCursor = 0; spriteCursor < spriteCount; ++spriteCursor) {
            if (sprites[spriteCursor] instanceof Pickup) {
                ((Pickup) sprites[spriteCursor]).update();
            }
        }
        spriteCursor = -1;
        Bullet.updateAll();
    }

    /**
     * Draws what lies on screen: pickups, enemies, bullets, then the player on top.
     */
    public static void render() {
        int left = GameCanvas.cameraX - 8000;
        int top = GameCanvas.cameraY - 8000;
        for (int i = 0; i < spriteCount; ++i) {
            Sprite sprite = sprites[i];
            if (sprite instanceof Pickup && onScreen(sprite.posX, sprite.posY, left, top)) {
                ((Pickup) sprite).draw();
            }
        }
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actors[i];
            if (actor != PlayerUnit.instance && onScreen(actor.posX, actor.posY, left, top)) {
                actor.draw();
            }
        }
        Bullet.drawAll();
        if (PlayerUnit.instance != null && indexOf(actors, actorCount, PlayerUnit.instance) >= 0) {
            PlayerUnit.instance.draw();
        }
    }

    /**
     * A hitbox (type 34) for owner: a spare one when there is one, its parts cleared.
     */
    public static Actor spawnActor(Actor owner, int type) {
        Actor box;
        if (poolCount > 0) {
            box = pool[--poolCount];
            pool[poolCount] = null;
        } else {
            box = new Actor();
            // Actor's constructor registers it as an actor; a hitbox lives apart
            remove(box);
            box.parts = new Sprite[16];
        }
        box.spriteType = (byte) type;
        box.owner = owner;
        box.partCount = 0;
        box.setPosition(owner.posX, owner.posY);
        box.setBounds(0, 0);
        if (hitboxCount == hitboxes.length) {
            hitboxes = (Actor[]) grow(hitboxes, new Actor[hitboxCount * 2]);
        }
        hitboxes[hitboxCount++] = box;
        return box;
    }

    /**
     * Puts the actor at (x, y) (mode 1: only where it can stand free; otherwise it stays).
     */
    public static void moveTo(Actor actor, int mode, int x, int y) {
        int oldX = actor.posX;
        int oldY = actor.posY;
        actor.setPosition(x, y);
        if (mode == 1 && !moveOut(actor)) {
            actor.setPosition(oldX, oldY);
        }
    }

    /**
     * Pushes an actor out of solid tiles and walls to the nearest free spot: up to a tile and a
     * half up, half a tile down or to either side. False (and unmoved) when there is none.
     */
    public static boolean moveOut(Actor actor) {
        int half = actor.getOffsetX();
        int x = actor.posX;
        int y = actor.posY;
        int h = actor.heightOffset;
        for (int d = 0; d <= tileSize * 3 / 2; d += 100) {
            int dx = 0;
            int dy = -d;
            for (int k = 0; k < 4; ++k) {
                if (k == 1) {
                    dy = d;
                } else if (k == 2) {
                    dx = -d;
                    dy = 0;
                } else if (k == 3) {
                    dx = d;
                }
                if (k > 0 && d > tileSize / 2) {
                    break;
                }
                if (isFree(actor, x + dx - half, y + dy - h, x + dx + half, y + dy + h)) {
                    actor.posX = x + dx;
                    actor.posY = y + dy;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The actor of that type nearest to (x, y), or null.
     */
    public static Actor findActor(int x, int y, int type) {
        Actor found = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = actors[i];
            int d;
            if (actor.spriteType == type && (d = distance(actor.posX, x) + distance(actor.posY, y)) < best) {
                best = d;
                found = actor;
            }
        }
        return found;
    }

    /**
     * True when the point lies in a solid tile, or off the map left, right or below.
     */
    public static boolean isSolid(int x, int y) {
        if (tiles == null) {
            return false;
        }
        if (x < 0 || y >= tiles.length * tileSize || x >= tiles[0].length * tileSize) {
            return true;
        }
        if (y < 0) {
            return false;
        }
        int id = tiles[y / tileSize][x / tileSize];
        return id > 0 && id != GameCanvas.ladderTiles[GameCanvas.level / 5];
    }

    /**
     * True when the box [left, right) x [top, bottom) touches no solid tile and no wall actor
     * (inert 16384 with 512, the closed door) other than self.
     */
    public static boolean isFree(Actor self, int left, int top, int right, int bottom) {
        for (int y = top; ; y += tileSize) {
            if (y > bottom - 1) {
                y = bottom - 1;
            }
            for (int x = left; ; x += tileSize) {
                if (x > right - 1) {
                    x = right - 1;
                }
                if (isSolid(x, y)) {
                    return false;
                }
                if (x == right - 1) {
                    break;
                }
            }
            if (y == bottom - 1) {
                break;
            }
        }
        for (int i = 0; i < actorCount; ++i) {
            Actor wall = actors[i];
            if (wall != self && wall.checkFlag(16384) && wall.checkFlag(512)) {
                if (overlaps(wall, wall.getOffsetX(), wall.heightOffset, left, top, right, bottom)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The tile id at a world point; 0 off the map.
     */
    public static int probe(int x, int y) {
        if (tiles == null || x < 0 || y < 0 || y >= tiles.length * tileSize || x >= tiles[0].length * tileSize) {
            return 0;
        }
        return tiles[y / tileSize][x / tileSize];
    }

    public static int distance(int a, int b) {
        return a > b ? a - b : b - a;
    }

    public static int randomRange(int v) {
        return v < 0 ? -v : v;
    }

    public static int columnAt(int x) {
        return x / tileSize;
    }

    public static int rowAt(int y) {
        return y / tileSize;
    }

    public static int columnX(int column) {
        return column * tileSize;
    }

    public static int rowY(int row) {
        return row * tileSize;
    }

    /**
     * How far y lies from the middle of its row.
     */
    public static int heightAt(int y) {
        return distance(y % tileSize, tileSize / 2);
    }

    /**
     * How far x lies from the middle of its column.
     */
    public static int wallDistance(int x) {
        return distance(x % tileSize, tileSize / 2);
    }

    /**
     * True while the actor is in the world.
     */
    public static boolean contains(Actor actor) {
        return indexOf(actors, actorCount, actor) >= 0;
    }

    /**
     * True when the box [left, right) x [top, bottom) overlaps the sprite's box of half-width w
     * and half-height h.
     */
    static boolean overlaps(Sprite sprite, int w, int h, int left, int top, int right, int bottom) {
        return left < sprite.posX + w && sprite.posX - w < right && top < sprite.posY + h && sprite.posY - h < bottom;
    }

    /**
     * Touches: actor with actor (both with flag 16) and actor with pickup call onCollide on both;
     * each hitbox collects the actors, hitboxes and bullets over it into its parts.
     */
    private static void touch() {
        for (actorCursor = 0; actorCursor < actorCount; ++actorCursor) {
            Actor actor = actors[actorCursor];
            if (!actor.checkFlag(16)) {
                continue;
            }
            int half = actor.getOffsetX();
            int left = actor.posX - half;
            int right = actor.posX + half;
            int top = actor.posY - actor.heightOffset;
            int bottom = actor.posY + actor.heightOffset;
            for (int j = actorCursor + 1; j < actorCount; ++j) {
                Actor other = actors[j];
                if (other.checkFlag(16) && overlaps(other, other.getOffsetX(), other.heightOffset, left, top, right, bottom)) {
                    actor.onCollide(other, other);
                    if (j < actorCount && other == actors[j]) {
                        other.onCollide(actor, actor);
                    }
                }
                if (actorCursor < 0 || actors[actorCursor] != actor) {
                    break;
                }
            }
            if (actorCursor >= 0 && actors[actorCursor] == actor) {
                touchPickups(actor);
            }
        }
        actorCursor = -1;
        for (int i = 0; i < hitboxCount; ++i) {
            Actor box = hitboxes[i];
            if (box.owner == null || indexOf(actors, actorCount, box.owner) < 0) {
                // its owner is gone
                remove(box);
                --i;
                continue;
            }
            box.partCount = 0;
            int left = box.posX - box.offsetX;
            int right = box.posX + box.offsetX;
            int top = box.posY - box.offsetY;
            int bottom = box.posY + box.offsetY;
            for (int j = 0; j < actorCount; ++j) {
                Actor actor = actors[j];
                if (actor != box.owner && overlaps(actor, actor.getOffsetX(), actor.heightOffset, left, top, right, bottom)) {
                    addPart(box, actor);
                    if (actor.checkFlag(16)) {
                        actor.onCollide(box, box);
                    }
                }
            }
            for (int j = 0; j < hitboxCount; ++j) {
                Actor other = hitboxes[j];
                if (other != box && other.owner != box.owner && overlaps(other, other.offsetX, other.offsetY, left, top, right, bottom)) {
                    addPart(box, other);
                }
            }
            for (int j = 0; j < Bullet.count; ++j) {
                Bullet bullet = Bullet.bullets[j];
                if (overlaps(bullet, bullet.offsetX, bullet.offsetY, left, top, right, bottom)) {
                    addPart(box, bullet);
                }
            }
        }
    }

    /**
     * Calls onCollide both ways between the actor and each pickup its box touches. Before the
     * state code (touch) fire held at the lever reaches the player; Actor.update calls it again
     * for the player after hers, so that the slow zone clamps the speed she has just set.
     */
    static void touchPickups(Actor actor) {
        int half = actor.getOffsetX();
        int left = actor.posX - half;
        int right = actor.posX + half;
        int top = actor.posY - actor.heightOffset;
        int bottom = actor.posY + actor.heightOffset;
        for (spriteCursor = 0; spriteCursor < spriteCount; ++spriteCursor) {
            Sprite sprite = sprites[spriteCursor];
            if (sprite instanceof Collider && overlaps(sprite, sprite.offsetX, sprite.offsetY, left, top, right, bottom)) {
                ((Collider) sprite).onCollide(actor, actor);
                actor.onCollide((Collider) sprite, sprite);
            }
        }
        spriteCursor = -1;
    }

    private static void addPart(Actor box, Sprite sprite) {
        if (box.partCount == box.parts.length) {
            box.parts = (Sprite[]) grow(box.parts, new Sprite[box.partCount * 2]);
        }
        box.parts[box.partCount++] = sprite;
    }

    private static boolean onScreen(int x, int y, int left, int top) {
        return x > left && x < left + viewWidth + 16000 && y > top && y < top + viewHeight + 16000;
    }

    private static boolean insideMap(int x, int y) {
        return tiles == null || (x >= 0 && y >= 0 && y < tiles.length * tileSize && x < tiles[0].length * tileSize);
    }

    private static int indexOf(Object[] list, int count, Object item) {
        for (int i = 0; i < count; ++i) {
            if (list[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes entry i of a list holding count entries, keeping the order.
     */
    private static void cut(Object[] list, int count, int i) {
        System.arraycopy(list, i + 1, list, i, count - i - 1);
        list[count - 1] = null;
    }

    private static Object[] grow(Object[] list, Object[] bigger) {
        System.arraycopy(list, 0, bigger, 0, list.length);
        return bigger;
    }
}
