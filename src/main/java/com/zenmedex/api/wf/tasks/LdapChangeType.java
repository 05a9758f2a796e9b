/*
 * The five changes an LDAPTask can make; the test applies all five in turn to one entry.
 */
package com.zenmedex.api.wf.tasks;

public enum LdapChangeType {
    ADD,
    ADD_ATTRIBUTES,
    REPLACE_ATTRIBUTES,
    REMOVE_ATTRIBUTES,
    DELETE
}
