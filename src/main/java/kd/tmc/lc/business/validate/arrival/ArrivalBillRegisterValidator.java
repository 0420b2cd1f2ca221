/*
 * Validates arrival registration records before they are registered again. validate first gathers
 * every record's receivedno and reads the matching lc_arrival bills in one query, building a map
 * from arrival number to that bill's id and status. Each record then needs a credit number and an
 * audited letter of credit with that number. It then goes to validateExistsDownStream, which uses
 * the shared map, and to validateFileDownload, which reads only the record's own file tags. Each
 * failed rule adds its own message, so a record can collect several.
 */
package kd.tmc.lc.business.validate.arrival;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.FileListResponseDetail;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.FileDownloadStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 到单登记详情校验规则
 */
public class ArrivalBillRegisterValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("creditno");
        // 文件名清单
        selector.add("filelist_tag");
        // 文件状态
        selector.add("filestatus");
        // 文件下载状态及结果
        selector.add("filelistres_tag");
        selector.add("receivedno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Gathering all received numbers first lets lc_arrival be queried once for the batch
        // instead of once per record.
        List<String> arrivalNoList = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(r -> r.getString("receivedno"))
                .collect(Collectors.toList());
        DynamicObjectCollection arrivalCols = QueryServiceHelper.query("lc_arrival",
                "id,arrivalno,arrivalstatus",
                new QFilter[]{
                        new QFilter("arrivalno", QCP.in, arrivalNoList),
                });
        // Keyed by arrivalno so a record can find its arrival bill through its receivedno; a
        // received number with no arrival bill has no entry in the map.
        Map<String, Pair<Long, String>> arrNoMap =  arrivalCols.stream()
                .collect(Collectors.toMap(r -> r.getString("arrivalno"),
                        r -> Pair.of(r.getLong("id"),r.getString("arrivalstatus"))));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrOnline = extData.getDataEntity();
            String creditNo = arrOnline.getString("creditno");
            if(EmptyUtil.isEmpty(creditNo)){
                this.addErrorMessage(extData, ResManager.loadKDString("信用证号不能为空。",
                    "ArrivalBillRegisterValidator_1", "tmc-lc-business"));
                // A blank credit number skips the letter-of-credit, downstream and file checks, so
                // such a record gets only this message.
                continue;
            }
            // Only a letter of credit in audited status counts as registered; one with the same
            // number in any other bill status still triggers the error below.
            QFilter qFilter=new QFilter("creditno","=",creditNo);
            qFilter.and(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));
            boolean exists = QueryServiceHelper.exists("lc_lettercredit", new QFilter[]{qFilter});
            // No continue here, so the downstream and file checks still run after this error.
            if(!exists){
                this.addErrorMessage(extData, ResManager.loadKDString("此到单对应的信用证还未登记，请先登记信用证。",
                    "ArrivalBillRegisterValidator_2", "tmc-lc-business"));
            }
            // 校验是否存在下游单据存在
            this.validateExistsDownStream(extData, arrOnline, arrNoMap);
            // 校验文件是否都已下载成功
            this.validateFileDownload(extData, arrOnline);
        }
    }

    /**
     * 校验文件是否都已下载成功
     */
    private void validateFileDownload(ExtendedDataEntity extData, DynamicObject arrOnline) {
        // No file list means there is nothing to download, so the record passes this check.
        String fileListStr = arrOnline.getString("filelist_tag");
        if(EmptyUtil.isEmpty(fileListStr)){
            return;
        }
        // A download still in progress is reported on its own, and the result list is not
        // inspected.
        if(FileDownloadStatusEnum.isDownloading(arrOnline.getString("filestatus"))){
            this.addErrorMessage(extData, ResManager.loadKDString("文件正在下载中，请稍后再试。",
                "ArrivalBillRegisterValidator_3", "tmc-lc-business"));
            return;
        }
        // 校验文件是否都已下载成功
        String fileResStr = arrOnline.getString("filelistres_tag");
        // An empty result tag passes, even when a file list is present.
        if(EmptyUtil.isEmpty(fileResStr)){
            return;
        }
        // The result tag is a JSON array of FileListResponseDetail; one entry whose getDownLoad is
        // false is enough, e.g. three files with one failure gives failNum 1 and the error.
        List<FileListResponseDetail> fileResList = JSONArray.parseArray(fileResStr, FileListResponseDetail.class);
        long failNum = fileResList.stream().filter(r -> !r.getDownLoad()).count();
        if(failNum >= 1){
            this.addErrorMessage(extData, ResManager.loadKDString("文件未全部下载成功，请重新下载文件。",
                "ArrivalBillRegisterValidator_4", "tmc-lc-business"));
        }
    }

    /**
     * 校验是否存在下游单据存在
     */
    private void validateExistsDownStream(ExtendedDataEntity extData, DynamicObject arrOnline,
        Map<String, Pair<Long, String>> arrNoMap) {
        // No entry means no arrival bill exists yet for this received number, so neither the
        // status nor the downstream rule applies.
        Pair<Long, String> arrPair = arrNoMap.get(arrOnline.getString("receivedno"));
        if(EmptyUtil.isEmpty(arrPair)){
            return;
        }
        String arrStatus = arrPair.getRight();
        // Confirmed or paid arrival bills are rejected, which leaves registered as the status that
        // passes here.
        if(ArrivalStatusEnum.isArrivalConfirm(arrStatus) || ArrivalStatusEnum.isArrivalPay(arrStatus)){
            this.addErrorMessage(extData, ResManager.loadKDString("只有到单状态等于到单已登记的单据才允许再次点击到单登记。",
                "ArrivalBillRegisterValidator_5", "tmc-lc-business"));
        }
        // Asks the business-flow tracker for target bills of this lc_arrival id; any non-empty
        // result means a downstream bill exists. This runs even after the status error, so both
        // messages can appear.
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("lc_arrival",
                new Long[]{arrPair.getLeft()});
        if(EmptyUtil.isNoEmpty(botpMap) && !botpMap.isEmpty()){
            this.addErrorMessage(extData, ResManager.loadKDString("到单处理单据已有下游单据，不能再次点击到单登记。",
                "ArrivalBillRegisterValidator_6", "tmc-lc-business"));
        }
    }
}
