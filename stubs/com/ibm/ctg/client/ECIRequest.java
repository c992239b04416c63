// Stands in for the CICS Transaction Gateway client's ECI request: a call of a CICS program, whose
// fields the gateway fills with the reply and its return code.
package com.ibm.ctg.client;

public class ECIRequest
{
	public static final int ECI_NO_EXTEND = 0;
	public static final int ECI_EXTENDED = 1;
	public static final int ECI_COMMIT = 2;
	public static final int ECI_BACKOUT = 3;

	public String Server;
	public String Userid;
	public String Password;
	public String Program;
	public String Transid;
	public byte[] Commarea;
	public int Extend_Mode;
	public int Luw_Token;
	/** The return code of the last flow of this request; 0 is success. */
	public int Cics_Rc;
	/** Above 0 for a request that lists the gateway's CICS servers instead of calling a program. */
	public int maxNumServers;
	public Channel channel;

	public ECIRequest(String server, String userid, String password, String program, byte[] commarea, int extendMode,
		int luwToken)
	{
		Server = server;
		Userid = userid;
		Password = password;
		Program = program;
		Commarea = commarea;
		Extend_Mode = extendMode;
		Luw_Token = luwToken;
	}

	public void setChannel(Channel channel)
	{
		this.channel = channel;
	}
}
