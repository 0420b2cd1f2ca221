/*
 * Reads letter-of-credit application parameters for organisations through the shared parameter
 * helper.
 */
package kd.tmc.lc.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/**
 * 信用证应用参数
 */
public class LcParameterHelper {

    public static String getAppStringParameter(Long orgId, String key) {
        return TmcParameterHelper.getAppStringParameter(TmcAppEnum.LC.getId(), orgId, key);
    }

    /**
     * 按组织取布尔参数，键为组织id文本
     */
    public static Map<String, Object> getAppParameterMaps(List<Long> orgIds, String key) {
        // Keys are the org ids as text; computeIfAbsent means a repeated id costs only one lookup.
        Map<String, Object> params = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            params.computeIfAbsent(String.valueOf(orgId),
                    k -> TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, key));
        }
        return params;
    }
}
