/*
 * Rejects letters of credit whose business organisation has the application close parameter turned
 * on. Batches whose first entity is an lc_receipt are skipped. Otherwise it collects every
 * entity's org id and reads that parameter for all of them in one call. It then adds an error,
 * naming the organisation, for each entity whose org maps to true.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
 * @desc: 信用证：自动闭卷参数前校验
 */
public class LetterCreditAutoCloseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("org");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Only the first entity's type is inspected, so a whole batch is skipped when it starts
        // with an lc_receipt bill.
        if (EmptyUtil.isNoEmpty(dataEntities) && "lc_receipt".equals(dataEntities[0].getDataEntity().getDataEntityType().getName())) {
            return;
        }
        // 业务组织
        List<Long> orgIds = Arrays.stream(dataEntities).map(o -> {
            return o.getDataEntity().getDynamicObject("org").getLong("id");
        }).collect(Collectors.toList());
        Map<String, Object> appParameterMaps = LcParameterHelper.getAppParameterMaps(orgIds, LetterCreditProp.IS_APPLY_CLOSE);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();
            DynamicObject org = letterCredit.getDynamicObject("org");
            // The parameter map is keyed by the org id as a string, hence getString("id") rather
            // than the long id.
            Object closeParam = appParameterMaps.get(org.getString("id"));
            // A missing parameter is treated as off. A present value is cast to Boolean and
            // unboxed, so it must be a Boolean.
            if (closeParam != null && (boolean) closeParam) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditAutoCloseValidator_1.loadKDString(org.getString("name")));
            }
        }

    }

}
