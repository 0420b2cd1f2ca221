// Stand-in for the treasury framework's shared message texts.
package kd.tmc.fbp.common.resource;

import kd.bos.dataentity.resource.ResManager;

public class TmcBizResource {
    public String checkAmountMaxValue(String fieldLabel) {
        return String.format(ResManager.loadKDString("%s超出金额最大值范围 9,999,999,999,999.9999。", "TmcBizResource_0", "tmc-fbp-common"),
                fieldLabel);
    }
}
