// Stand-in for the framework's bank file key (one file of a received notice).
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

public class FileListDetail {
    private String fileKey;
    private String fileName;

    public String getFileKey() { return fileKey; }
    public void setFileKey(String fileKey) { this.fileKey = fileKey; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
}
