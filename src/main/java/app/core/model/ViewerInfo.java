package app.core.model;

/**
 * A viewer of a live video, stored in the chat database under the live video's viewers.
 */
public class ViewerInfo {

    private String email;
    private String name;

    public ViewerInfo() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
