package fad.swingXt;

/** Exports the component's data as XML text; null when there is nothing to export. */
public interface XmlDataSupport extends DataSupport {

	String toXml();
}
