package items;

/**
 * A compliance frequency of the approval screen's frequency picker; id 0 stands for all.
 */
public class FrequencyItem {
    private int id;
    private String name;

    public FrequencyItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
