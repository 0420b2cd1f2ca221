// Stand-in for the treasury framework's bill-number helper, over the platform's code rules.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {
    // defaultValue: the number used when the rule gives none
    public static String generateNumber(String entityName, DynamicObject bill, String orgId, String defaultValue) {
        String number = CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
        return number == null || number.isEmpty() ? defaultValue : number;
    }
}
