/*
 * Definition of one LDAP change on the entry named by cn. Only cn and the attribute list are
 * resolved; the remote system id and changeType are used as set.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LDAPTaskDefinition extends TaskDefinition {
    /** Id under which the directory's credentials are kept in the RemoteCredentialsStore. */
    private String ldapRemoteSystemId;
    /**
     * Picks which LdapChangeType operation runs; it is not resolved, since it is an enum.
     */
    private LdapChangeType changeType;
    @Placeholders
    private String cn;
    @Placeholders
    private List<TaskAttribute> attributes;

    public LDAPTaskDefinition() {
        setType(TaskType.LDAPTask);
    }
}
