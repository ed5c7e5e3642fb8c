package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * One plan of a paperwork service, as listed in the service's plans.
 */
public class PaperworkServicePlan implements Serializable {
}
