/*
 * Stand-in for the marketplace REST API, which can't be had here: a small JDK HttpServer that
 * answers /rest/v1/extensions/all and /rest/v1/extensions/details from its own data file,
 * marketplace.json. An extension is listed for a SolreVex version when one of its versions
 * needs that version or an older one; an unknown extension or version answers 404.
 *
 * Usage: MarketplaceServer [port]   (then -Dsolrevex.marketplace.url=http://localhost:<port>)
 */
package com.solrevex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class MarketplaceServer {

	static void main(String[] args) {
		HttpServer server = start(args ? args[0] as int : 8091)
		println "Marketplace stand-in on http://localhost:${server.address.port}"
	}

	/** Starts the server on the port (0: any free one). */
	static HttpServer start(int port) {
		List extensions = new JsonSlurper().parse(MarketplaceServer.getResource('/marketplace.json')).extensions
		HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
		server.createContext('/rest/v1/extensions/all') { HttpExchange exchange ->
			String rmVersion = query(exchange).rmversion
			def listed = extensions.findAll { ext -> ext.versions.any { fits(it, rmVersion) } }
			answer(exchange, 200, [data: listed.collect { [id: it.id] }])
		}
		server.createContext('/rest/v1/extensions/details') { HttpExchange exchange ->
			def q = query(exchange)
			def version = extensions.find { it.id == q.extensionid }?.versions?.find { it.version == q.extensionversion }
			if (version && fits(version, q.rmversion)) {
				answer(exchange, 200, [id: q.extensionid, version: version.version, dependencies: version.dependencies])
			} else {
				answer(exchange, 404, [error: "Unknown extension ${q.extensionid} ${q.extensionversion}"])
			}
		}
		server.start()
		return server
	}

	private static boolean fits(Map version, String rmVersion) {
		compare(version.minRmVersion as String, rmVersion ?: '0') <= 0
	}

	/** Compares dotted numeric versions part by part. */
	static int compare(String a, String b) {
		List<Integer> x = a.tokenize('.')*.toInteger(), y = b.tokenize('.')*.toInteger()
		for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
			int c = (x[i] ?: 0) <=> (y[i] ?: 0)
			if (c) {
				return c
			}
		}
		return 0
	}

	private static Map<String, String> query(HttpExchange exchange) {
		(exchange.requestURI.rawQuery ?: '').tokenize('&').collectEntries {
			def (k, v) = it.tokenize('=') + ['']
			[(k): URLDecoder.decode(v, 'UTF-8')]
		}
	}

	private static void answer(HttpExchange exchange, int code, Map body) {
		byte[] bytes = JsonOutput.toJson(body).getBytes('UTF-8')
		exchange.responseHeaders.add('Content-Type', 'application/json')
		exchange.sendResponseHeaders(code, bytes.length)
		exchange.responseBody.withCloseable { it.write(bytes) }
	}
}
