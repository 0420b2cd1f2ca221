// Stand-in for the treasury framework's database route names.
package kd.tmc.fbp.common.constant;

public class DBRouteConst {
    public static final String TMC = "tmc";
}
