package entity;

import filters.FilteredDomain;

import java.util.List;

/**
 * A unit heading of the assignee list with the assignee rows under it.
 */
public class AssigneeGroup {
    private String name;
    private List<FilteredDomain> assignees;

    public AssigneeGroup(String name, List<FilteredDomain> assignees) {
        this.name = name;
        this.assignees = assignees;
    }

    public String getName() {
        return name;
    }

    public List<FilteredDomain> getAssignees() {
        return assignees;
    }
}
