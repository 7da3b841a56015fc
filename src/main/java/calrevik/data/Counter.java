package calrevik.data;

/**
 * A generic counter.
 * 
 *
 */
public class Counter {

  // **************************************************
  // Instance attributes

  private int value;
  

  // **************************************************
  // Constructors

  public Counter() {
    // Starts at zero; the int constructor accepts any start value, including negative ones.
    value = 0;
  }


  public Counter(int value) {
    this.value = value;
  }


  // **************************************************
  // Instance methods

  /**
   * Sets the counter value to the indicated value.
   *
   * @param value the counter value.
   */
  public void setValue(int value) {
    this.value = value;
  }

  
  /**
   * Returns the counter current value.
   * 
   * @return the counter current value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Increments the counter value.
   */
  public void increment() {
    // Wraps on overflow: incrementing Integer.MAX_VALUE yields Integer.MIN_VALUE, and decrement
    // wraps the other way.
    value++;
  }

  
  /**
   * Decrements the counter value.
   */
  public void decrement() {
    value--;
  }

  
}
