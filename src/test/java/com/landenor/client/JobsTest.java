package com.landenor.client;

import static org.junit.jupiter.api.Assertions.*;

import com.landenor.client.service.MachineClientService2;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job of ../shared/JOBS.md run as its users run it: the program against the stand-in console, with stubs/bin first on PATH.
class JobsTest {

	static final Path STUBS = Paths.get("stubs").toAbsolutePath();
	final List<String> received = Collections.synchronizedList(new ArrayList<>());
	int mark;
	int port;
	Path dir;
	Process console;
	Process client;

	@BeforeEach
	void startConsole(@TempDir Path dir) throws Exception {
		this.dir = dir;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		startConsole();
	}

	void startConsole() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("node", STUBS.resolve("landenor-server.js").toString()).redirectErrorStream(true);
		pb.environment().put("PORT", "" + port);
		console = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(console.getInputStream()));
		new Thread(() -> out.lines().forEach(received::add)).start();
		await("listening");
	}

	@AfterEach
	void stop() {
		if (client != null)
			client.destroyForcibly();
		console.destroy();
	}

	Process startClient(String key, boolean testMode) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), MainApplication.class.getName()));
		if (key != null)
			cmd.add(key);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("client.log").toFile());
		pb.environment().put("BASE_URL", "http://localhost:" + port);
		pb.environment().put("PATH", STUBS.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("STUBS_STATE", dir.resolve("state").toString());
		pb.environment().put("IS_TEST", "" + testMode);
		client = pb.start();
		return client;
	}

	// The rest of the first line that the console printed since the last command and that starts with prefix.
	String await(String prefix) throws Exception {
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			synchronized (received) {
				for (String line : received.subList(mark, received.size()))
					if (line.startsWith(prefix))
						return line.substring(prefix.length()).trim();
			}
		}
		throw new AssertionError("The console never printed: " + prefix);
	}

	void awaitText(Path file, String text) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (Files.exists(file) && Files.readString(file).contains(text))
				return;
		fail(file + " never held: " + text);
	}

	void send(String event, String json) throws Exception {
		mark = received.size();
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + "/emit/" + event + "?project_key=KEY1").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(json.getBytes());
		}
		assertEquals(200, con.getResponseCode());
	}

	void registered() throws Exception {
		startClient("KEY1", false);
		await("received get");
	}

	void state(String file, String line) throws Exception {
		Files.createDirectories(dir.resolve("state"));
		Files.writeString(dir.resolve("state").resolve(file), line + "\n");
	}

	@Test
	void startRegistersAndRegistersAgainAfterADrop() throws Exception {
		startClient("KEY1", false);
		assertEquals("{\"url\":\"/api/clientsocket/machineclientlongpoll?project_key=KEY1\"}", await("received get"));
		console.destroy();
		console.waitFor();
		mark = received.size();
		startConsole();
		await("received get");
	}

	@Test
	void startWithoutKeyExits1() throws Exception {
		assertEquals(1, startClient(null, false).waitFor());
		awaitText(dir.resolve("client.log"), "Invalid arguments.");
	}

	@Test
	void startprojectFallsBackPullsAndRunsWithoutImage() throws Exception {
		registered();
		String image = "gcr.io/p/landenor/ubuntu:proj";
		send("startproject", "{\"project_key\":\"KEY1\",\"access_token\":\"t\",\"gpu\":false,\"gcr_image_path\":\"" + image + "\"}");
		assertEquals("{\"gcr_image_path\":\"\"}", await("received startproject_ack"));
		assertTrue(await("POST /api/machineclient/status").contains("Pulling your previous changes"));
		assertTrue(await("POST /api/machineclient/cloudlogs").contains("Docker image not found! Falling back to base image"));
		assertTrue(Files.exists(dir.resolve("landenor_init.sh")));
		awaitText(dir.resolve("state/containers"), MachineClientService2.cpu_image);

		state("images", image);
		send("startproject", "{\"project_key\":\"KEY1\",\"access_token\":\"t\",\"gpu\":false,\"gcr_image_path\":\"" + image + "\"}");
		assertEquals("{\"gcr_image_path\":\"" + image + "\"}", await("received startproject_ack"));
		awaitText(dir.resolve("state/containers"), image);

		send("startproject", "{\"project_key\":\"KEY1\",\"access_token\":\"t\",\"gpu\":false}");
		assertEquals("{\"aws_image_path\":\"\"}", await("received startproject_ack"));
	}

	@Test
	void startawsprojectPullsTheEcrImage() throws Exception {
		registered();
		String image = "123.dkr.ecr.us-east-1.amazonaws.com/landenor/ubuntu:proj";
		state("images", image);
		send("startawsproject", "{\"project_key\":\"KEY1\",\"access_token\":\"t\",\"gpu\":false,\"aws_region\":\"us-east-1\",\"aws_account_id\":\"123\",\"aws_image_path\":\"" + image + "\"}");
		assertEquals("{\"aws_image_path\":\"" + image + "\"}", await("received startawsproject_ack"));
		awaitText(dir.resolve("state/containers"), image);
	}

	@Test
	void mountdiskFormatsAnUnformattedDiskAndGivesUpOnEc2() throws Exception {
		registered();
		String id = "landenor-test-" + System.nanoTime();
		try {
			send("mountdisk", "{\"project_id\":\"" + id + "\",\"project_key\":\"KEY1\",\"newDisk\":false,\"platform\":\"gcp\"}");
			assertEquals("\"/dev/sdb\"", await("received mountdisk_ack"));
			assertTrue(await("POST /api/machineclient/status").contains("Attaching storage disk"));
			assertEquals("/dev/sdb /mnt/" + id, Files.readString(dir.resolve("state/mounts")).trim());
			assertTrue(new File("/mnt/" + id + "/out").isDirectory());

			send("mountdisk", "{\"project_id\":\"" + id + "\",\"project_key\":\"KEY1\",\"newDisk\":true,\"platform\":\"ec2\"}");
			assertEquals("\"Disk does not exist\"", await("received mountdisk_err"));
			send("checkssh", "{\"instance_ip\":\"127.0.0.1\"}");
			await("received checkssh_ack");
			assertEquals(1, new ArrayList<>(received).stream().filter(line -> line.startsWith("received mountdisk_ack")).count());
		} finally {
			new ProcessBuilder("rm", "-rf", "/mnt/" + id).start().waitFor();
		}
	}

	@Test
	void usgcrsetupPushesTheBaseImage() throws Exception {
		registered();
		send("usgcrsetup", "{\"gcp_project_id\":\"p\",\"access_token\":\"t\"}");
		assertEquals("\"done\"", await("received usgcrsetup_ack"));
		assertTrue(Files.readString(dir.resolve("state/images")).contains("us.gcr.io/p/landenor/ubuntu:baseimage"));
	}

	@Test
	void stopprojectSavesTheContainerOrSaysThereIsNone() throws Exception {
		registered();
		String stop = "{\"access_token\":\"t\",\"gcp_project\":\"p\",\"project_name\":\"proj\",\"project_key\":\"KEY1\"}";
		send("stopproject", stop);
		assertEquals("\"container not found\"", await("received terminate_instance"));

		state("containers", "c0ffee landenor/ubuntu:cpu-august2019");
		state("mounts", "/dev/sdb /mnt/p1");
		send("stopproject", stop);
		assertEquals("{\"gcr_image\":\"gcr.io/p/landenor/ubuntu:proj\"}", await("received stopproject_ack"));
		assertTrue(await("POST /api/machineclient/status").contains("Stopping"));
		assertEquals("", Files.readString(dir.resolve("state/mounts")));
		assertTrue(Files.readString(dir.resolve("state/images")).contains("gcr.io/p/landenor/ubuntu:proj"));
	}

	@Test
	void stopawsprojectSavesTheContainerToEcr() throws Exception {
		registered();
		state("containers", "c0ffee landenor/ubuntu:cpu-august2019");
		send("stopawsproject", "{\"access_token\":\"t\",\"aws_region\":\"us-east-1\",\"aws_account_id\":\"123\",\"project_name\":\"proj\",\"project_key\":\"KEY1\"}");
		assertEquals("{\"aws_image\":\"123.dkr.ecr.us-east-1.amazonaws.com/landenor/ubuntu:proj\"}", await("received stopawsproject_ack"));
		assertTrue(Files.readString(dir.resolve("state/images")).contains("123.dkr.ecr.us-east-1.amazonaws.com/landenor/ubuntu:proj"));
	}

	@Test
	void checksshAnswers() throws Exception {
		registered();
		send("checkssh", "{\"instance_ip\":\"127.0.0.1\"}");
		assertEquals("\"true\"", await("received checkssh_ack"));
	}

	@Test
	void getmachineclientlogsAndTestAreLogged() throws Exception {
		registered();
		send("getmachineclientlogs", "{\"message\":\"logs please\"}");
		send("test", "{\"message\":\"just a test\"}");
		awaitText(dir.resolve("client.log"), "logs please");
		awaitText(dir.resolve("client.log"), "just a test");
	}

	@Test
	void testModeReconnectsAndAnswersInitk8() throws Exception {
		startClient("KEY1", true);
		assertEquals("{\"url\":\"/api/clientsocket/machineclientlongpolltest?cluster_key=KEY1\"}", await("received get"));
		send("initk8", "");
		await("received get");
		assertEquals("\"response\"", await("received initk8_ack"));
	}

	@Test
	void k8MasterInitAnswersTheJoinCommandAndThePublicKey() throws Exception {
		new File("/root/.ssh").mkdirs(); // as on the cloud machines that the program runs on as root
		Socket socket = IO.socket("http://localhost:" + port).connect();
		try {
			MachineClientService2.K8MasterInit(socket);
			JSONObject ack = new JSONObject(await("received initk8_ack"));
			assertTrue(ack.getString("k8_join_command").matches("kubeadm join localhost:6443 --token \\w{6}\\.\\w{16} .*"));
			assertEquals(Files.readString(Paths.get("/root/.ssh/id_rsa.pub")).trim(), ack.getString("ssh_public_key"));
		} finally {
			socket.close();
		}
	}

	@Test
	void saveToFileAndCustomCommandAnswer() throws Exception {
		List<String> answers = new ArrayList<>();
		MachineClientService2.saveToFile("kind: Pod", dir.resolve("pod").toString(), answers::add);
		MachineClientService2.saveToFile("kind: Pod", dir.resolve("missing/pod").toString(), answers::add);
		MachineClientService2.custom_command("echo hello", answers::add);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> MachineClientService2.custom_command("printf '%0100000d' 0", answer -> answers.add("" + answer.length())));
		MachineClientService2.handleSSHError("127.0.0.1 exit", 4, answers::add);
		assertEquals(List.of("true", "false", "hello", "100000", "false"), answers);
		assertEquals("kind: Pod", Files.readString(dir.resolve("pod.yaml")));
	}
}
