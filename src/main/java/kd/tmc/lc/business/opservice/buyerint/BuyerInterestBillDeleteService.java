/*
 * Deleting buyer interest bills hands them all to LcBuyerIntHelper.writeBackArrival with the flag
 * true, while the save service passes false. getSelector loads the amount, currency, entry and
 * linked arrival fields that the helper receives.
 */
package kd.tmc.lc.business.opservice.buyerint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.lc.common.helper.LcBuyerIntHelper;

/**
 * 买方利息单-删除
 */
public class BuyerInterestBillDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        selectProperties.add("amount");
        selectProperties.add("currency");
        selectProperties.add("entry");
        selectProperties.add("arrival");
        return selectProperties;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        LcBuyerIntHelper.writeBackArrival(dataEntities, true);
    }
}
