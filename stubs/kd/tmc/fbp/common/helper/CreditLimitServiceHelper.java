// Stand-in for the treasury framework's credit-limit ledger: limits and the uses of business bills, in their own tables.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.host.Db;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/*
 * t_fbp_creditlimit: the amount of each credit limit (a limit with no row has no cap).
 * t_fbp_creditlimituse: one use per business bill: pre-occupied, occupied and confirmed amounts.
 * t_fbp_creditlimitreturn: amounts given back from a use, by the bill that gave them back.
 * A use holds preamt + occupyamt minus its returns against its limit.
 */
public class CreditLimitServiceHelper {
    private static final String USED = "u.fpreamt + u.foccupyamt - coalesce((select sum(r.famount) from t_fbp_creditlimitreturn r "
            + "where r.fuseid = u.fid), 0)";

    private static void tables() {
        Db.ensure("create table if not exists t_fbp_creditlimituse (fid bigint primary key, fbilltype varchar(100), fbillid bigint, "
                + "fcreditlimitid bigint, fsrcbillid bigint, forgid bigint, fcurrencyid bigint, fcredittypeid bigint, "
                + "fbizcreditamount decimal(23,4), fpreamt decimal(23,4), foccupyamt decimal(23,4), fconfirmamt decimal(23,4), "
                + "fconfirmdate timestamp)");
        Db.ensure("create table if not exists t_fbp_creditlimitreturn (fuseid bigint, fbilltype varchar(100), fbillid bigint, "
                + "famount decimal(23,4), freturndate timestamp)");
    }

    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        tables();
        BigDecimal amt = bean.getBizAmt() == null ? BigDecimal.ZERO : bean.getBizAmt();
        BigDecimal available = available(bean.getCreditLimitId(), bean.getSourceType(), bean.getPkId());
        if (available != null && amt.compareTo(available) > 0) {
            throw new KDBizException(String.format("授信额度[%s]可用额度%s不足，本次需占用%s。",
                    bean.getCreditLimitNo() == null ? bean.getCreditLimitId() : bean.getCreditLimitNo(),
                    plain(available), plain(amt)));
        }
        Map<String, Object> old = use(bean.getSourceType(), bean.getPkId());
        if (old != null) {
            deleteUse(old);
        }
        Db.update("insert into t_fbp_creditlimituse values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, null)", DBServiceHelper.genGlobalLongId(),
                bean.getSourceType(), bean.getPkId(), bean.getCreditLimitId(), bean.getSourceBillId(), bean.getOrgId(),
                bean.getCurrencyId(), bean.getCreditTypeId(), amt, bean.isPreOccupy() ? amt : BigDecimal.ZERO,
                bean.isPreOccupy() ? BigDecimal.ZERO : amt);
    }

    // reverse=false confirms the use (a pre-occupation becomes an occupation); reverse=true takes the confirmation back.
    public static void confirmCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean reverse, Date confirmDate) {
        tables();
        if (reverse) {
            Db.update("update t_fbp_creditlimituse set fconfirmamt = 0, fconfirmdate = null where fbilltype = ? and fbillid = ?",
                    name(bizBill), bizBill.getLong("id"));
        } else {
            Db.update("update t_fbp_creditlimituse set foccupyamt = foccupyamt + fpreamt, fpreamt = 0, fconfirmamt = foccupyamt + fpreamt, "
                    + "fconfirmdate = ? where fbilltype = ? and fbillid = ?", confirmDate, name(bizBill), bizBill.getLong("id"));
        }
    }

    // Releases the bill's use (remove=true drops its record, false keeps it at zero) and, with a source bill, takes back
    // what this bill gave back from the source's use.
    public static CreditLimitInfo cancelCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean remove) {
        tables();
        StringBuilder msg = new StringBuilder();
        Map<String, Object> use = use(name(bizBill), bizBill.getLong("id"));
        if (use != null) {
            msg.append(String.format("已释放授信占用%s。", plain(used(use))));
            if (remove) {
                deleteUse(use);
            } else {
                Db.update("delete from t_fbp_creditlimitreturn where fuseid = ?", use.get("fid"));
                Db.update("update t_fbp_creditlimituse set fpreamt = 0, foccupyamt = 0, fconfirmamt = 0, fconfirmdate = null where fid = ?",
                        use.get("fid"));
            }
        }
        if (srcBill != null) {
            Map<String, Object> srcUse = use(name(srcBill), srcBill.getLong("id"));
            if (srcUse != null) {
                BigDecimal back = returned(srcUse, bizBill);
                Db.update("delete from t_fbp_creditlimitreturn where fuseid = ? and fbilltype = ? and fbillid = ?", srcUse.get("fid"),
                        name(bizBill), bizBill.getLong("id"));
                if (back.signum() != 0) {
                    msg.append(String.format("已恢复源单%s的授信占用%s。", srcBill.getString("billno"), plain(back)));
                }
            }
        }
        return new CreditLimitInfo(msg.toString());
    }

    // Gives back part of the use of srcBill (or of the srcBill-type bill with that id). byAmount: amt is an amount,
    // else a ratio of what the use still holds. The amount given back never exceeds what the use holds.
    public static void returnCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean byAmount, BigDecimal amt, Long id,
            boolean flag, Date date) {
        tables();
        Map<String, Object> use = use(name(srcBill), id == null ? srcBill.getLong("id") : id);
        if (use == null) {
            return;
        }
        BigDecimal held = used(use);
        BigDecimal back = byAmount ? amt : held.multiply(amt).setScale(4, RoundingMode.HALF_UP);
        back = back.min(held);
        if (back.signum() > 0) {
            Db.update("insert into t_fbp_creditlimitreturn values (?, ?, ?, ?, ?)", use.get("fid"), name(bizBill), bizBill.getLong("id"),
                    back, date);
        }
    }

    // Takes back up to the amount amt of what bizBill gave back from srcBill's use.
    public static void cancelReturnCreditLimit(DynamicObject bizBill, DynamicObject srcBill, boolean byAmount, BigDecimal amt,
            Object extra) {
        tables();
        Map<String, Object> use = use(name(srcBill), srcBill.getLong("id"));
        if (use == null) {
            return;
        }
        BigDecimal back = returned(use, bizBill);
        BigDecimal rest = back.subtract(amt).max(BigDecimal.ZERO);
        Db.update("delete from t_fbp_creditlimitreturn where fuseid = ? and fbilltype = ? and fbillid = ?", use.get("fid"),
                name(bizBill), bizBill.getLong("id"));
        if (rest.signum() > 0) {
            Db.update("insert into t_fbp_creditlimitreturn values (?, ?, ?, ?, ?)", use.get("fid"), name(bizBill), bizBill.getLong("id"),
                    rest, new Date());
        }
    }

    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean bean) {
        tables();
        BigDecimal amt = bean.getBizAmt() == null ? BigDecimal.ZERO : bean.getBizAmt();
        BigDecimal available = available(bean.getCreditLimitId(), bean.getSourceType(), bean.getPkId());
        if (available == null || amt.compareTo(available) <= 0) {
            return new CreditLimitF7ResBean(true, "");
        }
        return new CreditLimitF7ResBean(false, String.format("授信额度可用额度%s不足，本次需占用%s。", plain(available),
                plain(amt)));
    }

    public static DynamicObject getCreditUseBill(long billId, String entityName) {
        tables();
        Map<String, Object> use = use(entityName, billId);
        if (use == null) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType("fbp_creditlimituse", "t_fbp_creditlimituse", new LocaleString("授信使用"));
        type.addProperty(new DynamicProperty("id", "id", null, "fid", null, null));
        type.addProperty(new DynamicProperty("billtype", "text", null, "fbilltype", null, null));
        type.addProperty(new DynamicProperty("billid", "long", null, "fbillid", null, null));
        type.addProperty(new DynamicProperty("creditlimit", "long", null, "fcreditlimitid", null, null));
        type.addProperty(new DynamicProperty("bizcreditamount", "amount", null, "fbizcreditamount", null, null));
        DynamicObject bill = new DynamicObject(type);
        bill.load("id", use.get("fid"));
        bill.load("billtype", use.get("fbilltype"));
        bill.load("billid", use.get("fbillid"));
        bill.load("creditlimit", use.get("fcreditlimitid"));
        bill.load("bizcreditamount", use.get("fbizcreditamount"));
        bill.markStored();
        return bill;
    }

    // What the limit can still give to this bill (its own use not counted); null when the limit has no cap.
    private static BigDecimal available(Long creditLimitId, String billType, Long billId) {
        List<Map<String, Object>> limit = Db.query("select famount from t_fbp_creditlimit where fid = ?", creditLimitId);
        if (limit.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> rows = Db.query("select coalesce(sum(" + USED + "), 0) as fused from t_fbp_creditlimituse u "
                + "where u.fcreditlimitid = ? and not (u.fbilltype = ? and u.fbillid = ?)", creditLimitId, billType, billId);
        return ((BigDecimal) limit.get(0).get("famount")).subtract((BigDecimal) rows.get(0).get("fused"));
    }

    private static Map<String, Object> use(String billType, Long billId) {
        List<Map<String, Object>> rows = Db.query("select u.*, " + USED + " as fused from t_fbp_creditlimituse u "
                + "where u.fbilltype = ? and u.fbillid = ?", billType, billId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static BigDecimal used(Map<String, Object> use) {
        return (BigDecimal) use.get("fused");
    }

    private static BigDecimal returned(Map<String, Object> use, DynamicObject bizBill) {
        return (BigDecimal) Db.query("select coalesce(sum(famount), 0) as famount from t_fbp_creditlimitreturn where fuseid = ? "
                + "and fbilltype = ? and fbillid = ?", use.get("fid"), name(bizBill), bizBill.getLong("id")).get(0).get("famount");
    }

    private static void deleteUse(Map<String, Object> use) {
        Db.update("delete from t_fbp_creditlimitreturn where fuseid = ?", use.get("fid"));
        Db.update("delete from t_fbp_creditlimituse where fid = ?", use.get("fid"));
    }

    private static String name(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }

    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }
}
