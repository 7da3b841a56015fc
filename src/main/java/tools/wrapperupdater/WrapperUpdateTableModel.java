/*
 * Backs the main window's table with one row per update source: a Boolean selection flag, the
 * backend name, the date as yyyy-MM-dd text, a yes or no label for whether the source is enabled,
 * and its URL. Rows are rebuilt from scratch by the constructor and by setWrappers. Only the
 * selection cell of an enabled row can be edited, and setAllSelected and getSelectedNames work on
 * that same cell. Sorting reorders the row arrays in place with RowComparator, and a header mouse
 * listener installed on the JTable triggers it.
 */
package tools.wrapperupdater;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import calrevik.util.Assert;
import calrevik.util.ResourceBundle;
import calrevik.wrapper.update.UpdateSource;

/**
 * Used by the JTable in the main gui.
 */
class WrapperUpdateTableModel
   extends AbstractTableModel
{
   // display text for boolean "updatable"
   private static final String yesLabel = ResourceBundle.getMessage( "Button.Yes" );
   private static final String noLabel = ResourceBundle.getMessage( "Button.No" );

   private static String[] columnNames = {
                                            ResourceBundle.getMessage( "WrapperUpdateTableModel.Select" ),
                                            ResourceBundle.getMessage( "WrapperUpdateTableModel.Wrapper" ),
                                            ResourceBundle.getMessage( "WrapperUpdateTableModel.LastUpdate" ),
                                            ResourceBundle.getMessage( "WrapperUpdateTableModel.SupportUpdate" ),
                                            ResourceBundle.getMessage( "WrapperUpdateTableModel.UpdateURL" )
                                         };

   /**
    * Static but filled again by each constructor; Boolean for column 0 makes JTable draw that
    * column as a check box.
    */
   private static Class[] columnClasses;

   private Object[][] rows;

   public WrapperUpdateTableModel( UpdateSource[] aWrappers )
   {
      columnClasses = new Class[ 5 ];

      try
      {
         columnClasses[ 0 ] = Class.forName( "java.lang.Boolean" );
         columnClasses[ 1 ] = Class.forName( "java.lang.String" );
         columnClasses[ 2 ] = Class.forName( "java.lang.String" );
         columnClasses[ 3 ] = Class.forName( "java.lang.String" );
         columnClasses[ 4 ] = Class.forName( "java.lang.String" );
      }
      catch( ClassNotFoundException aCNF )
      {
      }

      loadRows( aWrappers );
   }

   public void setWrappers( UpdateSource[] aWrappers )
   {
      loadRows( aWrappers );
      fireTableDataChanged();
   }

   public int getColumnCount()
   {
      return( columnNames.length );
   }

   public int getRowCount()
   {
      return( rows.length );
   }

   public String getColumnName( int aColumn )
   {
      return( columnNames[ aColumn ] );
   }

   public Object getValueAt( int aRow, int aColumn )
   {
      Object result = rows[ aRow ][ aColumn ];
   
      // A null cell, e.g. a missing URL, is shown as an empty string, while the stored row keeps
      // null.
      if( result == null )
         result = "";

      return( result );
   }

   public Class getColumnClass( int aColumn )
   {
      return( columnClasses[ aColumn ] );
   }

   public boolean isCellEditable( int aRow, int aColumn )
   {
      boolean result = false;

      if( aColumn == 0 )
      {
         // Compared by reference: only rows whose column 3 holds the yesLabel object stored by
         // loadRows are editable, so disabled sources cannot be checked.
         if( rows[ aRow ][ 3 ] == yesLabel )
            result = true;
      }

      return( result );
   }

   public void setValueAt( Object aValue, int aRow, int aColumn )
   {
      // States the contract that only column 0 is written and only with Boolean values, which
      // isCellEditable keeps for the table.
      Assert.check( aColumn == 0, "Columns with index != 0 should not be edited" );
      Assert.check( aValue instanceof Boolean, "Column 0 must contain Boolean data" );

      rows[ aRow ][ aColumn ] = aValue;
      fireTableCellUpdated( aRow, aColumn );
   }

   public void setAllSelected( boolean aSelected )
   {
      for( int counter = 0 ; counter < rows.length ; counter++ )
      {
         Object[] row = (Object[]) rows[ counter ];
         // Example: with aSelected true an enabled row becomes checked and a disabled one
         // unchecked; with false every row is unchecked.
         row[ 0 ] = new Boolean( aSelected && row[ 3 ] == yesLabel );
      }

      fireTableDataChanged();
   }

   public String[] getSelectedNames()
   {
      // Collects the names of checked rows in the current row order; passing the zero-length
      // String array to toArray yields a String[] of the right size.
      Vector names = new Vector();
      String[] result = new String[ 0 ];

      for( int counter = 0 ; counter < rows.length ; counter++ )
      {
         Object[] row = (Object[]) rows[ counter ];

         if( ( (Boolean) row[ 0 ] ).booleanValue() == true )
            names.add( row[ 1 ] );
      }

      result = (String[]) names.toArray( result );
      return( result );
   }

   public void sortByColumn( int aColumn )
   {
      sortByColumnOrder( aColumn, true );
   }

   public void sortByColumnOrder( int aColumn, boolean aAscending )
   {
      // Rows are moved in place, so indexes change; the date column sorts chronologically because
      // zero-padded yyyy-MM-dd text orders the same way as the dates.
      Arrays.sort( rows, new RowComparator( aColumn, aAscending ) );
      fireTableDataChanged();
   }

   public void installSortHandler( JTable aTable )
   {
      JTable table = aTable;
      table.setColumnSelectionAllowed( false );
      HeaderSortListener headListener = new HeaderSortListener( this, table );
      table.getTableHeader().addMouseListener( headListener );
   }

   private void loadRows( UpdateSource[] aSources )
   {
      SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
      // Replaces the whole row array, so selections made before a reload are lost.
      rows = new Object[ aSources.length ][ 5 ];

      for( int counter = 0 ; counter < aSources.length ; counter++ )
      {
         // Whether a source is enabled decides both its initial check mark and the yes or no label
         // that later gates editing and setAllSelected.
         boolean updated = aSources[ counter ].isEnabled();
         rows[ counter ][ 0 ] = new Boolean( updated );
         rows[ counter ][ 1 ] = aSources[ counter ].getBackendName();
         rows[ counter ][ 2 ] = formatter.format( aSources[ counter ].getDate() );
         rows[ counter ][ 3 ] = updated ? yesLabel : noLabel;
         rows[ counter ][ 4 ] = aSources[ counter ].getUrl();
      }
   }
}
