package filters;

/**
 * A filter type label with its check state, as the filter screen lists them.
 */
public class FilterTypeItem {
    private String name;
    private boolean selected;

    public FilterTypeItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }
}
