/*
 * Serializes objects to XML and reads them back with JAXB, building every JAXBContext through
 * newContext so that the bundle's own class loader is the thread context loader while the runtime
 * is looked up. writeObject marshals indented output and then closes the caller's writer.
 * readObject unmarshals through a StAX reader with DTDs and external entities turned off, and can
 * validate against a schema file. readObject closes the reader in every case; writeObject closes
 * the writer only after a successful write.
 */
package com.obvelin.selnelor.platform.core.internal;

import java.io.File;
import java.io.Reader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

public class JaxbUtils {
	public static final String DEFAULT_CONFIG_FILE_ENCODING = "UTF-8"; //$NON-NLS-1$	

	public static void writeObject(Object object, Writer writer)
			throws Exception {
		// The context is built for the object's runtime class, so a subclass instance is
		// marshalled with its own annotations; the object must be non-null.
		JAXBContext context = newContext(object.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(object, writer);
		// The writer is closed here, so the caller cannot write to it again after this call.
		writer.flush();
		writer.close();
	}

	public static Object readObject(Class clazz, Reader reader, File schemaFile,
			ValidationEventCollector eventCollector, String fileName)
			throws Exception {

		Object obj = null;

		try {
			JAXBContext context = newContext(clazz);
			Unmarshaller unmarshaller = context.createUnmarshaller();			
			// Validation is set up only when both a schema file and a collector are given; if
			// either is null the document is unmarshalled unchecked. The collector records each
			// validation event so the caller can inspect them afterwards.
			if (schemaFile != null && eventCollector != null) {
				SchemaFactory sf = SchemaFactory
						.newInstance("http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$
				// An empty string allows no protocol, so DTDs or schemas that the schema file
				// itself refers to are not fetched.
				sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
				sf.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$
				Schema schema = sf.newSchema(schemaFile);
				unmarshaller.setSchema(schema);
				unmarshaller.setEventHandler(eventCollector);
			}
			// no DTDs or external entities in the parsed document
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			obj = unmarshaller.unmarshal(xif.createXMLStreamReader(reader));
		} finally {
			// Closing in finally releases the reader whether unmarshalling succeeded or threw; any
			// exception still reaches the caller.
			reader.close();
		}
		return obj;
	}

	/**
	 * The JAXB runtime is a library of this bundle, and JAXB finds it through the context class
	 * loader, so that is this bundle's while the context is made.
	 */
	static JAXBContext newContext(Class clazz) throws JAXBException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(JaxbUtils.class.getClassLoader());
		try {
			return JAXBContext.newInstance(clazz);
		} finally {
			// Restoring in finally puts the caller's loader back even when context creation
			// throws, so the thread is left as it was found.
			thread.setContextClassLoader(previous);
		}
	}
}
