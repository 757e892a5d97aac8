package com.example.ext;

/** A connection provider whose schema generateConnectionSchema writes. */
public class DatabaseConnectionProvider {
	private String host;
	private int port;
	private String user;
}
