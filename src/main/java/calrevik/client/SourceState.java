/*
 * Tracks one named source's progress through integer state codes, with an amount, a value and a
 * timeout code, and reads and writes all fields in a fixed binary layout. Every transition method
 * checks the current state and silently returns when the move is not allowed. An instance built
 * from a name starts at state 0, so reset must run before addProgress has any effect. A cycle runs
 * reset, then any number of addProgress calls, then finish, stop or setTimeout, after which reset
 * is permitted again.
 */
package calrevik.client;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import calrevik.util.ResourceBundle;

public class SourceState implements Cloneable {

  private String name;
  private int count = 0;
  private int amount = 0;
  private int value = 0;
  private int state = 0;
  /**
   * Starts at code 60, the same code setTimeout falls back to for unknown values.
   */
  private int timeout = 60;

  SourceState(String name) {
    this.name = name;
  }

  SourceState(DataInput input) throws IOException {
    read(input);
  }

  protected String getName() {
    return name;
  }

  protected int getState() {
    return state;
  }

  protected int getTimeout() {
    return timeout;
  }

  /**
   * Resets the state to 3 and clears the counters.
   * Can only do this from state 0, 5 or 6.
   */
  protected void reset() {
    if (state != 0 && state != 5 && state != 6)
      return;
    this.state = 3;
    this.count = 0;
    this.amount = 0;
    this.value = 0;
  }

  /**
   * Increments the amount and moves to state 4.
   * Can only do this from state 3 or 4.
   */
  protected void addProgress(int amountDelta) {
    if (state != 3 && state != 4)
      return;
    state = 4;
    amount = amount + amountDelta;
  }

  /**
   * Moves to state 5.
   * Can only do this from state 3 or 4.
   */
  protected void finish() {
    if (state != 3 && state != 4)
      return;
    state = 5;
  }

  /**
   * From state 4 this finishes to state 5; from state 3 it moves to 6 with timeout 60; any other
   * state is left alone.
   */
  protected void stop() {
    setTimeout(60);
  }

  /**
   * Accepts the codes 60 to 67; any other code falls back to 60.
   */
  protected void setTimeout(int timeout) {
    if (timeout != 61 &&
           timeout != 62 &&
           timeout != 63 &&
           timeout != 64 &&
           timeout != 65 &&
           timeout != 66 &&
           timeout != 67 &&
                  timeout != 60)
      timeout = 60;
    // Only a move from state 3 stores the timeout code, moving to 6; from state 4 the code is
    // ignored and finish moves to 5; other states are unchanged.
    if (state == 4)
      finish();
    else if (state == 3) {
      state = 6;
      this.timeout = timeout;
    }
  }

  /**
   * Gets the current amount.
   */
  protected int getAmount() {
    return getAmountField();
 }

 protected void setMarker(int sentVal) {

 }
 
  /**
   * Gets the value field, no matter what state is in.
   */
  protected int getValue() {
    return value;
  }

  protected void setValue(int value) {
    this.value = value;
  }

  protected int getAmountField() {
    return amount;
  }

  public String toString() {
    // Count and timeout are not part of the formatted text, so two instances that are not equal
    // can print the same.
    return ResourceBundle.getCompoundMessage("SourceState.StringInfo", new String[] {name,String.valueOf(state),String.valueOf(amount),String.valueOf(value)});
  }

  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Field order must match read exactly: name, count, amount, value, state, timeout.
   */
  public void write(DataOutput out) throws IOException {
    out.writeUTF(name);
    out.writeInt(count);
    out.writeInt(amount);
    out.writeInt(value);
    out.writeInt(state);
    out.writeInt(timeout);
  }

  /**
   * Compares every serialized field; a null name on this object throws NullPointerException.
   */
  public boolean equals(Object o) {
    if (!(o instanceof SourceState))
      return false;
    SourceState me = this;
    SourceState you = (SourceState) o;
    if (!me.name.equals(you.name))
      return false;
    if (me.count != you.count)
      return false;
    if (me.amount != you.amount)
      return false;
    if (me.value != you.value)
      return false;
    if (me.state != you.state)
      return false;
    if (me.timeout != you.timeout)
      return false;
    return true;
  }
  
  /**
   * Unlike reset, this skips the state check and leaves state and timeout unchanged.
   */
  public void clearCounts() {
      this.count = 0;
      this.amount = 0;
      this.value = 0;
  }

  private void read(DataInput in) throws IOException {
    name = in.readUTF();
    count = in.readInt();
    amount = in.readInt();
    value = in.readInt();
    state = in.readInt();
    timeout = in.readInt();
  }

}
