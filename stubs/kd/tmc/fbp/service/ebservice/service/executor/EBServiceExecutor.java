// Stand-in for the framework's bank-link executor: sends a service's request as JSON to the bank stand-in and hands the answer back.
package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;

import bank.Bank;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Db;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

public class EBServiceExecutor implements IEBServiceExecutor {

    @Override
    public <T> T execute(IEBService<T> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        service.beforeRequest();
        String request;
        BankLogInfo logInfo;
        String answerText;
        try {
            // built once: the data sources give a new batch id on every call
            request = JSON.toJSONString(service.getRequestBuilder().buildRequest());
            logInfo = service.getBankLogInfo();
            answerText = Bank.answer(request);
        } catch (Exception e) {
            // nothing reached the bank's books
            service.rollback(message(e), e);
            return service.getEBResult();
        }
        log(service, logInfo, request, answerText);
        JSONObject answer = JSON.parseObject(answerText);
        String body = answer.getString("body");
        if (!Bank.OK.equals(answer.getString("code"))) {
            service.handleEBException(body, answer.getString("message"), null);
            return service.getEBResult();
        }
        try {
            service.handleResultBody(body);
        } catch (Exception e) {
            service.handleEBException(body, message(e), e);
        }
        return service.getEBResult();
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static void log(IEBService<?> service, BankLogInfo info, String request, String answer) {
        try (TXHandle h = TX.requiresNew()) {
            Db.ensure("create table if not exists t_eb_banklog (fseq bigint auto_increment primary key, ftime timestamp,"
                    + " fentity varchar(100), fsourceid bigint, fbillno varchar(100), forgid bigint, fbankcate bigint,"
                    + " frequest varchar(1000000), fanswer varchar(1000000))");
            Db.update("insert into t_eb_banklog (ftime, fentity, fsourceid, fbillno, forgid, fbankcate, frequest, fanswer)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?)", new Timestamp(System.currentTimeMillis()), info.getEntityName(), info.getSourceId(), info.getBillNo(),
                    info.getOrgid(), service.getBankCateId(), request, answer);
        }
    }
}
