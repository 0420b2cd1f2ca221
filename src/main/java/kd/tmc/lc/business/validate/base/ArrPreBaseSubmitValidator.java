/*
 * Checks, on submit of an expected-arrival bill, that the fields required by its arrival type are
 * filled in. A credit arrival type requires lettercredit, currency, amount and credittype; a DA
 * type requires forwarddays; any other type gets no checks here. Each empty field adds its own
 * error, which names the field by its display name.
 */
package kd.tmc.lc.business.validate.base;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;

/**
 * 预计到单-提交校验器
 */
public class ArrPreBaseSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // All fields that may be required are selected, whichever arrival type a bill turns out to
        // have.
        List<String> sic = super.getSelector();
        sic.add("arrivaltype");
        sic.add("lettercredit");
        sic.add("currency");
        sic.add("amount");
        sic.add("credittype");
        sic.add("forwarddays");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String arrivalType = (String) dataEntity.getValue("arrivaltype");
            // The two type checks are separate ifs, but one arrivaltype value can match at most
            // one enum value, so a bill gets at most one set of required fields.
            if (ArrivalTypeEnum.CREDIT.getValue().equals(arrivalType)) {
                this.validateMustInput(dataEntity, "lettercredit", "currency",
                        "amount", "credittype");
            }
            if (ArrivalTypeEnum.DA.getValue().equals(arrivalType)) {
                this.validateMustInput(dataEntity, "forwarddays");
            }
        }
    }

    // 校验必录行记录
    private void validateMustInput(ExtendedDataEntity dataEntity, String... columnKeys) {
        // Every listed field is checked, so a credit bill missing three fields gets three
        // messages.
        for (String columnKey : columnKeys) {
            if (isValNull(dataEntity, columnKey)) {
                // loadKDString gives the template with a %s, and loadResFormat fills it with the
                // display name from the bill's entity type, so columnKey must be a property of
                // that type.
                this.addErrorMessage(dataEntity, ResManager.loadResFormat(ResManager.loadKDString(
                        "请填写\"%s\"。", "ArrPreBaseSubmitValidator_1", "tmc-lc-business"), "ArrPreBaseSubmitValidator_0", "tmc-lc-business",
                        dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey).getDisplayName()));
            }
        }
    }

    // 值是否为空
    private boolean isValNull(ExtendedDataEntity dataEntity, String columnKey) {
        // What counts as empty is decided by EmptyUtil.isEmpty on the raw field value.
        return EmptyUtil.isEmpty(dataEntity.getValue(columnKey));
    }
}
