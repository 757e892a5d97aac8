/*
 * Stand-in for the engineering-tools signing service, which can't be had here: a small JDK
 * HttpServer. POST /sign takes a jar and answers an id; GET /sign/<id> answers that jar signed
 * with a key that keytool makes when the server starts.
 *
 * Usage: SigningServer [port]   (then -Dsolrevex.engineeringTools.url=http://localhost:<port>)
 */
package com.solrevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import jdk.security.jarsigner.JarSigner

import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

class SigningServer {

	static final String ALIAS = 'signer'
	static final char[] PASSWORD = 'stand-in'.toCharArray()

	static void main(String[] args) {
		HttpServer server = start(args ? args[0] as int : 8090)
		println "Signing stand-in on http://localhost:${server.address.port}"
	}

	/** Starts the server on the port (0: any free one). */
	static HttpServer start(int port) {
		JarSigner signer = new JarSigner.Builder(makeKey()).build()
		Map<String, byte[]> signed = new ConcurrentHashMap<>()
		HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
		server.createContext('/sign') { HttpExchange exchange ->
			String id = exchange.requestURI.path.substring('/sign'.length()).replaceFirst('^/', '')
			if (exchange.requestMethod == 'POST') {
				File jar = File.createTempFile('unsigned', '.jar')
				jar.bytes = exchange.requestBody.bytes
				def out = new ByteArrayOutputStream()
				new ZipFile(jar).withCloseable { signer.sign(it, out) }
				jar.delete()
				id = UUID.randomUUID().toString()
				signed[id] = out.toByteArray()
				answer(exchange, 200, id.bytes)
			} else if (signed[id]) {
				answer(exchange, 200, signed[id])
			} else {
				answer(exchange, 404, "Unknown id ${id}".bytes)
			}
		}
		server.start()
		return server
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) {
		exchange.sendResponseHeaders(code, body.length)
		exchange.responseBody.withCloseable { it.write(body) }
	}

	private static KeyStore.PrivateKeyEntry makeKey() {
		File dir = Files.createTempDirectory('signing').toFile()
		File store = new File(dir, 'keystore.p12')
		String keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
		def process = [keytool, '-genkeypair', '-keystore', store.path, '-storetype', 'PKCS12', '-storepass', new String(PASSWORD),
				'-alias', ALIAS, '-keyalg', 'RSA', '-keysize', '2048', '-validity', '30', '-dname', 'CN=Signing stand-in'].execute()
		process.waitForProcessOutput(System.out, System.err)
		KeyStore keyStore = KeyStore.getInstance('PKCS12')
		store.withInputStream { keyStore.load(it, PASSWORD) }
		dir.deleteDir()
		return keyStore.getEntry(ALIAS, new KeyStore.PasswordProtection(PASSWORD)) as KeyStore.PrivateKeyEntry
	}
}
