/**
 * Something that reacts when it touches another sprite. World calls onCollide on both of two
 * sprites that touch: each gets the other as collider and as sprite.
 */
public interface Collider {
	public void onCollide(Collider collider, Sprite sprite);
}
