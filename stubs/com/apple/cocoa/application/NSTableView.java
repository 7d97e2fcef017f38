package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for the Cocoa-Java bridge (see README): a table whose rows come from its data source;
 * a selection change posts NSTableViewSelectionDidChangeNotification with the table as object.
 */
public class NSTableView extends NSObject {
    final List<NSTableColumn> columns = new ArrayList<>();
    final TreeSet<Integer> selectedRows = new TreeSet<>();
    Object dataSource;
    NSArray draggedTypes;

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    public void registerForDraggedTypes(NSArray types) {
        draggedTypes = types;
    }

    public int numberOfSelectedRows() {
        return selectedRows.size();
    }

    /** The selected rows, lowest first. */
    public NSEnumerator selectedRowEnumerator() {
        return new NSEnumerator(selectedRows);
    }

    public void selectRow(int row, boolean extend) {
        if (!extend) {
            selectedRows.clear();
        }
        selectedRows.add(row);
        selectionDidChange();
    }

    public void deselectAll(Object sender) {
        selectedRows.clear();
        selectionDidChange();
    }

    /** Rows are read from the data source whenever they are shown, so there is nothing to reload. */
    public void noteNumberOfRowsChanged() {
    }

    public void reloadData() {
    }

    private void selectionDidChange() {
        NSNotificationCenter.defaultCenter().postNotification("NSTableViewSelectionDidChangeNotification", this);
    }
}
