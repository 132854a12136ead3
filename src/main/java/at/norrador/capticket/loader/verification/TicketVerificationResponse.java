/*
 * Plain holder for one ticket check's answer fields; rslt starts as "-1".
 */
package at.norrador.capticket.loader.verification;

public class TicketVerificationResponse {
    public String rslt = "-1";
    public String srnr;
    public String lfdn;
    public String tdat;
    public String dsp1;
    public String dsp2;
    public String info;
    public String vmnr;
}
