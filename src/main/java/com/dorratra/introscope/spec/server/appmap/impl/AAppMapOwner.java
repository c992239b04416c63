package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IPermissable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An IAppMapOwner represents an object or meta information object that manages a related IAppMapVertex/IAppMapGraph (edge ownership)
 * in a triage map (Tree hierarchy)
 *
 */
public class AAppMapOwner implements IAppMapOwner, IPermissable, Externalizable {

    private long fId;

    /**
     * The default name has the same text as IAppMapEdge.kNoApplication and applies only to no-arg
     * construction.
     */
    private String fName = "<Unknown>";

    public static class OutOfTheBoxAppMapPermission extends AAppMapPropertyEnum implements IAppMapPermission {
    public OutOfTheBoxAppMapPermission(){
        super();
    }
    private OutOfTheBoxAppMapPermission(String aValue){
        super(aValue);
    }

    /**
     * Read permission
     */
    public static OutOfTheBoxAppMapPermission Read = new OutOfTheBoxAppMapPermission("Read");
    /**
     * Write permission
     */
    public static OutOfTheBoxAppMapPermission Write = new OutOfTheBoxAppMapPermission("Write");
    /**
     * All permission
     */
    public static OutOfTheBoxAppMapPermission All = new OutOfTheBoxAppMapPermission("All");
    /**
     * No permission
     */
    public static OutOfTheBoxAppMapPermission None = new OutOfTheBoxAppMapPermission("None");

    /**
     * Get the permission as a String
     * @return the permission as a String
     */
    public String getAsString(){
        return super.toString();
    }
    }

    /**
     * Owners built without an explicit permission start with None.
     */
    private IAppMapPermission fPermission = OutOfTheBoxAppMapPermission.None;

    /**
     * Null owner marker, used where the owner name is unknown.
     */
    private static final AAppMapOwner kNullAppMapOwner = new AAppMapOwner(0, "Null");

    public AAppMapOwner() {
    }

    /**
     * Construct an AppMapOwner
     * @param id of the owner
     * @param ownerName name identifying the owner
     */
    public AAppMapOwner(long id, String ownerName) {
        fId = id;
        fName = ownerName;
    }

    /**
     * Construct an AppMapOwner
     * @param id of the owner
     * @param ownerName name identifying the owner
     */
    public AAppMapOwner(int id, String ownerName) {
        // The int id is widened to long, so getId returns the same numeric value.
        fId = id;
        fName = ownerName;
    }

    /**
     * Constructs an AAppMapOwner 
     * @param id The owner id
     * @param ownerName The owner identifier
     * @param permissionType The permission type of the application reported
     */
    public AAppMapOwner(int id,String ownerName,IAppMapPermission permissionType){
        fId = id;
        fName = ownerName;
        fPermission = permissionType;
    }

    /**
     * Gets a concrete instance of an AAppMapOwner
     * @param id id of the owner
     * @param appName name identifying the owner
     */
    public static AAppMapOwner getInstance(long id, String appName) {
        // A null name returns the shared null owner and ignores the id. For example,
        // getInstance(7, null) yields an owner whose id is 0.
        if (appName ==null){
            return kNullAppMapOwner;
        }else{
            return new AAppMapOwner(id, appName);
        }
    }

    /**
     * Gets a concrete instance of an AAppMapOwner
     * @param id id of the owner
     * @param appName name identifying the owner
     */
    public static AAppMapOwner getInstance(int id, String appName) {
        if (appName ==null){
            return kNullAppMapOwner;
        }else{
            return new AAppMapOwner(id, appName);
        }
    }

    /**
     * The permission argument is also ignored for a null name. The shared owner keeps its own
     * permission.
     */
    public static AAppMapOwner getInstance(int id,String appName, IAppMapPermission permissionType){
        if (appName == null){
            return kNullAppMapOwner;
        }else{
            return new AAppMapOwner(id,appName,permissionType);
        }
    }

    /**
     * @return the id
     */
    public long getId() {
        return fId;
    }

    /**
     * @return the ownerName
     */
    public String getName() {
        return fName;
    }

    /**
     * @return true if the owner is a null instance
     */
    public boolean isNullInstance() {
        // This compares String identity, not content. A runtime-built "Null" name fails the check
        // unless readExternal has swapped in the shared instance. Compile-time "Null" literals are
        // interned and therefore pass.
        return this.getName() == kNullAppMapOwner.getName();
    }

    public void readExternal(ObjectInput aObjectInput) throws IOException, ClassNotFoundException {
        fId = aObjectInput.readLong();
        fName = (String) aObjectInput.readObject();
        /*
         * Use the null owner's name instance so that isNullInstance's identity check holds
         */
        if (fName.equals("Null")) {
            fName = kNullAppMapOwner.getName();
        }
        fPermission = (IAppMapPermission) aObjectInput.readObject();
    }

    public void writeExternal(ObjectOutput aObjectOutput) throws IOException {
        // The write order (id, name, permission) must match the read order in readExternal.
        aObjectOutput.writeLong(fId);
        aObjectOutput.writeObject(fName);
        aObjectOutput.writeObject(fPermission);
    }

    public String toString() {
        return fName + "[" + fId + "]";
    }

    public IAppMapPermission getPermission(){
        return fPermission;
    }

    public void setPermisson(IAppMapPermission permissionType){
        fPermission = permissionType;
    }

    /**
     * Owners are never delayed instances.
     */
    public final boolean isDelayedInstance() {
        return false;
    }    
}
