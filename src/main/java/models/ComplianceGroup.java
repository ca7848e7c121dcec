/*
 * Groups one unit's compliances under that unit's name. The constructor accepts totalCount and
 * currentDate but does not keep them.
 */
package models;

import java.util.ArrayList;

/**
 * The on-occurrence compliances of one unit; the unit name is the group's category.
 */
public class ComplianceGroup {
    private String category;
    private ArrayList<Compliance> compliances;

    public ComplianceGroup(int totalCount, String currentDate, String unitName,
                           ArrayList<Compliance> compliances) {
        this.category = unitName;
        this.compliances = compliances;
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<Compliance> getCompliances() {
        return compliances;
    }

    /**
     * Replaces the list reference itself, so the group then shares whatever list the caller
     * passes.
     */
    public void setCompliances(ArrayList<Compliance> compliances) {
        this.compliances = compliances;
    }
}
