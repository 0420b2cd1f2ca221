/*
 * Handles saving a letter of credit. For each bill it recomputes the not-yet-arrived amount,
 * passes the bill and the operation variables to the shared save routine, turns any serialized fee
 * entries supplied in the operation variables into fee record bills, and sets the surety flag.
 * Bills of the init type skip these steps. The whole call returns at once when the operation
 * variables carry the isc marker, and in that case no payment write-back happens either. After the
 * loop every bill, including init ones, is passed to the payment write-back with the save code.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.opservice.helper.LetterCreditOpenHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 信用证保存操作服务
 */
public class LetterCreditSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields that process and the fee handling read, such as totalarramount, org,
        // billno and creditno.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("creditlimit");
        selector.add("id");
        selector.add("amount");
        selector.add("amountscaleupper");
        selector.add("creditapplyno");
        selector.add("entrys");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("notarramount");
        selector.add("totalarramount");
        selector.add("creditamount");
        selector.add("issurety");
        selector.add("sourcebilltype");
        selector.add("srcbillid");
        selector.add("creditno");
        selector.add("org");
        selector.add("bank");
        selector.add("benefitertype");
        selector.add("benefiterother");
        selector.add("e_createtime");
        return selector;
    }
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Only the presence of the key decides this; its value is not read.
        if (operationVariable.containsKey("op_from_isc")) {
            //来自isc的操作不执行此保存逻辑
            return;
        }
        
        for (DynamicObject letterCredit : dataEntities) {
            //初始化单据不做处理
            if ("lc_lettercredit_init".equals(letterCredit.getDataEntityType().getName())) {
                continue;
            }
            BigDecimal totalArrAmount = letterCredit.getBigDecimal("totalarramount");
            // The not-arrived amount is the helper's amount minus the total already arrived; for
            // example, 100000 with 30000 arrived gives 70000. It is set before
            // letterCreditSaveProcess is called.
            BigDecimal ntArrAmount = LetterCreditHelper.getAmount(letterCredit).subtract(totalArrAmount);
            letterCredit.set("notarramount", ntArrAmount);

            LetterCreditHelper.letterCreditSaveProcess(letterCredit, operationVariable);

            //处理申请费用信息
            dealEditApplyFeeEntryInfo(letterCredit);
            // Runs after the fee handling for each bill, as the last per-bill step.
            LetterCreditHelper.setIsSurety(letterCredit);
        }
        LetterCreditOpenHelper.letterCreditWriteBackPay(Arrays.stream(dataEntities).collect(Collectors.toList()), PayBillWriteBackOperateEnum.SAVE.getValue());
    }

    /**
     * 针对申请时传递过来的申请费用,在保存时处理数据
     */
    private void dealEditApplyFeeEntryInfo(DynamicObject info) {
        // Both operation variables must be present: the first holds the serialized fee entries and
        // the second the form id used to pick the product type. If either is empty, no fee bills
        // are created.
        String applyFeeEntrySeriStr = this.operationVariable.get("EditApplyFeeEntrySeriStr");
        String applyFeeOpTypeFormId = this.operationVariable.get("EditApplyFeeOpTypeFormId");
        if (EmptyUtil.isEmpty(applyFeeEntrySeriStr) || EmptyUtil.isEmpty(applyFeeOpTypeFormId)) {
            return;
        }
        Long thisOrgId = info.getDynamicObject("org").getLong("id");
        //按申请单费用分录类型反序列化
        EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("lc_bizapply").findProperty("feedetail");
        DynamicObjectType feeEntryType = prop.getDynamicCollectionItemPropertyType();
        Object[] letterCreditFeeEntryCol = DynamicObjectSerializeUtil.deserialize(applyFeeEntrySeriStr, feeEntryType);
        List<DynamicObject> needSaveFeeBillLists = new ArrayList<>(letterCreditFeeEntryCol.length);
        for (Object linkGenFeeEntryObj : letterCreditFeeEntryCol) {
            DynamicObject linkGenFeeEntry = (DynamicObject) linkGenFeeEntryObj;
            //准备费用记录单数据
            DynamicObject feeBillDo = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
            String feeBillNum = linkGenFeeEntry.getString("feebillnum");
            // An entry without its own fee bill number gets one generated from the cfm_feebill
            // code rule for this credit's org.
            if (EmptyUtil.isEmpty(feeBillNum)) {
                feeBillNum = CodeRuleHelper.generateNumber("cfm_feebill", TmcDataServiceHelper.newDynamicObject("cfm_feebill"), String.valueOf(info.getDynamicObject("org").getPkValue()), "");
            }
            feeBillDo.set("billno", feeBillNum);
            // The org comes from the credit, not from the fee entry.
            feeBillDo.set("org",thisOrgId );
            // Base-data references are stored as ids, and an absent reference becomes 0 through
            // getIdByBaseDo.
            feeBillDo.set("feescheme",  getIdByBaseDo(linkGenFeeEntry, "feescheme"));
            feeBillDo.set("feetype", getIdByBaseDo(linkGenFeeEntry, "feetype"));
            feeBillDo.set("paydate", linkGenFeeEntry.getDate("feepaydate"));
            feeBillDo.set("currency", getIdByBaseDo(linkGenFeeEntry, "feecurrency"));
            feeBillDo.set("payamt", linkGenFeeEntry.getBigDecimal("feeamt"));
            feeBillDo.set("amountrate", linkGenFeeEntry.getBigDecimal("feerate"));
            feeBillDo.set("settlementtype", getIdByBaseDo(linkGenFeeEntry, "feesettletype"));
        	feeBillDo.set("feeacctbank", getIdByBaseDo(linkGenFeeEntry, "feeacctbank"));
        	feeBillDo.set("oppunittype", linkGenFeeEntry.getString("feeoppunittype"));
            feeBillDo.set("oppunit", getIdByBaseDo(linkGenFeeEntry, "feeoppunit"));
            feeBillDo.set("oppunittext", linkGenFeeEntry.getString("feeoppunittext"));
            feeBillDo.set("oppacctbank", linkGenFeeEntry.getString("feeoppacctbank"));
            feeBillDo.set("oppbebank", getIdByBaseDo(linkGenFeeEntry, "feeoppbebank"));
            // The fee bill copies the credit's current bill status.
            feeBillDo.set("billstatus", info.getString("billstatus"));
            feeBillDo.set("feesource", linkGenFeeEntry.getString("feesource"));
            feeBillDo.set("issettle", linkGenFeeEntry.getBoolean("feeissettle"));
            feeBillDo.set("createtime", DateUtils.getCurrentTime());
            feeBillDo.set("modifytime", DateUtils.getCurrentTime());
            // The current user becomes both creator and modifier of the new fee bill.
            long user = Long.parseLong(RequestContext.get().getUserId());
            feeBillDo.set("creator", user);
            feeBillDo.set("modifier", user);
            feeBillDo.set("appsource", TmcAppEnum.LC.getId());
            DynamicObjectCollection entryCol = feeBillDo.getDynamicObjectCollection("entry");
            DynamicObject entry = entryCol.addNew();
            // The product type is resolved from the passed form id, and the result is dereferenced
            // directly, so that form id must map to a known product type.
            entry.set("producttype", ProductTypeEnum.getEnumByFormId(applyFeeOpTypeFormId).getId());
            // The number, id and credit number of this credit are written on the entry so the fee
            // bill points back to it.
            entry.set("srcbillno", info.getString("billno"));
            entry.set("srcbillid", info.getLong("id"));
            entry.set("creditno", info.getString("creditno"));
            // A single entry carries the whole fee, so the ratio is the hundred constant and the
            // detail amount equals feeamt.
            entry.set("feeratio", Constants.ONE_HUNDRED);
            entry.set("feedetailamt", linkGenFeeEntry.getBigDecimal("feeamt"));
            entry.set("remark", linkGenFeeEntry.getString("feeremark"));
            // The entry takes the id carried in feebillentryid instead of getting a new one.
            entry.set("id", linkGenFeeEntry.getLong("feebillentryid"));
            needSaveFeeBillLists.add(feeBillDo);
        }

        if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)) {
            // All fee bills built for this credit are saved in one batch.
            SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
        }
    }

    private Long getIdByBaseDo(DynamicObject info, String propKey) {
        DynamicObject propVal = info.getDynamicObject(propKey);
        // Returns 0 rather than null when the reference is empty; for example, an entry with no
        // feescheme yields 0L.
        return EmptyUtil.isEmpty(propVal) ? 0L : propVal.getLong("id");
    }
}
