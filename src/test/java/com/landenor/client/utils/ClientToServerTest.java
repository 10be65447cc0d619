package com.landenor.client.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.landenor.client.service.MachineClientService2;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientToServerTest {

	@Test
	void downloadNamesTheFileByContentDispositionElseByTheUrl(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/givemeinitsh/"))
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"landenor_init.sh\"");
			exchange.sendResponseHeaders(200, path.length());
			exchange.getResponseBody().write(path.getBytes());
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			ClientToServer.DownloadFileToDir(base + "/givemeinitsh/KEY1", dir.toString());
			ClientToServer.DownloadFileToDir(base + "/files/setup.sh", dir.toString());
			assertEquals("/givemeinitsh/KEY1", Files.readString(dir.resolve("landenor_init.sh")));
			assertEquals("/files/setup.sh", Files.readString(dir.resolve("setup.sh")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void statusAndLogsToAnUnreachableConsoleAreOnlyLogged() {
		MachineClientService2.base_url = "http://127.0.0.1:1";
		assertDoesNotThrow(() -> ClientToServer.LandenorSendStatus("KEY1", "Starting", "message"));
		assertDoesNotThrow(() -> ClientToServer.SendCloudLogs("KEY1", "message"));
	}
}
