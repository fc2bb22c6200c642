// Stand-in for HMS Core's com.huawei.hms.common.ApiException, which is not served here: an error of an
// HMS call, carrying its status. The message is "code: status message".
package com.huawei.hms.common;

import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
