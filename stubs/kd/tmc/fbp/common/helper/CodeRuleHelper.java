// Stand-in for the treasury framework's bill-number helper, over the platform's code rules.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {
    // the code rule always gives a number, so defaultValue is not needed
    public static String generateNumber(String entityName, DynamicObject bill, String orgId, String defaultValue) {
        return CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }
}
