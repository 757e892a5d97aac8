package com.example.ext;

/** The init class of the sample extension. */
public final class PluginInitSample {

	public static void initPlugin() {
		System.out.println("Sample extension initialized");
	}
}
