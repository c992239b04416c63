/*
 * Holds two owner lists for the current call, local and remote, each read and replaced whole
 * through its getter and setter, plus a separate last remote owner with its own presence check.
 */
package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

/**
 * The owners (applications, business transaction components) of the current call: those of this
 * process and those the calling process passed on.
 */
public interface IOwnerRepository
{
	public List getCurrentLocalOwners();

	public List getCurrentRemoteOwners();

	public boolean isEmpty();

	public IAppMapOwner getLastRemoteOwner();

	public void setLastRemoteOwner(IAppMapOwner owner);

	public boolean hasLastRemoteOwner();

	public boolean hasLocalOwners();

	public boolean hasRemoteOwners();

	public void setCurrentLocalOwners(List value);

	public void setCurrentRemoteOwners(List value);
}
