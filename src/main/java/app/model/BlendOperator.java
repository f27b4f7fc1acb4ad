package app.model;

public interface BlendOperator {

	/**
	 * Maps one packed rgb888 color value to another int.
	 */
	public int map(int rgb888);

}
