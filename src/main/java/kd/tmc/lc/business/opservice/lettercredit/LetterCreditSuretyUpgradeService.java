/*
 * Before the upgrade SQL scripts run, backfills surety data for letter-credit applications,
 * letter-credit initialization bills and letter credits, all inside one new transaction.
 * dataUpgradeLc runs first. It fills the promise rate, surety currency, surety money, total surety
 * money and credit amount on each extension table, and it adds code 3 to fguarantee.
 * dataUpgradeSurety then recomputes zero surety-entry amounts from those values plus audited
 * appends minus audited releases. dataUpgradeCreditAmount fills credit amounts still left empty.
 * Currency conversion goes through getRate or getExchangeRate, and both fall back to a rate of
 * one.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 升级信用证保证金确认方式及相关赋值
 */
public class LetterCreditSuretyUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(LetterCreditSuretyUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Errors never escape this method: they are caught and reported through this result, with
        // success set to false and the error message attached.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // All three steps share one new transaction, so a failure in any of them rolls back the
        // writes of the earlier ones as well.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                logger.info("start upgrade lettercreditsurety type and value");
                // Order matters. dataUpgradeSurety reads t_lc_lettercredit_e.fsuretymoney, which
                // this step writes. dataUpgradeCreditAmount skips rows whose fguarantee already
                // contains 3, which this step adds.
                dataUpgradeLc();
                dataUpgradeSurety();
                // Each name is a base table. Its extension table is the same name with "_e"
                // appended, joined on fid.
                dataUpgradeCreditAmount(new String[]{"t_lc_bizapply","t_lc_lettercredit","t_lc_lettercredit_init"});
                logger.info("end upgrade lettercreditsurety type and value");
            } catch (Exception e) {
                // The rollback takes effect when the try-with-resources closes the handle. The
                // exception is only logged, so the caller sees the failure only through the
                // result.
                txHandle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
            }
        }
        return result;
    }

    /**
     * 升级授信融资分录和融资主表金额
     */
    private void dataUpgradeCreditAmount(String[] tableArr) {
        // Only rows whose fguarantee lacks 3 and whose credit amount is null or zero are picked.
        // Rows already handled by dataUpgradeLc are therefore left alone.
        for(String table:tableArr){
            String sql = "select t.fid,t.famount,t.famountscaleupper from "+table+" t,"+table+
                    "_e te where t.fid=te.fid and t.fguarantee not like '%3%' and (te.fcreditamount is null or te.fcreditamount=0)";
            DataSet dataSet = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,sql);
            if(!dataSet.isEmpty()){
                List<Object[]> batchParam = new ArrayList<>(16);
                for (Row creditDatum : dataSet.copy()) {
                    // The credit amount is the amount raised by the upper scale percentage, which
                    // is divided by ONE_HUNDRED to six places. Example: famount 1000 and
                    // famountscaleupper 10 give 1000 × (1 + 0.100000) = 1100. A null in either
                    // column throws and rolls back the whole upgrade.
                    BigDecimal creditAmount = creditDatum.getBigDecimal("famount").multiply(BigDecimal.ONE.add(creditDatum.getBigDecimal("famountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP)));
                    batchParam.add(new Object[]{creditAmount,creditDatum.getLong("fid")});
                }
                if(!batchParam.isEmpty()){
                    // The update is keyed by fid, so every extension row of that bill receives the
                    // same value.
                    DB.executeBatch(DBRouteConst.TMC, "update "+table+"_e set fcreditamount=? where fid=?",batchParam);
                }
            }
        }
    }

    /**
     * 更新信用证对应保证金分录的保证金金额
     */
    private void dataUpgradeSurety() {
        // Selects surety entries attached to a letter credit whose surety amount is still zero.
        // Each row carries the letter credit id, the entry id to update, the init flag, the credit
        // number and the current surety money.
        String suretyQuerySql = "select tll.fid,tfse.fentryid,tlle.fisinit,tll.fcreditno,tlle.fsuretymoney,tfse.fsuretyamount from t_lc_lettercredit tll,t_lc_lettercredit_e tlle,t_fbd_suretybill_e tfse where tll.fid=tlle.fid and tlle.fid=tfse.fdebtbillid and tfse.fsuretyamount=0";
        DataSet suretyData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,suretyQuerySql);
        if (!suretyData.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder initBuilder = new StringBuilder();
            // Iterating a copy keeps suretyData available for the second pass further down. Ids
            // repeat when a letter credit has several entries, which only repeats them in the IN
            // list.
            for(Row debtDatum:suretyData.copy()){
                stringBuilder.append(debtDatum.getLong("fid")).append(",");
                // Credit numbers of init letter credits are collected as quoted SQL literals,
                // because they are matched later against the initialization table.
                if(debtDatum.getBoolean("fisinit")){
                    String creditNo = debtDatum.getString("fcreditno");
                    // 转义单引号，避免拼接SQL出错
                    initBuilder.append("'").append(creditNo == null ? null : creditNo.replace("'", "''")).append("',");
                }
            }
            String idStr = stringBuilder.toString();
            // Drops the trailing comma, so "12,34," becomes "12,34".
            idStr = idStr.length() > 0 ? idStr.substring(0, idStr.length() - 1):idStr;
            // Only audited append bills whose entry's debt type is lc_lettercredit count toward
            // the adjustment.
            String appendQuerySql = "select tfse.fdebtbillid,tfse.fappendamt,tfse.fdebtcurrencyid,tfsa.fcurrencyid,tfsa.forgid,tfsa.fbizdate "+
                    "from t_fbd_surety_append tfsa,t_fbd_suretybill_e tfse where tfsa.fid=tfse.fid and tfse.fdebtbillid " +
                    "in ("+idStr+") and tfsa.fbillstatus='C' and tfse.fdebttype='lc_lettercredit'";
            DataSet appendData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,appendQuerySql);
            Map<Long,BigDecimal> appendDebitMap = new HashMap<>(16);
            // Sums the appended amounts per letter credit, converted into the debt currency at the
            // append's business date. Example: appends of 100 at rate 7 and 50 at rate 7
            // accumulate to 1050.
            for(Row appendDatum:appendData.copy()){
                BigDecimal appendAmt = appendDatum.getBigDecimal("fappendamt");
                // Amounts that EmptyUtil treats as empty contribute nothing and skip the rate
                // lookup.
                if(EmptyUtil.isEmpty(appendAmt)){
                    continue;
                }
                BigDecimal temp = appendDebitMap.get(appendDatum.getLong("fdebtbillid"));
                temp = temp==null?Constants.ZERO:temp;
                Long debitCurrencyId = appendDatum.getLong("fdebtcurrencyid");
                BigDecimal exchangeRate = getRate(appendDatum.getLong("fcurrencyid"),appendDatum.getLong("forgid"), debitCurrencyId, appendDatum.getDate("fbizdate"));
                appendDebitMap.put(appendDatum.getLong("fdebtbillid"),temp.add(appendAmt.multiply(exchangeRate)));
            }
            // Audited release bills, matched by the same letter-credit filter as the appends.
            String releaseQuerySql = "select tfse.fdebtbillid,tfse.fappendamt,tfse.fdebtcurrencyid,tfs.fcurrencyid,tfs.forgid,tfs.famount "+
                    "from t_fbd_suretyreleasebill tfs,t_fbd_suretybill_e tfse where tfs.fid=tfse.fid and tfse.fdebtbillid " +
                    "in ("+idStr+") and tfs.fbillstatus='C' and tfse.fdebttype='lc_lettercredit'";
            DataSet releaseData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,releaseQuerySql);
            Map<Long,BigDecimal> releaseDebitMap = new HashMap<>(16);
            for(Row releaseDatum:releaseData.copy()){
                BigDecimal temp = releaseDebitMap.get(releaseDatum.getLong("fdebtbillid"));
                temp = temp==null?Constants.ZERO:temp;
                Long debitCurrencyId = releaseDatum.getLong("fdebtcurrencyid");
                // Release amounts are converted at today's rate, not at a document date.
                BigDecimal exchangeRate = getRate(releaseDatum.getLong("fcurrencyid"),releaseDatum.getLong("forgid"), debitCurrencyId, new Date());
                // Releases are accumulated as a negative total, so the final sum can simply add
                // this map's value.
                releaseDebitMap.put(releaseDatum.getLong("fdebtbillid"),temp.subtract(exchangeRate.multiply(releaseDatum.getBigDecimal("famount"))));
            }
            //init
            Map<String,BigDecimal> initDebitMap = new HashMap<>(16);
            String initStr = initBuilder.toString();
            initStr = initStr.length() > 0 ? initStr.substring(0, initStr.length() - 1):initStr;
            // The initialization table is queried only when at least one matched letter credit is
            // flagged as init.
            if(initStr.length()>0){
                String initQuerySql = "select tlli.fid,tlli.fcreditno,tllie.ftotalsuretymoney "+
                        "from t_lc_lettercredit_init tlli,t_lc_lettercredit_init_e tllie where tlli.fid=tllie.fid and tlli.fbillstatus='C' and tlli.fcreditno in ("+initStr+")";
                DataSet initData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,initQuerySql);
                for(Row initDatum:initData.copy()){
                    // Maps each credit number to the audited initialization bill's total surety
                    // money. If several bills share a number, the last row read wins.
                    initDebitMap.put(initDatum.getString("fcreditno"),initDatum.getBigDecimal("ftotalsuretymoney"));
                }
            }
            List<Object[]> batchParam = new ArrayList<>(16);
            // Second pass over the same query result, building one update per surety entry.
            for(Row debtDatum:suretyData.copy()){
                BigDecimal appendAmt = appendDebitMap.get(debtDatum.getLong("fid"));
                appendAmt = appendAmt==null?Constants.ZERO:appendAmt;
                BigDecimal releaseAmt = releaseDebitMap.get(debtDatum.getLong("fid"));
                releaseAmt = releaseAmt==null?Constants.ZERO:releaseAmt;
                BigDecimal suretyMoney;
                // An init letter credit starts from its initialization total. If no audited
                // initialization bill was found, it falls back to its own surety money, as a
                // normal letter credit does.
                if(debtDatum.getBoolean("fisinit") && initDebitMap.get(debtDatum.getString("fcreditno"))!=null){
                    suretyMoney = initDebitMap.get(debtDatum.getString("fcreditno")).add(appendAmt).add(releaseAmt);
                }else{
                    suretyMoney = debtDatum.getBigDecimal("fsuretymoney").add(appendAmt).add(releaseAmt);
                }
                // Negative results are clamped to zero. Example: 1000 + 300 appended − 1500
                // released = −200, which is stored as 0.
                suretyMoney = suretyMoney.compareTo(BigDecimal.ZERO)<0?BigDecimal.ZERO:suretyMoney;
                batchParam.add(new Object[]{suretyMoney,debtDatum.getLong("fentryid")});
            }
            if(!batchParam.isEmpty()){
                // Updates by entry id, so each surety entry gets the value computed from its own
                // row.
                DB.executeBatch(DBRouteConst.TMC, "update t_fbd_suretybill_e set fsuretyamount=? where fentryid=?",batchParam);
            }
        }
    }

    /**
     * 升级开证申请、开证、信用证初始化
     */
    private void dataUpgradeLc() {
        // 1.开证申请
        String bizApplyQuerySql = "select tlb.fid,tlbe.forgid,tlb.fcurrencyid,tlb.fapplydate,tlb.famount,tlb.famountscaleupper,tlbs.fsuretybillid " +
                "from t_lc_bizapply tlb,t_lc_bizapply_e tlbe,t_lc_bizapply_s tlbs where tlb.fid=tlbe.fid and tlb.fid=tlbs.fid";

        // One row per application–surety link, so an application with several surety bills appears
        // several times.
        DataSet bizApplyData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,bizApplyQuerySql);
        if (!bizApplyData.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for(Row bizApplyDatum:bizApplyData.copy()){
                stringBuilder.append(bizApplyDatum.getLong("fsuretybillid")).append(",");
            }
            String idStr = stringBuilder.toString();
            idStr = idStr.length() > 0 ? idStr.substring(0, idStr.length() - 1):idStr;
            // Loads the linked surety bills in one query and indexes them by id, avoiding a lookup
            // per application.
            String suretyBillQuerySql = "select tfs.fid,tfs.fsuretyrate,tfs.fcurrencyid,tfs.famount from t_fbd_suretybill tfs where tfs.fid in ("+idStr+")";

            DataSet suretyBillData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,suretyBillQuerySql);
            Map<Long,Row> suretyMap = new HashMap<>(16);
            for(Row suretyBillDatum:suretyBillData.copy()){
                suretyMap.put(suretyBillDatum.getLong("fid"),suretyBillDatum);
            }
            List<Object[]> batchParam = new ArrayList<>(16);
            List<Object[]> guaranteeBatchParam = new ArrayList<>(16);
            for(Row bizApplyDatum:bizApplyData.copy()){
                Row suretyBillDatum = suretyMap.get(bizApplyDatum.getLong("fsuretybillid"));
                // Links whose surety bill no longer exists are skipped without error.
                if (suretyBillDatum == null) {
                    continue;
                }
                Long currencyId = suretyBillDatum.getLong("fcurrencyid");
                // Converts from the surety bill's currency into the application's currency at the
                // apply date, using the organization from the extension row.
                BigDecimal exchangeRate = getRate(currencyId,  bizApplyDatum.getLong("forgid"),bizApplyDatum.getLong("fcurrencyid"), bizApplyDatum.getDate("fapplydate"));
                BigDecimal amount = suretyBillDatum.getBigDecimal("famount");
                BigDecimal creditAmount = bizApplyDatum.getBigDecimal("famount").multiply(BigDecimal.ONE.add(bizApplyDatum.getBigDecimal("famountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP)));
                // A stored surety rate wins; otherwise the rate is derived from the converted
                // surety amount. Example: a surety of 200 at rate 7 against a credit amount of
                // 11000 gives 1400 × 100 / 11000 = 12.727273.
                BigDecimal proMisRate = getProMisRate(suretyBillDatum.getBigDecimal("fsuretyrate"), amount.multiply(exchangeRate),creditAmount);
                // Parameters follow the placeholder order of the update. Surety money and total
                // surety money both take the unconverted surety-bill amount, and the credit amount
                // stored is the computed credit amount minus that amount.
                batchParam.add(new Object[]{proMisRate,currencyId, amount,amount,creditAmount.subtract(amount),bizApplyDatum.getLong("fid")});
                guaranteeBatchParam.add(new Object[]{bizApplyDatum.getLong("fid")});
            }
            if(!batchParam.isEmpty()){
                // The promise-rate guard makes a rerun harmless. For an application with several
                // surety links, only the first link processed writes, unless the rate it wrote was
                // zero.
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_bizapply_e set fpromisrate=?,fsuretycur=?,fsuretymoney=?,ftotalsuretymoney=?,fcreditamount=? where fid=? and (fpromisrate is null or fpromisrate=0)",batchParam);
            }
            //融资方式中补充3，原有7的替换为3
            if (!guaranteeBatchParam.isEmpty()) {
                // If fguarantee contains 7, every 7 is replaced by 3; otherwise "3," is appended,
                // so "1,7," becomes "1,3," and "1," becomes "1,3,". Rows already containing 3 are
                // skipped, which makes duplicate fids and reruns harmless.
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_bizapply set fguarantee=case when fguarantee like '%7%' then replace(fguarantee,'7','3') "
                        + "else concat(fguarantee,'3,') end where fguarantee not like '%3%' and fid=?", guaranteeBatchParam);
            }
        }
        // 2.开证初始化（特殊处理）
        String lcInitQuerySql = "select tlli.fid,tllie.forgid,tlli.fcurrencyid,tlli.famount,tlli.famountscaleupper,tlcs.fsuretybill from t_lc_lettercredit_init tlli," +
                "t_lc_lettercredit_init_e tllie,t_lc_credit_suretyentry tlcs where tlli.fid=tllie.fid and tlli.fid=tlcs.fid";
        // Initialization bills reach their surety bills through
        // t_lc_credit_suretyentry.fsuretybill rather than through a _s table.
        DataSet lcInitData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,lcInitQuerySql);
        if (!lcInitData.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for(Row lcInitDatum:lcInitData.copy()){
                stringBuilder.append(lcInitDatum.getLong("fsuretybill")).append(",");
            }
            String idStr = stringBuilder.toString();
            idStr = idStr.length() > 0 ? idStr.substring(0, idStr.length() - 1):idStr;
            String suretyBillQuerySql = "select tfs.fid,tfs.fsuretyrate,tfs.fcurrencyid,tfs.famount from t_fbd_suretybill tfs where tfs.fid in ("+idStr+")";

            DataSet suretyBillData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,suretyBillQuerySql);
            Map<Long,Row> suretyMap = new HashMap<>(16);
            for(Row suretyBillDatum:suretyBillData.copy()){
                suretyMap.put(suretyBillDatum.getLong("fid"),suretyBillDatum);
            }
            List<Object[]> batchParam = new ArrayList<>(16);
            List<Object[]> guaranteeBatchParam = new ArrayList<>(16);
            for(Row lcInitDatum:lcInitData.copy()){
                Row suretyBillDatum = suretyMap.get(lcInitDatum.getLong("fsuretybill"));
                if (suretyBillDatum == null) {
                    continue;
                }
                Long currencyId = suretyBillDatum.getLong("fcurrencyid");
                // The initialization step converts at today's rate, not at an apply date.
                BigDecimal exchangeRate = getRate(currencyId,  lcInitDatum.getLong("forgid"),lcInitDatum.getLong("fcurrencyid"), new Date());
                BigDecimal amount = suretyBillDatum.getBigDecimal("famount");
                BigDecimal creditAmount = lcInitDatum.getBigDecimal("famount").multiply(BigDecimal.ONE.add(lcInitDatum.getBigDecimal("famountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP)));
                BigDecimal proMisRate = getProMisRate(suretyBillDatum.getBigDecimal("fsuretyrate"), amount.multiply(exchangeRate),creditAmount);
                batchParam.add(new Object[]{proMisRate,suretyBillDatum.getLong("fcurrencyid"), amount,amount,creditAmount.subtract(amount),lcInitDatum.getLong("fid")});
                guaranteeBatchParam.add(new Object[]{lcInitDatum.getLong("fid")});
            }
            if(!batchParam.isEmpty()){
                // Same guarded update as for applications, applied to the initialization extension
                // table.
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_lettercredit_init_e set fpromisrate=?,fsuretycur=?,fsuretymoney=?,ftotalsuretymoney=?,fcreditamount=? where fid=? and (fpromisrate is null or fpromisrate=0)",batchParam);
            }
            if (!guaranteeBatchParam.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_lettercredit_init set fguarantee=case when fguarantee like '%7%' then replace(fguarantee,'7','3') "
                        + "else concat(fguarantee,'3,') end where fguarantee not like '%3%' and fid=?", guaranteeBatchParam);
            }
        }
        // 3.信用证
        String lcQuerySql = "select tll.fid,tlle.forgid,tll.fcurrencyid as fdebtcurrencyid,tll.fapplydate,tll.famount as fdebtamount,tll.famountscaleupper,"
                + "tfs.fsuretyrate,tfs.fcurrencyid,tfs.famount from t_lc_lettercredit tll,t_lc_lettercredit_e tlle,"
                + "t_fbd_suretybill tfs,t_fbd_suretybill_e tfse where tll.fid = tlle.fid and tll.fid=tfse.fdebtbillid and tfs.fid=tfse.fid and (tlle.fpromisrate is null or tlle.fpromisrate=0)";
        // Letter credits are joined to their surety bills through the surety entries. Rows that
        // already have a promise rate are filtered out in the query itself.
        DataSet lcData = DB.queryDataSet("LetterCreditSuretyUpgradeService", DBRouteConst.TMC,lcQuerySql);
        if (!lcData.isEmpty()) {
            Map<Long,BigDecimal> debitIdMap = new HashMap<>(16);
            for(Row lcDatum:lcData.copy()){
                // Seeds each letter credit with its surety-bill amount. When several surety bills
                // link to one letter credit, the last row read supplies the base.
                debitIdMap.put(lcDatum.getLong("fid"),lcDatum.getBigDecimal("famount"));
            }
            // Replaces each base amount with the base plus audited appends minus audited releases.
            debitIdMap = getTotalSuretyMoney(debitIdMap);
            List<Object[]> batchParam = new ArrayList<>(16);
            List<Object[]> guaranteeBatchParam = new ArrayList<>(16);
            for(Row lcDatum:lcData.copy()){
                Long currencyId = lcDatum.getLong("fcurrencyid");
                BigDecimal exchangeRate = getRate(currencyId,  lcDatum.getLong("forgid"), lcDatum.getLong("fdebtcurrencyid"), lcDatum.getDate("fapplydate"));
                BigDecimal amount = lcDatum.getBigDecimal("famount");
                BigDecimal creditAmount = lcDatum.getBigDecimal("fdebtamount").multiply(BigDecimal.ONE.add(lcDatum.getBigDecimal("famountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP)));
                BigDecimal proMisRate = getProMisRate(lcDatum.getBigDecimal("fsuretyrate"), amount.multiply(exchangeRate),creditAmount);
                // Unlike the other two steps, total surety money here takes the adjusted total
                // from getTotalSuretyMoney, not the raw surety amount.
                batchParam.add(new Object[]{proMisRate,lcDatum.getLong("fcurrencyid"), amount,debitIdMap.get(lcDatum.getLong("fid")),creditAmount.subtract(amount),lcDatum.getLong("fid")});
                guaranteeBatchParam.add(new Object[]{lcDatum.getLong("fid")});
            }
            if(!batchParam.isEmpty()){
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_lettercredit_e set fpromisrate=?,fsuretycur=?,fsuretymoney=?,ftotalsuretymoney=?,fcreditamount=? where fid=? and (fpromisrate is null or fpromisrate=0)",batchParam);
            }
            if (!guaranteeBatchParam.isEmpty()) {
                DB.executeBatch(DBRouteConst.TMC, "update t_lc_lettercredit set fguarantee=case when fguarantee like '%7%' then replace(fguarantee,'7','3') "
                        + "else concat(fguarantee,'3,') end where fguarantee not like '%3%' and fid=?", guaranteeBatchParam);
            }
        }
    }

    /**
     * Returns one value per input key: the input amount plus converted audited appends plus the
     * negated converted audited releases. The total is not clamped at zero. It reads through the
     * ORM query service, and every conversion uses today's rate.
     */
    public Map<Long,BigDecimal> getTotalSuretyMoney(Map<Long,BigDecimal> debitIdMap){
        QFilter appFilter = new QFilter("entry.debtbillid", "in", debitIdMap.keySet());
        appFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        appFilter.and(new QFilter("entry.debttype", "=", "lc_lettercredit"));
        DynamicObjectCollection appendSuretyCol = QueryServiceHelper.query("fbd_surety_append",
                String.join(",", "entry.debtbillid", "entry.appendamt", "entry.debtcurrency", "currency","org"), new QFilter[]{appFilter});
        Map<Long,BigDecimal> appendDebitMap = new HashMap<>(appendSuretyCol.size());
        for(DynamicObject appendSurety:appendSuretyCol){
            BigDecimal appendAmt = appendSurety.getBigDecimal("entry.appendamt");
            if(EmptyUtil.isEmpty(appendAmt)){
                continue;
            }
            BigDecimal temp = appendDebitMap.get(appendSurety.getLong("entry.debtbillid"));
            temp = temp==null?Constants.ZERO:temp;
            Long debitCurrencyId = appendSurety.getLong("entry.debtcurrency");
            // Arguments are passed debt currency first; getExchangeRate then asks for the rate
            // from the bill currency into the debt currency.
            BigDecimal exchangeRate = getExchangeRate(debitCurrencyId, appendSurety.getLong("currency"), appendSurety.getLong("org"));
            appendDebitMap.put(appendSurety.getLong("entry.debtbillid"),temp.add(appendAmt.multiply(exchangeRate)));
        }

        QFilter reaFilter = new QFilter("entry.debtbillid", "in", debitIdMap.keySet());
        reaFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        reaFilter.and(new QFilter("entry.debttype", "=", "lc_lettercredit"));
        DynamicObjectCollection reaSuretyCol = QueryServiceHelper.query("fbd_suretyreleasebill",
                String.join(",", "entry.debtbillid","amount", "entry.debtcurrency", "currency","org"), new QFilter[]{reaFilter});
        Map<Long,BigDecimal> releaseDebitMap = new HashMap<>(appendSuretyCol.size());
        for(DynamicObject reaSurety:reaSuretyCol){
            BigDecimal temp = releaseDebitMap.get(reaSurety.getLong("entry.debtbillid"));
            temp = temp==null?Constants.ZERO:temp;
            Long debitCurrencyId = reaSurety.getLong("entry.debtcurrency");
            BigDecimal exchangeRate = getExchangeRate(debitCurrencyId, reaSurety.getLong("currency"), reaSurety.getLong("org"));
            // Releases are stored as negative sums so they can be added in the final loop.
            releaseDebitMap.put(reaSurety.getLong("entry.debtbillid"),temp.subtract(exchangeRate.multiply(reaSurety.getBigDecimal("amount"))));
        }
        Map<Long,BigDecimal> result = new HashMap<>(debitIdMap.size());
        for(Map.Entry<Long,BigDecimal> entry : debitIdMap.entrySet()){
            // Keys with no append or release get zero added, so their value equals the input
            // amount.
            result.put(entry.getKey(),entry.getValue().add(EmptyUtil.isEmpty(appendDebitMap.get(entry.getKey()))?Constants.ZERO:appendDebitMap.get(entry.getKey()))
                    .add(EmptyUtil.isEmpty(releaseDebitMap.get(entry.getKey()))?Constants.ZERO:releaseDebitMap.get(entry.getKey())));
        }
        return result;
    }

    /**
     * Returns one when the debt currency is empty or equals the bill currency, or when no rate is
     * found. Otherwise it returns the rate from currencyId into debitCurrencyId for the
     * organization at the current date.
     */
    private static BigDecimal getExchangeRate(Long debitCurrencyId, Long currencyId,Long orgId){
        BigDecimal exchangeRate = Constants.ONE;
        if(EmptyUtil.isNoEmpty(debitCurrencyId) && !debitCurrencyId.equals(currencyId)){
            exchangeRate = TmcBusinessBaseHelper.getExchangeRateNew(currencyId,debitCurrencyId, orgId, DateUtils.getCurrentDate());
            exchangeRate = exchangeRate==null?Constants.ONE:exchangeRate;
        }
        return exchangeRate;
    }

    /**
     * 优先赋值历史保证金比例，否则按保证金金额*100/信用证总金额计算
     */
    private BigDecimal getProMisRate(BigDecimal proMisRate, BigDecimal amount, BigDecimal creditAmount) {
        // Values EmptyUtil treats as non-empty are returned unchanged. Otherwise the rate is
        // computed, and a zero credit amount then throws ArithmeticException, rolling back the
        // upgrade.
        if (EmptyUtil.isNoEmpty(proMisRate)) {
            return proMisRate;
        }
        return amount.multiply(Constants.ONE_HUNDRED).divide(creditAmount, 6, RoundingMode.HALF_UP);
    }

    /**
     * Converts from currencyId into debtCurrencyId at applyDate for the given organization. It
     * returns one when the currencies match or no rate is found, and a null currencyId throws.
     */
    private static BigDecimal getRate(Long currencyId, Long debtOrgId,Long debtCurrencyId, Date applyDate) {
        BigDecimal exchangeRate =  BigDecimal.ONE;
        if(!currencyId.equals(debtCurrencyId)){
            exchangeRate =  TmcBusinessBaseHelper.getExchangeRate(currencyId,debtCurrencyId, debtOrgId, applyDate);
        }
        return exchangeRate==null? BigDecimal.ONE:exchangeRate;
    }
}
