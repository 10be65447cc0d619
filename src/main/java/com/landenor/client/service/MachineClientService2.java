/*
 * Keeps one socket.io connection to the server and runs the commands the server pushes over it.
 * The commands start a project container from a GCR or ECR image, mount a data disk, push a base
 * image, commit and push a running container on stop, and check SSH reachability. Each handler
 * reads its JSON, then starts a worker thread that chains shell commands through result callbacks
 * and ends by emitting an "_ack" event. Static fields hold the shared state, most visibly
 * socketConnected and disk_loc. The run loop reconnects every 5 s while this object stays the
 * registered instance; IS_TEST=true runs a reduced test loop instead.
 */
package com.landenor.client.service;

import com.landenor.client.utils.CallbackWithError;
import com.landenor.client.utils.ClientToServer;
import com.landenor.client.utils.Logger;
import com.landenor.client.utils.MachineCredentials;
import com.landenor.client.utils.Utils;

import io.socket.emitter.Emitter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class MachineClientService2 extends Thread{

	/**
	 * Every command handler sets this to true, and the disconnect listener sets it to false. The
	 * connect listener sends the long-poll subscription only while it is false, so a reconnect
	 * after a disconnect subscribes again, but a connect without a disconnect in between does not.
	 */
	public static boolean socketConnected = false;
	/**
	 * Both run loops stop when this is false or when instance no longer refers to the running
	 * object.
	 */
	private static boolean keepRunning = true;
	/**
	 * Set by the constructor. Constructing a second object while this is set throws.
	 */
	private static MachineClientService2 instance;
	public static String proto = "https://";
	public static String LandenorURL = "betaconsole.landenor.com";
	public static MachineCredentials mac_cred;
	public static boolean shinited = false;
	public static boolean tesseract_on = false;
	public static String tesseract_path = "";
	/**
	 * Sent in the long-poll subscription URL. The command handlers declare their own local
	 * project_key, which shadows this field, so commands never change it.
	 */
	public static String project_key = "";
	/**
	 * mountDisk appends the device path to this command. -m 0 reserves no blocks for root, -F
	 * forces formatting of a whole device, and with lazy init off the inode tables and journal are
	 * written up front.
	 */
	public static String first_time_disk_mount = "sudo mkfs.ext4 -m 0 -F -E lazy_itable_init=0,lazy_journal_init=0,discard ";
	public static String docker_login = "docker login -u oauth2accesstoken -p \"$(gcloud auth print-access-token)\" https://gcr.io";
	/**
	 * Shared by the ec2 branches of mountdisk and stopawsproject, which clear it and then probe
	 * lsblk.
	 */
	public static String disk_loc = "/dev/sda";
	/**
	 * Must be set before the thread starts. It is both the socket address and the base for the
	 * init-script download.
	 */
	public static String base_url;
	public static String gpu_image = "landenor/ubuntu:august2019";
	/**
	 * The usgcrsetup handler retags this local image as the us.gcr.io base image before pushing
	 * it.
	 */
	public static String cpu_image = "landenor/ubuntu:cpu-august2019";
	public static JSONObject project_container_map = new JSONObject();

	/**
	 * The thread is named with the class name and the creation time in milliseconds. It is
	 * non-daemon, so the JVM stays alive while the run loop waits.
	 */
	public MachineClientService2()
	{
		if (instance != null)
			throw  new RuntimeException("Machine Client Service is already initilized");

		instance = MachineClientService2.this;
		setName(MachineClientService2.class.getSimpleName() + "#" + System.currentTimeMillis());
		setDaemon(false);
	}
	@Override
	public void run() {
		try {
			// Only the exact string "true" selects the test loop; unset or any other value runs
			// the normal command loop.
			String istest = System.getenv("IS_TEST");
			if ("true".equals(istest))
			{
				testrun();
			} 
			else
			{
					// The body of the Sails-style "get" virtual request. Its url field asks for
					// the machine-client long poll for the static project_key.
					JSONObject longpollRequest = new JSONObject();
					try {
						longpollRequest.put("url", "/api/clientsocket/machineclientlongpoll?project_key=" + project_key);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

					// Reconnection is turned off here; see withoutReconnection. A malformed
					// base_url throws URISyntaxException, which the outer catch logs before the
					// thread ends.
					final Socket socket = IO.socket(base_url + "?__sails_io_sdk_version=0.11.0", withoutReconnection());
					socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							Logger.LogMessage("Socket connected...");
							// The subscription is sent only until a command arrives.
							if (!socketConnected)
								socket.emit("get", longpollRequest);

						}
					}).on("startproject", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							// Receiving a command shows the subscription is live, so later connect
							// events do not send it again.
							socketConnected = true;
							JSONObject command_str = (JSONObject) args[0];

							Logger.LogMessage(withoutToken(command_str));
							String project_key = "";
							String access_token = "";
							String docker_image_path = "";
							String registry = "";
							String platform = "";
							boolean gpu = false;

							// The key, the token and the gpu flag are read only when all three
							// keys are present. If any is missing they stay "", "" and false, and
							// the init-script download URL ends in "/givemeinitsh/" with nothing
							// after it.
							if (command_str.has("access_token") && command_str.has("project_key") && command_str.has("gpu")) {
								project_key = command_str.getString("project_key");
								access_token = command_str.getString("access_token");
								gpu = command_str.getBoolean("gpu");
							}
							// Without gcr_image_path, dockerImagePath stays empty and
							// cloudPlatform stays "". The worker then skips login and pull, and
							// because it tests for "gcp", the ack carries aws_image_path ""
							// instead of gcr_image_path.
							if (command_str.has("gcr_image_path")) {
								docker_image_path = command_str.getString("gcr_image_path");
								registry = "https://gcr.io";
								platform = "gcp";
							}
								// Copied into final locals so the anonymous worker thread can
								// capture them.
								final String accessToken = access_token;
								final String dockerImagePath = docker_image_path;
								final String projectKey = project_key;
								final Boolean gpu_machine = gpu;
								final String dockerRegistry = registry;
								final String cloudPlatform = platform;
								String currentDirectory = System.getProperty("user.dir");
							try {
								// The init script is downloaded into the working directory on the
								// listener's thread, before the worker starts. An IOException is
								// only printed, and the worker still runs "bash landenor_init.sh".
								ClientToServer.DownloadFileToDir(base_url + "/givemeinitsh/" + projectKey, currentDirectory);
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Runs the docker steps on a thread of their own, apart from the
							// listener call. Each later step is nested inside the callback of the
							// step before it.
							Thread cmdProcessor = new Thread() {
								@Override
								public void run() {
									JSONObject jsonResponse = new JSONObject();
									if (!dockerImagePath.isEmpty()) {
										Logger.LogMessage(dockerImagePath);

										// Logs in with the access token as the password, then
										// pulls inside the login callback.
										Utils.RunScriptApply("docker login -u oauth2accesstoken -p " + accessToken + " " + dockerRegistry, true, res -> {

											Logger.LogMessage(res);

											ClientToServer.LandenorSendStatus(projectKey, "Starting", "Pulling your previous changes");

											Utils.RunScriptApply("docker pull " + dockerImagePath, true, res1 -> {
												Logger.LogMessage(res1);
												// Output containing any of "not found", "invalid",
												// "denied" or "argument" counts as a failed pull.
												// For example, output with "denied" takes the
												// fallback branch; any other output counts as
												// success.
												if (!res1.contains("not found") && !res1.contains("invalid") && !res1.contains("denied") && !res1.contains("argument"))
												{

													// Starts the init script with the image as its
													// argument, writing its output to cldz.out. The ack
													// is emitted without waiting for the script.
													Utils.RunScriptApplyAsync("bash landenor_init.sh " + dockerImagePath + " > cldz.out");
													if (cloudPlatform.equals("gcp")){
														jsonResponse.put("gcr_image_path", dockerImagePath);
													} else {
														jsonResponse.put("aws_image_path", dockerImagePath);
													}

													socket.emit("startproject_ack", jsonResponse);

												}
												else
												{
													Logger.LogMessage(gpu_machine.toString());

													// Fallback: logs a cloud message, runs the init
													// script with no image argument, and acks with an
													// empty image path.
													ClientToServer.SendCloudLogs(projectKey, "Docker image not found! Falling back to base image");

													Utils.RunScriptApply("bash landenor_init.sh > cldz.out", true, response -> Logger.LogMessage(response));

													if (cloudPlatform.equals("gcp")){
														jsonResponse.put("gcr_image_path", "");
													} else {
														jsonResponse.put("aws_image_path", "");
													}

													socket.emit("startproject_ack", jsonResponse);

												}

											});
										});
									}
									else
									{
										// With no image given, there is no login or pull; it goes
										// straight to the base-image init script and an empty-path
										// ack.
										Utils.RunScriptApply("bash landenor_init.sh > cldz.out", true, res -> Logger.LogMessage(res));

										if (cloudPlatform.equals("gcp")){
											jsonResponse.put("gcr_image_path", "");
										} else {
											jsonResponse.put("aws_image_path", "");
										}

										socket.emit("startproject_ack", jsonResponse);
									}
								}
							};
							cmdProcessor.start();
						}
					}).on("startawsproject", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							socketConnected = true;
							JSONObject command_str = (JSONObject) args[0];

							Logger.LogMessage(withoutToken(command_str));
							String project_key = "";
							String access_token = "";
							String docker_image_path = "";
							String platform = "";
							String aws_account_id = "";
							String aws_region = "";
							boolean gpu = false;

							// aws_region is read inside the same check, so it must also be present
							// when the other three keys are. getString throws JSONException on a
							// missing key.
							if (command_str.has("access_token") && command_str.has("project_key") && command_str.has("gpu")) {
								project_key = command_str.getString("project_key");
								access_token = command_str.getString("access_token");
								gpu = command_str.getBoolean("gpu");
								aws_region = command_str.getString("aws_region");
							}
							// The image path and account id are taken only as a pair. Without them
							// dockerImagePath stays empty and the base-image branch runs.
							if (command_str.has("aws_image_path") && command_str.has("aws_account_id")) {
								docker_image_path = command_str.getString("aws_image_path");
								platform = "aws";
								aws_account_id = command_str.getString("aws_account_id");
							}
								final String accessToken = access_token;
								final String dockerImagePath = docker_image_path;
								final String projectKey = project_key;
								final Boolean gpu_machine = gpu;
								final String dockerRegistry = "https://"+ aws_account_id + ".dkr.ecr." + aws_region + ".amazonaws.com";
								String currentDirectory = System.getProperty("user.dir");
							try {
								ClientToServer.DownloadFileToDir(base_url + "/givemeinitsh/" + projectKey, currentDirectory);
							} catch (IOException e) {
								e.printStackTrace();
							}

							Thread cmdProcessor = new Thread() {
								@Override
								public void run() {
									JSONObject jsonResponse = new JSONObject();
									if (!dockerImagePath.isEmpty()) {
										Logger.LogMessage(dockerImagePath);

										// ECR logins use the fixed user name AWS with the access
										// token as the password.
										Utils.RunScriptApply("docker login -u AWS -p " + accessToken + " " + dockerRegistry, true, res -> {

											Logger.LogMessage(res);

											ClientToServer.LandenorSendStatus(projectKey, "Starting", "Pulling your previous changes");

											Utils.RunScriptApply("docker pull " + dockerImagePath, true, res1 -> {
												Logger.LogMessage(res1);
												if (!res1.contains("not found") && !res1.contains("invalid") && !res1.contains("denied") && !res1.contains("argument"))
												{

													Utils.RunScriptApplyAsync("bash landenor_init.sh " + dockerImagePath + " > cldz.out");
													
													// The AWS ack always uses aws_image_path, unlike the
													// GCP handler, which chooses the key by platform.
													jsonResponse.put("aws_image_path", dockerImagePath);

													socket.emit("startawsproject_ack", jsonResponse);

												}
												else
												{
													Logger.LogMessage(gpu_machine.toString());

													ClientToServer.SendCloudLogs(projectKey, "Docker image not found! Falling back to base image");

													Utils.RunScriptApply("bash landenor_init.sh > cldz.out", true, response -> Logger.LogMessage(response));

														jsonResponse.put("aws_image_path", "");

													socket.emit("startawsproject_ack", jsonResponse);

												}

											});
										});
									}
									else
									{
										Utils.RunScriptApply("bash landenor_init.sh > cldz.out", true, res -> Logger.LogMessage(res));

											jsonResponse.put("aws_image_path", "");

										socket.emit("startawsproject_ack", jsonResponse);
									}
								}
							};
							cmdProcessor.start();
						}
					}).on("mountdisk", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							socketConnected = true;
							JSONObject command_str = (JSONObject) args[0];
							String default_disk_loc = "";
							String platform = "";
							Logger.LogMessage(command_str.toString());
							String project_id = "";
							String project_key = "";
							boolean newDisk = true;
							// project_id, newDisk and project_key are read only when project_id
							// and newDisk are both present, and project_key must then be present
							// too. If the check fails, newDisk stays true and project_id stays "",
							// so the disk is formatted and mounted on /mnt/ itself.
							if (command_str.has("project_id") && command_str.has("newDisk")) {
								project_id = command_str.getString("project_id");
								newDisk = command_str.getBoolean("newDisk");
								project_key = command_str.getString("project_key");
							}
							if (command_str.has("platform")) {
								platform = command_str.getString("platform");
							}
							// gcp uses /dev/sdb and ec2 probes lsblk. Any other platform, or none,
							// leaves the device "", so the mount command is given no device.
							if (platform.equals("gcp"))
							{
								default_disk_loc = "/dev/sdb";
							}
							else if (platform.equals("ec2"))
							{
								// Clears the shared field so the copy below reflects only what
								// this probe's callback writes.
								disk_loc = "";
								Utils.RunScriptApply("lsblk | grep xvda", true, resp -> {
										if (resp.contains("xvda")) // xvd* device names: data disk is the second xvd device
										{
											disk_loc = "/dev/xvdb";
											
										}
										else
										{
											disk_loc = "/dev/nvme1n1"; // otherwise the data disk is the second NVMe device
										}

									});
									default_disk_loc = disk_loc;
								Logger.LogMessage("default disk location AWS " + default_disk_loc);
							}
							Logger.LogMessage(default_disk_loc);
							final String diskLoc = default_disk_loc;
							final boolean new_disk = newDisk;
							final String projectId = project_id;
							final String cloudPlatform = platform;
							
							// The status goes out before the mount worker starts.
							ClientToServer.LandenorSendStatus(project_key, "Starting", "Attaching storage disk");

							Thread cmdProcessor = new Thread() {
								@Override
								public void run() {
									// The retry counter starts at 0; mountDisk increments it
									// before testing the limit.
									mountDisk(diskLoc, new_disk, projectId, socket, cloudPlatform, 0);
								}
							};
							cmdProcessor.start();

						}
					}).on("getmachineclientlogs", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							socketConnected = true;
							Logger.LogMessage(args[0].toString());
						}
					}).on("test", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							socketConnected = true;
							Logger.LogMessage(args[0].toString());
						}
					}).on("usgcrsetup", new Emitter.Listener() {
					@Override
					public void call(Object... args) {

						socketConnected = true;
						Logger.LogMessage(withoutToken((JSONObject) args[0]));
						JSONObject command_str = (JSONObject) args[0];
						String gcp_project_id = "";
						String access_token = "";
						if (command_str.has("gcp_project_id")) {
							gcp_project_id = command_str.getString("gcp_project_id");
						}
						if (command_str.has("access_token")) {
							access_token = command_str.getString("access_token");
						}
						// The gcp_project_id becomes the path segment after us.gcr.io. Without it
						// that segment is empty.
						final String gcr_base_image = "us.gcr.io/" + gcp_project_id + "/landenor/ubuntu:" + "baseimage";
						final String accessToken = access_token;
						Logger.LogMessage(gcr_base_image);
						Thread cmdProcessor = new Thread() {
							@Override
							public void run() {
								// Retags the local cpu image under the us.gcr.io name, then logs
								// in and pushes inside the login callback.
								Utils.RunScriptApply("docker tag " + cpu_image + " " + gcr_base_image);
								Utils.RunScriptApply("docker login -u oauth2accesstoken -p " + accessToken + " https://us.gcr.io", true, res -> {
									Utils.RunScriptApply("docker push "+gcr_base_image, true, resp -> {
										Logger.LogMessage(resp);
										// If the push output mentions "needed permissions", it
										// logs in and pushes once more, then acks "done". The ack
										// is the same whatever the second push returns.
										if(resp.contains("needed permissions"))
										{
											Utils.RunScriptApply("docker login -u oauth2accesstoken -p " + accessToken + " https://us.gcr.io");
											Utils.RunScriptApply("docker push "+gcr_base_image, true, pushRes -> {
												socket.emit("usgcrsetup_ack", "done");
											});
										}
										else
										{
											socket.emit("usgcrsetup_ack", "done");
										}
									});
								});
							}
						};
						cmdProcessor.start();
					}
				}).on("stopproject", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							socketConnected = true;
							Logger.LogMessage(withoutToken((JSONObject) args[0]));
							JSONObject command_str = (JSONObject) args[0];
							String gcp_project = "";
							String access_token = "";
							String project_name = "";
							String project_key = "";
							if (command_str.has("access_token")) {
								access_token = command_str.getString("access_token");
							}
							if (command_str.has("gcp_project")) {
								gcp_project = command_str.getString("gcp_project");
							}
							if (command_str.has("project_name")) {
								project_name = command_str.getString("project_name");
							}
							if (command_str.has("project_key")) {
								project_key = command_str.getString("project_key");
							}
							final String gcpProject = gcp_project;
							final String projectName = project_name;
							final String accessToken = access_token;
							final String projectKey = project_key;
							// Lists the running container ids before the worker starts. An empty
							// or null result takes the terminate_instance branch.
							final String containerID = Utils.RunScriptApply("sudo docker ps -q");

							Logger.LogMessage(containerID);
							Thread cmdProcessor = new Thread() {
								@Override
								public void run() {
									ClientToServer.LandenorSendStatus(projectKey, "Stopping", "stop request received by instance");
									// Unmounts the device that the gcp branch of mountdisk uses,
									// before the container is committed.
									Utils.RunScriptApply("umount /dev/sdb");
									try {
										if (containerID != null && !containerID.isEmpty()) {
											// The project name becomes the image tag under gcr.io
											// and the given GCP project.
											String new_gcr_project_path = "gcr.io/" + gcpProject + "/landenor/ubuntu:" + projectName;

											Utils.RunScriptApply("docker login -u oauth2accesstoken -p " + accessToken + " https://gcr.io", true, res -> {


												Logger.LogMessage(res);

												ClientToServer.LandenorSendStatus(projectKey, "Stopping", "Saving your changes");

												Utils.RunScriptApply("docker commit " + containerID + " " + new_gcr_project_path, true, res1 -> {

													Logger.LogMessage(res1);

													ClientToServer.LandenorSendStatus(projectKey, "Stopping", "Pushing your changes to docker");

													// The ack below is emitted after this push call
													// returns, not from inside its callback.
													Utils.RunScriptApply("docker push " + new_gcr_project_path, true, pushRes -> {

														Logger.LogMessage(pushRes);
													});

													JSONObject project_delete = new JSONObject();

													project_delete.put("gcr_image", new_gcr_project_path);

													Logger.LogMessage(project_delete.toString());

													// The Emitter returned by emit is logged only when
													// it is non-null.
													Emitter e1 = socket.emit("stopproject_ack", project_delete);
													if (e1 != null) {
														Logger.LogMessage(e1.toString());
													}

												});

											});

										} else {
											JSONObject response = new JSONObject();
											response.put("reason", "container was not created");
											// The client sends terminate_instance with a plain
											// string message.
											socket.emit("terminate_instance", "container not found");
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							};
							cmdProcessor.start();

						}
					}).on("stopawsproject", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						socketConnected = true;
						Logger.LogMessage(withoutToken((JSONObject) args[0]));
						JSONObject command_str = (JSONObject) args[0];
						String access_token = "";
						String aws_account_id = "";
						String project_name = "";
						String project_key = "";
						String aws_region = "";
						if (command_str.has("access_token")) {
							access_token = command_str.getString("access_token");
						}
						if (command_str.has("aws_region")) {
							aws_region = command_str.getString("aws_region");
						}
						if (command_str.has("aws_account_id")) {
							aws_account_id = command_str.getString("aws_account_id");
						}
						if (command_str.has("project_name")) {
							project_name = command_str.getString("project_name");
						}
						if (command_str.has("project_key")) {
							project_key = command_str.getString("project_key");
						}
						final String projectName = project_name;
						final String accessToken = access_token;
						final String projectKey = project_key;
						// The same registry form as startawsproject. Missing fields leave empty
						// parts in the URL.
						final String dockerRegistry = "https://"+ aws_account_id + ".dkr.ecr." + aws_region + ".amazonaws.com";
						final String awsRegion = aws_region;
						final String awsAccountId = aws_account_id;
						final String containerID = Utils.RunScriptApply("sudo docker ps -q");

						Logger.LogMessage(containerID);
						Thread cmdProcessor = new Thread() {
							@Override
							public void run() {
								ClientToServer.LandenorSendStatus(projectKey, "Stopping", "stop request received by instance");
								// Unmounts /dev/nvme1n1 first. The probe then unmounts /dev/xvdb
								// on machines with xvd devices, or runs the NVMe unmount again on
								// the others.
								Utils.RunScriptApply("umount /dev/nvme1n1");
								disk_loc = "";
								Utils.RunScriptApply("lsblk | grep xvda", true, resp -> {
										if (resp.contains("xvda")) // xvd* device names: data disk is the second xvd device
										{
											Utils.RunScriptApply("umount /dev/xvdb",true, res -> Logger.LogMessage(res));
										}
										else
										{
											Utils.RunScriptApply("umount /dev/nvme1n1",true, res1 -> Logger.LogMessage(res1));
										}

								});
								try {
									if (containerID != null && !containerID.isEmpty()) {
										// The image path has no https prefix. For example,
										// 123456789012, eu-west-1 and project myproj give
										// 123456789012.dkr.ecr.eu-west-1.amazonaws.com/…/ubuntu:myproj.
										String new_aws_project_path = awsAccountId +".dkr.ecr." + awsRegion + ".amazonaws.com/landenor/ubuntu:" + projectName;

										Utils.RunScriptApply("docker login -u AWS -p " + accessToken + " " + dockerRegistry, true, res -> {


											Logger.LogMessage(res);

											ClientToServer.LandenorSendStatus(projectKey, "Stopping", "Saving your changes");

											Utils.RunScriptApply("docker commit " + containerID + " " + new_aws_project_path, true, res1 -> {

												Logger.LogMessage(res1);

												ClientToServer.LandenorSendStatus(projectKey, "Stopping", "Pushing your changes to docker");

												Utils.RunScriptApply("docker push " + new_aws_project_path, true, pushRes -> {

													Logger.LogMessage(pushRes);
												});

												JSONObject project_delete = new JSONObject();

												project_delete.put("aws_image", new_aws_project_path);

												Logger.LogMessage(project_delete.toString());

												Emitter e1 = socket.emit("stopawsproject_ack", project_delete);
												if (e1 != null) {
													Logger.LogMessage(e1.toString());
												}

											});

										});

									} else {
										JSONObject response = new JSONObject();
										response.put("reason", "container was not created");
										socket.emit("terminate_instance", "container not found");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}							

							}
						};
						cmdProcessor.start();

					}
				}).on("checkssh", new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						socketConnected = true;
						Logger.LogMessage(args[0].toString());
						JSONObject command_str = (JSONObject) args[0];
						Logger.LogMessage(command_str.toString());
						String instance_ip = "";
						if (command_str.has("instance_ip")) {
							instance_ip = command_str.getString("instance_ip");
						}
						// " exit" is appended so the remote side exits as soon as it connects. The
						// ack carries "true" or "false" from handleSSHError.
						handleSSHError(instance_ip + " exit", 0, result -> socket.emit("checkssh_ack", result));
					}
				}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						Logger.LogMessage("Socket disconnected...");
						socketConnected = false;
						// Reconnects at once after a disconnect. The 5 s loop below is a second
						// path back to a connection.
						socket.connect();
					}
				});
				socket.connect();
				// An interrupt only logs, so the loop goes on. Exceptions thrown inside listeners
				// happen on the socket's own threads and never reach this loop or the outer catch.
				while(instance == MachineClientService2.this && keepRunning)
				{
					try
					{
						Thread.sleep(5000);
						if (!socket.connected())
							socket.connect();
						
					}
					catch (InterruptedException ie)
					{
						Logger.LogMessage("While Loop interrupted");
					}
				}
			}
		} catch (Throwable e) {
			// Catches failures from setup on this thread, such as a URISyntaxException from a
			// malformed base_url. After logging, run returns and the thread ends.
			Logger.LogError("Error in Landenor Service", e);
		}
	}

	// The client reconnects by itself, on disconnect and every 5 s: the library's own reconnection would race it and stop for good
	private static IO.Options withoutReconnection()
	{
		IO.Options options = new IO.Options();
		options.reconnection = false;
		return options;
	}

	// Text of a command for logging, with the access token masked
	private static String withoutToken(JSONObject command)
	{
		// The command is round-tripped through its text into a new object, so the masking never
		// changes the JSON the handler goes on to read. Only the top-level access_token key is
		// masked.
		JSONObject copy = new JSONObject(command.toString());
		if (copy.has("access_token"))
			copy.put("access_token", "***");
		return copy.toString();
	}

	/**
	 * Test loop: subscribes with a cluster_key URL and handles only initk8. It wait-loops like
	 * run, but checks the connection after every sleep, even an interrupted one.
	 */
	private void testrun() {

		JSONObject longpollRequest = new JSONObject();
		try {
			longpollRequest.put("url", "/api/clientsocket/machineclientlongpolltest?cluster_key=" + project_key);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		Socket socket2 = null;
		try {
			// A malformed base_url logs and returns, which ends the thread quietly.
			socket2 = IO.socket(base_url + "?__sails_io_sdk_version=0.11.0", withoutReconnection());
		} catch (URISyntaxException e1) {
			Logger.LogMessage("Error setting up socket");
			return;
		}
		final Socket socket = socket2;
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Logger.LogMessage("Socket connected...");
				if (!socketConnected)
					socket.emit("get", longpollRequest);

			}
		}).on("initk8", new Emitter.Listener() {
			@Override
			public void call(Object... args) {

				socketConnected = true;
				
					Logger.LogMessage("go something");
				
				Thread cmdProcessor = new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// Waits 2 s, then disconnects. The disconnect listener clears
						// socketConnected and reconnects, and the ack is emitted 60 s later on the
						// same socket.
						socket.disconnect();
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						socket.emit("initk8_ack", "response");
					}
				};
				cmdProcessor.start();
			}
		}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Logger.LogMessage("Socket disconnected...");
			socketConnected = false;
			socket.connect();
		}
	});
		socket.connect();
		while(instance == MachineClientService2.this && keepRunning)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException ie)
			{
				Logger.LogMessage("While Loop interrupted");
			}
			if (!socket.connected())
				socket.connect();
		}
	}

	/**
	 * Gets the public key first. Inside that callback it creates a kubeadm join command, then
	 * emits both in a single initk8_ack.
	 */
	public static void K8MasterInit(Socket socket) {
	
		publicSSHKey(public_key -> {
			Logger.LogMessage(public_key);

			String join_command = Utils.RunScriptApply("kubeadm token create --print-join-command");

			JSONObject response = new JSONObject();

			response.put("k8_join_command", join_command);

			response.put("ssh_public_key", public_key);

			Logger.LogMessage(response.toString());

			socket.emit("initk8_ack", response);	

		});

	}

	/**
	 * ".yaml" is always added to the name, so "cluster" is written to cluster.yaml. The callback
	 * gets "true" after the file is closed and "false" on any IOException.
	 */
	public static void saveToFile(String text, String filename, CallbackWithError cb)
	{
		BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(filename + ".yaml"));

            writer.write(text);
            writer.close();
            cb.callback("true");
        } catch (IOException e) {
            Logger.LogMessage("Save to file failed!");
            cb.callback("false");
            e.printStackTrace();
        }
	}

	/**
	 * Retries only when the output contains "Connection timed out", waiting 5 s first. Starting
	 * from 0, the counts 0 to 3 give at most four ssh runs before "false". Any other output,
	 * including other errors, gives "true".
	 */
	public static void handleSSHError(String command_to_run, int count, CallbackWithError cb)
{
	if (count>3)
	{
		cb.callback("false");
	}
	else
	{
		Utils.RunScriptApply(ssh_start(command_to_run),true, res -> {
			Logger.LogMessage(res);
			if (res.contains("Connection timed out"))
			{
				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				
				handleSSHError(command_to_run, count+1, cb);
			}
			else
			{
				cb.callback("true");
			}
			
		});
	}
	
}

