/*
 * Keeps a shuffled ring of stopped sprite copies and maps between each sprite's original index and
 * its position in the ring. The constructor fills items and order in parallel, so order[i] names
 * the original sprite at position i. The neighbour and select methods find a sprite's position
 * from its original index with indexOf.
 */
import java.util.Random;

public final class Carousel {
	
	private static Random random = new Random();
	
	private Sprite items [];
	private int order [];
	
	public Carousel(Sprite [] sprites) {
		this.items = new Sprite [sprites.length];
		this.order = new int [sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			this.order[i] = i;
			items[i] = sprites[i].copy();
		    items[i].stopAnimation();
		}
		// Swaps each position with a random one, moving items and order together so the two arrays
		// stay paired.
		for (int i = 0; i < sprites.length; i++) {
			int rndIdx = Math.abs(random.nextInt() % this.order.length);
			Sprite item = this.items[rndIdx];
			int spriteIndex = this.order[rndIdx];
			this.items[rndIdx] = this.items[i];
			this.order[rndIdx] = this.order[i];
			this.items[i] = item;
			this.order[i] = spriteIndex;
		}
	}
	public final Sprite getItem(int position) {
		return items[position];
	}
	public final int previousIndex(int spriteIndex) {
		// Get index
		int index = indexOf(spriteIndex);
		// The ring wraps around: with order {2,0,1}, previousIndex(2) finds position 0 and returns
		// order[2], which is 1.
		if (index == 0) {
			return order[order.length-1];
		}
		return order[index-1];
	}
	public final int nextIndex(int spriteIndex) {
		// Get index
		int index = indexOf(spriteIndex);
		if (index == order.length-1) {
			return order[0];
		}
		return order[index+1];
	}
	public final int indexOf(int spriteIndex) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == spriteIndex) {
				return i;
			}
		}
		return -1;
	}
	public final int getOrderAt(int index) {
		return order[index];
	}
	public final void selectItem(int spriteIndex) {
		items[indexOf(spriteIndex)].startAnimation();
	}
	public final void resetItems() {
		for (int i = 0; i < items.length; i++) {
			items[i].setFrame(0);
			items[i].stopAnimation();
		}
	}
}
