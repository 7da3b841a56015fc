/*
 * Pairs an index with its QueryControl; both are set at construction and read through
 * package-level getters.
 */
package calrevik.client;

class QueryItem {


    protected int index;
    protected QueryControl control;

    QueryItem(int index, QueryControl control) {
        this.index = index;
        this.control = control;
    }

    int getIndex() {
        return index;
    }

    QueryControl getControl() {
        return control;
    }

}
