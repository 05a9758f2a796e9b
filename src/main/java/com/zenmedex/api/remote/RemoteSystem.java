package com.zenmedex.api.remote;

/**
 * A remote system that tasks connect to, looked up by its system id.
 */
public class RemoteSystem {
}
