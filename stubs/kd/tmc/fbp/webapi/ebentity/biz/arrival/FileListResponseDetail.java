// Stand-in for the framework's downloaded-file answer entry.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

public class FileListResponseDetail {
    private String filePath;
    private String fileName;
    private Long fileSize;
    private boolean downLoad;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public boolean getDownLoad() { return downLoad; }
    public void setDownLoad(boolean downLoad) { this.downLoad = downLoad; }
}
