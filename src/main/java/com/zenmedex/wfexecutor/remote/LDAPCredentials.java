/*
 * Immutable connection details stored in the RemoteCredentialsStore under a remote system id. An
 * LDAPTask finds them through its ldapRemoteSystemId. In the test, base is the directory root that
 * relative entry names are appended to, and userDn with password is the bind identity.
 */
package com.zenmedex.wfexecutor.remote;

import com.zenmedex.api.remote.credentials.RemoteSystemCredentials;

/**
 * Connection details of an LDAP directory: its url, the base that entry names are relative to,
 * and the user that binds.
 */
public class LDAPCredentials extends RemoteCredentials {
    private final String url;
    private final String base;
    private final String userDn;
    /**
     * Kept as given in plain text and returned unchanged by getPassword.
     */
    private final String password;

    public LDAPCredentials(String url, String base, String userDn, String password) {
        this.url = url;
        this.base = base;
        this.userDn = userDn;
        this.password = password;
    }

    /**
     * Package-private override, so only code in this package sees the credential kind; it always
     * reports LDAP.
     */
    @Override
    RemoteSystemCredentials.CredentialsTypeEnum getType() {
        return RemoteSystemCredentials.CredentialsTypeEnum.LDAP;
    }

    public String getUrl() {
        return url;
    }

    public String getBase() {
        return base;
    }

    public String getUserDn() {
        return userDn;
    }

    public String getPassword() {
        return password;
    }
}
