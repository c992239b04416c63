/*
 * Checks that every entry of a JAR is signed by a certificate whose key is in a set of public
 * keys, and collects the entries that pass. The constructor builds the key set once through
 * getPublicKeys, which opens the JAR at getPath(), reads each entry fully so its certificates
 * become available, and gathers their keys. extractAndVerify then walks a given JarFile and calls
 * verifySingleEntry on each entry. That method reads the entry through verifyStream and tries each
 * of its certificates against each key. Directories and META-INF entries pass without checks, and
 * the first entry that fails stops the walk and discards the whole result.
 */
package com.dorratra.introscope.autoprobe.loading;

import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * ASignedDirectiveLoader - Abstract class that implements support for signed
 * JAR file handling.
 *
 */
public abstract class ASignedDirectiveLoader  extends ADirectiveLoader  implements IDirectiveLoader {

    /**
     * Filled once in the constructor. If the JAR at getPath() could not be read, the set stays
     * empty, and then every non-directory entry outside META-INF fails verification.
     */
    private Set publicKeys;

    private static final int kBufSize = 1024;
    /**
     * Scratch buffer for verifyStream; the bytes read into it are thrown away, because only the
     * act of reading matters.
     */
    public static byte[] tempBuf = new byte[kBufSize];


    protected ASignedDirectiveLoader(IAgent  agent, IStringLocalizer  localizer, IResourceReader  resourceReader, String  path, String[]  directivesFiles,
            ICompilerPersonality  personality) {
        super(agent,localizer,resourceReader,path,directivesFiles,personality);
        // This must come after super(...), because getPublicKeys relies on getPath() and
        // getFeedback(), which are only set once the superclass constructor has run.
        this.publicKeys = getPublicKeys();
    }

    /**
     * @param jarFile JarFile object to verify entries within.
     * @return List of jar entries that are valid or null if jarfile entries could
     *         not be validated against our restrictions (as specified by
     *         Certificates)
     */
    public List extractAndVerify(JarFile jarFile) {
        // This holds the valid JarEntry objects extracted during the verification
        List verifiedEntries = new  ArrayList();

        // This flag will indicate whether verification has failed or not
        boolean isJarValid = true;

        // The isJarValid condition stops the loop at the first entry that fails, so later entries
        // are neither read nor added to the list.
        for (Enumeration jarEntries = jarFile.entries(); jarEntries.hasMoreElements()
                && isJarValid;) {
            // Fetch next element from the Jar file
            JarEntry entry = (JarEntry) jarEntries.nextElement();
            // Process the element and AND the flag with its validation
            isJarValid &= verifySingleEntry(entry,jarFile,publicKeys,verifiedEntries);
        }

        // On failure the partly filled list is dropped, so a caller gets either null or the full
        // list and never a partial one; a JAR with no entries gives an empty list.
        if (!isJarValid) verifiedEntries = null;

        return verifiedEntries;
    }

