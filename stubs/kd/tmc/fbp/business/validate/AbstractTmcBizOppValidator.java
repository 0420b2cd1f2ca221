// Stand-in for the treasury framework's operation-validator base: selector, validate hook, error and warning messages.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    private OperateOption option;
    private String operationName;
    private OperationResult operationResult;
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    /** Called by the operation runner before validate. */
    public void init(OperateOption option, String operationName, OperationResult operationResult) {
        this.option = option;
        this.operationName = operationName;
        this.operationResult = operationResult;
    }

    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("id", "billno", "billstatus", "org"));
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        failed.add(dataEntity);
        operationResult.addInfo(dataEntity.getDataEntity().getPkValue(), message, true);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        operationResult.addInfo(dataEntity.getDataEntity().getPkValue(), message, false);
    }

    /** The bills given an error, for the operation runner. */
    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationName() {
        return operationName;
    }
}
