/*
 * Serializable holder for the instance, tenant, username and password read from a QR code, passed
 * between activities as an Intent extra. Each field has a getter and setter pair sharing its name,
 * and each starts as null.
 */
package unnamed;

import java.io.Serializable;

public class QrPayload implements Serializable {

    private String instance;
    private String username;
    private String password;
    private String tenant;

    public String username() {
        return username;
    }

    public void username(String username) {
        this.username = username;
    }

    public String password() {
        return password;
    }

    public void password(String password) {
        this.password = password;
    }

    public String instance() {
        return instance;
    }

    public void instance(String instance) {
        this.instance = instance;
    }

    public String tenant() {
        return tenant;
    }

    public void tenant(String tenant) {
        this.tenant = tenant;
    }
}