public static String ssh_start(String command_to_run)
{
	String prefix = "ssh -o \"StrictHostKeyChecking no\" -o ConnectTimeout=10 ";
	return prefix+command_to_run;
}

	/**
	 * count is incremented before the test, so a call with 0 is attempt 1, and the call that
	 * raises it above 3 emits mountdisk_err. A "wrong fs type" retry passes methodCount+1, which
	 * the next call increments again. So 0 becomes 1, then the retry makes 3, then the next retry
	 * makes 4 and the error is sent.
	 */
	public static void mountDisk(String disk_loc, boolean newDisk, String project_id, Socket socket, String platform, int count) {
	

		if (++count > 3)
		{
			Logger.LogMessage("Disk for project Id: " + project_id +" does not exist");

			socket.emit("mountdisk_err", "Disk does not exist");
		}
		else
		{
			final int methodCount = count;

			if (newDisk)
			{
				try
				{
					// Waits 3 s before formatting a new disk. A "does not exist" result from mkfs
					// waits 3 s more and retries with the same count.
					Thread.sleep(3000);
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
				// ec2 disks are not formatted here.
				if (!platform.equals("ec2"))//For all cloud platform besides AWS
				{
					Utils.RunScriptApply(first_time_disk_mount + disk_loc, true, mkfsRes -> {
					
						Logger.LogMessage(mkfsRes);
						if (mkfsRes.contains("does not exist"))
						{
							try
							{
								Thread.sleep(3000);
								mountDisk(disk_loc, newDisk, project_id, socket, platform, methodCount);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
						}
						
					});


				}
				// This also creates /mnt/<id> for the mount below. The same mkdir runs again after
				// mounting, so the folders exist on the disk itself and not just under the mount
				// point.
				Utils.RunScriptApply("mkdir -p /mnt/" + project_id + "/code && mkdir -p /mnt/" + project_id + "/data && mkdir -p /mnt/" + project_id + "/out");
				
			}
			else
			{
				Utils.RunScriptApply("mkdir -p /mnt/" + project_id , true, mkdirRes -> {
					Logger.LogMessage(mkdirRes);
				});
			}
			String mount_to = "/mnt/" + project_id;
			Utils.RunScriptApply("mount " + disk_loc + " " + mount_to, true, mountRes -> {
				// "wrong fs type" means the disk has no usable filesystem. The retry passes
				// newDisk=true, so it is formatted and mounted again.
				if (mountRes.contains("wrong fs type")) {
					mountDisk(disk_loc, true, project_id, socket, platform, methodCount+1);
				}
				else
				{
					if (newDisk)
					{
						Utils.RunScriptApply("mkdir -p /mnt/" + project_id + "/code && mkdir -p /mnt/" + project_id + "/data && mkdir -p /mnt/" + project_id + "/out");
					}
					// Any other non-empty mount output sends neither an ack nor an error.
					if (mountRes.isEmpty()) // mount answers nothing when it mounted the disk
					{
						socket.emit("mountdisk_ack", disk_loc);
					}
				}
			});
		}
		
	}
	/**
	 * Creates the root RSA key pair only when ls finds no id_rsa.pub. It then reads the public
	 * key, restricts the private key to 400 without waiting, and hands the key text to the
	 * callback.
	 */
	public static void publicSSHKey(CallbackWithError cb)
	{
		String output = Utils.RunScriptApply("ls /root/.ssh | grep id_rsa.pub");
		Logger.LogMessage(output);
		if ("".equals(output))
		{
			Utils.RunScriptApply("yes id_rsa |ssh-keygen -f /root/.ssh/id_rsa -q -t rsa -N '' >/dev/null");
		}

		String public_key = Utils.RunScriptApply("cat /root/.ssh/id_rsa.pub");
		Utils.RunScriptApplyAsync("chmod 400 /root/.ssh/id_rsa");
		cb.callback(public_key);		

	}

	public static void custom_command(String command, CallbackWithError cb)
	{
		// The command's result text goes straight to the callback.
		Utils.RunScriptApply(command, true, response -> cb.callback(response));	
	}
}
