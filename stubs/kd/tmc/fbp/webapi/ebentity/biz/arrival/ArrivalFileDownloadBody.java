// Stand-in for the framework's file download body.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import java.util.List;

public class ArrivalFileDownloadBody {
    private String batchSeqId;
    private List<FileListDetail> fileList;

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public List<FileListDetail> getFileList() { return fileList; }
    public void setFileList(List<FileListDetail> fileList) { this.fileList = fileList; }
}
