package com.landenor.client.utils;

public class MachineCredentials {
	public String homedir;
	public String user;
}
