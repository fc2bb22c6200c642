// Stand-in for HMS Core's com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp, which is not
// served here: the JWS text of a system-integrity answer.
package com.huawei.hms.support.api.entity.safetydetect;

public class SysIntegrityResp {
    private final String result;

    public SysIntegrityResp(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
