/*
 * Creates a service by reflection from the entry's serviceClass property, which must name a
 * CommonService with a public no-argument constructor. It gives the new service its entry before
 * returning it to the loader.
 */
package com.fenvilia.loader;

import com.fenvilia.services.CommonService;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Builds the service named by an entry's "serviceClass" property and hands it the entry.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
		try {
			CommonService service = (CommonService) Class.forName((String) jposEntry.getPropertyValue("serviceClass"))
					.getDeclaredConstructor().newInstance();
			service.setJposEntry(jposEntry);
			return service;
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service for " + logicalName, e);
		}
	}
}
