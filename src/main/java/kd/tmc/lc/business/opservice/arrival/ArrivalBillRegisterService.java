/*
 * Registers bank-received arrival notices as lc_arrival bills and writes each bill's number back
 * onto its notice. For each notice it does one of three things. If a bill with the same receivedno
 * was already created earlier in this batch, the notice is linked to that bill. If no lc_arrival
 * row has that arrivalno, a new bill is pushed from the audited letter of credit that matches
 * creditno. Otherwise the stored bill is loaded and its bank fields are overwritten. New bills are
 * then saved, submitted and audited, stored bills are updated and moved on to audit, and the
 * notices are saved with lcbillno and isregister set. process fills two instance fields (file JSON
 * keyed by receivedno, and the ids of new bills whose save succeeded) that afterProcess reads to
 * bind files as attachments, so both calls must run on the same instance in that order.
 */
package kd.tmc.lc.business.opservice.arrival;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.FileListResponseDetail;
import kd.tmc.lc.common.enums.DataSourceEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

public class ArrivalBillRegisterService extends AbstractTmcBizOppService {

    private static final Log LOG = LogFactory.getLog(ArrivalBillRegisterService.class);
    /**
     * Maps a notice's receivedno to its raw file-list JSON. It is filled by dealFileList only for
     * notices that create a new bill.
     */
    private Map<String, String> arri2OnlineMap = new HashMap<>(8);  // 附件处理需要用到的数据
    /**
     * Holds the primary keys of new bills whose save succeeded. afterProcess matches these against
     * arri2OnlineMap through arrivalno.
     */
    private List<Object> arrivalIdList = new ArrayList<>(8);

