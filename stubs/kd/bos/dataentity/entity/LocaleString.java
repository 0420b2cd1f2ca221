// Stand-in for the platform's multi-language text (current locale zh_CN).
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString {
    /**
     * Fixed to zh_CN in this stub, unlike the platform, which uses the language of the current
     * request.
     */
    public static final String CURRENT = "zh_CN";
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public void setLocaleValue(String value) {
        values.put(CURRENT, value);
    }

    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    public void setLocaleValue_en(String value) {
        values.put("en", value);
    }

    public String getLocaleValue() {
        String v = values.get(CURRENT);
        return v != null ? v : values.values().stream().filter(x -> x != null).findFirst().orElse(null);
    }

    public String getLocaleValue_en() {
        return values.get("en");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
