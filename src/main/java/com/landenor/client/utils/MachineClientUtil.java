package com.landenor.client.utils;

import java.io.File;

public class MachineClientUtil {
	
	public static File getSSHPublicKey() {
		File f = new File(System.getProperty("user.home") + "/.ssh/id_rsa.pub");
		return f;
	}

}
