/*
 * On submit of arrival bills, re-creates each selected bill's relation to its letter of credit
 * and, when the operation carries an exceedreson variable, stamps the exceed reason, user and time
 * on the bill. A bill is selected when the billno operation variable is empty, or when that
 * variable's string contains the bill's billno. For a selected bill, the old relation is deleted
 * and a new one is saved only if a letter of credit is set.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 到单提交时关联信用证关系
 */
public class ArrivalBillSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("lettercredit");
        sic.add("exceedreson");
        sic.add("exceeduser");
        sic.add("exceedtime");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject arrivalBill : dataEntities) {
            Map<String, String> options = getOperationVariable();
            // An empty or missing billno variable short-circuits to true; otherwise this is a
            // substring check, so the variable "A1,A2" selects the bills numbered A1 and A2.
            if (!EmptyUtil.isNoEmpty(options.get("billno")) || options.get("billno").contains(arrivalBill.getString("billno"))) {
                // 到单登记单子信息维护时的处理
                DynamicObject letterCredit = arrivalBill.getDynamicObject("lettercredit");
                LetterCreditHelper.deleteBotpRation("lc_arrival", arrivalBill.getLong("id"),
                        "lc_lettercredit", EmptyUtil.isEmpty(letterCredit) ? 0L : letterCredit.getLong("id"));
                // 保存到单与信用证关系
                if (EmptyUtil.isNoEmpty(letterCredit))
                    TmcBotpHelper.saveRelation("lc_lettercredit", (Long) letterCredit.getPkValue(),
                            "lc_arrival", (Long) arrivalBill.getPkValue());

                if (options.containsKey("exceedreson")) {
                    // The multilingual reason is built from four variables: exceedresonlc for the
                    // current locale, exceedreson for simplified Chinese, exceedresontw for
                    // traditional Chinese and exceedresonen for English.
                    LocaleString localVal = new LocaleString();
                    localVal.setLocaleValue(options.get("exceedresonlc"));
                    localVal.setLocaleValue_zh_CN(options.get("exceedreson"));
                    localVal.setLocaleValue_zh_TW(options.get("exceedresontw"));
                    localVal.setLocaleValue_en(options.get("exceedresonen"));
                    arrivalBill.set("exceedreson", localVal);
                    // The exceed user is the current request's user, loaded from cache.
                    DynamicObject user = TmcDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
                    arrivalBill.set("exceeduser", user);
                    arrivalBill.set("exceedtime", DateUtils.getCurrentTime());
                }
            }
        }
    }
}
