/*
 * Blocks unaudit of a letter of credit bill in three independent cases, each adding its own error.
 * The first is when a change-card business application in lc_bizapply references this bill's id.
 * The second is when the bill was created by initialisation. The third is when it is an online
 * bill that already has a bank-enterprise status.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

import org.apache.commons.lang3.StringUtils;

/**
 *  反审核校验器
 */
public class LetterCreditUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields the unaudit checks read to the parent selection.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("id");
        selectors.add("creditno");
        selectors.add("isinit");
        selectors.add("tradechannel");
        selectors.add("bebankstatus");
        selectors.add("sourcebilltype");
        selectors.add("billentry");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();
            // Looks for downstream applications by this bill's id with the change-card business
            // type; other business types do not block.
            QFilter filter = new QFilter("lettercredit", "=", letterCredit.getLong("id"));
            filter.and("biztype", "=", LetterBizTypeEnum.EDIT_CARD.getValue());
            boolean exists = TmcDataServiceHelper.exists("lc_bizapply", filter.toArray());
            if (exists) {
                String creditNo = letterCredit.getString("creditno");
                // The localized text holds a %s placeholder, which String.format fills with the
                // credit number.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信用证号“%s”已存在下游改证业务申请，不允许反审核。",
                        "LetterCreditUnAuditValidator_1", "tmc-lc-business", new Object[0]), creditNo));
            }

            // 校验初始化生成的单据不允许反审核
            if (letterCredit.getBoolean("isinit")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的信用证开证单据，不允许反审核。",
                        "LetterCreditUnAuditValidator_2", "tmc-lc-business", new Object[0]));
            }
            // Runs after the other checks, so an online bill can collect this error alongside
            // them.
            validateIsCommitBei(dataEntity, letterCredit);

        }
    }

    // 校验已提交银企的线上单据不能反审核
    private void validateIsCommitBei(ExtendedDataEntity dataEntity, DynamicObject letterCredit) {
        // Only online bills are checked. Any non-empty bank status counts as submitted, whatever
        // its value; offline bills pass this check.
        if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), letterCredit.getString("tradechannel"))
                && EmptyUtil.isNoEmpty(letterCredit.getString("bebankstatus"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已提交银企，不能反审核。",
                    "LetterCreditUnAuditValidator_3", "tmc-lc-business", new Object[0]));
        }
    }

}
