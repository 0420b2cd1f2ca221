/*
 * Deletes letter credits and undoes what they hold. For each non-init credit it releases or
 * returns credit limit by way of the business apply bill named by creditapplyno. It then deletes
 * credit-use records, clears the online result's bill number, resets the resubmit flag on the
 * source credit, and removes the push relation from the apply bill. After the loop, the pay-bill
 * write-back runs once for the whole batch.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.opservice.helper.LetterCreditOpenHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 删除信用证服务类
 * 删除信用证
 * - 释放额度
 */
public class LetterCreditDelService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(LetterCreditDelService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("creditlimit");
        sic.add("bank");
        sic.add("currency");
        sic.add("credittype");
        sic.add("amount");
        sic.add("amountscaleupper");
        sic.add("creditapplyno");
        sic.add("sourcebilltype");
        sic.add("srcbillid");
        sic.add("resubmitsrcno");
        sic.add("creditno");
        sic.add("org");
        sic.add("benefitertype");
        sic.add("benefiterother");
        sic.add("e_billtype");
        sic.add("e_billid");
        sic.add("e_createtime");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // 跳过初始化的信用证单据
        for (DynamicObject letterCredit : dataEntities) {
            // Init credits skip every per-credit step but are still passed to the pay-bill
            // write-back after the loop.
            if ("lc_lettercredit_init".equals(letterCredit.getDataEntityType().getName())) {
                continue;
            }
            // 删除信用证关闭额度
            DynamicObject sourceBill = TmcDataServiceHelper.loadSingle("lc_bizapply", "id,billno,creditlimit,amount,amountscaleupper", new QFilter[]{new QFilter("billno", "=", letterCredit.getString("creditapplyno"))});
            // A credit with its own limit cancels that limit, with or without the apply bill, and
            // only the with-bill case copies the returned message into the operation result. A
            // credit without its own limit returns the apply bill's limit instead, when that bill
            // has one.
            if (EmptyUtil.isNoEmpty(letterCredit.getDynamicObject("creditlimit"))) {
                logger.info("creditlimit is not empty");
                if (EmptyUtil.isNoEmpty(sourceBill)) {
                    logger.info("sourceBill is not empty");
                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(letterCredit, sourceBill, true);
                    String message = creditLimitInfo.getMessage();
                    this.getOperationResult().setMessage(message);
                } else {
                    logger.info("sourceBill is empty");
                    // 释放额度
                    CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, true);
                }

            } else {
                logger.info("creditlimit is empty");
                // 释放占用额度
                if (EmptyUtil.isNoEmpty(sourceBill)) {
                    DynamicObject applyCreditLimit = sourceBill.getDynamicObject("creditlimit");
                    if (EmptyUtil.isNoEmpty(applyCreditLimit)) {
                        // The amount to return is derived by the helper from the apply bill's
                        // amount fields selected above.
                        BigDecimal amt = LetterCreditHelper.getAmount(sourceBill);
                        CreditLimitServiceHelper.cancelReturnCreditLimit(letterCredit, sourceBill, true, amt, null);
                    }
                }
            }

            // 删除信用证占用关系
            LetterCreditHelper.deleteCreditUse("lc_lettercredit", letterCredit.getLong("id"));

            // 删除线上开证回写编号和是否注册字段
            removeBillNo(letterCredit);

            //删除信用证时，如果是重新递交生成的信用证，回写源单是否重新递交为否
            writeBackSrcBillWhenResubmit(letterCredit);

            // 删除生单关系
            DynamicObject sourBill = TmcBotpHelper.getSourceBill("lc_lettercredit", letterCredit.getPkValue(), "lc_bizapply");
            logger.info("creditlimit sourBill" + (sourBill == null));
            if (EmptyUtil.isNoEmpty(sourBill)) {
                TmcBotpHelper.deleteRation("lc_lettercredit", sourBill.getLong("id"), letterCredit.getLong("id"));
            }
        }


        // 付款单开证回写
        LetterCreditOpenHelper.letterCreditWriteBackPay(Arrays.stream(dataEntities).collect(Collectors.toList()), PayBillWriteBackOperateEnum.DELETE.getValue());

    }

    /**
     * Acts only when the credit came from lc_onlineresult. It finds the online result whose
     * lcbillno equals this credit's billno, then blanks lcbillno and sets isregister to false.
     */
    private void removeBillNo(DynamicObject letterCredit) {
        String sourceBillType = letterCredit.getString("sourcebilltype");
        if (EmptyUtil.isNoEmpty(sourceBillType)) {
            if ("lc_onlineresult".equals(sourceBillType)) {
                QFilter qFilter = new QFilter("lcbillno", "=", letterCredit.getString("billno"));
                DynamicObject onlineResult = TmcDataServiceHelper.loadSingle("lc_onlineresult", "lcbillno,isregister", new QFilter[]{qFilter});
                // No online result holds this bill number any more: nothing to clear.
                if (EmptyUtil.isEmpty(onlineResult)) {
                    return;
                }
                onlineResult.set("lcbillno", "");
                onlineResult.set("isregister", Boolean.FALSE);
                SaveServiceHelper.update(new DynamicObject[]{onlineResult});
            }
        }
    }

    /**删除信用证时，如果是重新递交生成的信用证，回写源单是否重新递交为否*/
    private void writeBackSrcBillWhenResubmit(DynamicObject letterCredit){
        // Only credits created by resubmission carry resubmitsrcno; the others return here.
        String srcBillNo = letterCredit.getString("resubmitsrcno");
        if(EmptyUtil.isEmpty(srcBillNo)) {
            return;
        }
        QFilter qFilter = new QFilter("billno", "=", srcBillNo);
        // Matches the source credit only while its isresubmit is still true, so a source that is
        // already reset is left untouched.
        qFilter.and(new QFilter("isresubmit", "=", Boolean.TRUE));
        DynamicObject srcBill = TmcDataServiceHelper.loadSingle("lc_lettercredit", "isresubmit", new QFilter[]{qFilter});
        if(EmptyUtil.isEmpty(srcBill)) {
            return;
        }
        srcBill.set("isresubmit",Boolean.FALSE);
        SaveServiceHelper.update(srcBill);
    }

}