    @Override
    public List<String> getSelector() {
        // Every notice field read in process or dealFileList must be listed here; a field that is
        // read but not selected would not be loaded.
        List<String> selector = super.getSelector();
        selector.add("receivedno");
        selector.add("creditno");
        selector.add("fbankname");
        selector.add("fbankcnapscode");
        selector.add("amount");
        selector.add("batchno");
        selector.add("isregister");
        selector.add("duedate");
        selector.add("remitamount");
        selector.add("receivedflag");
        selector.add("filelist_tag");
        selector.add("filelistres_tag");
        selector.add("lcbillno");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        int length = dataEntities.length;
        List<DynamicObject> curBillList = new ArrayList<>(length);
        List<DynamicObject> arrBillList = new ArrayList<>(length);
        List<DynamicObject> arrUpdateList = new ArrayList<>(length);
        List<Long> saveUpdateList = new ArrayList<>(length);
        List<Long> submitUpdateList = new ArrayList<>(length);
        // 拆分数据 新增or更新
        for (DynamicObject arrOnline : dataEntities) {
            String arrivalNo = arrOnline.getString("receivedno");
            QFilter qFilter = new QFilter("arrivalno", "=", arrivalNo);
            // Finds existing bills with this arrival number; when there are several, only the
            // first id is used in the update branch.
            List<Object> arrivalIds = QueryServiceHelper.queryPrimaryKeys("lc_arrival",
                    new QFilter[]{qFilter}, "", -1);
            // A receivedno that already made a new bill in this batch is registered to that bill.
            DynamicObject batchBill = arrBillList.stream().filter(r -> arrivalNo.equals(r.getString("arrivalno")))
                    .findFirst().orElse(null);
            if (batchBill != null) {
                arrOnline.set("lcbillno", batchBill.getString("billno"));
            } else if (EmptyUtil.isEmpty(arrivalIds)) {
                // Only audited letters of credit whose creditno equals the notice's are used as
                // the source for the push.
                QFilter lcQfilter = new QFilter("creditno", "=",
                        arrOnline.getString("creditno"));
                lcQfilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                List<Object> lcIds = QueryServiceHelper.queryPrimaryKeys("lc_lettercredit",
                        new QFilter[]{lcQfilter}, "", -1);
                // Converts the matched letters of credit into lc_arrival bills through the BOTP
                // push; only the first resulting bill is kept.
                DynamicObject[] arrivalBills = TmcBotpHelper.batchPush(lcIds.toArray(), "lc_lettercredit",
                        "lc_arrival");
                DynamicObject arrivalBill = arrivalBills[0];
                String billNo = arrivalBill.getString("billno");
                // When the push leaves billno empty, a number is taken from the lc_arrival code
                // rule, scoped to the bill's org id.
                if (EmptyUtil.isEmpty(billNo)) {
                    billNo = CodeRuleServiceHelper.getNumber("lc_arrival", arrivalBill,
                            arrivalBill.getDynamicObject("org").getString("id"));
                    arrivalBill.set("billno", billNo);
                }
                arrivalBill.set("arrivalno", arrivalNo);
                arrivalBill.set("tradechannel", TradeChannelEnum.ONLINE.getValue());
                arrivalBill.set("frombankname", arrOnline.getString("fbankname"));
                arrivalBill.set("frombankno", arrOnline.getString("fbankcnapscode"));
                arrivalBill.set("imagebatchno", arrOnline.getString("batchno"));
                arrivalBill.set("datasource", DataSourceEnum.BANK.getValue());
                arrivalBill.set("arrivalamount", arrOnline.getString("remitamount"));
                arrivalBill.set("todoamount", arrOnline.getString("remitamount"));
                arrivalBill.set("invoiceamt", arrOnline.getString("amount"));
                arrivalBill.set("receivedflag", arrOnline.getString("receivedflag"));

                // duedate is parsed with the pattern yyyyMMdd; an empty value leaves endpaydate
                // unset.
                String dueDate = arrOnline.getString("duedate");
                if (EmptyUtil.isNoEmpty(dueDate)) {
                    Date lastPayDate = DateUtils.stringToDate(dueDate, "yyyyMMdd");
                    arrivalBill.set("endpaydate", lastPayDate);
                }

                // Files are collected only for newly created bills, so bills found in the update
                // branch never get attachments from this service.
                dealFileList(arrOnline, this.arri2OnlineMap);

                arrOnline.set("lcbillno", arrivalBill.getString("billno"));
                arrBillList.add(arrivalBill);
            } else {
                // Unlike the new-bill branch, this branch does not overwrite receivedflag or
                // endpaydate.
                DynamicObject dbArrival = TmcDataServiceHelper.loadSingle(arrivalIds.get(0), "lc_arrival");
                dbArrival.set("frombankname", arrOnline.getString("fbankname"));
                dbArrival.set("frombankno", arrOnline.getString("fbankcnapscode"));
                dbArrival.set("imagebatchno", arrOnline.getString("batchno"));
                dbArrival.set("datasource", DataSourceEnum.BANK.getValue());
                dbArrival.set("tradechannel", TradeChannelEnum.ONLINE.getValue());
                dbArrival.set("arrivalamount", arrOnline.getString("remitamount"));
                dbArrival.set("todoamount", arrOnline.getString("remitamount"));
                dbArrival.set("invoiceamt", arrOnline.getString("amount"));
                arrUpdateList.add(dbArrival);
                String billStatus = dbArrival.getString("billstatus");
                // 保存状态自动流转到审核状态，更新的状态要设置成与源单一样的状态
                if (BillStatusEnum.isSave(billStatus)) {
                    saveUpdateList.add(dbArrival.getLong("id"));
                } else if (BillStatusEnum.isSubmit(billStatus)) {
                    submitUpdateList.add(dbArrival.getLong("id"));
                }
                arrOnline.set("lcbillno", dbArrival.getString("billno"));
            }
            // Set in every branch, so every processed notice is marked registered.
            arrOnline.set("isregister", Boolean.TRUE);
            curBillList.add(arrOnline);
        }
        // 保存并提交审核
        if (EmptyUtil.isNoEmpty(arrBillList)) {
            // Only the bills that saved successfully go on to submit, audit and attachment
            // binding; the same option object is then reused with WF set.
            OperateOption option = OperateOption.create();
            OperationResult saveResult = TmcOperateServiceHelper.execOperate("save",
                    "lc_arrival", arrBillList.toArray(new DynamicObject[]{}), option);
            Object[] arrivalIds = saveResult.getSuccessPkIds().toArray();
            if (EmptyUtil.isNoEmpty(arrivalIds)) {
                option.setVariableValue("WF", "TRUE");
                TmcOperateServiceHelper.execOperate("submit", "lc_arrival", arrivalIds, option);
                TmcOperateServiceHelper.execOperate("audit", "lc_arrival", arrivalIds, option);
                // These ids are kept on the instance so that afterProcess can bind files after the
                // operation's main work.
                Arrays.stream(arrivalIds).forEach(r -> arrivalIdList.add(r));
            }
        }
        // 更新单据
        if (EmptyUtil.isNoEmpty(arrUpdateList)) {
            // Existing bills are updated before the notices and before updateExistsBillStatus, so
            // the new field values are stored before those bills are submitted and audited.
            SaveServiceHelper.update(arrUpdateList.toArray(new DynamicObject[]{}));
        }
        // 保存全行收款通知单处理结果(填上收款通知单号)
        if (EmptyUtil.isNoEmpty(curBillList)) {
            SaveServiceHelper.update(curBillList.toArray(new DynamicObject[]{}));
        }
        // 处理已存在的单据
        updateExistsBillStatus(saveUpdateList, submitUpdateList);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        bindFileToAttachment(arri2OnlineMap, arrivalIdList);
    }

