/*
 * Resubmits letters of credit to the bank. Each selected bill is reloaded in full, flagged as
 * resubmitted, and copied into a fresh saved bill. The copy resets bank-side state and keeps the
 * original's number as its source number. Clones are saved one by one inside generateCloneBill and
 * are linked to the same source application when one exists. The flagged originals are written
 * back in a single update after the loop.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

/**
 *   信用证银企重新提交操作服务
 */
public class LetterCreditRecommitBeService extends AbstractTmcBizOppService {

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Object[] pkIds = Arrays.stream(dataEntities).map(r->r.getPkValue()).toArray();
		// The entity type of the first element is used for the whole array, so all selected bills
		// are expected to share one type.
		DynamicObject[] currentBills = TmcDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType(dataEntities[0].getDataEntityType().getName()));
		for (DynamicObject perBill : currentBills) {
			// The flag is set before cloning, but the clone overwrites it with false, so only the
			// original stays marked.
			perBill.set("isresubmit", Boolean.TRUE);
			generateCloneBill(perBill);
		}
		SaveServiceHelper.update(currentBills);
	}

	private void generateCloneBill(DynamicObject currentBill) {
		DynamicObject cloneBill = TmcDataServiceHelper.clone(currentBill);
		// Billno is cleared so the clone does not carry the original's number; that number is kept
		// in resubmitsrcno instead.
		cloneBill.set("billno", null);
		cloneBill.set("creditstatus", LetterCreditStatusEnum.DONE_REGISTER.getValue());
		cloneBill.set("billstatus", BillStatusEnum.SAVE.getValue());
		cloneBill.set("bebankstatus", "");
		cloneBill.set("isresubmit",  false);
		cloneBill.set("returnmsg", "");
		cloneBill.set("submittime", "");
		cloneBill.set("createtime", DateUtils.getCurrentTime());
		cloneBill.set("creator", RequestContext.get().getCurrUserId());
		cloneBill.set("resubmitsrcno", currentBill.getString("billno"));
		// The clone is saved through the save operation under the original's entity name, before
		// any relation is written for it.
		TmcOperateServiceHelper.execOperate("save", currentBill.getDynamicObjectType().getName(), new DynamicObject[]{cloneBill}, OperateOption.create());
		// Looks up the application bill the original was pushed from; the relation is copied to
		// the clone only when such a bill is found.
		DynamicObject srcBill = TmcBotpHelper.getSourceBill("lc_lettercredit", currentBill.getPkValue(), "lc_bizapply");
		if (EmptyUtil.isNoEmpty(srcBill)) {
			TmcBotpHelper.saveRelation(srcBill, cloneBill);
		}
	}
}
