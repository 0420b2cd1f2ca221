// Stand-in for the platform's operation service: loads bills, runs the bound validators and services and the standard effect.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class OperationRunner {
    // the bill status each standard effect takes (submit and delete also take new bills), and the statuses' names
    private static final Map<String, String> TAKES = Map.of("submit", "A", "delete", "A", "unsubmit", "B", "audit", "B", "unaudit", "C");
    private static final Map<String, String> STATUS_NAMES = Map.of("A", "暂存", "B", "已提交", "C", "已审核");

    public static OperationResult run(String entity, String opKey, Object[] pksOrObjects, OperateOption option) {
        Metadata.Op op = Metadata.operation(entity, opKey);
        if (op == null) {
            throw new KDBizException(entity + " has no operation " + opKey);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = load(entity, pksOrObjects, result);
        bills.removeIf(bill -> refused(op, bill, result));
        if ("save".equals(op.effect) || "submit".equals(op.effect)) {
            for (DynamicObject bill : bills) {
                Object pk = bill.getPkValue();
                if (pk == null || "".equals(pk) || ((Number) pk).longValue() == 0) {
                    bill.set("id", DBServiceHelper.genGlobalLongId());
                }
                // a bill saved or submitted without a number gets one from its numbering rule, as the platform gives it
                if (bill.getDataEntityType().getProperties().containsKey("billno") && bill.getString("billno").isBlank()) {
                    DynamicObject org = bill.getDataEntityType().getProperties().containsKey("org") ? bill.getDynamicObject("org") : null;
                    bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, org == null ? "" : String.valueOf(org.getPkValue())));
                }
            }
        }
        bills = validate(op, bills, opOption, result);
        if (bills.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        Db.begin();
        try {
            for (String cls : op.services) {
                AbstractTmcBizOppService service = (AbstractTmcBizOppService) instance(cls);
                service.init(opOption.getVariables(), result);
                services.add(service);
                service.process(dataEntities);
            }
            bills = effect(entity, op, dataEntities, result);
            Db.commit();
        } catch (RuntimeException e) {
            Db.rollback();
            fail(result, bills, e);
            return result;
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(((Number) bill.getPkValue()).longValue());
        }
        try {
            for (AbstractTmcBizOppService service : services) {
                service.afterProcess(dataEntities);
            }
        } catch (RuntimeException e) {
            fail(result, Collections.singletonList(null), e);
        }
        return result;
    }

    private static List<DynamicObject> load(String entity, Object[] pksOrObjects, OperationResult result) {
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object item : pksOrObjects) {
            if (item instanceof DynamicObject) {
                bills.add((DynamicObject) item);
            } else {
                pks.add(item instanceof Number ? (Object) ((Number) item).longValue() : Long.valueOf(String.valueOf(item)));
            }
        }
        if (!pks.isEmpty()) {
            DynamicObject[] loaded = Orm.load(entity, pks.toArray());
            bills.addAll(Arrays.asList(loaded));
            for (DynamicObject bill : loaded) {
                pks.remove(Long.valueOf(((Number) bill.getPkValue()).longValue()));
            }
            for (Object missing : pks) {
                result.addInfo(missing, "No " + entity + " bill with id " + missing, true);
            }
        }
        return bills;
    }

    /** Runs the validators on the bills still without an error; returns those left. A thrown exception rejects the batch. */
    private static List<DynamicObject> validate(Metadata.Op op, List<DynamicObject> bills, OperateOption option, OperationResult result) {
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String cls : op.validators) {
            ExtendedDataEntity[] dataEntities = bills.stream().filter(b -> !failed.contains(b)).map(ExtendedDataEntity::new)
                    .toArray(ExtendedDataEntity[]::new);
            if (dataEntities.length == 0) {
                break;
            }
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) instance(cls);
            validator.init(option, op.name, result);
            try {
                validator.validate(dataEntities);
            } catch (RuntimeException e) {
                fail(result, bills, e);
                return Collections.emptyList();
            }
            validator.getFailed().forEach(e -> failed.add(e.getDataEntity()));
        }
        List<DynamicObject> remaining = new ArrayList<>(bills);
        remaining.removeIf(failed::contains);
        return remaining;
    }

    /** The platform's status rule: a bill that the standard effect does not take is refused, before validators and services run. */
    private static boolean refused(Metadata.Op op, DynamicObject bill, OperationResult result) {
        String takes = TAKES.get(op.effect);
        if (takes == null || !bill.getDataEntityType().getProperties().containsKey("billstatus")) {
            return false;
        }
        String status = bill.getString("billstatus");
        if (takes.equals(status) || "A".equals(takes) && bill.isNew()) {
            return false;
        }
        result.addInfo(bill.getPkValue(), String.format("单据状态为“%s”，不能%s。", STATUS_NAMES.getOrDefault(status, status), op.name), true);
        return true;
    }

    /** Applies the standard effect; returns the bills it was done for (a pushed bill refused by its save leaves its source out). */
    private static List<DynamicObject> effect(String entity, Metadata.Op op, DynamicObject[] bills, OperationResult result) {
        List<DynamicObject> done = new ArrayList<>(Arrays.asList(bills));
        switch (op.effect) {
            case "save":
                Orm.save(bills);
                break;
            case "submit":
                setStatus(bills, "B");
                break;
            case "audit":
                setStatus(bills, "C");
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(bills, "A");
                break;
            case "delete":
                Orm.delete(entity, new QFilter[]{new QFilter("id", "in", Arrays.stream(bills).map(DynamicObject::getPkValue).toArray())});
                break;
            case "push":
                // a pushed bill is saved through its entity's save operation, as a user saves the bill a push opens
                for (DynamicObject bill : bills) {
                    DynamicObject target = Push.push(bill, op.target);
                    if (Metadata.operation(op.target, "save") == null) {
                        Orm.save(new DynamicObject[]{target});
                    } else {
                        OperationResult saved = run(op.target, "save", new Object[]{target}, null);
                        saved.getAllErrorOrValidateInfo().forEach(info -> result.addInfo(bill.getPkValue(), info.getMessage(), true));
                        if (saved.getSuccessPkIds().isEmpty()) {
                            done.remove(bill);
                            continue;
                        }
                    }
                    Links.add(entity, bill.getPkValue(), op.target, target.getPkValue());
                }
                break;
            default:
                break;
        }
        return done;
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", status);
        }
        Orm.save(bills);
    }

    private static void fail(OperationResult result, List<DynamicObject> bills, RuntimeException e) {
        if (!(e instanceof KDBizException)) {
            e.printStackTrace();
        }
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        for (DynamicObject bill : bills) {
            result.addInfo(bill == null ? null : bill.getPkValue(), message, true);
        }
        result.setMessage(message);
    }

    private static Object instance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls, e);
        }
    }
}
