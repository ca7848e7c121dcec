/*
 * Holds a user's id, employee code, name, active flag, legal entity id and user id. The
 * two-argument constructor leaves the code null, isActive false and both extra ids 0.
 */
package filters;

/**
 * A user, a row of users, and an assignee or act choice on the approval screen.
 */
public class AssigneeItem {
    private int id;
    private String empCode;
    private String name;
    private boolean isActive;
    private int legalId;
    private int userId;

    public AssigneeItem(int id, String empCode, String empName, boolean isActive, int legalId, int userId) {
        this.id = id;
        this.empCode = empCode;
        this.name = empName;
        this.isActive = isActive;
        this.legalId = legalId;
        this.userId = userId;
    }

    public AssigneeItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getEmpCode() {
        return empCode;
    }

    /**
     * getEmpName and getName return the same name field.
     */
    public String getEmpName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getLegalId() {
        return legalId;
    }

    public int getUserId() {
        return userId;
    }
}
