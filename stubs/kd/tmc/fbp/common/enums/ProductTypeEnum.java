// Stand-in for the treasury framework's product types of fee details, one per business form.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    LC_BIZAPPLY("lc_bizapply"), LC_LETTERCREDIT("lc_lettercredit"), LC_ARRIVAL("lc_arrival"), LC_RECEIPT("lc_receipt"),
    LC_PRESENT("lc_present");

    private final String id;

    ProductTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.id.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
