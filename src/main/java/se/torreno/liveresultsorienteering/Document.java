package se.torreno.liveresultsorienteering;

/**
 * Base class for a document that can be viewed. Subclasses are responsible
 * for implementing viewDocument.
 */
public abstract class Document {
	/** Shows this document. */
	public abstract void viewDocument();

	/** Returns the name of this document. */
	public abstract String getDocumentName();

}
