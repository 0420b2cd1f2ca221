// Stand-in for the framework's bank-link request base (header; subclasses add the body).
package kd.tmc.fbp.webapi.ebentity;

public class EBRequest {
    private EBHeader header;

    public EBHeader getHeader() { return header; }
    public void setHeader(EBHeader header) { this.header = header; }
}
