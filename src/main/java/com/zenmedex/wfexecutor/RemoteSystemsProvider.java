/*
 * Contract for resolving a RemoteSystem from its system id.
 */
package com.zenmedex.wfexecutor;

import com.zenmedex.api.remote.RemoteSystem;

public interface RemoteSystemsProvider {
    public RemoteSystem getRemoteSystem(String systemId);
}
