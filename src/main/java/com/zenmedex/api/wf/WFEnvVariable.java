/*
 * A mutable name and value pair, with Lombok-generated getters and setters, for one element of
 * that JSON list.
 */
package com.zenmedex.api.wf;

import lombok.Getter;
import lombok.Setter;

/**
 * One workflow environment variable, read from the JSON list under "CSM_WF_ENV_VARS".
 */
@Getter
@Setter
public class WFEnvVariable {
    private String name;
    private String value;
}
