package attachments;

/**
 * A document of a task: attached on the server, or staged there (isTemp) for the next save.
 */
public class FileItem {
    private String name;
    private long size;
    private boolean isTemp;

    public FileItem(String name, long size, boolean isTemp) {
        this.name = name;
        this.size = size;
        this.isTemp = isTemp;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isTemp() {
        return isTemp;
    }
}
