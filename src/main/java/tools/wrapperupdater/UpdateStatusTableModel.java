/*
 * Holds a three-column Swing table of wrapper names, with a backend status and a bundle status for
 * each row, for display only. The constructor fills every row with the same initial status text.
 * setStatus later replaces the two status cells of the row whose name matches, firing one cell
 * update per cell so an attached JTable repaints them. sortByColumnOrder reorders the row arrays
 * in place with RowComparator and then reports a full data change.
 */
package tools.wrapperupdater;

import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import calrevik.util.ResourceBundle;
import calrevik.wrapper.update.UpdateStatus;

class UpdateStatusTableModel
   extends AbstractTableModel
{
   private static final String[] columnNames = {
                                                  ResourceBundle.getMessage( "UpdateStatusTableModel.Wrapper" ),
                                                  ResourceBundle.getMessage( "UpdateStatusTableModel.BackendStatus" ),
                                                  ResourceBundle.getMessage( "UpdateStatusTableModel.BundleStatus" )
                                               };
   private Object[][] rows;

   public UpdateStatusTableModel( String[] aWrapperNames )
   {
      // Each row is {name, backend status, bundle status}; the width 3 must match the number of
      // entries in columnNames.
      rows = new Object[ aWrapperNames.length ][ 3 ];

      for( int counter = 0 ; counter < aWrapperNames.length ; counter++ )
      {
         rows[ counter ][ 0 ] = aWrapperNames[ counter ];
         rows[ counter ][ 1 ] = UpdateStatus.messages[ 1 ];
         rows[ counter ][ 2 ] = UpdateStatus.messages[ 1 ];
      }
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
      return( rows[ aRow ][ aColumn ] );
   }

   public void setValueAt( Object aValue, int aRow, int aColumn )
   {
      rows[ aRow ][ aColumn ] = aValue;
      fireTableCellUpdated( aRow, aColumn );
   }

   public void sortByColumn( int aColumn )
   {
      sortByColumnOrder( aColumn, true );
   }

   public void sortByColumnOrder( int aColumn, boolean aAscending )
   {
      // The row arrays themselves are moved, so a row index taken before sorting may point at a
      // different wrapper afterwards; every cell here is a String, compared case-sensitively.
      Arrays.sort( rows, new RowComparator( aColumn, aAscending ) );
      fireTableDataChanged();
   }

   public void setStatus( String aWrapperName, UpdateStatus aStatus )
   {
      for( int counter = 0 ; counter < rows.length ; counter++ )
      {
         // Names match ignoring case, and the break below stops at the first hit; a name with no
         // row changes nothing.
         if( ( (String) rows[ counter ][ 0 ] ).equalsIgnoreCase( aWrapperName ) == true )
         {
            String backendName = aStatus.getBackendName();
            String bundleFileName = aStatus.getBundleFileName();

            String local = null;

            // A null backend name shows "-"; otherwise the message text is followed by three
            // spaces and the name in parentheses, e.g. text M and backend "x" give "M   (x)". The
            // bundle column below follows the same rule.
            if( backendName == null )
               local = "-";
            else
               local = UpdateStatus.messages[ aStatus.getLocalStatus() ] + "   (" + backendName + ")";

            setValueAt( local, counter, 1 );

            String remote = null;

            if( bundleFileName == null )
               remote = "-";
            else
               remote = UpdateStatus.messages[ aStatus.getRemoteStatus() ] + "   (" + bundleFileName + ")";

            setValueAt( remote, counter, 2 );

            break;
         }
      }
   }
}
