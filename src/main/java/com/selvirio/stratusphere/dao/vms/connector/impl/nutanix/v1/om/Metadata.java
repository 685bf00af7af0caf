/*
 * Describes one page of a listing response: page number, counts, start and end indexes, cursors,
 * and the filter, search and sort strings that were applied. The numeric fields are primitive
 * ints, so any field never set reads as 0 and cannot be told apart from a real zero, while the
 * string fields read as null. The class only stores values and computes nothing, for example no
 * end index from start and count.
 */
package com.selvirio.stratusphere.dao.vms.connector.impl.nutanix.v1.om;

public class Metadata {
    private int    page;
    private int    count;
    private String filterCriteria;
    /**
     * grandTotalEntities and totalEntities are separate counts; nothing here relates them or
     * checks that one does not exceed the other.
     */
    private int    grandTotalEntities;
    /**
     * The next and previous cursors are opaque strings kept as given, null when absent.
     */
    private String nextCursor;
    private int    endIndex;
    private String previousCursor;
    private String searchString;
    private String sortCriteria;
    /**
     * Stored independently of endIndex and count; a page with startIndex 0 and count 20 does not
     * set endIndex for you.
     */
    private int    startIndex;
    private int    totalEntities;


    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFilterCriteria() {
        return this.filterCriteria;
    }

    public void setFilterCriteria(String filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    public int getGrandTotalEntities() {
        return this.grandTotalEntities;
    }

    public void setGrandTotalEntities(int grandTotalEntities) {
        this.grandTotalEntities = grandTotalEntities;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getPreviousCursor() {
        return this.previousCursor;
    }

    public void setPreviousCursor(String previousCursor) {
        this.previousCursor = previousCursor;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getSortCriteria() {
        return this.sortCriteria;
    }

    public void setSortCriteria(String sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getTotalEntities() {
        return this.totalEntities;
    }

    public void setTotalEntities(int totalEntities) {
        this.totalEntities = totalEntities;
    }
}
