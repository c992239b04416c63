/*
 * Checks the shape of a notification method and, once the directive is applied, adds a
 * constructor-completion transformation for a named flag. The constructor runs validateParameters
 * before storing any field, so a bad method raises InvalidDirectiveException and no directive is
 * constructed. The checks run in a fixed order: exactly one parameter, that parameter exactly an
 * object type, then a void return. applyToSettings later looks up the flag's tracer group builder
 * and pairs it with the stored method in a new transformation builder added to the settings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeConstructorCompletionTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.text.FormattedLocalizableMessage;

/**
 * Directive that can be used to call a notification method when a constructor of a flagged class completes.
 */
public final class NoticeConstructorCompletionIfFlaggedDirective extends ADirective {

    // ///////////////////////////////////////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////////////////////////////////////
    private final static String     kMethodMustHaveExactlyOneParameterMessage    		= "Method must have exactly one parameter: ";  
    /**
     * When thrown, each plain message is followed by the method's name and signature. The same
     * string is also given to the localizable message, so both forms name the offending method.
     */
    private final static String     kParameterMustBeObjectReferenceMessage      		= "Method must have an object reference type for the parameter: ";  
    private final static String     kReturnTypeMustBeVoidMessage                		= "Return type for the method must be void";  
   

    // ///////////////////////////////////////////////////////////////////////////
    // Immutable State
    // ///////////////////////////////////////////////////////////////////////////
    private final FlagName                           fFlagName;
    /**
     * This method is called when a constructor of a flagged class completes. By the time it is
     * stored, it has passed all three checks.
     */
    private final FullyQualifiedMethodName           fNotificationMethod;
    

    // ///////////////////////////////////////////////////////////////////////////
    // Construction
    // ///////////////////////////////////////////////////////////////////////////
    public NoticeConstructorCompletionIfFlaggedDirective(  String                       source, 
                                                          int                          lineNumber,
                                                          FlagName                     flagName,
                                                          FullyQualifiedMethodName     methodToCall) throws InvalidDirectiveException {
        super(source, lineNumber);
        // Validation runs before the fields are assigned and needs only the method, so the flag
        // name is not checked here.
        validateParameters(methodToCall);
        fFlagName                = flagName;
        fNotificationMethod      = methodToCall;

    }

    // ///////////////////////////////////////////////////////////////////////////
    // Validate the parameters
    // ///////////////////////////////////////////////////////////////////////////
    private void
    validateParameters (    FullyQualifiedMethodName    notificationMethod) throws InvalidDirectiveException {
        IMethodSignature    notificationDescriptor = notificationMethod.getMethodName().getSignature();
        // The count test must come first, because getParameterSignatureByIndex(0) below is reached
        // only when exactly one parameter exists. A method with two parameters stops here, and the
        // later checks never run.
        if (notificationDescriptor.getParameterCount() != 1) {
            throw new InvalidDirectiveException(kMethodMustHaveExactlyOneParameterMessage + notificationMethod.getMethodName().getNameAndSignatureString(), new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Notification_Method_One_Parameter_Only", notificationMethod.getMethodName().getNameAndSignatureString(),false));
        }
        ISlotSignature      notificationParameter         = notificationDescriptor.getParameterSignatureByIndex(0);
        // This second check has its own message and key, so a wrong parameter type can be told
        // apart from a wrong parameter count.
        if (!notificationParameter.isExactlyObject()) {
            throw new InvalidDirectiveException(kParameterMustBeObjectReferenceMessage + notificationMethod.getMethodName().getNameAndSignatureString(), new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Notification_Method_Parameter_Must_Be_Java_Lang_Object", notificationMethod.getMethodName().getNameAndSignatureString(),false));
        }
        ISlotSignature      notificationReturnType = notificationDescriptor.getReturnSlotSignature();
        // The return type is checked last, so a method with both a wrong parameter and a non-void
        // return reports only the parameter fault.
        if (!notificationReturnType.isVoid()) {
            throw new InvalidDirectiveException(kReturnTypeMustBeVoidMessage + notificationMethod.getMethodName().getNameAndSignatureString(), new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Notification_Method_Return_Type_Must_Be_Void", notificationMethod.getMethodName().getNameAndSignatureString(),false));
        }

    }

    // ///////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////
    private FlagName                                    getFlagName                             () { return fFlagName;                               }
    private FullyQualifiedMethodName                    getNotificationMethod                   () { return fNotificationMethod;                     }

    protected void
    applyToSettings (   CompilerSettingsBuilder     builder) {
        final TracerGroupBuilder                        flag = builder.getTracerGroupBuilder(getFlagName());       
        // The flag's builder object itself, not its name, goes into the transformation builder,
        // and a new transformation is added on every application.
        builder.addTransformation(new NoticeConstructorCompletionTransformationBuilder(flag, getNotificationMethod()));
    }

}
