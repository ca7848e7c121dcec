package login;

/**
 * One of the users that share a login, as offered for the user to pick.
 */
public class LoginUser {
    private String userName;
    private String categoryName;
    private String empName;

    public LoginUser(String userName, String categoryName, String empName) {
        this.userName = userName;
        this.categoryName = categoryName;
        this.empName = empName;
    }

    public String getUserName() {
        return userName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getEmpName() {
        return empName;
    }
}
