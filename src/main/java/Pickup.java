/*
 * Collectible and interactive world objects whose behaviour is chosen entirely by the byte
 * spriteType set in the constructor. The constructor shifts the position and collision size per
 * type. update() runs each frame and only type 15 acts there, counting down while the player is
 * near. draw() maps world units to screen pixels by dividing by 100 and subtracting the camera.
 * onCollide() reacts only to sprite type 1, changing the shared static PlayerUnit counters, the
 * player's health and timers, or the GameCanvas state fields, and usually removing itself from
 * World.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pickup class - collectible items and interactive objects placed in the world.
 * The type value selects how the object is placed, drawn and what happens
 * when the player touches it.
 */
public final class Pickup extends Sprite implements Collider {

   // detonation countdown (type 15) or sprite variant (type 22)
   public int frame;
   /**
    * Per-object tick counter that feeds sway(); starting it at a random value keeps neighbouring
    * pickups from bobbing in step.
    */
   public int age;
   // pickup sprite images (indices 0-30)
   public static Image[] images = new Image[31];

   // -----------------------------------------------------------------------

   public Pickup(int worldX, int worldY, int pickupType) {
      // Random start phase for the hover animation.
      this.age = GameCanvas.randomInt(10);
      // Every switch in update, draw and onCollide reads this value, so it must be set before any
      // of them run.
      this.spriteType = (byte) pickupType;
      // Default placement at the given world point; the cases below overwrite it for types that
      // need an offset.
      setPosition(worldX, worldY);
      switch (pickupType) {
         case 22:
            // random sprite variant
            this.frame = GameCanvas.randomInt(7);
            // Moves the object to the tile centre; for example, with tileWidth 16 it adds 1600 / 2
            // = 800 units, which is 8 pixels. frame picks the image drawn as images[7 + frame].
            setPosition(
                  worldX + ((GameCanvas.tileWidth * 100) / 2),
                  worldY + ((GameCanvas.tileHeight * 100) / 2)
            );
            break;
         case 27:
            setPosition(
                  worldX + ((GameCanvas.tileWidth * 100) / 2),
                  worldY + ((GameCanvas.tileHeight * 100) / 2)
            );
            break;
         case 29:
            // Placed at the tile's right edge and 3000 units (30 pixels) above its bottom edge,
            // with a tall, narrow 800 by 2000 collision size.
            setPosition(
                  worldX + (GameCanvas.tileWidth * 100),
                  worldY + (GameCanvas.tileHeight * 100) - 3000
            );
            setBounds(800, 2000);
            break;
         case 15:
            // sits on the bottom of its tile
            setPosition(
                  worldX + ((GameCanvas.tileWidth * 100) / 2),
                  worldY + (GameCanvas.tileHeight * 100) - 300
            );
            // A shallow 700 by 300 box sitting 3 pixels above the tile's bottom edge.
            setBounds(700, 300);
            break;
         case 16:
            setPosition(
                  worldX + ((GameCanvas.tileWidth * 100) / 2),
                  worldY + ((GameCanvas.tileHeight * 100) / 2)
            );
            // A 1500 by 1500 box centred on the tile; while the player touches it, their velocity
            // is clamped in onCollide.
            setBounds(1500, 1500);
            break;
         case 17:
            setPosition(
                  worldX + ((GameCanvas.tileWidth * 100) / 2),
                  worldY + ((GameCanvas.tileHeight * 100) / 2)
            );
            // The box is half a tile on each axis, so it scales with the tile size instead of
            // using fixed units.
            setBounds((GameCanvas.tileWidth * 100) / 2, (GameCanvas.tileHeight * 100) / 2);
            break;
         case 30:
         case 31:
         case 32:
            // Types 30 to 32 stay at the unshifted tile position and get a 1000 by 1000 box.
            setBounds(1000, 1000);
            break;
      }
   }

   // -----------------------------------------------------------------------
   // Update / Draw
   // -----------------------------------------------------------------------

