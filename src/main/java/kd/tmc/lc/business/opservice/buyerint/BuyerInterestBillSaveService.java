/*
 * Saving buyer interest bills hands them all to LcBuyerIntHelper.writeBackArrival with the flag
 * false, while the delete service passes true.
 */
package kd.tmc.lc.business.opservice.buyerint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.lc.common.helper.LcBuyerIntHelper;

/**
 * 买方利息单-保存
 */
public class BuyerInterestBillSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Beyond the fields the delete service selects, this also loads lockamount and
        // obversionamt, so the helper receives them on save.
        List<String> selectProperties = super.getSelector();
        selectProperties.add("amount");
        selectProperties.add("currency");
        selectProperties.add("lockamount");
        selectProperties.add("entry");
        selectProperties.add("arrival");
        selectProperties.add("obversionamt");

        return selectProperties;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        LcBuyerIntHelper.writeBackArrival(dataEntities, false);
    }
}
