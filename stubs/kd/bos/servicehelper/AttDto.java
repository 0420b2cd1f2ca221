// Stand-in for the platform's attachment description: a stored file to bind to a bill.
package kd.bos.servicehelper;

public class AttDto {
    private String path;
    private String attKey;
    private Long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
