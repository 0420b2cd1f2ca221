// Stand-in for the treasury framework's helper that runs a platform operation from inside another one.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationRunner;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entityName, DynamicObject[] bills, OperateOption option) {
        return check(OperationRunner.run(entityName, opKey, bills, option));
    }

    public static OperationResult execOperate(String opKey, String entityName, Object[] pkIds, OperateOption option) {
        return check(OperationRunner.run(entityName, opKey, pkIds, option));
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationRunner.run(entityName, opKey, pkIds, option);
    }

    private static OperationResult check(OperationResult result) {
        if (!result.isSuccess()) {
            String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(" "));
            throw new KDBizException(msg.isEmpty() ? result.getMessage() : msg);
        }
        return result;
    }
}
