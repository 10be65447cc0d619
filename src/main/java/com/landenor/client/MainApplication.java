package com.landenor.client;

import com.landenor.client.service.MachineClientService2;
import com.landenor.client.utils.Logger;
import com.landenor.client.utils.Utils;

public class MainApplication {

	public static void main(String[] args) {
		Logger.LogMessage("Starting Machine Client");
		MachineClientService2.mac_cred = Utils.GetMachineCredentials(null);
		if(args.length>0) {
			MachineClientService2.project_key = args[0];
		} else {
			Logger.LogError("Invalid arguments.", null);
			System.exit(1);
		}
		String burl = System.getenv("BASE_URL");
		if(burl!=null && !burl.isEmpty()) {
			MachineClientService2.base_url = burl;
			MachineClientService2.LandenorURL = burl.replace("http://", "").replace("https://", "");
		}
		MachineClientService2 machineClient = new MachineClientService2();
		machineClient.start();
	}

}
