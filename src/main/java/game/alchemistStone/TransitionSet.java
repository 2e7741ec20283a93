package game.alchemistStone;

/** The level types in the order that levelData[0][0] numbers them; levels use the first and the third. */
public final class TransitionSet {

	int primary;
	int secondary;

	TransitionSet(int primary, int fusion, int secondary) {
		this.primary = primary;
		this.secondary = secondary;
	}
}
