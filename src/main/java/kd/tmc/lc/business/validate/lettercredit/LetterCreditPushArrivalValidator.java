/*
 * Checks whether each letter of credit may be pushed down to an arrival document. For every
 * entity, validate requires audited bill status and registered credit status. It rejects a bos_org
 * beneficiary when the LC app parameter reccomppresent is on for the bill's org, and it rejects a
 * bill whose not-arrived amount is null or zero. It then finds the lc_arrival bills linked
 * downstream through BFTrackerServiceHelper, sums their arrivalamount and rejects the bill when
 * that sum reaches its amount. One entity can collect several errors.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 信用证下推到单
 *
 *
 */
public class LetterCreditPushArrivalValidator extends AbstractTmcBizOppValidator {

  @Override
  public List<String> getSelector() {
    List<String> sic = super.getSelector();
    sic.add("billstatus");
    sic.add("benefitertype");
    sic.add("org");
    sic.add("creditstatus");
    sic.add("amount");
    sic.add("amountscaleupper");
    sic.add("notarramount");
    sic.add("bebankstatus");  //互联字段
    return sic;
  }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

    for (ExtendedDataEntity dataEntity : extendedDataEntities) {
      DynamicObject letterCredit = dataEntity.getDataEntity();
      String billStatus = letterCredit.getString("billstatus");
      String creditStatus = letterCredit.getString("creditstatus");

      // Failing either condition adds the error, but checking goes on, so later errors can be
      // added to the same entity.
      if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(creditStatus)) {
        //只有已审核&已登记状态的信用证才能生成到单。
        addErrorMessage(dataEntity, ResManager.loadKDString("只有已审核&已登记状态的信用证才能生成到单。",
                "LetterCreditPushArrivalValidator_1", "tmc-lc-business", new Object[0]));
      }

      //企业收证交单登记=是，不允许下推到单，校验提示："只能收证交单生成到单。"
      String benefitType = letterCredit.getString("benefitertype");
      Long orgId = letterCredit.getDynamicObject("org").getLong("id");
      // The parameter is looked up separately for each entity, using that bill's org.
      boolean recCompPresent = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent");
      if ("bos_org".equals(benefitType) && recCompPresent) {
        addErrorMessage(dataEntity, ResManager.loadKDString("只能收证交单生成到单。",
                "LetterCreditPushArrivalValidator_0", "tmc-lc-business", new Object[0]));
      }

      BigDecimal notArrAmount = letterCredit.getBigDecimal("notarramount");
      // A null not-arrived amount counts as fully arrived, and continue skips the downstream
      // lookup for this entity.
      if (notArrAmount == null || notArrAmount.compareTo(Constants.ZERO) == 0) {
        //信用证已经全部到单。
        addErrorMessage(dataEntity, ResManager.loadKDString("信用证已经全部到单。",
                "LetterCreditPushArrivalValidator_2", "tmc-lc-business", new Object[0]));
        continue;
      }

      Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("lc_lettercredit", new Long[]{letterCredit.getLong("id")});
      // Only target bills of type lc_arrival count; null means none have been generated yet.
      HashSet<Long> targetEntityIds = targetBills.get("lc_arrival");
      if (targetEntityIds != null) {
        // 计算到单总金额
        BigDecimal arrivalSum = Constants.ZERO;
        QFilter qFilter = new QFilter("id", "in", targetEntityIds);
        DynamicObjectCollection arrivalList = QueryServiceHelper.query("lc_arrival", "arrivalamount", qFilter.toArray());
        for (DynamicObject arrival : arrivalList) {
          arrivalSum = arrivalSum.add(arrival.getBigDecimal("arrivalamount"));
        }
        // Reaching or passing the amount from LetterCreditHelper.getAmount counts as fully
        // arrived: arrivals of 60 and 40 against 100 give 100 >= 100, so the error is added.
        if (arrivalSum.compareTo(LetterCreditHelper.getAmount(letterCredit)) >= 0) {
          //信用证已经全部到单。
          addErrorMessage(dataEntity, ResManager.loadKDString("信用证已经全部到单。",
                  "LetterCreditPushArrivalValidator_2", "tmc-lc-business", new Object[0]));
        }
      }
    }
  }
}
