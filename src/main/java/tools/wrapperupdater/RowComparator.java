package tools.wrapperupdater;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;

/**
 * Used internally to sort table rows by one column.
 */
public class RowComparator
   implements Comparator
{
   /**
    * Index of the cell compared in each row; every row must have at least this many cells.
    */
   private int column;
   private boolean ascending;

   public RowComparator( int aColumn, boolean aAscending )
   {
      column = aColumn;
      ascending = aAscending;
   }

   /**
    * @param aObjectA must be an Object[] (the data from one row)
    * @return 0 if both cells are equal or of an unsupported type,
    *         otherwise the order of the cells in the chosen direction
    */
   public int compare( Object aObjectA, Object aObjectB )
   {
      int result = 0;
      Object[] rowA = (Object[]) aObjectA;
      Object[] rowB = (Object[]) aObjectB;

      Object cellA = rowA[ column ];
      Object cellB = rowB[ column ];

      // The type is picked from cellA alone, so cellB must hold the same type or its cast throws.
      // A null cellA, or one of any other type, compares as equal.
      if( cellA instanceof Boolean )
      {
         boolean a = ( (Boolean) cellA ).booleanValue();
         boolean b = ( (Boolean) cellB ).booleanValue();

         // Equal cells give 0; otherwise true sorts before false in ascending order.
         if( a == b )
            result = 0;
         else if( a == true )
            result = ascending ? -1 : 1;
         else
            result = ascending ? 1 : -1;
      }
      else if( cellA instanceof String )
      {
         String a = (String) cellA;
         String b = (String) cellB;

         result = ascending ? a.compareTo( b ) : -a.compareTo( b );
      }
      else if( cellA instanceof Date )
      {
         Date a = (Date) cellA;
         Date b = (Date) cellB;

         result = ascending ? a.compareTo( b ) : -a.compareTo( b );
      }
      else if( cellA instanceof URL )
      {
         // URLs are ordered by their text form.
         String a = ( (URL) cellA ).toString();
         String b = ( (URL) cellB ).toString();

         result = ascending ? a.compareTo( b ) : -a.compareTo( b );
      }

      return result;
   }
}
