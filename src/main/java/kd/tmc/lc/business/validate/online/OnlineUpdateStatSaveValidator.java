/*
 * Validates saving a bill that changes the online trade status of source bills. Each entry row
 * points through srcid to a source bill, and billtype names that source bill's entity. For each
 * bill, validate first calls validateCreditNo, which checks only lc_lettercredit sources and
 * rejects rows with a missing or already-used credit number. It then calls
 * validateSrcBeBankStatus, which loads the source bills and rejects the save if any bank status
 * fails BeBillStatusEnum.isNC. Both checks add error messages instead of throwing, so one bill can
 * collect messages from both.
 */
package kd.tmc.lc.business.validate.online;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * @Description 线上修改交易状态保存校验插件
 */
public class OnlineUpdateStatSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with billtype, the entry collection and its statusnew,
     * creditno and srcid columns, which are the fields both checks below read.
     */
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billtype");
        selector.add("entryentity");
        selector.add("statusnew");
        selector.add("creditno");
        selector.add("srcid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each bill is checked on its own, and both checks always run, even after the first one
        // has reported an error.
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject modifyBill = extData.getDataEntity();
            validateCreditNo(extData, modifyBill);
            validateSrcBeBankStatus(extData, modifyBill);
        }
    }

    /**
     * 只校验开证业务且新交易状态为“交易成功”的数据
     * 1.信用证号必填
     * 2.查找已存在的开证单据信用证号相同的数据，且有效（交易渠道为：线下，或线上且非交易失败）
     */
    private void validateCreditNo(ExtendedDataEntity extData, DynamicObject modifyBill) {
        // Only letter-of-credit sources get the credit-number checks; other bill types go straight
        // to the source status check.
        if (!"lc_lettercredit".equals(modifyBill.getString("billtype"))) {
            return;
        }
        DynamicObjectCollection entry = modifyBill.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        // Only rows whose new status passes isTS are collected, into parallel lists used by one
        // duplicate query. For example, rows (TS, "A1", 10), (other, "", 11) and (TS, "B2", 12)
        // give creditNoList [A1, B2] and idList [10, 12].
        boolean creditNoMissing = false;
        List<String> creditNoList = new ArrayList<>(entry.size());
        List<Long> idList = new ArrayList<>(entry.size());
        for (DynamicObject row : entry) {
            if (!BeBillStatusEnum.isTS(row.getString("statusnew"))) {
                continue;
            }
            String creditNo = row.getString("creditno");
            if (EmptyUtil.isEmpty(creditNo)) {
                creditNoMissing = true;
                // The first isTS row without a credit number stops the scan, so at most one
                // missing-number message is added per bill and the duplicate query is skipped.
                break;
            }
            creditNoList.add(creditNo);
            idList.add(row.getLong("srcid"));
        }
        if (creditNoMissing) {
            this.addErrorMessage(extData, ResManager.loadKDString("修改交易成功需要输入信用证号。","OnlineUpdateStatSaveValidator_1","tmc-lc-business",new Object[0]));
            return;
        }
        // Finds letter-of-credit bills that carry one of the collected numbers but excludes the
        // rows' own source bills, so a bill never conflicts with itself.
        QFilter baseFilter = new QFilter("creditno","in", creditNoList);
        baseFilter.and(new QFilter("id", "not in", idList));
        QFilter offLineFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
        QFilter onlineFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                .and(new QFilter("bebankstatus", "!=", BeBillStatusEnum.TF.getValue()));
        // A bill counts as a conflict if it was traded offline, or traded online with a bank
        // status other than TF. This filter and baseFilter are passed together, so both must
        // match.
        QFilter tradeChannelFilter = offLineFilter.or(onlineFilter);
        DynamicObjectCollection dbLcBills = QueryServiceHelper.query("lc_lettercredit", "id,creditno",new QFilter[]{baseFilter, tradeChannelFilter});
        if (EmptyUtil.isNoEmpty(dbLcBills)) {
            // All conflicting numbers are joined with commas into one message; for example,
            // matches for A1 and B2 give "A1,B2".
            List<String> dbCreditList = dbLcBills.stream().map(r -> r.getString("creditno")).collect(Collectors.toList());
            this.addErrorMessage(extData, ResManager.loadKDString("信用证号为%s的开证处理单已存在，请检查。","OnlineUpdateStatSaveValidator_2","tmc-lc-business",new Object[] {String.join(",", dbCreditList) }));
        }
    }

    /**
     * 校验原单的提交银企状态须为“交易未确认”，到单承付类业务取承付银企状态
     */
    private void validateSrcBeBankStatus(ExtendedDataEntity extData, DynamicObject modifyBill) {
        // Applies to every bill type; billtype also serves as the entity name used to query the
        // source bills.
        DynamicObjectCollection entry = modifyBill.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        // Takes the srcid of every row, whatever its new status, so every source bill is checked.
        List<Long> billIdList = entry.stream().map(r -> r.getLong("srcid")).collect(Collectors.toList());
        String entityName = modifyBill.getString("billtype");
        // Arrival sources also need opetype and acceptbebankstatus, because arrivals whose opetype
        // passes ArrivalWayEnum.isAccept are judged by their accept bank status instead.
        String selectProp = "lc_arrival".equals(entityName) ?
                "id,bebankstatus,acceptbebankstatus,opetype"
                : "id,bebankstatus";
        DynamicObjectCollection billCols = QueryServiceHelper.query(entityName, selectProp,
                new QFilter[] {new QFilter("id", "in", billIdList)});
        // If no source bills are found, there is nothing to check and no error is added.
        if (EmptyUtil.isEmpty(billCols)) {
            return;
        }
        // Collects the ids of source bills whose relevant status fails isNC. Only one message is
        // added per bill, however many ids fail.
        Set<Long> notNcIdSet = new HashSet<>(billCols.size());
        for (DynamicObject bizBill : billCols) {
            if ("lc_arrival".equals(entityName) && ArrivalWayEnum.isAccept(bizBill.getString("opetype"))) {
                if (!BeBillStatusEnum.isNC(bizBill.getString("acceptbebankstatus"))) {
                    notNcIdSet.add(bizBill.getLong("id"));
                }
                continue;
            }
            if (!BeBillStatusEnum.isNC(bizBill.getString("bebankstatus"))) {
                notNcIdSet.add(bizBill.getLong("id"));
            }
        }
        if (EmptyUtil.isNoEmpty(notNcIdSet)) {
            this.addErrorMessage(extData, ResManager.loadKDString("操作状态已不再是“交易未确认”，请检查原单的提交银企状态。","OnlineUpdateStatSaveValidator_3","tmc-lc-business",new Object[0]));
        }
    }

}
