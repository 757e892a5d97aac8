/*
 * The build service that talks to the engineering-tools signing service: it uploads a file, gets
 * an id back, and fetches the signed file under that id.
 */
package com.solrevex.gradle

import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.io.HttpClientResponseHandler
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.FileEntity
import org.gradle.api.GradleException
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class EngineeringToolsService implements BuildService<Params> {

	/** project or system property with the service's base URL */
	static final String URL_PROPERTY = 'solrevex.engineeringTools.url'

	interface Params extends BuildServiceParameters {
		Property<String> getBaseUrl()
	}

	/** Uploads the file to be signed and returns the id to fetch it by. */
	String uploadExtension(File file) {
		def post = new HttpPost("${baseUrl()}/sign")
		post.entity = new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM)
		return execute(post) { ClassicHttpResponse response -> EntityUtils.toString(response.entity).trim() }
	}

	/** Fetches the signed file with the given id and writes it onto the given file. */
	void fetchSignedExtension(File file, String id) {
		execute(new HttpGet("${baseUrl()}/sign/${id}")) { ClassicHttpResponse response ->
			file.bytes = EntityUtils.toByteArray(response.entity)
		}
	}

	private String baseUrl() {
		if (!parameters.baseUrl.present) {
			throw new GradleException("No engineering tools service URL; set the property ${URL_PROPERTY}.")
		}
		return parameters.baseUrl.get()
	}

	private static <T> T execute(request, Closure<T> onSuccess) {
		SharedHttpClient.client.execute(request, { ClassicHttpResponse response ->
			if (response.code != 200) {
				throw new GradleException("${request.method} ${request.uri} failed: ${response.code} ${response.reasonPhrase}")
			}
			onSuccess(response)
		} as HttpClientResponseHandler<T>)
	}
}
