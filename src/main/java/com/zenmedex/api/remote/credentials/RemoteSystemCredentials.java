/*
 * Groups CredentialsTypeEnum, which LDAPCredentials.getType returns to tell which kind of
 * credentials an object is.
 */
package com.zenmedex.api.remote.credentials;

public class RemoteSystemCredentials {

    public enum CredentialsTypeEnum {
        LDAP
    }
}
