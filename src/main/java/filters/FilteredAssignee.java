/*
 * An immutable unit row for the assignee report, set once by the constructor and read through
 * getters. It gives the unit by both name and id, along with an assignee's name.
 */
package filters;

/**
 * One unit of the assignee-wise report, a row of filteredAssignee.
 */
public class FilteredAssignee {
    private int id;
    private String unitName;
    private int unitId;
    private String assignedName;

    public FilteredAssignee(int id, String unitName, int unitId, String assignedName) {
        this.id = id;
        this.unitName = unitName;
        this.unitId = unitId;
        this.assignedName = assignedName;
    }

    public int getId() {
        return id;
    }

    public String getUnitName() {
        return unitName;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getAssignedName() {
        return assignedName;
    }
}
