/*
 * Writes new bank statuses back onto arrival notices or letter-of-credit applications. Each
 * operation bill is set to AUDIT, and its entry rows are keyed by srcid. The source bills named by
 * billtype are then loaded with a field list chosen by type. Each source bill takes its row's
 * statusnew as its bank status, and a letter of credit also takes creditno. An arrival notice
 * whose new status passes BeBillStatusEnum.isTS runs the accept, payment or protest success
 * handling of OnlineServiceHelper. All changed source bills are saved in one call at the end.
 */
package kd.tmc.lc.business.opservice.online;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * <p>
 * 银企联刷新入账通知书状态保存
 * </p>
 */
public class OnlineUpdateStatSaveService extends AbstractTmcBizOppService {

	private static final String ARRIVAL_PROPS = "id,bebankstatus,returnmsg,acceptbebankstatus,acceptreturnmsg,opetype,arrivalstatus,configtime,submittime,lettercredit,arrivalamount,arrivalcurrency,endpaydate,doneamount,todoamount,ispayconfig,entrys.arrpayamount,entrys.arrpaycurrency,entrys.realpaydate,entrys.isdiffcur,entrys.arrpaycurrency";
	private static final String CREDIT_PROPS = "id,bebankstatus,returnmsg,creditno";

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("billtype");
		selector.add("entryentity");
		selector.add("srcid");
		selector.add("statusnew");
		selector.add("billstatus");
		selector.add("creditno");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> srcBillList = new ArrayList<>(dataEntities.length);
		for (DynamicObject bill : dataEntities) {
			bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
			if (EmptyUtil.isEmpty(entry)) {
				continue;
			}
			// Collectors.toMap throws if two rows carry the same srcid, so each source bill may
			// appear only once per operation bill.
			Map<Long, DynamicObject> srcMap = entry.stream().collect(Collectors.toMap(r -> r.getLong("srcid"), r -> r));
			String entityName = bill.getString("billtype");
			// Arrival notices load the acceptance, payment and entry fields that the
			// OnlineServiceHelper handlers read; any other bill type loads only CREDIT_PROPS.
			String selectProp = "lc_arrival".equals(entityName) ? ARRIVAL_PROPS : CREDIT_PROPS;
			DynamicObject[] srcBills = TmcDataServiceHelper.load(entityName, selectProp, new QFilter[] { new QFilter("id", "in", srcMap.keySet()) }, "");
			for (DynamicObject srcBill : srcBills) {
				DynamicObject row = srcMap.get(srcBill.getLong("id"));
				String modifiedStat = row.getString("statusnew");
				// Accept-type arrival notices keep their bank status in the accept fields, while
				// all other bills use bebankstatus; in both cases the matching message field is
				// cleared.
				if ("lc_arrival".equals(entityName) && ArrivalWayEnum.isAccept(srcBill.getString("opetype"))) {
					srcBill.set("acceptbebankstatus", modifiedStat);
					srcBill.set("acceptreturnmsg", null);
				} else {
					srcBill.set("bebankstatus", modifiedStat);
					srcBill.set("returnmsg", null);
				}

				if("lc_lettercredit".equals(entityName)){
					srcBill.set("creditno", row.getString("creditno"));
				}else if (BeBillStatusEnum.isTS(modifiedStat) && "lc_arrival".equals(entityName)) {
					String opeType = srcBill.getString("opetype");
					if (ArrivalWayEnum.isAccept(opeType)) {
						OnlineServiceHelper.dealAcceptSuccessScene(srcBill, false);
					} else if (ArrivalWayEnum.isPayment(opeType)) {
						// For a payment, acceptance handling runs first only when no accept bank
						// status is stored yet; payment handling always follows.
						if (EmptyUtil.isEmpty(srcBill.getString("acceptbebankstatus"))) {
							OnlineServiceHelper.dealAcceptSuccessScene(srcBill, false);
						}
						OnlineServiceHelper.dealPaySuccessScene(srcBill);
					} else if (ArrivalWayEnum.isProtest(opeType)) {
						OnlineServiceHelper.dealAcceptSuccessScene(srcBill, true);
					}

				}

				srcBillList.add(srcBill);
			}

		}
		// Source bills from all operation bills are saved in a single call, and the save is
		// skipped when none were loaded.
		if (EmptyUtil.isNoEmpty(srcBillList)) {
			SaveServiceHelper.save(srcBillList.toArray(new DynamicObject[0]));
		}
	}
}
