package com.landenor.client.utils;

import java.time.LocalDateTime;

public class Logger {

	public static void LogMessage(String message) {
		System.out.println(LocalDateTime.now() + " " + message);
	}

	public static void LogError(String message, Throwable e) {
		System.err.println(LocalDateTime.now() + " ERROR " + message);
		if (e != null) {
			e.printStackTrace();
		}
	}
}
