/*
 * Declares what a query's on-screen element offers its owner: a link to its QueryControl peer,
 * access to its Query, name, domain and constraints, per-attribute result counts and status,
 * selection and modification flags, and the layout of its results table (column order, widths,
 * sort column and direction, selected row and top line). Most layout values come as getter and
 * setter pairs, and writeObject sends the element to a DataOutputStream; Calrevik.restoreQueryIcon
 * is declared to rebuild one from bytes at a start offset.
 */
package calrevik.ui;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import calrevik.client.QueryControl;
import calrevik.data.Constraint;
import calrevik.data.Domain;
import calrevik.data.Query;

/**
 * Visual representation of a query and its results table.
 */
public interface QueryIcon {

    /*
     * Collection of necessary methods of QueryIcon
     */
    abstract void setControlPeer(
        QueryControl whoControlMe);

    abstract QueryControl getControlPeer();

    abstract void delete();

    abstract Query getQuery();

    abstract void setName(
        java.lang.String nname);

    abstract java.lang.String getName();

    abstract void setDomain(java.util.Vector list);

    /**
     * The domain can be set from a Vector or from a single name, and getDomain hands it back as an
     * Enumeration.
     */
    abstract void setDomain(
        java.lang.String domain);

    abstract java.util.Enumeration getDomain();

    /**
     * @return a Domain known by the RuleEngine
     */
    abstract Domain getDomainSelection();

    abstract String getDomainName();

    abstract void addConstraint(
        java.lang.String att,
        java.lang.String op,
        java.lang.String val);

    /**
     * Same as the String form, except that the operator is passed as an int code.
     */
    abstract void addConstraint(
        java.lang.String att,
        int op,
        java.lang.String val);

    abstract Constraint getConstraint(
        java.lang.String att);

    abstract boolean delConstraint(
        java.lang.String att);

    abstract int getNbrResults();

    abstract int getStatus();

    abstract void select();

    abstract void unselect(boolean unmark);

    abstract void setModify(boolean b);

    abstract boolean isModified();

    abstract void redraw();

    /**
     * Unlike getStatus(), these per-attribute queries take an attribute name and return an int for
     * that one column.
     */
    abstract int getStatus(String attname);

    abstract int getAvailable(String att);

    abstract int getCollected(String att);

    abstract int getValid(String att);

    abstract int getFailedCause(String att);

    abstract boolean hasChangedSinceSaving();

    abstract void writeObject(DataOutputStream out)
        throws IOException;

    /**
     * Columns here and in sortColumn, setColSorted and getColSorted are addressed by int position,
     * while the per-attribute methods above use names.
     */
    abstract boolean dragDropCol(int dragged, int dropped);

    abstract String [] getAttributes();

    abstract int getColSorted();

    abstract int [] getAttributesWidth();

    abstract int [] getAttributesType();

    abstract boolean getIsIncrease();

    abstract int getResultSelected();

    abstract int getTopLine();

    abstract void setAttributesWidth(int [] value);

    abstract void setColSorted(int value);

    abstract void setIsIncrease(boolean value);

    abstract void setResultSelected(int value);

    abstract void setTopLine(int value);

    abstract void sortColumn(int col);

    abstract void updateAttributes(String[] names);

    abstract void initAttributes();
    
}
