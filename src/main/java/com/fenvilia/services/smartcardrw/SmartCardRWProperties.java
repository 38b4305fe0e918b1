package com.fenvilia.services.smartcardrw;

import com.fenvilia.services.CommonProperties;

/**
 * The smart card reader's properties.
 */
public class SmartCardRWProperties extends CommonProperties {
}
