/*
 * Base type for remote-system credentials, each subclass reporting its credential type.
 */
package com.zenmedex.wfexecutor.remote;

import com.zenmedex.api.remote.credentials.RemoteSystemCredentials;

public abstract class RemoteCredentials {
    abstract RemoteSystemCredentials.CredentialsTypeEnum getType();
}
