/*
 * A serializable command made of a command string and an array of serializable arguments; nbArgs
 * counts a null array as zero arguments, and toString shows only the command, in brackets.
 */
package codelab.common;

import java.io.Serializable;

public class MepaCommand implements Serializable{
	private static final long serialVersionUID = 1L;
	private String cmd;
	private Serializable [] args;
	
	public MepaCommand (String cmd, Serializable [] args)
	{
		this.cmd=cmd;
		this.args=args;
	}
	public void setCmd(String s) { cmd=s; }
	public void setArgs(Serializable [] s) { args=s; }

	public String getCmd() { return cmd; }
	public Serializable [] getArgs() { return args; }
	public int nbArgs() { int n=0; if (args!=null) n=args.length; return n; }

	@Override
	public String toString()
	{
		return String.format("[%s]",cmd);
	}

}
