/*
 * Download status codes for bank file results. isDownloading is true only for doing; null, blank
 * and success all return false.
 */
package kd.tmc.lc.common.enums;

/**
 * 银企文件下载状态（lc_arronlineresult.filestatus），空表示未下载
 */
public enum FileDownloadStatusEnum {
    DONING("doing"),
    SUCCESS("success");

    private final String value;

    FileDownloadStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDownloading(String value) {
        return DONING.value.equals(value);
    }
}
