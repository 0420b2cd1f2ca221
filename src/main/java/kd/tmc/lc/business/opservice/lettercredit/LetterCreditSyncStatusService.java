/*
 * Asks the bank service, through EBServiceFacadeImpl, for the processing result of each selected
 * letter-of-credit application. It fails the whole operation when any result comes back as ERROR
 * or ROLLBACK, using those results' messages as the error text.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

/**
 * @Description: 开证申请单-查询开证状态
 */
public class LetterCreditSyncStatusService  extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> creditIds = Arrays.stream(dataEntities).map(r -> r.getLong("id"))
                .collect(Collectors.toList());
        // The entity name is read from the first element, so the array must hold at least one
        // entity; all ids go out in a single query.
        List<EBResult> resultList = new EBServiceFacadeImpl().queryBankDealResult(EBOnlineServiceFactory.LCOPEN_CREDIT_QUERY_KEY,
                dataEntities[0].getDataEntityType().getName(), creditIds);
        List<EBResult> errList = resultList.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK)
                .collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for (EBResult errResult : errList) {
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        // Example: one ERROR result with message "a" and one ROLLBACK result with "b" give "a b "
        // and the exception; with neither status present the method returns normally.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
