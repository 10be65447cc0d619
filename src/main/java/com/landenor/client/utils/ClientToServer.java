package com.landenor.client.utils;

import com.landenor.client.service.MachineClientService2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

public class ClientToServer {

	public static void DownloadFileToDir(String url, String dir) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		String disposition = con.getHeaderField("Content-Disposition");
		String filename = url.substring(url.lastIndexOf('/') + 1);
		if (disposition != null && disposition.contains("filename=")) {
			filename = new File(disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim()).getName();
		}
		try (InputStream in = con.getInputStream()) {
			Files.copy(in, Paths.get(dir, filename), StandardCopyOption.REPLACE_EXISTING);
		}
		Logger.LogMessage("Downloaded " + url + " to " + dir + "/" + filename);
	}

	public static void LandenorSendStatus(String projectKey, String status, String message) {
		JSONObject body = new JSONObject();
		body.put("project_key", projectKey);
		body.put("status", status);
		body.put("message", message);
		post("/api/machineclient/status", body);
	}

	public static void SendCloudLogs(String projectKey, String message) {
		JSONObject body = new JSONObject();
		body.put("project_key", projectKey);
		body.put("log", message);
		post("/api/machineclient/cloudlogs", body);
	}

	private static void post(String path, JSONObject body) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(MachineClientService2.base_url + path).openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			Logger.LogMessage(path + " answered " + con.getResponseCode());
		} catch (IOException e) {
			Logger.LogError("Sending to " + path + " failed", e);
		}
	}
}
