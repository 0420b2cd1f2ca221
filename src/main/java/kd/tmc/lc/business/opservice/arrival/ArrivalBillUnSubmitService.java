/*
 * Withdraws the submission of arrival bills. The only work is synchronising each bill's exceed
 * warning data through LetterCreditHelper.dealExceed, and getSelector loads the three exceed
 * fields for it.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @Description: 到单单据的撤回提交操作服务
 */
public class ArrivalBillUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("exceedreson");
        selectProperties.add("exceeduser");
        selectProperties.add("exceedtime");
        return selectProperties;
    }

    /**
     * Each bill is handled on its own, and an empty array does nothing.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject arrivalBill : dataEntities) {
            // 同步预警信息
            LetterCreditHelper.dealExceed(arrivalBill);
        }
    }
}
