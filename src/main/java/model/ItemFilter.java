package model;

import models.SearchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the picker's names as SearchItems, in the order of the shown list.
 */
public class ItemFilter {
    private List<SearchItem> items = new ArrayList<>();

    public ItemFilter(List<String> all, List<String> shown) {
        for (String name : shown) {
            items.add(new SearchItem(name));
        }
    }

    public List<SearchItem> getItems() {
        return items;
    }
}
