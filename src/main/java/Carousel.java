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
		for (int i = 0; i < sprites.length; i++) {
			int rndIdx = Math.abs(random.nextInt() % this.order.length);
			Sprite image = this.items[rndIdx];
			int orig = this.order[rndIdx];
			this.items[rndIdx] = this.items[i];
			this.order[rndIdx] = this.order[i];
			this.items[i] = image;
			this.order[i] = orig;
		}
	}
	public final Sprite getItem(int offset) {
		return items[offset];
	}
	public final int previousIndex(int offset) {
		// Get index
		int index = 0;
		if ((index = indexOf(offset)) == 0) {
			return order[order.length-1];
		}
		return order[index-1];
	}
	public final int nextIndex(int offset) {
		// Get index
		int index = 0;
		if ((index = indexOf(offset)) == order.length-1) {
			return order[0];
		}
		return order[index+1];
	}
	public final int indexOf(int offset) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == offset) {
				return i;
			}
		}
		return -1;
	}
	public final int getOrderAt(int index) {
		return order[index];
	}
	public final void selectItem(int offset) {
		items[indexOf(offset)].startAnimation();
	}
	public final void resetItems() {
		for (int i = 0; i < items.length; i++) {
			items[i].setFrame(0);
			items[i].stopAnimation();
		}
	}
}
