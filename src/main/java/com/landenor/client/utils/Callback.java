package com.landenor.client.utils;

public interface Callback {
	public void callback();
}
