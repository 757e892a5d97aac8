/*
 * Runs a Gradle task that checks that the input file exists and passes it to the shared
 * engineering tools service's upload call. It then passes the output file and the returned id to
 * the fetch call. When no output file is set, it is pointed at the input file, so the signed result
 * replaces the input.
 */
package com.solrevex.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.ServiceReference
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Task that uploads the input jar (or other file) to the signing service and downloads the signed file.
 * When no {@link RemoteSigningTask#outputFile} is specified, the input is replaced with the output.
 */
@DisableCachingByDefault(because = "Remote signing is a network operation with non-reproducible results")
abstract class RemoteSigningTask extends DefaultTask {
	/**
	 * With no path sensitivity, only the file's content, not its location, affects up-to-date
	 * checks.
	 */
	@InputFile
	@PathSensitive(PathSensitivity.NONE)
	abstract RegularFileProperty getInputFile()

	@Internal
	abstract RegularFileProperty getOutputFile()

	/**
	 * The service to use for signing.
	 */
	@ServiceReference("engineeringToolsService")
	abstract Property<EngineeringToolsService> getEngineeringToolsService()

	@TaskAction
	def remoteSign() {
		File file = checkSetup()

		// The returned id links this upload to the fetch below, so the two calls must run in this
		// order.
		def downloadId = engineeringToolsService.get()?.uploadExtension(file)

		return engineeringToolsService.get()?.fetchSignedExtension(outputFile.get().asFile, downloadId)
	}

	private File checkSetup(){
		if (!inputFile.present) {
			throw new GradleException('No file provided as input.')
		}

		def file = inputFile.get().asFile
		if (!file.exists()) {
			throw new GradleException("File $file does not exist")
		}

		if (!outputFile.present) {
			outputFile.set(inputFile)
		}

		return file
	}
}
