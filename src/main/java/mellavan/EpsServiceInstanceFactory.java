/*
 * Creates a JavaPOS service instance from a registry entry by loading the class named in its
 * serviceClass property and handing the entry to the new object. It returns null, with an
 * ActionLogger error, when the entry lacks a required property or the class cannot be found or
 * constructed.
 */
package mellavan;

import com.fenvilia.loader.ServiceInstanceFactory;
import com.fenvilia.services.CommonService;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class EpsServiceInstanceFactory extends ServiceInstanceFactory implements JposServiceInstanceFactory {
	private static final String ServiceClassPropName = "serviceClass";

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) {
        jposEntry.getPropertyNames();
        // All four properties must be present. If any one is missing, it logs error 123 and
        // returns null without loading any class.
        if ((jposEntry.hasPropertyWithName(ServiceClassPropName)) && (jposEntry.hasPropertyWithName("deviceCategory")) && (jposEntry.hasPropertyWithName("deviceBus")) && (jposEntry.hasPropertyWithName("address"))) {
	        JposServiceInstance serviceInstance = null;
	        try {
	        	// The named class needs an accessible no-argument constructor. A class that is not
	        	// both a JposServiceInstance and a CommonService raises ClassCastException, which
	        	// these handlers do not catch.
	        	serviceInstance = (JposServiceInstance)Class.forName((String)jposEntry.getPropertyValue(ServiceClassPropName)).newInstance();
	            ((CommonService)serviceInstance).setJposEntry(jposEntry);
	        } catch (InstantiationException e1) {
	            ActionLogger.AddError("120. " + e1.getMessage());
	            return null;
	        } catch (IllegalAccessException e2) {
	            ActionLogger.AddError("121. " + e2.getMessage());
	            return null;
	        } catch (ClassNotFoundException e3) {
	            ActionLogger.AddError("122. " + e3.getMessage());
	            return null;
	        }
	        return serviceInstance;
	    } else {
	        ActionLogger.AddError("123. Could not establish a connection to the corresponding JavaPOS Service.");
	    }
		return null;
    }
}
