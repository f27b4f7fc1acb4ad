package app.model;

public interface BlendOperator {

	/**
	 * Applies the given blend mode and returns the mode that was set before it.
	 */
	public int apply(int mode);

}
