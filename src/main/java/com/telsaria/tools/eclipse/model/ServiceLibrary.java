/*
 * Holds the fully qualified names of three middleware service classes as a plain array, with no
 * lookup logic.
 */
package com.telsaria.tools.eclipse.model;

/**
 * Middleware services that every application has.
 */
public final class ServiceLibrary {
	public static final String[] SERVICES = {
			"com.telsaria.cuba.core.app.DataService",
			"com.telsaria.cuba.core.app.FileStorageService",
			"com.telsaria.cuba.security.app.UserSessionService"};

	private ServiceLibrary() {
	}
}