    /**
     * @param entry JarEntry object to verify.
     * @param file JarFile with entry
     * @param keys  Set of the known public keys.
     * @param verifiedList List to add any valid JarEntrys to.
     * @return boolean true if this entry is a directory or lies under META-INF,
     *         or if its stream could be read and one of its certificates
     *         verifies with one of the known keys. If false then this
     *         Jar file failed validation against our restrictions.
     */
    private boolean  verifySingleEntry(JarEntry  entry, JarFile  file, Set  keys,
            List  verifiedList) {
        // initialize 'result' to false to mean its 'unknown' if this entry is signed
        boolean  hasValidated = false;
		// The prefix test is case-insensitive and matches any name beginning with meta-inf. Such
		// entries, and directories, count as valid without being read or added to the verified
		// list.
		if (!entry.isDirectory() && !entry.getName().toLowerCase().startsWith("meta-inf")) {
			// The entry must be read fully before getCertificates can report its signers; an entry
			// that cannot be read leaves hasValidated false.
			if (verifyStream(entry, file)) {
				Certificate[]  certs = (Certificate[]) entry.getCertificates();
				// An unsigned entry gives null here and therefore fails.
				if (certs != null) { // we only want signed jar entries
					for (int i = 0; i < certs.length && !hasValidated; i++) {
						// Tries every certificate against every key until one verify call
						// succeeds. For example, two certificates and three keys mean at most six
						// attempts, and the entry is added to the list only once, at the first
						// success.
						for (Iterator it = keys.iterator(); it.hasNext()
								&& !hasValidated;) {
							try {
								PublicKey pk = (PublicKey) it.next();
								certs[i].verify(pk);
								// validated with at least one of our known keys
								hasValidated = true;
								verifiedList.add(entry);
							} catch (Exception e) {
								// ignored, as we do not expect all certs to be
								// verified with all keys.
							}
						}
					}
				}
			}
		} else {
			// Directories and META-INF entries pass unconditionally.
			hasValidated = true;
		}
        // Only entries that fail are logged, by name, as a warning.
        if (!hasValidated) {
            getFeedback().warn(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Directive_Loader_Validation_Failed_No_Key_Match", 
            		entry.getName()));
        }
        return hasValidated;
    }

    /**
     * Utility method that attempts to read the entire contents of the stream associated with the parameter JarEntry. The use of
     * JarFile.verify() is insufficient, and you must explicitly read the stream in order to be sure that the stream contents
     * (and the corresponding signature) is valid.
     *
     * @param entry JarEntry object to verify.
     * @param file JarFile with entry
     */
    private boolean  verifyStream(JarEntry  entry, JarFile  file) {
        boolean  result = false;
        InputStream  istream = null;
        try {
            istream = file.getInputStream(entry);

            //Read in (temp discard) all byte of the jar stream.
            //If there are signing/verification issues an exception will occur.
            while (istream.read(tempBuf) > 0)
                ;
            // Reached only if the whole entry was read without an IOException.
            result = true;
        } catch (IOException ioe) {
            // The error is logged without the entry name, and the method returns false.
            getFeedback().error(
            		getLocalizer().IStringLocalizer_getLocalizedString("Directive_Loader_Err_Verifying_Stream"));
        } finally {
            // Closing in finally releases the stream whether reading succeeded or failed.
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException ioe) {
                    // Ignore problems at close time
                }
            }
        }
        return result;
    }

    /**
     * This method will attempt to load the JAR file at getPath() to determine
     * what public keys it was signed with.
     *
     * @return any public keys that can be found in the jar manifests
     */
    protected Set  getPublicKeys() {

        Set  result = new  HashSet();

        try {

            File  thisJarFile = new  File(getPath());

            // Any failure from here on, such as a missing file, is caught below and leaves the key
            // set holding whatever was collected before it.
            JarFile  jFile = new  JarFile(thisJarFile);

            for (Enumeration entries = jFile.entries(); entries.hasMoreElements();) {
                JarEntry entry = (JarEntry) entries.nextElement();

                // The boolean result is ignored; the entry is read only so that getCertificates
                // below returns its signers.
                verifyStream(entry,jFile);

                Certificate[]  certs = entry.getCertificates();

                if (certs != null) { // we only want signed jar entries

                    for (int i = 0; i < certs.length; i++) {
                        // The keys of all signers of all entries go into one Set, so a key that
                        // appears on many entries is stored once.
                        result.add(certs[i].getPublicKey());
                    }
                }
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so that stopping the thread still works; every other
            // Throwable is logged and swallowed.
            throw td;
        } catch (Throwable e) {
            // Logging is guarded as well, so a failure in the feedback channel cannot escape from
            // the constructor that called this method.
            try {
                getFeedback().error("An exception occurred getting public keys.");
                getFeedback().verbose(e);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
            }
        }

        return result;
    }
}
