/*
 * Holds a user's authentication key, user id, user name and credential behind the AccessHandle
 * interface, with value equality over all four fields and custom serialization hooks. writeObject
 * picks one of two stream layouts, marked by a leading int. readObject branches on that marker and
 * must read the fields in the same order they were written.
 */
package calrevik.securityapi.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import calrevik.data.Credential;
import calrevik.securityapi.AccessHandle;

public class AccessHandleImpl implements AccessHandle {
    /**
     * Must stay unchanged so that streams written earlier can still be deserialized into this
     * class.
     */
    static final long serialVersionUID = 2717672455641136747L;
    private String authenticationKey;
    private Credential credential;
    private String userName;
    private String userId;

    public AccessHandleImpl(String authenticationKey, String userId, String userName, Credential credential) {
        super();
        this.authenticationKey = authenticationKey;
        this.credential = credential;
        this.userName = userName;
        this.userId = userId;
    }

    public String getAuthenticationKey() {
        return authenticationKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public Credential getCredential() {
        return credential;
    }
    
     
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }    
        if (!(object instanceof AccessHandleImpl)) {
            return false;
        }        
        AccessHandleImpl loginInfo = (AccessHandleImpl) object;
        
        // Each of the four fields is compared null-safely, so two null values count as equal and a
        // null never equals a non-null value.
        if (this.credential != null ? !this.credential.equals(loginInfo.credential) : loginInfo.credential != null) {
            return false;
        }
        if (this.userId != null ? !this.userId.equals(loginInfo.userId) : loginInfo.userId != null) {
            return false;
        }
        if (this.authenticationKey != null ? !this.authenticationKey.equals(loginInfo.authenticationKey) : loginInfo.authenticationKey != null) {
            return false;
        }
        if (this.userName != null ? !this.userName.equals(loginInfo.userName) : loginInfo.userName != null) {
            return false;
        }        
        return true;
    }
    
    public int hashCode() {
        int hash = 0;
        // Mixes the same four fields that equals compares, using multiplier 29, so equal handles
        // always hash alike; a null field adds 0, so all-null fields give 0.
        hash = 29 * hash + (authenticationKey != null ? authenticationKey.hashCode() : 0);
        hash = 29 * hash + (credential != null ? credential.hashCode() : 0);
        hash = 29 * hash + (userName != null ? userName.hashCode() : 0);
        hash = 29 * hash + (userId != null ? userId.hashCode() : 0);
        return hash;
    } 
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeUTF throws NullPointerException on null, so any null string forces the object-based
        // layout marked 17.
        if (authenticationKey == null || userId == null || userName == null) {
            out.writeInt(17); // version: the strings are written as objects, as one of them is null
            out.writeObject(authenticationKey);
            out.writeObject(userId);
            out.writeObject(userName);
            out.writeObject(credential);
            return;
        }
        // Layout 16 writes the three strings as UTF in a fixed order, then the credential.
        out.writeInt(16); // version
        out.writeUTF(authenticationKey);

        out.writeUTF(userId);

        out.writeUTF(userName);
        
        out.writeObject(credential);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Any marker other than 17 falls through to the UTF layout.
        if (in.readInt() == 17) {
            authenticationKey = (String) in.readObject();
            userId = (String) in.readObject();
            userName = (String) in.readObject();
            credential = (Credential) in.readObject();
            return;
        }
        authenticationKey = in.readUTF();

        userId = in.readUTF();

        userName = in.readUTF();        

        // The credential is written with writeObject in both layouts, so a null credential
        // round-trips either way.
        credential = (Credential) in.readObject();
    }
}
