// Stand-in for the framework's bank-link pay-status body (type only).
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

public class PayStatusBody {

}
