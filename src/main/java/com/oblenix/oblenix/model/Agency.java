package com.oblenix.oblenix.model;

import java.io.Serializable;

/**
 * The agency that handles a paperwork application, with its profile.
 */
public class Agency implements Serializable {
    private AgencyProfile profile;

    public AgencyProfile getProfile() {
        return profile;
    }
}
