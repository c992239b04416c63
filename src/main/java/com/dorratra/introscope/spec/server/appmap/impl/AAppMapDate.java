package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.datetime.DateTimeLongConverter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Externalizable wrapper around a resettable Date.
 */

public class AAppMapDate implements Externalizable {

    /**
     * The date read from or set of the object.
     */
    private Date fDate;

    /**
     * Get the date object associated with this instance
     @return The date object associated with this instance
     */
    public Date getDateObject(){
        return fDate;
    }

    /**
     * Default constructor,sets to current Date
     */
    public AAppMapDate() {
        super();
        // The public no-arg constructor is required by Externalizable. When deserializing,
        // readExternal replaces this current-time value.
        fDate = new Date();
    }

    /**
     * Constructor using a first parameter to set milliseconds for the Date
     *
     * @param aDate The input long millisecond value for the Date constructed.
     */
    public AAppMapDate(final long aDate) {
        super();
        this.fDate = new Date(aDate);
    }

    /**
     * Constructor wrapping the given Date
     *
     * @param anAppDate The Date to wrap
     */
    public AAppMapDate(final Date anAppDate) {
        super();
        // The given Date is stored without copying, so setTime here and changes made through the
        // caller's reference affect each other. A null date makes getTime, setTime, toString and
        // equals throw NullPointerException.
        this.fDate = anAppDate;
    }

    /**
     * Get the milliseconds since 1970 for the date
     *
     * @return The milliseconds since 1970 for the Date
     */
    public long getTime() {
        return fDate.getTime();
    }

    /**
     * Set the milliseconds since 1970 for the date
     *
     * @param aTimeInMilliSeconds The input milliseconds since 1970 to set for the date
     */
    public void setTime(final long aTimeInMilliSeconds) {
        // This mutates the wrapped Date in place, which also changes hashCode. Do not call it
        // while the object is a key in a hash-based collection.
        this.fDate.setTime(aTimeInMilliSeconds);
    }

    /**
     * Return the string value for this object and the iternant Date
     *
     * @return The String for this object.
     */
    public String toString() {
        return fDate.toString();
    }


    /**
     * Reads the date as a Long
     */
    public void readExternal(ObjectInput aInput) throws IOException, ClassNotFoundException {
        // This must mirror writeExternal, which writes one Long object built with
        // DateTimeLongConverter. Reading a primitive here would break the stream format.
        Long read = (Long) aInput.readObject();
        fDate = DateTimeLongConverter.longToDate(read);
    }

    /**
     * Writes the date as a Long
     */
    public void writeExternal(ObjectOutput aOutput) throws IOException {
        Long toWrite = new Long(DateTimeLongConverter.dateToLong(fDate));
        aOutput.writeObject(toWrite);
    }

    /**
     * The hash code of the associated date
     * @return the hash code
     */
    @Override public int hashCode(){
        int retValue = 17;
        retValue = HashCodeUtils.accumulateHashCode(retValue,fDate);
        return retValue;
    }

    /**
     * Equality depends only on the wrapped Date's value, which matches hashCode using only fDate.
     */
    @Override public boolean equals(Object aObject) {
        boolean retValue = false;
        if (this == aObject) retValue = true;
        else if (aObject instanceof AAppMapDate) {
            AAppMapDate otherObj = (AAppMapDate) aObject;
            if (fDate.equals(otherObj.fDate)) retValue = true;

        }
        return retValue;
    }
}
