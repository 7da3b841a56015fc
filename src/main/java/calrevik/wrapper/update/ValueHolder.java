/*
 * Mutable holder for a single int value, which starts at zero.
 */
package calrevik.wrapper.update;

public class ValueHolder
{
    private int value = 0;

    public void setValue(int x)
    {
        value = x;
    }

    public int getValue()
    {
        return this.value;
    }
}
