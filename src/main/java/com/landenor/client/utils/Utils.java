package com.landenor.client.utils;

import com.landenor.client.service.MachineClientService2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Utils {

	public static MachineCredentials GetMachineCredentials(String machineType) {
		MachineCredentials mc = new MachineCredentials();
		mc.homedir = System.getProperty("user.home");
		mc.user = System.getProperty("user.name");
		Logger.LogMessage("Home: "+mc.homedir + " user: "+mc.user);

		String env_home = System.getenv("CLDZ_HOME");
		if(env_home!=null && !env_home.isEmpty()) {
			mc.homedir = env_home;
		}
		
		if(mc.user.equals("root") && machineType!=null && machineType.equals("ec2")) {
			String [] names = new String [] {"ec2-user", "ubuntu", "centos", "fedora", "admin", "bitnami"};
			String[] paths = new String[] {"/home/", "/user/", "/usr/", "/users/"};
			for(String n : names) {
				for(String p : paths) {
					File temp = new File(p + n);
					if(temp.exists()) {
						mc.user = n;
						mc.homedir = p + n;
						return mc;
					}
				}
			}
		}
		return mc;
	}
	
	public static void RunScript(String script) {
		try {
			if(MachineClientService2.shinited==false) {
				Files.writeString(Paths.get(MachineClientService2.mac_cred.homedir, "temp.sh"), script + "\n");
			} else {
				Files.writeString(Paths.get(MachineClientService2.mac_cred.homedir, "temp.sh"), script + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (IOException ie) { Logger.LogMessage(ie.getMessage()); }
		MachineClientService2.shinited = true;
	}

	public static String RunScriptApply(String script) {
		return RunScriptApply(script, true);
	}

	public static void RunScriptApplyAsync(String script) {
		try {
			Runtime r = Runtime.getRuntime();
			String[] cmds = new String[3];
			cmds[0] = "bash";
			cmds[1] = "-c";
			cmds[2] = script;
			r.exec(cmds);
		} catch (IOException ie) { 
		}
	}
	
	private static String RunScriptApply(String script,boolean withBash) {
		String res ="";
		String errRes = "";
		try {
			Logger.LogMessage(script);
			Runtime r = Runtime.getRuntime();
			Process proc = null;
			if(withBash) {
				String[] cmds = new String[3];
				cmds[0] = "bash";
				cmds[1] = "-c";
				cmds[2] = script;
				proc = r.exec(cmds);
			} else {
				proc = r.exec(script);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			CompletableFuture<String> errRead = CompletableFuture.supplyAsync(() -> err.lines().collect(Collectors.joining()), task -> new Thread(task).start());
			String line = "";
			while((line = in.readLine())!=null) {
				res += line;
			}
			errRes = errRead.join();
		} catch (IOException ie) { Logger.LogMessage(ie.getMessage()); }
		if(!res.isEmpty()) {
			return res;
		}
		return errRes;
	}
	
	public static String removePrefix(String s, String prefix)
	{
		if (s != null && prefix != null && s.startsWith(prefix)) {
			return s.substring(prefix.length());
		}
		return s;
	}
	
	public static void RunScriptApply(String script,boolean withBash, CallbackWithError cb) {
		String res ="";
		String errRes = "";
		try {
			Logger.LogMessage(script);
			Runtime r = Runtime.getRuntime();
			Process proc = null;
			if(withBash) {
				String[] cmds = new String[3];
				cmds[0] = "bash";
				cmds[1] = "-c";
				cmds[2] = script;
				proc = r.exec(cmds);
			} else {
				proc = r.exec(script);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			CompletableFuture<String> errRead = CompletableFuture.supplyAsync(() -> err.lines().collect(Collectors.joining()), task -> new Thread(task).start());
			String line = "";
			while((line = in.readLine())!=null) {
				res += line;
			}
			errRes = errRead.join();
		} catch (IOException ie) { Logger.LogMessage(ie.getMessage()); }
		if(!res.isEmpty()) {
			cb.callback(res);
		} else {
			cb.callback(errRes);
		}
	}
	
	public static String GetStringFromJson(JSONObject obj,String name) {
		if(obj!=null && name!=null && !name.isEmpty() && obj.containsKey(name)) {
			Object val = obj.get(name);
			if(val!=null)
				return val.toString();
		}
		return "";
	}
	
	public static boolean GetBooleanFromJson(JSONObject obj,String name) {
		if(obj==null || name==null || name.isEmpty() || !obj.containsKey(name)) {
			return  false;
		}
		return  (Boolean)obj.get(name);
	}
	
	public static String[] GetStringArrayFromJson(JSONObject obj,String name) {
		if(obj!=null && name!=null && !name.isEmpty() && obj.containsKey(name)) {
			try {
				JSONArray arrJson = (JSONArray)obj.get(name);
				String[] arr = new String[arrJson.size()];
				for(int i=0;i<arrJson.size();i++) {
					arr[i] = (String)arrJson.get(i);
				}
				return arr;
			} catch (Exception ex) {
			}
		}
		return null;
	}
	
	private static void AsyncCallback(CallbackWithError cb) {
        new Thread(new Runnable() { public void run() {
        	cb.callback(null); 
        }}).start();	
	}
	
	private static void AsyncCallback(Callback cb) {
        new Thread(new Runnable() { public void run() {
        	cb.callback(); 
        }}).start();	
	}
	
	public static boolean data_changed = true;
	public static void watchDirectoryPath(Path path) {
	    // We obtain the file system of the Path
	    FileSystem fs = path.getFileSystem();

	    // We create the new WatchService using the new try() block
	    try (WatchService service = fs.newWatchService()) {

	        // We register the path to the service
	        // We watch for creation, modification and deletion events
	        path.register(service, StandardWatchEventKinds.ENTRY_CREATE,
	                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

	        // Start the polling loop, which runs until the key becomes invalid
	        WatchKey key = null;
	        Logger.LogMessage("Watcher ON.");
	        while (true) {
	            key = service.take();

	            // Dequeueing events
	            WatchEvent.Kind<?> kind = null;
	            for (WatchEvent<?> watchEvent : key.pollEvents()) {
	                // Get the type of the event
	                kind = watchEvent.kind();
	                if (StandardWatchEventKinds.OVERFLOW == kind) {
	                    continue; // loop
	                } else if (StandardWatchEventKinds.ENTRY_CREATE == kind) {
	                    // A new Path was created
	                    Path newPath = ((WatchEvent<Path>) watchEvent)
	                            .context();
	                    // Output
	                    Logger.LogMessage("New path created: " + newPath);
	                    data_changed = true;
	                } else if (StandardWatchEventKinds.ENTRY_MODIFY == kind) {
	                    // modified
	                    Path newPath = ((WatchEvent<Path>) watchEvent)
	                            .context();
	                    Logger.LogMessage("New path modified: " + newPath);
	                    data_changed = true;
	                } else if (StandardWatchEventKinds.ENTRY_DELETE == kind) {
	                    // deleted
	                    Path newPath = ((WatchEvent<Path>) watchEvent)
	                            .context();
	                    Logger.LogMessage("New path deleted: " + newPath);
	                    data_changed = true;
	                }

	            }

	            if (!key.reset()) {
	                break; // loop
	            }
	        }

	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	    } catch (InterruptedException ie) {
	        ie.printStackTrace();
	    }
	    
	    Logger.LogMessage("Watcher OFF.");
	}
}
