/*
 * Holds the leak-tracking state for one collection or map: a weak reference to it, where it was
 * allocated and the fields it was assigned to. Once the object is flagged, it also holds an
 * addendum with the leak ID, class name and metrics. The two notice methods record that history,
 * and ITrackedLeakReference_checkForLeak is called with the current time. That call asks the
 * subclass for the size, feeds it to the leak detector and moves the object between new, leaking,
 * no-longer-leaking and leaking-again states, logging each change. Settings, the log file and the
 * ID factory all come from one static controller, so setController must run before any instance is
 * built.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.NativeClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;

public abstract class ATrackedLeakReference implements ITrackedLeakReference {

    private static final int kInitialAssignedFieldAllocationSize = 3;
    private static final String kPersistentIdentifierSeparator = "-";
    private static final String kUnknownName = "<unknown>";
    public static final String kClassAndMethodSeparator = ".";

    /**
     * This controller is shared by every instance, and the constructor already reads settings
     * through it via createLeakDetector.
     */
    private static LeakHunterController sController;

    private WeakReference fTrackedObjectReference;
    private final IPotentialLeakDetector fLeakDetector;
    private String[] fAssignedFields;
    private String fAllocationClassName;
    private String fAllocationMethodName;
    private String fAllocationMethodDescriptor;
    private long fAllocationTimestamp;
    private AllocationStackTrace fAllocationStackTrace;
    /**
     * Stays null until the first pass on which the detector reports a leak. isPotentialLeak tests
     * for its presence, and nothing here sets it back to null.
     */
    private PotentialLeakAddendum fPotentialLeakAddendum;

    private static final class PotentialLeakAddendum
    {
        public String fTrackedObjectClassName;
        public String fPotentialLeakID;
        public PotentialLeakMetrics fPotentialLeakMetrics;
        public boolean fIsCurrentLeak;
    }

    protected ATrackedLeakReference() 
    {
        Assertion.wilyAssert(false);
        
        fTrackedObjectReference = null;
        // Needs the static controller set, since the default detector is built from its settings.
        fLeakDetector = createLeakDetector();
        fAssignedFields = null;
        fAllocationClassName = null;
        fAllocationMethodName = null;
        fAllocationMethodDescriptor = null;
        fAllocationTimestamp = -1;
        fAllocationStackTrace = null;
        fPotentialLeakAddendum = null;
    }

    public static void setController(LeakHunterController controller)
    {
        sController = controller;
    }

    private static LeakHunterController getController() {
        return sController;
    }

    public final IModuleFeedbackChannel getModuleFeedback() {
        return getLeakHunterSettings().getModuleFeedback();
    }

    public final IStringLocalizer getStringLocalizer() {
        return getLeakHunterSettings().getStringLocalizer();
    }

    public final void ITrackedLeakReference_setReference(
        WeakReference reference)
    {
        fTrackedObjectReference = reference;
    }

    public final WeakReference ITrackedLeakReference_getReference()
    {
        return fTrackedObjectReference;
    }

    public final synchronized void ITrackedLeakReference_noticeObjectCreation(
        String allocationClass,
        String allocationMethod,
        String allocationDescriptor)
    {
        fAllocationClassName = allocationClass;
        fAllocationMethodName = allocationMethod;
        fAllocationMethodDescriptor = allocationDescriptor;
        fAllocationTimestamp = System.currentTimeMillis();

        if (getLeakHunterSettings().collectAllocationStackTraces()) {
            // Building this Throwable subclass captures the current call stack here, inside the
            // allocation notice; it is turned into text only when first read.
            fAllocationStackTrace = new AllocationStackTrace();
        }
    }

    public final synchronized void ITrackedLeakReference_noticeFieldAssignment(
        String fieldClass,
        String fieldName)
    {
        addFieldAssignment(FieldRecord.create(fieldClass, fieldName));
    }

    public final boolean ITrackedLeakReference_isValidReference()
    {
        // Becomes false once the referent has been collected or tearDown has cleared it;
        // setReference must have been called first.
        return fTrackedObjectReference.get() != null;
    }

    public final boolean ITrackedLeakReference_isPotentialLeak()
    {
        return isPotentialLeak();
    }

    public final void ITrackedLeakReference_checkForLeak(long nowInMillis)
    {
        Object trackedObject;

        synchronized(this)
        {
            // Only the read of the referent is locked. size() runs outside the lock, so a slow or
            // contended collection does not hold this object's monitor.
            trackedObject = fTrackedObjectReference.get();
        }

        if (trackedObject != null) {
            int size = 0;

            try
            {
                size = getTrackedObjectSize(trackedObject);
            }
            catch (java.util.ConcurrentModificationException cce)
            {
                getController().getAgent().IAgent_getModuleFeedback().debug(
                    "ConcurrentModificationException while calling size(), will skip current class on this pass", cce);

                // Returns before the detector is consulted, so this pass leaves no trace and the
                // next check simply tries again.
                return;
            }
            catch (java.lang.NullPointerException npe)
            {
                getController().getAgent().IAgent_getModuleFeedback().debug(
                                                                            "NullPointerException while calling size(), will skip current class on this pass", npe);

                return;
            }


            synchronized (this)
            {
                boolean hasLeak = fLeakDetector.
                    IPotentialLeakDetector_hasLeak(nowInMillis,
                                                   size,
                                                   trackedObject);

                // A flagged object logs "no longer leaking" when it goes from leaking to not
                // leaking, and "leaking again" on the reverse. Nothing is logged when the state is
                // unchanged, but the metrics are updated in every case. An object never flagged
                // becomes a potential leak only on a pass where hasLeak is true.
                if (isPotentialLeak()) {
                    if (fPotentialLeakAddendum.fIsCurrentLeak && !hasLeak) {
                        getLeakHunterLogFile().logNoLongerLeaking(
                            getPotentialLeakID(),
                            getTrackedObjectClassName(),
                            size);
                    }
                    else if (!fPotentialLeakAddendum.fIsCurrentLeak && hasLeak) {
                        getLeakHunterLogFile().logLeakingAgain(
                            getPotentialLeakID(),
                            getTrackedObjectClassName(),
                            size);
                    }

                    fPotentialLeakAddendum.fPotentialLeakMetrics.updateValues(
                        size,
                        hasLeak);

                    fPotentialLeakAddendum.fIsCurrentLeak = hasLeak;
                }
                else if (hasLeak) {
                    setAsPotentialLeak(size, hasLeak, trackedObject);
                }
            }
        }
    }

    public final void ITrackedLeakReference_tearDown()
    {
        // Clearing first makes isValidReference false at once; metrics are torn down only for an
        // object that was flagged.
        fTrackedObjectReference.clear();
        tearDown();
    }

    protected IPotentialLeakDetector createLeakDetector()
    {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised.
        return new NNewHighsPotentialLeakDetector(getLeakHunterSettings());
    }

    private void tearDown()
    {
        if (isPotentialLeak()) {
            fPotentialLeakAddendum.fPotentialLeakMetrics.tearDown();
        }
    }

    private void setAsPotentialLeak(
        int size,
        boolean hasLeak,
        Object trackedObject)
    {
        if (fPotentialLeakAddendum == null) {
            fPotentialLeakAddendum = new PotentialLeakAddendum();
        }

        // The ID and class name are stored before the metrics are built, because the metrics
        // constructor reads them back through the getters.
        fPotentialLeakAddendum.fPotentialLeakID = calculatePotentialLeakID();
        fPotentialLeakAddendum.fTrackedObjectClassName = calculateTrackedObjectClassName(trackedObject);
        fPotentialLeakAddendum.fIsCurrentLeak = hasLeak;
        fPotentialLeakAddendum.fPotentialLeakMetrics =
            new PotentialLeakMetrics(getController().getAgent(),
                getPotentialLeakID(),
                getTrackedObjectClassName(),
                getFullyQualifiedFormattedAllocationMethod(),
                getAllocationTimestamp(),
                getAllocationStackTraceAsString(),
                getAssignedFields(),
                size, hasLeak);

        getLeakHunterLogFile().logNewPotentialLeak(getPotentialLeakID(),
            getTrackedObjectClassName(),
            getFullyQualifiedFormattedAllocationMethod(),
            getAllocationTimestamp(),
            getAllocationStackTraceAsString(),
            getAssignedFields(),
            size);
    }

    private boolean isPotentialLeak()
    {
        return fPotentialLeakAddendum != null;
    }

    private String calculatePotentialLeakID()
    {
        String name = kUnknownName;
        // Sources are tried in order: allocation method with the allocation class hash, then the
        // first assigned field (the smallest in sort order) with its class hash. With neither,
        // "<unknown>" and hash 0 give "<unknown>-0000".
        int hashCode = 0;

        if (hasAllocationData()) {
            name = getAllocationMethodName();
            hashCode = getAllocationClassName().hashCode();
        }
        else if (getAssignedFields().length > 0) {
            String field = getAssignedFields()[0];

            if (field != null) {
                name = FieldRecord.getFieldName(field);
                hashCode = FieldRecord.getFieldClassName(field).hashCode();
            }
        }

        String persistentIdentifier = buildPersistentIdentifier(name, hashCode);

        // The factory turns the persistent identifier into the unique ID that the log and metrics
        // use.
        return getPotentialLeakIDFactory().
            generateUniqueID(persistentIdentifier);
    }

    private String buildPersistentIdentifier(String method, int hashCode)
    {
        // The remainder lies in -9999..9999, so its absolute value plus 10000 is always five
        // digits, and dropping the first leaves four zero-padded digits. Example: hash -123456
        // gives -3456, then 3456, then 13456, so "3456". Hash 7 gives 10007, so "0007", and method
        // "run" becomes "run-0007".
        String hashCodeString =
            String.valueOf(Math.abs(hashCode % 10000) + 10000);

        hashCodeString = hashCodeString.substring(1);

        return new StringBuffer().append(method).
            append(kPersistentIdentifierSeparator).
            append(hashCodeString).toString();
    }

    protected String getPotentialLeakID()
    {
        if (fPotentialLeakAddendum != null) {
            return fPotentialLeakAddendum.fPotentialLeakID;
        }

        return null;
    }

    private String calculateTrackedObjectClassName(Object trackedObject)
    {
        return trackedObject.getClass().getName();
    }

    private String getTrackedObjectClassName()
    {
        if (fPotentialLeakAddendum != null) {
            return fPotentialLeakAddendum.fTrackedObjectClassName;
        }

        return null;
    }

    private String getFullyQualifiedFormattedAllocationMethod()
    {
        if (!hasAllocationData()) {
            return null;
        }

        String returnString=null;

        try {
            IMethodSignature md =
                NativeClassSchemaPolicy.getNativeClassSchemaPolicy().
                getMethodSignature(getAllocationMethodDescriptor());

            // Result is the allocation class name, ".", the method name, then the signature string
            // that the native class schema policy derives from the descriptor.
            returnString = new StringBuffer().append(getAllocationClassName()).
                append(kClassAndMethodSeparator).
                append(getAllocationMethodName()).
                append(md.getSignatureString()).toString();
        } catch (Exception e) {
            // A failure is logged and null is returned, so the leak is still recorded, just
            // without a formatted method.
            getModuleFeedback().error(e.getMessage());
            getModuleFeedback().verbose(e);
        }

        return returnString;
    }

    private boolean hasAllocationData()
    {
        // Allocation data counts as present only when a method name was recorded; the class name
        // is expected to have been set in the same call.
        return getAllocationMethodName() != null;
    }

    private String getAllocationClassName()
    {
        return fAllocationClassName;
    }

    private String getAllocationMethodName()
    {
        return fAllocationMethodName;
    }

    private String getAllocationMethodDescriptor()
    {
        return fAllocationMethodDescriptor;
    }

    private long getAllocationTimestamp()
    {
        return fAllocationTimestamp;
    }

    private String getAllocationStackTraceAsString()
    {
        if (fAllocationStackTrace != null) {
            return fAllocationStackTrace.getStackTraceAsString();
        }

        return null;
    }

    private String[] getAssignedFields()
    {
        if (fAssignedFields != null) {
            return fAssignedFields;
        }

        // A shared empty array spares callers a null check; it must not be written to.
        return FieldRecord.kZeroLengthAssignedFields;
    }

    private LeakHunterSettings getLeakHunterSettings() {
        return getController().getLeakHunterSettings();
    }

    private LeakHunterLogFile getLeakHunterLogFile() {
        return getController().getLeakHunterLogFile();
    }

    protected PotentialLeakIDFactory getPotentialLeakIDFactory() {
        return getController().getPotentialLeakIDFactory();
    }

    /**
     * Get the size of the tracked object represented by this reference.
     *
     * @param trackedObject the object represented by this reference.
     *
     * @return the size of trackedObject.
     */
    protected abstract int getTrackedObjectSize(Object trackedObject);

    /////////////////////////////////////
    // Assigned Fields List Modification
    /////////////////////////////////////

    private void addFieldAssignment(String field)
    {
        // Duplicates are ignored. A new field on an already flagged object is also passed to the
        // metrics, so its reports pick up later assignments.
        if (!containsAssignedField(field))
        {
            addAssignedField(field);

            if (isPotentialLeak())
            {
                fPotentialLeakAddendum.fPotentialLeakMetrics.addAssignedField(field);
            }
        }
    }

    public boolean containsAssignedField(String field)
    {
        if (fAssignedFields == null)
        {
            return false;
        }

        int fieldII = 0;
        // The array is filled from the front, and its entries end at the first null or at its
        // length.
        while (fieldII < fAssignedFields.length &&
               fAssignedFields[fieldII] != null)
        {
            if (field.equals(fAssignedFields[fieldII]))
            {
                return true;
            }

            ++fieldII;
        }

        return false;
    }

    public void addAssignedField(String field)
    {
        if (fAssignedFields == null)
        {
            // Initialize array and add first item...
            fAssignedFields = new String[kInitialAssignedFieldAllocationSize];
            fAssignedFields[0] = field;
        }
        else
        {
            int currentSize = sizeAssignedFields();
            String[] newAssignedFieldsArray;
            int fieldII;

            // A full array doubles, so capacity goes 3, 6, 12 and so on.
            if (currentSize >= fAssignedFields.length)
            {
                int newSize = fAssignedFields.length * 2;
                newAssignedFieldsArray = new String[newSize];
                System.arraycopy(fAssignedFields, 0, newAssignedFieldsArray, 0,
                    fAssignedFields.length);

                fAssignedFields = newAssignedFieldsArray;
            }

            fieldII = currentSize;
            // Insertion step that keeps the entries in ascending string order. Example: adding "c"
            // to ["b","d",null] starts at slot 2, moves "d" into slot 2, stops at "b" and puts "c"
            // in slot 1, giving ["b","c","d"].
            while (fieldII > 0 &&
                   fAssignedFields[fieldII - 1].compareTo(field) > 0)
            {
                fAssignedFields[fieldII] = fAssignedFields[fieldII - 1];
                --fieldII;
            }

            fAssignedFields[fieldII] = field;
        }
    }

    public int sizeAssignedFields()
    {
        int size = 0;

        if(fAssignedFields != null)
        {
            int fieldII = 0;
            // Counts entries up to the first null, so each call walks the used part of the array.
            while (fieldII < fAssignedFields.length &&
                   fAssignedFields[fieldII] != null)
            {
                ++size;
                ++fieldII;
            }
        }

        return size;
    }
}