   public final void update() {
      // Advanced before anything else, so draw() sees a new sway offset every frame.
      this.age++;
      move();
      // The gaps between the player's centre and this object, computed by World.distance, are
      // compared against the trigger window below.
      int dx = World.distance(PlayerUnit.instance.centerX, this.getX());
      int dy = World.distance(PlayerUnit.instance.centerY, this.getY());
      switch (this.spriteType) {
         case 15:
            // counts up while the player is close and detonates after 30 frames
            if (dx < 5300 && dy < 5500) {
               this.frame++;
               // frame starts at 0, or at -1 after the player leaves, so it fires on the 31st or
               // 32nd consecutive frame in range.
               if (this.frame > 30) {
                  World.remove(this);
                  // A positive resourceCounts[0] absorbs the blast. The counter is decremented
                  // either way, so it can go below zero.
                  if (PlayerUnit.resourceCounts[0] <= 0) {
                     PlayerUnit.instance.takeDamage(30);
                  }
                  PlayerUnit.resourceCounts[0]--;
                  spawnSparks();
               }
            } else {
               // -1 marks the idle state; draw() shows no blink while frame is negative, and the
               // next approach restarts the count.
               this.frame = -1;
            }
            break;
      }
   }

   public final void draw() {
      switch (this.spriteType) {
         case 15:
            // Coordinates are stored in hundredths of a pixel, so both the position and the camera
            // are divided by 100 to get screen pixels.
            GameCanvas.graphics.drawImage(images[6],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100,
                  Graphics.HCENTER | Graphics.VCENTER);
            // red blink, faster as the countdown advances
            if (this.frame >= 0) {
               // The blink interval shrinks as frame rises. Frames 0 and 7 blink while frame is
               // below 10, frames 12 and 16 blink between 10 and 19, and even frames blink between
               // 20 and 28. Frame 30 never blinks.
               boolean blink = false;
               if (this.frame < 10) {
                  blink = (this.frame % 7 == 0);
               } else if (this.frame < 20) {
                  blink = (this.frame % 4 == 0);
               } else if (this.frame < 30) {
                  blink = (this.frame % 2 == 0);
               }
               if (blink) {
                  GameCanvas.graphics.setColor(255, 0, 0);
                  // A 3x3 red square offset 2 pixels left of and 5 pixels above the sprite centre.
                  GameCanvas.graphics.fillRect(
                        getX() / 100 - GameCanvas.cameraX / 100 - 2,
                        getY() / 100 - GameCanvas.cameraY / 100 - 5,
                        3, 3);
               }
            }
            break;
         case 16:
            // Anchored at its bottom-left corner, with the sprite's offsets shifting the image off
            // its stored position, unlike the centred pickups below it.
            GameCanvas.graphics.drawImage(images[14],
                  getX() / 100 - GameCanvas.cameraX / 100 - getOffsetX() / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + getOffsetY() / 100,
                  Graphics.LEFT | Graphics.BOTTOM);
            break;
         case 18:
            GameCanvas.graphics.drawImage(images[0],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 19:
            GameCanvas.graphics.drawImage(images[1],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 20:
            GameCanvas.graphics.drawImage(images[15],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 21:
            GameCanvas.graphics.drawImage(images[3],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 22:
            // Uses the variant chosen at construction, so each type 22 pickup keeps the same image
            // for its lifetime.
            GameCanvas.graphics.drawImage(images[7 + this.frame],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 23:
            GameCanvas.graphics.drawImage(images[16],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 24:
            GameCanvas.graphics.drawImage(images[2],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 25:
            GameCanvas.graphics.drawImage(images[17],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 26:
            GameCanvas.graphics.drawImage(images[4],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 27:
            GameCanvas.graphics.drawImage(images[5],
                  getX() / 100 - GameCanvas.cameraX / 100 + sway(this.age),
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 30:
            GameCanvas.graphics.drawImage(images[28],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 31:
            GameCanvas.graphics.drawImage(images[29],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 32:
            GameCanvas.graphics.drawImage(images[30],
                  getX() / 100 - GameCanvas.cameraX / 100,
                  getY() / 100 - GameCanvas.cameraY / 100 + sway(this.age),
                  Graphics.HCENTER | Graphics.VCENTER);
            break;
      }
   }

   // -----------------------------------------------------------------------
   // Collision dispatch
   // -----------------------------------------------------------------------

   public final void onCollide(Collider collider, Sprite sprite) {
      // Sprite type 1 is the only one that triggers any effect; all other colliders are ignored.
      if (sprite.spriteType != 1) { // only player picks up
         return;
      }
      switch (this.spriteType) {
         case 15:
            // detonate on contact; a stock in resourceCounts[0] absorbs the damage
            World.remove(this);
            // Contact does 45 damage, more than the 30 dealt when the proximity countdown runs out
            // in update().
            if (PlayerUnit.resourceCounts[0] <= 0) {
               PlayerUnit.instance.takeDamage(45);
            }
            PlayerUnit.resourceCounts[0]--;
            spawnSparks();
            break;
         case 16:
            // clamp the player's velocity while touching
            if (sprite.spriteType == 1) {
               // Clamped on every contact. velY is kept within [-400, 100] and velX
               // within [-80, 80].
               if (sprite.velY < -400) {
                  sprite.velY = -400;
               }
               if (sprite.velY > 100) {
                  sprite.velY = 100;
               }
               if (sprite.velX > 80) {
                  sprite.velX = 80;
               }
               if (sprite.velX < -80) {
                  sprite.velX = -80;
               }
            }
            break;
         case 17:
            // no effect
            break;
         // Health is capped after adding; for example, 80 + 40 = 120 is cut back to 100.
         case 18: // HP restore small: +40 (cap 100)
            PlayerUnit.instance.health += 40;
            if (PlayerUnit.instance.health > 100) PlayerUnit.instance.health = 100;
            World.remove(this);
            // The effect lands within 500 units (5 pixels) either side of x and 500 units below
            // the sprite's top.
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 19: // HP restore large: +60 (cap 100)
            PlayerUnit.instance.health += 60;
            if (PlayerUnit.instance.health > 100) PlayerUnit.instance.health = 100;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 20: // set resourceCounts[0] to 2 if empty
            // Only refills when the count is empty, so a count above zero is left unchanged.
            if (PlayerUnit.resourceCounts[0] <= 0) {
               PlayerUnit.resourceCounts[0] = 2;
            }
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 21: // invincibility: 200 ticks
            // The timer is overwritten, not extended, so collecting a second pickup resets it to
            // 200.
            PlayerUnit.instance.invulnerableTimer = 200;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 22: // +1 grenade
            // The counter has no upper limit.
            PlayerUnit.resourceCounts[2]++;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 23: // +1 ammo[2]
            PlayerUnit.ammo[2]++;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 24: // +2 ammo[1]
            PlayerUnit.ammo[1] += 2;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 25: // +2 ammo[0]
            PlayerUnit.ammo[0] += 2;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 26: // boost: 300 ticks
            // Like the invincibility timer, this timer is reset to 300 rather than added to.
            PlayerUnit.instance.boostTimer = 300;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 27: // +1 resourceCounts[1]
            PlayerUnit.resourceCounts[1]++;
            World.remove(this);
            GameCanvas.addEffect(5,
                  getX() + (500 - GameCanvas.randomInt(1000)),
                  getY() - getOffsetY() + 500, 0);
            break;
         case 28:
            break;
         case 29: // switch the game state
            // The object is not removed, so these fields are written again on every frame of
            // contact.
            GameCanvas.nextState = 15;
            GameCanvas.loadMode = 2;
            break;
         case 30:
         case 31:
         case 32:
            // All three types are consumed, but only type 32 also switches the game state.
            World.remove(this);
            if (this.spriteType == 32) {
               GameCanvas.nextState = 15;
               GameCanvas.loadMode = 2;
            }
            break;
      }
   }

   // -----------------------------------------------------------------------
   // Helpers
   // -----------------------------------------------------------------------

   private void spawnSparks() {
      // Five type-0 effects are scattered up to 3000 units (30 pixels) to either side and up to
      // 2000 units above the origin. Their last argument cycles 1, 2, 3, 1, 2. One type-1 effect
      // sits exactly at the origin.
      GameCanvas.addEffect(0,
            getX() + (3000 - GameCanvas.randomInt(6000)),
            getY() - GameCanvas.randomInt(2000), 1);
      GameCanvas.addEffect(0,
            getX() + (3000 - GameCanvas.randomInt(6000)),
            getY() - GameCanvas.randomInt(2000), 2);
      GameCanvas.addEffect(0,
            getX() + (3000 - GameCanvas.randomInt(6000)),
            getY() - GameCanvas.randomInt(2000), 3);
      GameCanvas.addEffect(1, getX(), getY(), 0);
      GameCanvas.addEffect(0,
            getX() + (3000 - GameCanvas.randomInt(6000)),
            getY() - GameCanvas.randomInt(2000), 1);
      GameCanvas.addEffect(0,
            getX() + (3000 - GameCanvas.randomInt(6000)),
            getY() - GameCanvas.randomInt(2000), 2);
   }

   /** Hover animation: offset in pixels that oscillates with age */
   private static int sway(int age) {
      // The period is 16 ticks. Rising half: age 0 to 7 gives -5 to 2. Falling half: age 8 to 15
      // gives 3 down to -4. For example, age 3 gives -2, and age 11 gives (8 - 3) - 5 = 0.
      if ((age / 8) % 2 == 0) {
         return (age % 8) - 5;
      }
      return (8 - (age % 8)) - 5;
   }
}
