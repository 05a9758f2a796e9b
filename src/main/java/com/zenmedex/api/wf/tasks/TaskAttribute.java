/*
 * Both parts are @Placeholders, and the test resolves ${inputs.MAIL} inside list elements, so
 * resolution reaches into TaskAttribute values.
 */
package com.zenmedex.api.wf.tasks;

import com.zenmedex.api.Placeholders;

import lombok.Getter;
import lombok.Setter;

/**
 * One attribute of an LDAP entry.
 */
@Getter
@Setter
public class TaskAttribute {
    @Placeholders
    private String name;
    @Placeholders
    private String value;
}
