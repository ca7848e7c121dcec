package models;

/**
 * One name in the assignee-wise picker list.
 */
public class SearchItem {
    private String name;

    public SearchItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
