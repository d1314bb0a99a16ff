package ncc.roomModeler.math;

/**
 * A physical quantity: a value in the unit that the subclass names.
 */
public abstract class AbstractQuantity {

	/** The unit of the subclass's values, set in its static block. */
	protected static String unit;

	/**
	 * The amount, expressed in the unit that the subclass names.
	 */
	protected float value;
}
