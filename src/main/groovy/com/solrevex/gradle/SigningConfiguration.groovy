/*
 * Holds the names of tasks to sign, starting with testJar and shadowJar.
 */
package com.solrevex.gradle

/**
 * Configuration for the signing task.
 */
class SigningConfiguration {
	/**
	 * The tasks to be signed. Default: 'testJar' and 'shadowJar'.
	 */
	List<String> signTasks = ['testJar', 'shadowJar']

	/**
	 * Adds tasks to be signed.
	 * @param taskNames the tasks to sign
	 */
	def signTasks(String... taskNames) {
		// Appends rather than replaces, so the defaults stay and duplicate names are kept.
		signTasks.addAll(taskNames)
	}
}
