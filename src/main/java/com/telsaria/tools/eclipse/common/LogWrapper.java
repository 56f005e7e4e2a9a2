/*
 * Turns a message and exception into a Status tagged with the plug-in id and hands it to the ILog
 * given at construction; error and warning differ only in severity.
 */
package com.telsaria.tools.eclipse.common;

import com.telsaria.tools.eclipse.CubaPlugin;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes messages to the plug-in's log.
 */
public class LogWrapper {
	private final ILog log;

	public LogWrapper(ILog log) {
		this.log = log;
	}

	public void error(String message, Throwable e) {
		log.log(new Status(IStatus.ERROR, CubaPlugin.PLUGIN_ID, message, e));
	}

	public void warning(String message, Throwable e) {
		log.log(new Status(IStatus.WARNING, CubaPlugin.PLUGIN_ID, message, e));
	}
}
