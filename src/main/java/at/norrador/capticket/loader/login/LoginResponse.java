/*
 * Holds the login reply's fields as strings. rslt starts at "-1" so an unfilled response reads as
 * rejected, and every other field starts null.
 */
package at.norrador.capticket.loader.login;

public class LoginResponse {

	public String bclen;
	public String seid;
	public String rslt;
	public String name;
	public String mdgf;
	public String zspr;
	public String start;
	public String offl;
	public String info;
	
	public LoginResponse() { 
		rslt = "-1";
	}
}
