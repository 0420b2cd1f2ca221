/*
 * Decides whether a letter of credit may be repealed. For each entity, validate queries the
 * lc_arrival bills that point to it through the lettercredit field. It adds one combined error
 * when any of those arrivals is in a register state, or when the bill is not both audited and
 * registered.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

public class LetterCreditRepealValidator extends AbstractTmcBizOppValidator {

  @Override
  public List<String> getSelector() {
    // Adds the two status fields that validate compares.
    List<String> selector = super.getSelector();
    selector.add("billstatus");
    selector.add("creditstatus");
    return selector;
  }

  public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
    for (ExtendedDataEntity extData : dataEntity) {
      DynamicObject letterCredit = extData.getDataEntity();
      //信用证项下存在到单登记状态的到单时不允许撤证

      QFilter qFilter = new QFilter("lettercredit", "=", letterCredit.getPkValue());
      // One query is made per entity, and only arrivalstatus is loaded.
      DynamicObjectCollection arrivalCollection =
              QueryServiceHelper.query("lc_arrival", "arrivalstatus", qFilter.toArray());
      // ArrivalStatusEnum.isArrivalRegister decides which arrival statuses block the repeal; an
      // empty result means no arrival blocks it.
      boolean exists = EmptyUtil.isNoEmpty(arrivalCollection) && arrivalCollection.stream().
              filter(o -> ArrivalStatusEnum.isArrivalRegister(o.getString("arrivalstatus"))).count() > 0;
      // All three conditions share one message, so the error does not say which of them failed.
      if (exists ||
              !BillStatusEnum.AUDIT.getValue().equals(letterCredit.getString("billstatus"))
              || !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(letterCredit.getString("creditstatus"))) {
        this.addErrorMessage(extData, ResManager.loadKDString("只有单据状态为已审核&信用证状态为已登记，且信用证项下无到单或到单已全部确认，才可发起撤证。",
                "LetterCreditRepealValidator_1",
                "tmc-lc-business", new Object[0]));
      }
    }
  }
}
