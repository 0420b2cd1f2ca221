/*
 * Gates the submission of a letter-of-credit bill to bank-enterprise direct connection. The trade
 * channel is checked first, and a bill that is not online gets only that message. Every later
 * check runs regardless of the others, so messages accumulate. These checks cover the audit
 * status, an earlier submission, the init flag, linked downstream arrivals, the business date, the
 * direct-connection setting, the data source and, for one bank category, a file-server parameter.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.DataSourceEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * @Description 信用证提交银企直联校验器
 */
public class LetterCreditCommitBeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("tradechannel");
        sic.add("creditstatus");
        sic.add("isinit");
        sic.add("bebankstatus");
        sic.add("billstatus");
        sic.add("bizdate");
        sic.add("org");
        sic.add("bank");
        sic.add("datasources");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject lcBill = extendedDataEntity.getDataEntity();
            if (!TradeChannelEnum.ONLINE.getValue().equals(lcBill.getString("tradechannel"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择交易渠道为银企直联的单据。","LetterCreditCommitBeValidator_0",
                        "tmc-lc-business",new Object[0]));
                // continue skips all later checks, so a non-online bill reports only the channel
                // error.
                continue;
            }
            if (!BillStatusEnum.isAudit(lcBill.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择已审核的单据。","LetterCreditCommitBeValidator_1",
                        "tmc-lc-business",new Object[0]));
            }
            // Any non-empty bebankstatus counts as already submitted, whatever its value.
            if (EmptyUtil.isNoEmpty(lcBill.getString("bebankstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已提交银企直联，不能重复提交。","LetterCreditCommitBeValidator_2",
                        "tmc-lc-business",new Object[0]));
            }
            if (lcBill.getBoolean("isinit")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("如果交易渠道为银企直联，初始化为否才能进行操作，请重新选择数据。","LetterCreditCommitBeValidator_3",
                        "tmc-lc-business",new Object[0]));
            }

            // The lc_arrival bills reached through BOTP links from this lc_lettercredit are
            // collected; a single linked arrival is enough to block the submission.
            Long[] arrivalBillIds = TmcBotpHelper.getTargetBillIds("lc_lettercredit", lcBill.getPkValue(), "lc_arrival");
            if (EmptyUtil.isNoEmpty(arrivalBillIds)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("信用证存在关联到下游到单单据不允许提交银企直联。","LetterCreditCommitBeValidator_4",
                        "tmc-lc-business",new Object[0]));
            }
            // new Date() carries the current time, so a bizdate at midnight of today already
            // compares as earlier than now and fails.
            if (lcBill.getDate("bizdate").compareTo(new Date()) < 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("如果交易渠道为银企直联，开证日期大于当前日。","LetterCreditCommitBeValidator_5",
                        "tmc-lc-business",new Object[0]));
            }
            // An empty result means no direct-connection setting matches this bill, and the bill
            // cannot be submitted.
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(lcBill);
            if (EmptyUtil.isEmpty(directConnSet)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前开证人+开证银行未在银企直联设置中配置开证账号。","LetterCreditCommitBeValidator_6",
                        "tmc-lc-business", new Object[0]));
            }
            if(DataSourceEnum.isByBank(lcBill.getString("datasources"))){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("由在线查询登记信用证生成的开证处理单，不允许再次提交银企直联。",
                            "LetterCreditCommitBeValidator_7", "tmc-lc-business", new Object[0]));
            }
            // The bank category id is read through bank then bank_cate, and it falls back to 0
            // when either object is absent, so a bill without a bank raises no null error.
            Long bankCateId = Optional.ofNullable(lcBill.getDynamicObject("bank"))
                    .map(r -> r.getDynamicObject("bank_cate"))
                    .map(r -> r.getLong("id")).orElse(0L);
            // Only for the bank category OnlineServiceHelper.CNCB_BANKTYPE must the LC application
            // parameter sftpurl be configured.
            if(OnlineServiceHelper.CNCB_BANKTYPE == bankCateId){
                // The parameter is read for the bill's own org_id, so each organization needs its
                // own value.
                String fileUrl = TmcParameterHelper.getAppStringParameter(TmcAppEnum.LC.getId(), lcBill.getLong("org_id"), "sftpurl");
                if(EmptyUtil.isEmpty(fileUrl)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("文件服务器地址为空，请先到系统参数中配置【文件服务器】。",
                            "LetterCreditCommitBeValidator_8", "tmc-lc-business", new Object[0]));
                }

            }

        }
    }
}
