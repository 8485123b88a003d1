/*
 * Holds the settings for one adapter operation. The project is fixed when the object is built, and
 * the other settings are filled in afterwards through setters. AdapterFactory reads the adapter
 * type from this object to choose an implementation, and then passes the same object on to that
 * implementation.
 */
package com.cyralix.adapter;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.console.MessageConsoleStream;

/***
 * Class for adapter parameters
 */
public class AdapterContext {
	/**
	 * The constructor sets this field, and no setter exists for it, so it cannot change after
	 * construction.
	 */
	private IProject project;

	/**
	 * Until its setter is called, each of these fields keeps its Java default: null for the
	 * references and false for connectUnderReset.
	 */
	private String serverPath;
	private String mcuPartNo;
	private TargetAdapter.AdapterType adapterType;
	private TargetAdapter.TIFType interfaceType;
	private MessageConsoleStream consoleStream;
	private boolean connectUnderReset;

	/**
	 * Set the adapter type before passing this context to AdapterFactory.createAdapter, or that
	 * call returns null.
	 */
	public AdapterContext(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public String getMcuPartNo() {
		return mcuPartNo;
	}

	public void setMcuPartNo(String mcuPartNo) {
		this.mcuPartNo = mcuPartNo;
	}

	public TargetAdapter.AdapterType getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(TargetAdapter.AdapterType adapterType) {
		this.adapterType = adapterType;
	}

	public TargetAdapter.TIFType getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(TargetAdapter.TIFType interfaceType) {
		this.interfaceType = interfaceType;
	}

	public MessageConsoleStream getConsoleStream() {
		return consoleStream;
	}

	public void setConsoleStream(MessageConsoleStream consoleStream) {
		this.consoleStream = consoleStream;
	}

	/**
	 * Returns false until setConnectUnderReset(true) is called.
	 */
	public boolean isConnectUnderReset() {
		return connectUnderReset;
	}

	public void setConnectUnderReset(boolean connectUnderReset) {
		this.connectUnderReset = connectUnderReset;
	}

}
