package com.telvevia.bluetoothle;

// Stub
public final class R {
	private R() {} // Prevent instantiation
}
