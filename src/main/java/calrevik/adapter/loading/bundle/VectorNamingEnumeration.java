/*
 * Adapts a Vector to the JNDI NamingEnumeration interface; both the naming and plain Enumeration
 * methods delegate to one enumeration over the vector's elements.
 */
package calrevik.adapter.loading.bundle;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class VectorNamingEnumeration
  implements NamingEnumeration
{
  protected Vector vector;

  protected Enumeration enumeration;

  public VectorNamingEnumeration(Vector vector)
  {
    this.vector = vector;
    initEnumeration();
  }

  public Object next()
    throws NamingException
  {
    return nextElement();
  }


  public boolean hasMore()
    throws NamingException
  {
    return enumeration.hasMoreElements();
  }


  /**
   * Nothing to release, since iteration only walks the in-memory vector.
   */
  public void close()
    throws NamingException
  {
  }


  public boolean hasMoreElements()
  {
    return enumeration.hasMoreElements();
  }


  public Object nextElement()
  {
    return enumeration.nextElement();
  }


  /**
   * Restarts iteration from the vector's first element.
   */
  void initEnumeration()
  {
    enumeration = vector.elements();
  }
}
