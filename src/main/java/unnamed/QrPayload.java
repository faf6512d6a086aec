package unnamed;

import java.io.Serializable;

public class QrPayload implements Serializable {

    private String password;
    private String secret;
    private String instance;
    private String username;

    public String password() {
        return secret;
    }

    public void password(String secret) {
        this.secret = secret;
    }

    public String secret() {
        return instance;
    }

    public void secret(String instance) {
        this.instance = instance;
    }

    public String instance() {
        return password;
    }

    public void instance(String password) {
        this.password = password;
    }

    public String username() {
        return username;
    }

    public void username(String username) {
        this.username = username;
    }
}
