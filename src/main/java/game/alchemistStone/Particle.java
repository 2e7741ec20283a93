package game.alchemistStone;

/** A spark of a MoneyPopup: one that rises where it is (dx 0), or one that flies off a bottle. */
public final class Particle {

	int x;
	int y;
	int dx;
	int dy;
	int frame;
	int step;

	Particle(MoneyPopup popup, int x, int y) {
		this.x = x;
		this.y = y;
	}

	Particle(MoneyPopup popup, int x, int y, int frame) {
		this(popup, x, y);
		this.frame = frame;
		do {
			dx = ImageLoader.randomInt(-3, 3);
		} while (dx == 0);
		dy = -ImageLoader.randomInt(1, 4);
	}
}
