/*
 * IOException raised when a requested revision of a document does not exist. It carries the
 * document identifier, the revision number and a flag telling whether the revision was local. The
 * constructors without an isLocal argument set the flag to true, overriding the field's false
 * initializer. The constructors with isLocal store whatever the caller passes, and the ones taking
 * a cause keep it as the exception cause.
 */
package fad.timemachine;

import java.io.IOException;

public class RevisionNotFoundException extends IOException {
    private String documentId;
    private int revision;
    private boolean isLocalRevision = false;
    public RevisionNotFoundException(String message,String documentId,int revision) {
        super(message);
        this.documentId=documentId;
        this.revision=revision;
        this.isLocalRevision=true;
    }
    public RevisionNotFoundException(String message, Throwable cause,String documentId,int revision) {
        super(message, cause);
        this.documentId=documentId;
        this.revision=revision;
        this.isLocalRevision=true;
    }
    public RevisionNotFoundException(String message,String documentId,int revision, boolean isLocal) {
        super(message);
        this.documentId=documentId;
        this.revision=revision;
        this.isLocalRevision=isLocal;
    }
    public RevisionNotFoundException(String message, Throwable cause,String documentId,int revision, boolean isLocal) {
        super(message, cause);
        this.documentId=documentId;
        this.revision=revision;
        this.isLocalRevision=isLocal;
    }
    public int getRevision() {
        return revision;
    }
    public String getDocumentId() {
        return documentId;
    }
    public boolean isLocalRevision() {
        return isLocalRevision;
    }
}