    /*
     * 提取出接口返回的文件信息
     */
    private void dealFileList(DynamicObject arrOnline, Map<String, String> map) {
        // A notice with an empty filelist_tag is skipped entirely, and one with an empty
        // filelistres_tag has no files to record. A receivedno reaches this method at most once
        // per batch, because repeats take the batch-bill branch.
        if (EmptyUtil.isEmpty(arrOnline.getString("filelist_tag"))) {
            // 非影像通知 不处理
            return;
        }
        String fileRes = arrOnline.getString("filelistres_tag");
        if (EmptyUtil.isEmpty(fileRes)) {
            // 无文件
            return;
        }
        map.put(arrOnline.getString("receivedno"), fileRes);
    }

    /*
     * 进件接口返回的文件信息改成附件
     */
    private void bindFileToAttachment(Map<String, String> map, List<Object> arrivalIdList) {
        if (map.isEmpty()) {
            return;
        }
        if (EmptyUtil.isEmpty(arrivalIdList)) {
            return;
        }
        // Reads back arrivalno for the saved ids so that each JSON entry, which is keyed by
        // receivedno, can be matched to its bill id. Collectors.toMap throws if two of these bills
        // share an arrivalno.
        DynamicObjectCollection cols = QueryServiceHelper.query("lc_arrival", "id,arrivalno",
                new QFilter[]{new QFilter("id", "in", arrivalIdList.toArray())});
        Map<String, Long> no2IdMap = cols.stream().collect(Collectors.toMap(
                r -> r.getString("arrivalno"),
                r -> r.getLong("id")));
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String arrivalNo = entry.getKey();
            // A bill whose save failed has no id: its files are not bound.
            if (!no2IdMap.containsKey(arrivalNo)) {
                continue;
            }
            // Each file entry becomes one attachment DTO under the attachmentpanel key.
            List<FileListResponseDetail> fileResList = JSONArray.parseArray(entry.getValue(), FileListResponseDetail.class);
            List<AttDto> attDtoList = new ArrayList<>(fileResList.size());
            for (FileListResponseDetail perFile : fileResList) {
                AttDto attDto = new AttDto();
                String filePath = perFile.getFilePath();
                // Joins the directory and the file name with exactly one slash, so both "a/b" with
                // "x.pdf" and "a/b/" with "x.pdf" give "a/b/x.pdf".
                if (!filePath.endsWith("/")) {
                    filePath = filePath + "/";
                }
                filePath = filePath + perFile.getFileName();
                attDto.setPath(filePath);
                attDto.setAttKey("attachmentpanel");
                try {
                    // The size comes from the response when present and is otherwise measured from
                    // the stored path. If measuring fails, the error is logged, the size stays
                    // unset and the attachment is still added.
                    Long fileSize = perFile.getFileSize();
                    if (EmptyUtil.isEmpty(fileSize)) {
                        fileSize = (long) AttachmentServiceHelper.getFileSizeByPath(attDto.getPath());
                    }
                    attDto.setSize(fileSize);
                } catch (Exception e) {
                    LOG.error("Calc File Size Error");
                    LOG.error(e.getMessage(), e);
                }
                attDtoList.add(attDto);
            }
            // Each bill's binding runs in its own new transaction, so a failure rolls back only
            // that bill's binding and the loop moves on to the next bill.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam("lc_arrival",
                            String.valueOf(no2IdMap.get(arrivalNo)), attDtoList);
                    Map<String, Object> resultMap = AttachmentServiceHelper.bindingAttachment(bindingParam);
                    LOG.info("File Bind Bill Status：{}", resultMap.get("success"));
                } catch (Throwable e) {
                    h.markRollback();
                    LOG.error("File Upload Error");
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    /*
     * 针对已存在的单据，对比流转的状态
     */
    private void updateExistsBillStatus(List<Long> saveUpdateList, List<Long> submitUpdateList) {
        // Bills in saved status are submitted and then audited, and bills in submitted status are
        // only audited. Because the option object is shared, the audit of submitted bills also
        // carries WF=TRUE whenever saveUpdateList is non-empty.
        OperateOption option = OperateOption.create();
        if (EmptyUtil.isNoEmpty(saveUpdateList)) {
            option.setVariableValue("WF", "TRUE");
            TmcOperateServiceHelper.execOperate("submit", "lc_arrival", saveUpdateList.toArray(), option);
            TmcOperateServiceHelper.execOperate("audit", "lc_arrival", saveUpdateList.toArray(), option);
        }
        if (EmptyUtil.isNoEmpty(submitUpdateList)) {
            TmcOperateServiceHelper.execOperate("audit", "lc_arrival", submitUpdateList.toArray(), option);
        }
    }
}
