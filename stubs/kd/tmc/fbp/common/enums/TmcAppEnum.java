// Stand-in for the treasury framework's app ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    LC("lc");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
