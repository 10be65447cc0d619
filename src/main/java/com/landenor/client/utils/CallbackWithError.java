package com.landenor.client.utils;

public interface CallbackWithError {
	public void callback(String errorText);
}
