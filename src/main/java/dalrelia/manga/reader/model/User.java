/*
 * Holds a user's profile. userId, social_id and error are public fields read and written directly,
 * and the rest sit behind accessors, several of which are setters only. It is Serializable, so a
 * cached copy comes back only while its fields stay compatible with this class.
 */
package dalrelia.manga.reader.model;

import java.io.Serializable;

/**
 * The logged-in user; cached in file "lgk" and sent in the "user" extra of "lg_success".
 */
public class User implements Serializable {

    /**
     * Changing this value makes Java serialization reject copies cached under the old one with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A plain int, so it reads 0 until something assigns it.
     */
    public int userId;
    public String social_id;
    /**
     * Set when fetching the profile failed; null otherwise.
     */
    public String error;

    private String name;
    private String email;
    private String userName;
    private String picture;
    private String phoneNo;
    /**
     * False until setAdmin(true) is called.
     */
    private boolean admin;
    /**
     * Write-only here: no getter returns the token.
     */
    private String accessToken;
    private String birthday;
    private String gender;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
