package com.landenor.client.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.landenor.client.service.MachineClientService2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@Test
	@SuppressWarnings("unchecked")
	void jsonGettersAndRemovePrefix() {
		JSONObject obj = new JSONObject();
		JSONArray list = new JSONArray();
		list.add("a");
		list.add("b");
		obj.put("name", "landenor");
		obj.put("number", 5);
		obj.put("gpu", true);
		obj.put("list", list);
		assertEquals("landenor", Utils.GetStringFromJson(obj, "name"));
		assertEquals("5", Utils.GetStringFromJson(obj, "number"));
		assertEquals("", Utils.GetStringFromJson(obj, "missing"));
		assertTrue(Utils.GetBooleanFromJson(obj, "gpu"));
		assertFalse(Utils.GetBooleanFromJson(obj, "missing"));
		assertArrayEquals(new String[] {"a", "b"}, Utils.GetStringArrayFromJson(obj, "list"));
		assertNull(Utils.GetStringArrayFromJson(obj, "missing"));
		assertNull(Utils.GetStringArrayFromJson(obj, "name"));
		assertEquals("abc", Utils.removePrefix("sha256:abc", "sha256:"));
		assertEquals("abc", Utils.removePrefix("abc", "sha256:"));
	}

	@Test
	void runScriptWritesThenAppendsToTempSh(@TempDir Path home) throws Exception {
		MachineClientService2.mac_cred = new MachineCredentials();
		MachineClientService2.mac_cred.homedir = home.toString();
		MachineClientService2.shinited = false;
		Utils.RunScript("first");
		Utils.RunScript("cd /tmp && echo \"$HOME\" > out.txt");
		assertEquals(List.of("first", "cd /tmp && echo \"$HOME\" > out.txt"), Files.readAllLines(home.resolve("temp.sh")));
	}

	@Test
	void runScriptApplyAnswersTheOutputElseTheErrors() {
		assertEquals("out", Utils.RunScriptApply("echo out; echo err >&2"));
		assertEquals("err", Utils.RunScriptApply("echo err >&2"));
		assertEquals(100000, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Utils.RunScriptApply("printf '%0100000d' 0")).length());
	}

	@Test
	void machineCredentialsTakeCldzHomeAndOnEc2TheFirstUserFound() {
		assertEquals(System.getenv("CLDZ_HOME"), Utils.GetMachineCredentials(null).homedir);
		File ec2User = new File("/home/ec2-user");
		boolean made = "root".equals(System.getProperty("user.name")) && ec2User.mkdirs();
		try {
			MachineCredentials mc = Utils.GetMachineCredentials("ec2");
			assertEquals("ec2-user", mc.user);
			assertEquals("/home/ec2-user", mc.homedir);
		} finally {
			if (made)
				ec2User.delete();
		}
	}

	@Test
	void watchDirectoryPathSetsDataChanged(@TempDir Path dir) throws Exception {
		Thread watcher = new Thread(() -> Utils.watchDirectoryPath(dir));
		watcher.setDaemon(true);
		watcher.start();
		Utils.data_changed = false;
		for (int i = 0; i < 100 && !Utils.data_changed; i++) {
			Files.writeString(dir.resolve("file" + i), "x");
			Thread.sleep(100);
		}
		assertTrue(Utils.data_changed);
	}
}
