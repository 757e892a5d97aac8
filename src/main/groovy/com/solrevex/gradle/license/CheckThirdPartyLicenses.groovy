/*
 * Checks the third-party licences that the downloadLicenses task of the license plugin reported
 * (its JSON report by dependency): every dependency needs a licence that is not excluded;
 * excluded artifacts are skipped.
 */
package com.solrevex.gradle.license

import groovy.json.JsonSlurper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class CheckThirdPartyLicenses extends DefaultTask {

	/** artifacts (group:name) that are not checked */
	@Input
	List<String> excludedArtifacts = []

	/** licence names that no dependency may have */
	@Input
	List<String> excludedLicenses = []

	@TaskAction
	void check() {
		String name = "${project.downloadLicenses.reportByDependencyFileName}.json"
		File report = project.tasks.downloadLicenses.outputs.files.asFileTree.find { it.name == name }
		List<String> failures = []
		new JsonSlurper().parse(report).dependencies.each { dependency ->
			String artifact = dependency.name.tokenize(':').take(2).join(':')
			if (artifact in excludedArtifacts) {
				return
			}
			List<String> licenses = dependency.licenses*.name.findAll { it && it != 'No license found' }
			if (!licenses) {
				failures << "${dependency.name}: no licence"
			}
			licenses.findAll { it in excludedLicenses }.each { failures << "${dependency.name}: excluded licence ${it}" }
		}
		if (failures) {
			throw new GradleException("Third-party licence check failed:\n" + failures.join('\n'))
		}
	}
}
