// Stand-in for the framework's file download answer body.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import java.util.List;

public class ArrivalFileDownloadResponseBody {
    private List<FileListResponseDetail> fileList;

    public List<FileListResponseDetail> getFileList() { return fileList; }
    public void setFileList(List<FileListResponseDetail> fileList) { this.fileList = fileList; }
}
