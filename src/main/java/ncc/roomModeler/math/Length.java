/*
 * Scales a unit into engine units, where a metre is 1f: Length.cm.times(20) returns 0.2f.
 */
package ncc.roomModeler.math;

public class Length extends AbstractQuantity {

  static {
    unit = "m";
  }

  public static final Length m = new Length(1f);
  public static final Length cm = new Length(0.01f);
  public static final Length mm = new Length(0.001f);

  public Length() {
    this(0f);
  }

  private Length(float value) {
    this.value = value;
  }
  
  public float times(double factor){
	  return (float) (value * factor);
  }
}
